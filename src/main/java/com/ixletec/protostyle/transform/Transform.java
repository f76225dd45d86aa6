package com.ixletec.protostyle.transform;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.google.android.gms.wearable.DataMap;
import com.ixletec.protostyle.ScopeContainer;
import com.ixletec.protostyle.element.GestureElement;
import com.ixletec.protostyle.expression.machine.scope.PXExpressionScope;
import com.ixletec.protostyle.util.StringUtil;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * T is the value type and V the target the value is applied to. Expressions are resolved against
 * the container's scopes into from and to values.
 */
public abstract class Transform<T, V> {

    /**
     * The internal expression for the 'from' value of this transform. Leaving this value
     * null causes the transform to attempt getting the current value of the property. For
     * example, the 'left' transform would attempt getting the instance's <code>getX()</code>
     * value.
     */
    protected String fromExpression;

    /**
     * The calculated value for the 'from' value of this transform. Resolved by the
     * <code>fromExpression</code>.
     */
    protected T from;

    /**
     * The units for the <code>from</code> value.
     */
    protected int fromUnits;

    /**
     * The internal expression for the 'to' value of this transform. Leaving this value
     * null causes the transform to use the default value for the transform.
     */
    protected String toExpression;

    /**
     * The calculated value for the 'to' value of this transform. Resolved by the
     * <code>toExpression</code>.
     */
    protected T to;

    /**
     * The units for the <code>to</code> value.
     */
    protected int toUnits;

    /**
     * If this value is set to true, the expressions are resolved each time the transform
     * is applied. By default, this is set to false.
     */
    protected boolean resolveOnApply;

    protected ScopeContainer scopeContainer;

    protected GestureElement gesture;

    protected AtomicBoolean hasRunningAnimation;
    /**
     * Clears the running flag when an animation this listener is attached to ends.
     */
    protected Animator.AnimatorListener animationListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            hasRunningAnimation.getAndSet(false);
        };
    };

    /////////////////////////////////////////////////////////////

    protected Transform() {
        // The listener reads this flag only when an animation ends, so creating it here, after the
        // listener field, is early enough.
        hasRunningAnimation = new AtomicBoolean();
    }

    /////////////////////////////////////////////////////////////
    // Accessors
    /////////////////////////////////////////////////////////////

    public void setGesture(GestureElement gesture) {
        this.gesture = gesture;
    }

    public void setFrom(T from) {
        // Without explicit units the subclass's default unit is recorded.
        setFrom(from, getDefaultUnit());
    }

    public void setFrom(T from, int units) {
        this.from = from;
        fromUnits = units;
    }

    public void setTo(T to) {
        setTo(to, getDefaultUnit());
    }

    public void setTo(T to, int units) {
        this.to = to;
        toUnits = units;
    }

    /**
     * The base class ignores the requested units; subclasses that store units convert here.
     */
    public T getTo(int units) {
        return to;
    }

    public T getFrom(int units) {
        return from;
    }

    public String getFromExpression() {
        return fromExpression;
    }

    public String getToExpression() {
        return toExpression;
    }

    public void setFromExpression(String fromExpression) {
        this.fromExpression = fromExpression;
    }

    public void setToExpression(String toExpression) {
        this.toExpression = toExpression;
    }

    /////////////////////////////////////////////////////////////

    /**
     * Resolves all the parts of the transition. Calls resolveExpression(...) and
     * resolveFromValue(...) as needed.
     */
    public void resolve(V instance) {
        // Results of expressions are always tagged with the default unit.
        int defaultUnit = getDefaultUnit();

        if (toExpression != null) {
            PXExpressionScope[] scopes = null;

            // With no container set, resolveExpression receives a null scope array.
            if (scopeContainer != null) {
                scopes = scopeContainer.getScopes();
            }

            T value = resolveExpression(toExpression, scopes);

            setTo(value, defaultUnit);

            // if both expressions are the same, they should be both set to the resolved value.
            if (toExpression.equals(fromExpression)) {
                setFrom(value, defaultUnit);
            }
        }

        if (fromExpression != null && !fromExpression.equals(toExpression)) {
            PXExpressionScope[] scopes = null;

            if (scopeContainer != null) {
                scopes = scopeContainer.getScopes();
            }

            T value = resolveExpression(fromExpression, scopes);

            setFrom(value, defaultUnit);
        }

        // Falls back to the live value when there is no from expression or its result is rejected.
        // isFromValueValid runs only for a non-empty expression.
        if (StringUtil.isEmpty(fromExpression) || !isFromValueValid()) {
            resolveFromValue(instance);
        }

        // A null or empty to expression ends with the default value, replacing anything resolved
        // above.
        if (StringUtil.isEmpty(toExpression)) {
            setTo(getDefaultValue());
        }
    }

    public void setScopeContainer(ScopeContainer container) {
        scopeContainer = container;
    }

    /////////////////////////////////////////////////////////////
    // Utils
    /////////////////////////////////////////////////////////////

    /**
     * Saves the state of the transform to the data map passed.
     */
    public void saveData(DataMap data) {
        // to be extended by subclasses of Transform...
    }

    /**
     * Applies the <code>to</code> value, resolving the expressions first if
     * <code>resolveOnApply</code> is set.
     */
    public void applyTransform(V instance) {
        // Re-resolving on every apply picks up changed scope values, and it also re-reads the from
        // value from the instance.
        if (resolveOnApply) {
            resolve(instance);
        }
        // Applies to in the units it was stored with.
        apply(instance, to, toUnits);
    }

    /**
     * If this value is set to true, the expressions are resolved each time the transform
     * is applied. By default, this is set to false.
     */
    public void setResolveOnApply(boolean resolveOnApply) {
        this.resolveOnApply = resolveOnApply;
    }

    /////////////////////////////////////////////////////////////
    // Abstract Methods
    /////////////////////////////////////////////////////////////

    public abstract T getCurrentValue(V instance);

    public abstract T getDefaultValue();

    public abstract String getPropertyName();

    public abstract void applyTransform(V instance, float ratio);

    /////////////////////////////////////////////////////////////
    // Sub-classes can Override
    /////////////////////////////////////////////////////////////

    /**
     * Default units to set the value if an expression did not determine what the units should
     * be.
     */
    public int getDefaultUnit() {
        return 4;
    }

    /**
     * Calls <code>apply</code> with the default units.
     */
    public void apply(V instance, T value) {
        apply(instance, value, getDefaultUnit());
    }

    /**
     * Resolves an expression for the transform.
     */
    public abstract T resolveExpression(String expression, PXExpressionScope... scopes);

    /**
     * Resolves the <code>from</code> value from the instance.
     */
    public abstract void resolveFromValue(V instance);

    /**
     * Subclasses should override this method to do the translation on the UI.
     */
    protected abstract void apply(V instance, T value, int units);

    /**
     * If a <code>fromExpression</code> was provided, verifies that the <code>from</code>
     * value is valid. For example if the expression 'foo.originX' resolves to null after
     * the scope container is added, it is possible we cannot use this 'from' value. Force
     * resolving the from value. Method called in <code>resolve(V)</code>.
     * <p>
     * Subclasses should override this.
     */
    protected boolean isFromValueValid() {
        return true;
    }

}
