/*
 * Plain unit tests, without Robolectric, of the event listener service. Firing calls the listeners
 * registered for that event type in registration order. A listener added twice for a type is
 * called once, and removing a listener silences it for every type. Changes a listener makes while
 * an event is being fired apply only from the next fire.
 */
package com.ixletec.protostyle.event;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class EventListenerServiceTest {

    private final EventListenerService service = new EventListenerService();
    private final List<String> calls = new ArrayList<String>();

    /**
     * Each call is logged as name:type:source into the one shared list, so order across listeners
     * can be checked.
     */
    private EventListener recorder(final String name) {
        return new EventListener() {
            @Override
            public void onEvent(String eventType, Object source) {
                calls.add(name + ":" + eventType + ":" + source);
            }
        };
    }

    @Test
    public void firesToTheListenersOfTheTypeInOrderOnce() {
        EventListener a = recorder("a");
        EventListener b = recorder("b");
        service.addEventListener(b, "begin");
        service.addEventListener(a, "begin");
        // Re-adding b for "begin" keeps it in its first place, so b is still called before a and
        // only once.
        service.addEventListener(b, "begin");
        service.addEventListener(a, "end");

        service.fireEvent("src", "begin");
        // "move" has no listeners, so it adds nothing to the log.
        service.fireEvent("src", "move");

        assertEquals("[b:begin:src, a:begin:src]", calls.toString());
        calls.clear();
        // a was registered for both "begin" and "end", and after this removal neither event
        // reaches it.
        service.removeEventListener(a);
        service.fireEvent(null, "begin");
        service.fireEvent(null, "end");
        assertEquals("[b:begin:null]", calls.toString());
    }

    @Test
    public void listenersChangedDuringAnEventTakeEffectAfterIt() {
        final EventListener late = recorder("late");
        service.addEventListener(new EventListener() {
            @Override
            public void onEvent(String eventType, Object source) {
                calls.add("first");
                // During the first fire this clears every listener and adds late, yet second still
                // gets that fire and late first hears the next one.
                service.removeAllListeners();
                service.addEventListener(late, eventType);
            }
        }, "tick");
        service.addEventListener(recorder("second"), "tick");

        service.fireEvent(null, "tick");
        service.fireEvent(null, "tick");

        assertEquals("[first, second:tick:null, late:tick:null]", calls.toString());
    }
}
