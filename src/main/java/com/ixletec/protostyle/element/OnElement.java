package com.ixletec.protostyle.element;

import com.google.android.gms.wearable.DataMap;
import com.ixletec.protostyle.ScopeContainer;
import com.ixletec.protostyle.event.EventListener;
import com.ixletec.protostyle.expression.machine.scope.PXExpressionScope;
import com.ixletec.protostyle.expression.machine.scope.PXScope;
import com.ixletec.protostyle.util.DOMUtil;
import com.ixletec.protostyle.util.ElementUtil;
import com.ixletec.protostyle.util.ProtostyleLog;
import com.ixletec.protostyle.util.StringUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Forwards matching events to any children that are event listeners. Also supplies expression
 * scopes to its descendants.
 */
public class OnElement extends BaseProtostyleElement implements ScopeContainer {
    // ---------------------------------------------------------------------------------------------
    // Class Attributes
    // ---------------------------------------------------------------------------------------------

    private static final String TAG = OnElement.class.getSimpleName();
    public static final String ELEMENT_NAME = "on";
    private static final String EVENT = "event";
    private static final String TARGET = "target";

    /**
     * Splits on commas and drops whitespace next to them. For example, "tap , swipe" gives tap and
     * swipe. Leading whitespace before the first item stays, and trailing empty items are dropped.
     */
    private static final Pattern COMMA_SEP = Pattern.compile("\\s*,\\s*");

    // ---------------------------------------------------------------------------------------------
    // Attributes
    // ---------------------------------------------------------------------------------------------

    private List<String> events, targets;
    private PXExpressionScope scopes[];

    // ---------------------------------------------------------------------------------------------
    // Class Methods
    // ---------------------------------------------------------------------------------------------

    public static OnElement create(Node node) {
        NamedNodeMap nnm = node.getAttributes();
        String event = DOMUtil.getAttributeValue(nnm, EVENT);
        String target = DOMUtil.getAttributeValue(nnm, TARGET);

        // make sure an event is defined
        if (StringUtil.isEmpty(event)) {
            // A missing event is only logged, and the element is still constructed.
            ProtostyleLog.e(TAG, "A non-empty 'event' attribute must be defined in <on> elements.");
        }

        return new OnElement(event, target);
    }

    // ---------------------------------------------------------------------------------------------
    // Constructors
    // ---------------------------------------------------------------------------------------------

    public OnElement(String event) {
        this(event, null);
    }

    /**
     * The event is split without a null check. An empty or null target gives an empty target list,
     * which matches any target.
     */
    public OnElement(String event, String target) {
        events = Arrays.asList(COMMA_SEP.split(event));

        if (!StringUtil.isEmpty(target)) {
            targets = Arrays.asList(COMMA_SEP.split(target));
        }
        else {
            targets = Collections.emptyList();
        }

    }

    // ---------------------------------------------------------------------------------------------
    // Accessors
    // ---------------------------------------------------------------------------------------------

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    // ---------------------------------------------------------------------------------------------
    // Methods
    // ---------------------------------------------------------------------------------------------

    /**
     * Send an event to this <code>on</code> element, optionally specifying a
     * target attribute. If this event matches one or more of the
     * <code>on</code> element's <code>event</code> attributes and one or more
     * of the <code>on</code> element's <code>target</code> attributes, then the
     * children of this <code>on</code> element will receive the event.
     *
     * @param type Type of event originating from a gesture element
     * @param target Target of the gesture element
     * @param scope Source object passed on to the children
     * @return true if event was forwarded to children, false if not
     */
    public boolean onEvent(String type, String target, Object scope) {
        boolean forwarded = false;
        // if the event type is one of the ones this element is listening for
        if (events.contains(type) && (targets.isEmpty() ||
                (target != null && targets.contains(target)))) {
            // Children that do not implement EventListener are skipped. The method returns true on
            // a match even if no child receives the event.
            for (ProtostyleElement child : getChildren()) {
                if (child instanceof EventListener) {
                    ((EventListener) child).onEvent(type, scope);
                }
            }
            forwarded = true;
        }

        return forwarded;
    }

    /**
     * Send an event to this <code>on</code> element without a target. If this
     * event matches one or more of the <code>on</code> element's
     * <code>event</code> attributes and the element declares no
     * <code>target</code>, then the children of this <code>on</code> element
     * will receive the event.
     *
     * @param type Type of event originating from a gesture element
     * @param scope Source object passed on to the children
     * @return true if event was forwarded to children, false if not
     */
    public boolean onEvent(String type, Object scope) {
        // A null target matches only when this element declares no targets.
        return onEvent(type, null, scope);
    }

    /**
     * Index 0 is always this element's own scope.
     */
    @Override
    public PXExpressionScope getScope() {
        // Return the specific scope for this node.
        return getScopes()[0];
    }

    @Override
    public PXExpressionScope[] getScopes() {
        // Built once, on first use. The gesture ancestor is looked up at that moment, so call this
        // only after the element is in the tree; later reparenting does not update it.
        synchronized(this) {
            if (scopes == null) {
                GestureElement gesture = ElementUtil.findGestureAncestor(this);
                if (gesture != null) {
                    // The element's own scope comes first, followed by the enclosing gesture's
                    // scope.
                    scopes = new PXExpressionScope[]{
                            new PXScope(),
                            gesture.getScope()
                    };
                } else {
                    scopes = new PXExpressionScope[]{
                            new PXScope()
                    };
                }
            }
        }

        return scopes;
    }

    @Override
    public void saveData(DataMap dataMap) {
        super.saveData(dataMap);

        // Joins with bare commas, so ["tap","swipe"] is written as "tap,swipe", which loadData
        // splits back. No targets are written as "", which reads back as no targets.
        StringBuilder eventStr = new StringBuilder();
        for (String event : events) {
            eventStr.append(event).append(',');
        }

        if (eventStr.length() > 0) {
            eventStr.deleteCharAt(eventStr.length() - 1);
        }
        dataMap.putString(EVENT, eventStr.toString());

        StringBuilder targetStr = new StringBuilder();
        for (String target : targets) {
            targetStr.append(target).append(',');
        }

        if (targetStr.length() > 0) {
            targetStr.deleteCharAt(targetStr.length() - 1);
        }
        dataMap.putString(TARGET, targetStr.toString());
    }

    public static OnElement loadData(DataMap dataMap) {
        return new OnElement(dataMap.getString(EVENT), dataMap.getString(TARGET));
    }
}
