package com.ixletec.protostyle.element;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.ixletec.protostyle.event.EventListener;
import com.ixletec.protostyle.util.DOMUtil;
import com.ixletec.protostyle.util.ProtostyleLog;
import com.ixletec.protostyle.util.StringUtil;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.NamedNodeMap;

/**
 * Base class for layer elements that play media through a {@link MediaPlayer}. Playback
 * begin and end events are forwarded to registered media listeners.
 */
public abstract class MediaLayerElement extends LayerElement implements MediaPlayer.OnCompletionListener,
        Application.ActivityLifecycleCallbacks {
    /**
     * Media elements accept src, play, pause and stop on top of the common layer properties.
     */
    private static final String TAG = MediaLayerElement.class.getSimpleName();

    public static String PLAYBACK_STATE = "playback_state";
    public static String PLAYBACK_STATE_STOPPED = "stopped";
    public static String PLAYBACK_STATE_PAUSED = "paused";
    public static String PLAYBACK_STATE_PLAYING = "playing";
    public static String PLAYHEAD_LOCATION = "seekTo";
    public static String QUIET_RESTART_PROPERTY = "quietRestart";
    protected static String EXTRA_MEDIA_WAS_PLAYING = "mediaWasPlaying";
    protected static String EXTRA_MEDIA_LOCATION = "mediaLocation";

    /**
     * Values are the syntax defined for media element properties.
     */
    public enum MediaLayerProperty {
        SRC("src"),
        PLAY("play"),
        PAUSE("pause"),
        STOP("stop");

        private String propertyName;

        MediaLayerProperty(String propertyName) {
            this.propertyName = propertyName;
        }

        public String getPropertyName() {
            return propertyName;
        }

        private static Map<String, MediaLayerProperty> propByName = new HashMap<>();
        static {
            for (MediaLayerProperty prop : EnumSet.allOf(MediaLayerProperty.class)) {
                propByName.put(prop.propertyName, prop);
            }
        }

        /**
         * @return Media layer property or null if not found.
         */
        public static MediaLayerProperty getProperty(String propName) {
            return propByName.get(propName);
        }
    }

    protected MediaPlayer mediaPlayer;
    private Set<EventListener> listeners;

    public MediaLayerElement(Context context, View view, boolean newView,
            Map<String, String> properties) {
        super(context, view, newView, properties);
    }

    public static Map<String, String> collectProperties(NamedNodeMap nnm) {
        Map<String, String> params = LayerElement.collectProperties(nnm);

        // capture media-specific properties
        for (MediaLayerProperty prop : EnumSet.allOf(MediaLayerProperty.class)) {
            String val = DOMUtil.getAttributeValue(nnm, prop.getPropertyName());
            if (!StringUtil.isEmpty(val)) {
                params.put(prop.getPropertyName(), val);
            }
        }
        return params;
    }

    /**
     * The set is created lazily under the lock, but the add itself happens outside it. A null
     * listener is ignored, though it still causes the set to be created. The LinkedHashSet drops
     * duplicates and notifies listeners in the order they were added.
     */
    public void addMediaListener(EventListener listener) {
        // Create the listener set if it hasn't been created.
        synchronized(this) {
            if (listeners == null) {
                listeners = new LinkedHashSet<>();
            }
        }

        // Add it.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Returns null when there is no player. Paused and stopped are told apart only by position, so
     * a player paused at position 0 reports stopped.
     */
    public String getPlaybackState() {
        String state = null;

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                state = PLAYBACK_STATE_PLAYING;
            } else {
                state = mediaPlayer.getCurrentPosition() > 0 ? PLAYBACK_STATE_PAUSED
                        : PLAYBACK_STATE_STOPPED;
            }
        } else {
            ProtostyleLog.e(TAG, "MediaPlayer was null");
        }
        return state;
    }

    /**
     * The seek to 0 runs on the main thread 200 ms later, so a position read right after stop
     * still returns the paused location. The only notification is the "end" sent by pause, and
     * only if the media was playing.
     */
    public void stop(boolean doNotify) {
        pause(doNotify);
        // seek back to the start after a short delay, on the main thread, where the player is
        // also released
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // The player's own seek leaves playing media playing: a play since the stop
                // restarts from the start.
                if (mediaPlayer != null) {
                    mediaPlayer.seekTo(0);
                }
            }
        }, 200);
    }

    /**
     * Sends "end" only when this call actually paused playback. If the media is not playing,
     * nothing happens.
     */
    public void pause(boolean doNotify) {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                if (doNotify) {
                    notify("end");
                }
            }
        }
    }

    /**
     * Sends "begin" only when this call actually started playback.
     */
    public void play(boolean doNotify) {
        if (mediaPlayer != null) {
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.start();
                if (doNotify) {
                    notify("begin");
                }
            }
        }
    }

    public void seekTo(double seconds) {
        if (mediaPlayer != null) {
            // Converts seconds to milliseconds, truncating toward zero. For example, 2.5 becomes
            // 2500 and 1.0009 becomes 1000. The result is then clamped to the range 0 to duration,
            // so -1 seeks to 0.
            int msec = (int)(1000 * seconds);
            msec = Math.max(0, Math.min(msec, mediaPlayer.getDuration()));
            // A seek while playing leaves the player paused, and no "end" is sent.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                mediaPlayer.seekTo(msec);
            } else {
                mediaPlayer.seekTo(msec);
            }
        } else {
            ProtostyleLog.e(TAG, "Could not seek. MediaPlayer was null");
        }
    }

    /**
     * Returns -1 when there is no player, otherwise seconds. For example, 1500 ms becomes 1.5.
     */
    public double getCurrentPosition() {
        double position = -1;

        if (mediaPlayer != null) {
            position = (double) mediaPlayer.getCurrentPosition() / 1000.0;
        } else {
            ProtostyleLog.e(TAG, "Could not get the current position. MediaPlayer was null");
        }
        return position;
    }

    /**
     * The player reports completion here because createMediaPlayer registers this element as its
     * completion listener.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        notify("end");
    }

    /**
     * Any previous player is released first, so each element holds at most one player.
     */
    protected void createMediaPlayer() {
        if (mediaPlayer != null) {
            releaseMediaPlayer();
        }

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
    }

    /**
     * Setting the field to null turns later play, pause and seek calls into no-ops or logged
     * errors.
     */
    protected void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    // Application.ActivityLifecycleCallbacks Interface
    
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    /**
     * The extra keys end with getId() so that several media elements in one activity keep separate
     * state. Playback resumes with doNotify false, so no "begin" is sent.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        // Resume playback if the media was playing when the activity was paused.
        if (activity.getIntent().getBooleanExtra(EXTRA_MEDIA_WAS_PLAYING + getId(), false)) {
            play(false);
        }
    }

    /**
     * When the activity is finishing, the player is released and no state is stored.
     */
    @Override
    public void onActivityPaused(Activity activity) {

        // Release the player if the activity is finishing; otherwise store
        // its playback state in the activity's intent and pause it.
        if (mediaPlayer != null) {
            if (activity.isFinishing()) {
                releaseMediaPlayer();
            } else {
                Intent intent = activity.getIntent();
                // This must be read before pause(false) below, or it would always be false.
                intent.putExtra(EXTRA_MEDIA_WAS_PLAYING + getId(), mediaPlayer.isPlaying());
                intent.putExtra(EXTRA_MEDIA_LOCATION + getId(), mediaPlayer.getCurrentPosition());
                pause(false);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    /**
     * Does nothing if the player has already been released.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        releaseMediaPlayer();
    }

    /**
     * Notify any media listeners of an event.
     * @param type Type of the media event.
     */
    private void notify(String type) {
        if (listeners != null) {
            // The loop runs over a snapshot, so a listener added during dispatch does not disturb
            // it and only receives later events.
            EventListener[] array = listeners.toArray(new EventListener[listeners.size()]);
            for (EventListener handler : array) {
                handler.onEvent(type, null);
            }
        }
    }
}
