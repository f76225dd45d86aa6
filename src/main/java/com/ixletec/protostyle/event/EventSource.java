package com.ixletec.protostyle.event;

/**
 * An object that fires named events to registered listeners.
 */
public interface EventSource {

    void addEventListener(EventListener eventListener, String eventType);

    void removeEventListener(EventListener eventListener, String eventType);

    /**
     * Removes the listener from every event type.
     */
    void removeEventListener(EventListener eventListener);

    void removeAllListeners();
}
