package com.ixletec.protostyle.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the listeners of an {@link EventSource} per event type, in the order they were added and
 * without duplicates, and fires events to them. Listeners may add or remove listeners while an
 * event is being fired: the event goes to the listeners registered when it was fired.
 */
public class EventListenerService implements EventSource {

    private final Map<String, Set<EventListener>> listeners = new HashMap<String, Set<EventListener>>();

    @Override
    public synchronized void addEventListener(EventListener eventListener, String eventType) {
        if (eventListener == null) {
            return;
        }
        Set<EventListener> set = listeners.get(eventType);
        if (set == null) {
            set = new LinkedHashSet<EventListener>();
            listeners.put(eventType, set);
        }
        set.add(eventListener);
    }

    @Override
    public synchronized void removeEventListener(EventListener eventListener, String eventType) {
        Set<EventListener> set = listeners.get(eventType);
        if (set != null) {
            set.remove(eventListener);
        }
    }

    @Override
    public synchronized void removeEventListener(EventListener eventListener) {
        for (Set<EventListener> set : listeners.values()) {
            set.remove(eventListener);
        }
    }

    @Override
    public synchronized void removeAllListeners() {
        listeners.clear();
    }

    /**
     * Calls {@link EventListener#onEvent(String, Object)} on each listener of the event type.
     */
    public void fireEvent(Object source, String eventType) {
        List<EventListener> targets;
        synchronized (this) {
            Set<EventListener> set = listeners.get(eventType);
            if (set == null || set.isEmpty()) {
                return;
            }
            targets = new ArrayList<EventListener>(set);
        }
        for (EventListener listener : targets) {
            listener.onEvent(eventType, source);
        }
    }
}
