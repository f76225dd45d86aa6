/*
 * Base for transforms whose value is a number: it supplies linear interpolation and expression
 * resolution and leaves apply, getCurrentValue and getPropertyName to subclasses. applyTransform
 * blends the from and to values by the animation fraction and passes the result to the subclass's
 * apply, first converting the target into the units of the start value. The start value is taken
 * from the target through getCurrentValue, and a start value of Float NaN is treated as invalid.
 */
package com.ixletec.protostyle.transform;

import com.ixletec.protostyle.expression.machine.PXScriptManager;
import com.ixletec.protostyle.expression.machine.scope.PXExpressionScope;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.util.ArrayUtil;
import com.ixletec.protostyle.util.PXUtil;
import com.ixletec.protostyle.util.ProtostyleLog;

public abstract class NumericTransform<V> extends Transform<Number, V> {

    public NumericTransform() {
        super();
        // Numeric transforms start with unit code 4 for the from value; applyTransform converts
        // the target into these units when the two differ.
        this.fromUnits = 4;
    }

    @Override
    public void applyTransform(V view, float fraction) {
        // When resolveOnApply is set, the values are resolved again against the target before
        // every frame.
        if (resolveOnApply) {
            resolve(view);
        }
        if (view != null) {
            if (from != null && to != null) {
                // The converted target replaces to and toUnits is updated, so the conversion runs
                // once rather than on every frame.
                if (fromUnits != toUnits) {
                    to = PXUtil.convertUnits(to.floatValue(), toUnits, fromUnits);
                    toUnits = fromUnits;
                }
                float fromValue = from.floatValue();
                // Linear blend: from 10, to 30 and fraction 0.25 give (30 - 10) * 0.25 + 10 = 15.
                apply(view, (to.floatValue() - from.floatValue()) * fraction + fromValue, fromUnits);
            } else if (to != null) {
                // With no start value the target is scaled up from zero: to 40 at fraction 0.5
                // gives 20.
                apply(view, to.floatValue() * fraction, toUnits);
            } else if (from != null) {
                // With only a start value, that value is scaled by the fraction; a null view, or
                // both values null, applies nothing.
                apply(view, from.floatValue() * fraction, fromUnits);
            }
        }
    }

    @Override
    public Number getTo(int units) {
        return to;
    }

    @Override
    public Number getFrom(int units) {
        return from;
    }

    @Override
    public Number resolveExpression(String data, PXExpressionScope... scopes) {
        Number result;
        if (data == null) {
            result = 0f;
        } else if (PXUtil.NUMBER_PATTERN.matcher(data).matches()) {
            result = Float.parseFloat(data);
        } else {
            PXExpressionValue expValue;
            if (ArrayUtil.isEmpty(scopes)) {
                expValue = PXScriptManager.getInstance().evaluate(data);
            } else {
                expValue = PXScriptManager.getInstance().evaluate(data, scopes);
            }
            if (expValue != null && expValue.getValueType() == PXExpressionValue.PXExpressionValueType.DOUBLE) {
                result = expValue.getDoubleValue();
            } else {
                // A non-numeric or null result becomes Float NaN, which isFromValueValid rejects
                // when it ends up as the start value.
                result = Float.NaN;
                ProtostyleLog.e(this.getClass().getSimpleName(), "Expression '%s' must resolve to a numerical value. Actual: %s", data, expValue);
            }
        }
        return result;
    }

    @Override
    public void resolveFromValue(V view) {
        if (view != null) {
            from = getCurrentValue(view);
        }
    }

    @Override
    public Number getDefaultValue() {
        return 0;
    }

    @Override
    protected boolean isFromValueValid() {
        Number floatVal = getFrom(getDefaultUnit());
        // Only a Float can carry the NaN from a failed resolveExpression; a Double from the script
        // engine or an Integer default goes to the base check instead.
        if (floatVal instanceof Float) {
            return !Float.isNaN(((Float) floatVal).floatValue());
        } else {
            return super.isFromValueValid();
        }
    }
}
