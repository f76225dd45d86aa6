/*
 * Element that evaluates a script command, optionally after a delay. An event with no source, or
 * one from a GestureElement, resets and schedules a zero-length animator through the
 * AnimationManager. When that animator reports its begin event, the command runs. The delay
 * expression is evaluated in the scopes of the nearest scope-container ancestor, which is looked
 * up whenever the parent is set. Without such an ancestor it uses global evaluation.
 */
package com.ixletec.protostyle.element;

import com.google.android.gms.wearable.DataMap;
import com.ixletec.protostyle.ScopeContainer;
import com.ixletec.protostyle.animation.AnimationManager;
import com.ixletec.protostyle.animation.PXAnimator;
import com.ixletec.protostyle.event.EventListener;
import com.ixletec.protostyle.expression.machine.PXScriptManager;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.util.DOMUtil;
import com.ixletec.protostyle.util.ElementUtil;
import com.ixletec.protostyle.util.ProtostyleLog;
import com.ixletec.protostyle.util.StringUtil;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ActionElement extends BaseProtostyleElement implements EventListener {

    public static String TAG = ActionElement.class.getSimpleName();
    public static String ELEMENT_NAME = "action";

    private static String COMMAND = "command";
    private static String DELAY = "delay";

    private String command;
    private String delayExpression;
    private long delay;
    private PXAnimator animator;
    private ScopeContainer scopeContainer;

    public static ActionElement create(Node item) {
        NamedNodeMap attMap = item.getAttributes();
        String command = DOMUtil.getAttributeValue(attMap, COMMAND);
        String delay = DOMUtil.getAttributeValue(attMap, DELAY);
        // An empty command is only logged; the element is still built.
        if (StringUtil.isEmpty(command)) {
            ProtostyleLog.e(TAG, "A non-empty '%s' attribute must be defined in <action> elements.", COMMAND);
        }
        return new ActionElement(command, delay);
    }

    public ActionElement(String command, String delayExpression) {
        this.command = command;
        this.delayExpression = delayExpression;
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    public void execute() {
        // The command is evaluated without the container scopes used for the delay.
        PXScriptManager.getInstance().evaluate(command);
    }

    @Override
    public void onEvent(String event, Object source) {
        // The begin event from this element's own animator is what actually runs the command.
        if (PXAnimator.EVENT_ANIMATION_BEGIN.equals(event)) {
            execute();
        } else if (source == null || source instanceof GestureElement) {
            if (animator != null) {
                animator.reset();
            }
            consume();
        }
    }

    @Override
    public void setParent(ProtostyleElement parent) {
        super.setParent(parent);
        // Looked up again on every parent change, after the superclass has stored the new parent.
        scopeContainer = ElementUtil.findScopeContainerAncestor(this);
    }

    @Override
    public void saveData(DataMap dataMap) {
        super.saveData(dataMap);
        dataMap.putString(COMMAND, command);
        dataMap.putString(DELAY, delayExpression);
    }

    public static ActionElement loadData(DataMap dataMap) {
        String command = dataMap.getString(COMMAND);
        String delayExpression = dataMap.getString(DELAY);
        return new ActionElement(command, delayExpression);
    }

    /**
     * The first call creates the animator with a freshly resolved delay. Later calls re-resolve
     * the delay and set it, so a delay expression picks up its current value each time. Nothing is
     * scheduled when the animator reports it cannot start.
     */
    private void consume() {
        boolean hadAnimator = animator != null;
        if (!hadAnimator) {
            initAnimator();
        }
        if (animator.canStart()) {
            animator.setAboutToStart();
            if (hadAnimator) {
                resolveDelayExpression();
                animator.setDelay(delay);
            }
            AnimationManager.getInstance().runAnimation(animator);
        }
    }

    private void initAnimator() {
        if (animator == null) {
            resolveDelayExpression();
            animator = AnimationManager.getInstance().createAnimator(0L,
                                                                     delay,
                                                                     null,
                                                                     null);
            animator.addEventListener(this);
        }
    }

    private void resolveDelayExpression() {
        // Defaults to 0. Only a DOUBLE result is used, in seconds converted to milliseconds: 0.25
        // gives 250.
        delay = 0;
        if (!StringUtil.isEmpty(delayExpression)) {
            PXExpressionValue expressionValue = resolveExpression(delayExpression);
            if (expressionValue != null &&
                    expressionValue.getValueType() == PXExpressionValue.PXExpressionValueType.DOUBLE) {
                delay = (long)(expressionValue.getDoubleValue() * 1000);
            }
        }
    }

    private PXExpressionValue resolveExpression(String expression) {
        return scopeContainer != null ? PXScriptManager.getInstance().evaluate(expression, scopeContainer.getScopes()) :
                       PXScriptManager.getInstance().evaluate(expression);
    }
}
