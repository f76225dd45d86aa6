/*
 * Tween element that moves a numeric property under constant acceleration instead of from/to
 * values and easing. Its attributes come from a DOM node or a DataMap as expression strings.
 * resolveExpressions turns them into an acceleration, min/max velocity clamps and an initial
 * velocity. On each animator tick, onEvent first tests the optional stop condition, then
 * applyValue integrates velocity over the elapsed time and applies the running value to the
 * resolved target. Begin and end events clear the running value and restore the initial velocity,
 * so every run starts fresh.
 */
package com.ixletec.protostyle.element;

import android.view.View;

import com.google.android.gms.wearable.DataMap;
import com.ixletec.protostyle.animation.AnimationManager;
import com.ixletec.protostyle.animation.PXAnimator;
import com.ixletec.protostyle.expression.machine.PXScriptManager;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.transform.NumericTransform;
import com.ixletec.protostyle.util.DOMUtil;
import com.ixletec.protostyle.util.ProtostyleLog;
import com.ixletec.protostyle.util.StringUtil;
import com.ixletec.protostyle.view.ViewPropertyHandler;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class AccelerationElement extends TweenElement {

    public static String ELEMENT_NAME = "acceleration";
    public static String TAG = AccelerationElement.class.getSimpleName();

    private static String VALUE = "value";
    private static String STOP_CONDITION = "stopCondition";
    private static String MIN_VELOCITY = "minVelocity";
    private static String MAX_VELOCITY = "maxVelocity";

    /**
     * Change of velocity per second, since applyValue converts elapsed time to seconds; it stays 0
     * if the value expression does not evaluate.
     */
    private float acceleration;
    private String valueExpression;
    private String stopCondition;
    private boolean hasStopCondition;
    private String minVelocityExpr;
    private String maxVelocityExpr;
    private float minVelocityValue;
    private float maxVelocityValue;
    private float initialVelocity;
    private float velocity;

    /**
     * Null means not yet seeded for this run; applyValue then takes it from the transform's from
     * value.
     */
    private Float currentPropertyValue;

    public static AccelerationElement create(Node item, ProtostyleElement parentElement) {
        TweenAttributes tweenAtts = processCommonAttributes(item);
        NamedNodeMap attMap = item.getAttributes();

        String value = DOMUtil.getAttributeValue(attMap, VALUE);
        String stopCondition = DOMUtil.getAttributeValue(attMap, STOP_CONDITION);
        String minVelocityExpr = DOMUtil.getAttributeValue(attMap, MIN_VELOCITY);
        String maxVelocityExpr = DOMUtil.getAttributeValue(attMap, MAX_VELOCITY);

        // check that required attributes are present
        if(StringUtil.isEmpty(tweenAtts.ref)) {
            ProtostyleLog.e(TAG, "A non-empty 'ref' attribute must be defined in <acceleration> elements.");
        }
        if(StringUtil.isEmpty(tweenAtts.propertyName)) {
            ProtostyleLog.e(TAG, "A non-empty 'propertyName' attribute must be defined in <acceleration> elements.");
        }

        // Cleared because the value is driven by acceleration instead; loadData clears the same
        // three fields.
        tweenAtts.from = tweenAtts.to = tweenAtts.easing = null; // to/from/easing isn't allowed in acceleration tweens
        return new AccelerationElement(tweenAtts, value, stopCondition, minVelocityExpr, maxVelocityExpr);
    }

    private AccelerationElement(TweenAttributes tweenAtts, String value, String stopCondition,
                                String minVelocityExpr, String maxVelocityExpr) {
        super(tweenAtts);
        this.stopCondition = stopCondition;
        hasStopCondition = !StringUtil.isEmpty(stopCondition);
        this.valueExpression = value;
        this.minVelocityExpr = minVelocityExpr;
        this.maxVelocityExpr = maxVelocityExpr;
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    private void applyValue(Object target) {
        if (transform instanceof NumericTransform) {
            NumericTransform numTransform = (NumericTransform)transform;
            // The first tick after begin or end seeds the running value from the transform's from
            // value in its default unit.
            if (currentPropertyValue == null) {
                currentPropertyValue = numTransform.getFrom(transform.getDefaultUnit()).floatValue();
            }
            // Elapsed time since the previous frame, divided by 1000 to get seconds.
            float delta = animator.getElapsedSincePrevious() / 1000.0f;
            float currentVelocity = velocity;
            // Integrates with the average of the old and new velocity. With acceleration 2,
            // velocity 0 and 500 ms elapsed: velocity becomes 1, the average is 0.5 and the value
            // grows by 0.25. If maxVelocity were 0.6, velocity would clamp to 0.6, the average
            // would be 0.3 and the value would grow by 0.15.
            velocity = velocity + acceleration * delta;
            velocity = Math.min(maxVelocityValue, Math.max(minVelocityValue, velocity));
            float avgVelocity = (velocity + currentVelocity) / 2.0f;
            currentPropertyValue += (avgVelocity * delta);
            numTransform.apply(target, currentPropertyValue);
            // View targets are registered with the AnimationManager on every applied tick, not
            // just once.
            if(target instanceof View) {
                AnimationManager.getInstance().
                        registerForFrameCommits(ViewPropertyHandler.ofView((View)target));
            }
        } else {
            ProtostyleLog.
                    w(TAG, "Currently only %ss are supported. The %s will not be applied.",
                      NumericTransform.class.getSimpleName(), transform.getClass().getSimpleName());
        }
    }

    @Override
    public void onEvent(String event, Object source) {
        if (PXAnimator.EVENT_ANIMATION_TICK.equals(event)) {
            // The stop condition is checked before moving the value, so the tick on which it turns
            // true changes nothing.
            if (hasStopCondition) {
                PXExpressionValue expressionValue = resolveExpression(stopCondition);
                if (expressionValue != null && expressionValue.getBooleanValue()) {
                    animator.end();
                    return;
                }
            }
            Object target = getResolvedRef();
            // A ref that does not resolve skips this tick without stopping the animator.
            if(target != null) {
                applyValue(target);
            }
        } else {
            // Other events go to the superclass first; the reset afterwards applies only to begin
            // and end.
            super.onEvent(event, source);
            if (PXAnimator.EVENT_ANIMATION_END.equals(event) ||
                    PXAnimator.EVENT_ANIMATION_BEGIN.equals(event)) {
                currentPropertyValue = null;
                velocity = initialVelocity;
            }
        }
    }

    @Override
    public void saveData(DataMap dataMap) {
        super.saveData(dataMap);
        dataMap.putString(VALUE, valueExpression);
        dataMap.putString(STOP_CONDITION, stopCondition);
        dataMap.putString(MIN_VELOCITY, minVelocityExpr);
        dataMap.putString(MAX_VELOCITY, maxVelocityExpr);
    }

    /**
     * Rebuilds from the same keys that saveData writes.
     */
    public static AccelerationElement loadData(DataMap dataMap) {
        TweenAttributes tweenAtts = TweenAttributes.loadData(dataMap);
        String value = dataMap.getString(VALUE);
        String stopCondition = dataMap.getString(STOP_CONDITION);
        String minVelocityExpr = dataMap.getString(MIN_VELOCITY);
        String maxVelocityExpr = dataMap.getString(MAX_VELOCITY);
        tweenAtts.easing = null;
        tweenAtts.to = null;
        tweenAtts.from = null;
        return new AccelerationElement(tweenAtts, value, stopCondition, minVelocityExpr, maxVelocityExpr);
    }

    @Override
    protected void resolveExpressions() {
        super.resolveExpressions();
        // These are evaluated with PXScriptManager directly, unlike the stop condition and
        // duration, which go through resolveExpression.
        PXExpressionValue expressionValue = PXScriptManager.getInstance().evaluate(valueExpression);
        if (expressionValue != null) {
            acceleration = (float)expressionValue.getDoubleValue();
        }
        expressionValue = PXScriptManager.getInstance().evaluate(minVelocityExpr);
        if(expressionValue != null) {
            minVelocityValue = (float)expressionValue.getDoubleValue();
        } else {
            // With no min or max expression, velocity is unbounded in that direction.
            minVelocityValue = -Float.MAX_VALUE;
        }
        expressionValue = PXScriptManager.getInstance().evaluate(maxVelocityExpr);
        if(expressionValue != null) {
            maxVelocityValue = (float)expressionValue.getDoubleValue();
        } else {
            maxVelocityValue = Float.MAX_VALUE;
        }
        // initialVelocity keeps its previous value, 0 at first, when the inherited velocity
        // expression does not evaluate.
        expressionValue = PXScriptManager.getInstance().evaluate(velocityExpression);
        if(expressionValue != null) {
            initialVelocity = (float)expressionValue.getDoubleValue();
        }
    }

    @Override
    protected void resolveDurationAndDelayExpressions() {

        // Both values reset to their defaults on every call. Only a DOUBLE result replaces them,
        // in seconds converted to milliseconds: 1.5 gives 1500.
        duration = DEFAULT_DURATION_IN_MILLI;
        if (!StringUtil.isEmpty(durationExpression)) {
            PXExpressionValue expressionValue = resolveExpression(durationExpression);
            if (expressionValue != null &&
                    expressionValue.getValueType() == PXExpressionValue.PXExpressionValueType.DOUBLE) {
                duration = (long) (expressionValue.getDoubleValue() * 1000);
            }
        }

        delay = DEFAULT_DELAY_IN_MILLI;
        if (!StringUtil.isEmpty(delayExpression)) {
            PXExpressionValue expressionValue = resolveExpression(delayExpression);
            if (expressionValue != null &&
                    expressionValue.getValueType() == PXExpressionValue.PXExpressionValueType.DOUBLE) {
                delay = (long) (expressionValue.getDoubleValue() * 1000);
            }
        }
    }
}
