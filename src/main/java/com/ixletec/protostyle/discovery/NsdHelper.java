package com.ixletec.protostyle.discovery;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.ixletec.protostyle.util.ProtostyleLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Helper to do NSD discovery
 * 
 */
public class NsdHelper {
    /**
     * Public so other classes can tag their log output with this helper's name.
     */
    public static final String TAG = NsdHelper.class.getSimpleName();

    /**
     * Service type passed to discoverServices() each time initializeNsd() runs.
     */
    public static String SERVICE_TYPE = "_ixletec._tcp";

    // To avoid vacillating detection, we use a time delay for connection
    // target removal.
    private static final long REMOVAL_DELAY = 2500L;

    private Set<DiscoveryListener> discoveryListeners;
    private NsdManager nsdManager;
    private NsdManager.DiscoveryListener nsdDiscoveryListener;
    private Timer timer;
    private Map<ConnectionTarget, TimerTask> timerTasks;

    public NsdHelper(Context context) {
        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        discoveryListeners = new HashSet<DiscoveryListener>();
        timer = new Timer("Discovery Timer");
        timerTasks = new HashMap<ConnectionTarget, TimerTask>();
    }

    /**
     * (Re)initialize the NSD, starting discovery of supported devices on the
     * local network<br>
     * One of the 
     * {@link DiscoveryListener#onTargetAdded(ConnectionTarget) discovery listener}
     * methods will be called for every device found.
     */
    public void initializeNsd() {
        // A new listener replaces the previous one on every call, so the discovery started with
        // the previous one is stopped first; tearDown() then stops the one started here.
        if (nsdDiscoveryListener != null) {
            try {
                nsdManager.stopServiceDiscovery(nsdDiscoveryListener);
            } catch (IllegalArgumentException e) {
                // That discovery had already stopped, or never started
            }
        }
        initializeDiscoveryListener();

        // Start the discovery.
        nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, nsdDiscoveryListener);
    }

    /**
     * Add a listener for discovery of remote devices.<p>
     * 
     * @param discoveryListener
     *            the discovery listener to add
     */
    public void addDiscoveryListener(DiscoveryListener discoveryListener) {
        // We need to use a synchronized block for modifying the listeners set
        // because this can also be done in a background thread.
        synchronized (discoveryListeners) {
            discoveryListeners.add(discoveryListener);
        }
    }

    /**
     * Remove a device discovery listener
     *
     * @param listener
     *            listener to be removed
     */
    public void removeDiscoveryListener(DiscoveryListener listener) {
        synchronized (discoveryListeners) {
            discoveryListeners.remove(listener);
        }
    }

    /**
     * Clear all things related to the NSD
     */
    public void tearDown() {
        try {
            // Listeners are cleared first, so they are cleared even if stopping discovery throws.
            // Callbacks that arrive while discovery stops then find an empty set and skip
            // resolution and removal timers.
            synchronized (discoveryListeners) {
                discoveryListeners.clear();
            }
            // Ends the timer's thread; pending removals go with it, as nobody listens any more
            timer.cancel();
            nsdManager.stopServiceDiscovery(nsdDiscoveryListener);
        } catch (Exception e) {
            ProtostyleLog.e(TAG, e, "Error un-registering the NSD service");
        }
    }

    /**
     * Notify all discovery listeners that a connection target has been added.
     * 
     * @param target
     *            the added target
     */
    private void notifyTargetAdded(ConnectionTarget target) {
        // Iterates over a snapshot, so a listener may add or remove listeners from inside its
        // callback.
        for (DiscoveryListener discoveryListener : getDiscoveryListeners()) {
            discoveryListener.onTargetAdded(target);
        }
    }

    /**
     * Notify all discovery listeners that a connection target has been removed.
     * 
     * @param target
     *            the removed target
     */
    private void notifyTargetRemoved(ConnectionTarget target) {
        for (DiscoveryListener discoveryListener : getDiscoveryListeners()) {
            discoveryListener.onTargetRemoved(target);
        }
    }

    /**
     * Return the listeners to device state changes
     * 
     * @return array with the listeners
     */
    private DiscoveryListener[] getDiscoveryListeners() {
        synchronized (discoveryListeners) {
            // The copy is taken under the lock. Callers iterate it without holding the lock.
            DiscoveryListener[] listeners = new DiscoveryListener[discoveryListeners.size()];
            discoveryListeners.toArray(listeners);
            return listeners;
        }
    }

    /**
     * Initialize the discovery listener and custom handling for events
     */
    protected void initializeDiscoveryListener() {
        nsdDiscoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                ProtostyleLog.e(TAG, "Failed starting NSD discovery (error code %d)", errorCode);
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                ProtostyleLog.e(TAG, "Failed stopping NSD discovery (error code %d)", errorCode);
            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                // Skip the resolution of the service if nobody is listening to
                // the discovery of the devices. Otherwise, we just resolve the
                // service to get the IP address and port number of the discovered
                // device.
                if (!discoveryListeners.isEmpty()) {
                    // Each found service gets its own resolver. Results arrive later on a
                    // framework thread.
                    nsdManager.resolveService(serviceInfo, new ServiceResolver());
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
                // Skip the lost of the service if nobody is listening to the
                // discovery of the devices.
                if (!discoveryListeners.isEmpty()) {
                    // Since we could be setting a timer for notifying the
                    // interested parties that a target has been removed, we need to
                    // create a target instance.
                    ConnectionTarget target = NetworkConnectionTarget.build(service, true);
                    // A null target schedules nothing, so that loss is never reported.
                    if (target != null) {
                        // Avoid creating several timer tasks for the same target
                        if (!timerTasks.containsKey(target)) {
                            // Notify the registered discovery listeners after some
                            // time only (if this target is not resolved in between,
                            // we won't call the discovery listeners)
                            TimerTask task = new ConnectionTargetRemovalTask(target);
                            // The entry stays in the map after the task fires. It is only taken
                            // out when the same target resolves again.
                            timerTasks.put(target, task);
                            // Removal is reported only if no resolution cancels the task within
                            // 2500 ms. The task runs on the "Discovery Timer" thread.
                            timer.schedule(task, REMOVAL_DELAY);
                        }
                    }
                }
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
                // Nothing to do
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                // Nothing to do
            }
        };
    }

    /**
     * {@link TimerTask} that removes the connection target from the device list
     * after some time.
     * <p>
     * 
     * To avoid vacillating detection, we use a time delay for connection target
     * removal.
     * <p>
     */
    private class ConnectionTargetRemovalTask extends TimerTask {
        private ConnectionTarget target;

        public ConnectionTargetRemovalTask(ConnectionTarget target) {
            this.target = target;
        }

        @Override
        public void run() {
            // Runs on the timer thread, so listeners receive onTargetRemoved() off the main
            // thread.
            notifyTargetRemoved(target);
        }
    };

    /**
     * {@link NsdManager.ResolveListener} and its implementations are responsible for
     * getting the service IP address and port, and create new
     * {@link NetworkConnectionTarget} instances that represents the discovered
     * nodes in the network.
     */
    private class ServiceResolver implements NsdManager.ResolveListener {
        @Override
        public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
            ProtostyleLog.e(TAG, "Error resolving an NSD service. Error code %d", errorCode);
        }

        @Override
        public void onServiceResolved(NsdServiceInfo serviceInfo) {
            if (!discoveryListeners.isEmpty()) {
                ConnectionTarget target = NetworkConnectionTarget.build(serviceInfo, false);
                if (target != null) {
                    // The remove() both finds a pending removal and clears the entry. A later loss
                    // can then schedule a new task.
                    TimerTask task = timerTasks.remove(target);
                    if (task != null) {
                        // Cancel any 'removing' task that might be in progress
                        // and only notify the added target if the removal has
                        // been cancelled.
                        if (!task.cancel()) {
                            notifyTargetAdded(target);
                        }
                    } else {
                        // Either the target has been added for the first time
                        // or its removal timer has already fired off.
                        notifyTargetAdded(target);
                    }
                }
            }
        }
    }
}
