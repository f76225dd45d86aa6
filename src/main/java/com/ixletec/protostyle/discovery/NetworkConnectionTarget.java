package com.ixletec.protostyle.discovery;

import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdServiceInfo;

import com.ixletec.protostyle.util.ObjectUtil;
import com.ixletec.protostyle.util.ProtostyleLog;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkConnectionTarget extends BaseConnectionTarget {

    private static final String TAG = NetworkConnectionTarget.class.getSimpleName();
    private static final int MAX_PORT_NUMBER = 65535;
    /**
     * Matches "<name>:<id>". The greedy first group splits at the last colon, so "a:b:c" gives
     * name "a:b" and id "c". The class also accepts '|'.
     */
    private static final Pattern DISCOVERY_PATTERN = Pattern.compile("(.+):([\\w|-]+)");

    /**
     * Parses an NSD resource coming from a discovery broadcast and transforms it into an object.
     *
     * @param discoveryResource The NSD resource information
     * @param forRemoval Set this to true if this object result will be used to update the discovery
     *                   list by means of a remove operation. When it is set to true, the resulting
     *                   instance may have missing values that are not used by equals() or
     *                   hashCode() and therefore will still be valid for equality.
     */
     static NetworkConnectionTarget build(NsdServiceInfo discoveryResource, boolean forRemoval) {
        // Returns null for null input or for a name that does not match the pattern.
        NetworkConnectionTarget ret = null;

        if (discoveryResource == null) {
            ProtostyleLog.e(TAG, "Received a null NDS ServiceInfo");
        }
        else {
            String rawName = discoveryResource.getServiceName();
            Matcher matcher = DISCOVERY_PATTERN.matcher(rawName);

            if (matcher.matches()) {
                MatchResult matchResult = matcher.toMatchResult();
                String name = matchResult.group(1);
                String uuid = matchResult.group(2);
                // NSD escapes a space as the decimal sequence \032, so "My\032Mac:ab-1" becomes
                // name "My Mac".
                name = name.replaceAll("\\\\032", " ");

                ret = new NetworkConnectionTarget(name);
                ret.setAttribute(PORT_KEY, String.valueOf(discoveryResource.getPort()));
                ret.setAttribute(UUID_KEY, uuid);

                // A lost service is not resolved, so no host is read. Equality depends only on the
                // UUID, so the removal instance still matches the added one.
                if (! forRemoval) {
                    ret.setAttribute(HOST_KEY, discoveryResource.getHost().getHostName());
                }
            }
            else {
                ProtostyleLog.w(TAG, "Could not parse the NSD name values. Got '%s'.", rawName);
            }
        }

        return ret;
    }

    /**
     *
     * @param name
     * @param uuid
     * @param host
     * @param port
     * @param interactionActivityClass The Activity class for the Intent returned by getInteractionIntent()
     * @return A new NetworkConnectionTarget instance if all the required parameters are valid, otherwise null
     */
    public static NetworkConnectionTarget build(String name, String uuid, String host, int port,
                                                Class<?> interactionActivityClass) {

        NetworkConnectionTarget ret;

        // Rejects any null string and any port outside 0..65535. Port 0 is accepted.
        if (name == null || uuid == null || host == null || (port < 0 || port > MAX_PORT_NUMBER)) {
            ProtostyleLog.e(TAG, "Cannot create a network connection target with name = %s, uuid = %s, host = %s, port = %d",
                    name, uuid, host, port);
            ret = null;
        }
        else {
            ret = new NetworkConnectionTarget(name);
            ret.setAttribute(HOST_KEY, host);
            ret.setAttribute(PORT_KEY, String.valueOf(port));
            ret.setAttribute(UUID_KEY, uuid);

            // A null class means getInteractionIntent returns null and no interaction is needed.
            ret.interactionActivityClass = interactionActivityClass;
        }

        return ret;

    }

    private Class<?> interactionActivityClass;
    private NetworkTargetConnector connector;

    public NetworkConnectionTarget(String name) {
        super(name);
    }

    @Override
    public TargetType getType() {
        return TargetType.NSD;
    }

    @Override
    public ConnectionTargetConnector getConnector() {
        // Created on first use and reused for the life of this target.
        if (connector == null) {
            connector = new NetworkTargetConnector(this);
        }
        return connector;
    }

    @Override
    public Intent getInteractionIntent(Context context) {
        return interactionActivityClass != null ? new Intent(context, interactionActivityClass) : null;
    }

    @Override
    public boolean equals(Object obj) {
        boolean ret;
        if (obj instanceof NetworkConnectionTarget) {
            NetworkConnectionTarget otherNCT = (NetworkConnectionTarget) obj;
            // Two network targets are equal when their UUID attributes match, whatever their name,
            // host or port. hashCode must keep using the same attribute.
            ret = ObjectUtil.areEqual(getAttribute(UUID_KEY),
                    otherNCT.getAttribute(UUID_KEY));
        } else {
            ret = super.equals(obj);
        }
        return ret;
    }

    @Override
    public int hashCode() {
        // Uses only the UUID so that it stays consistent with equals.
        return getAttribute(UUID_KEY).hashCode() * 17;
    }

    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder();
        ret.append("name: ").append(getName());
        ret.append(", host: ").append(getAttribute(HOST_KEY)).append(':').append(getAttribute(PORT_KEY));
        ret.append(", uuid: ").append(getAttribute(UUID_KEY));

        return ret.toString();
    }
}
