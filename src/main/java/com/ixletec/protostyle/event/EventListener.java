package com.ixletec.protostyle.event;

/**
 * Receives the events of an {@link EventSource}, or events relayed by an element.
 */
public interface EventListener {

    /**
     * @param eventType the event name, e.g. "begin", "move", "end" or "animationTick"
     * @param source    the object that fired it (a gesture, an animator, a key element), or null
     */
    void onEvent(String eventType, Object source);
}
