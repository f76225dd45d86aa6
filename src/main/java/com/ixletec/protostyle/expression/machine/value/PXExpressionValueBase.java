/*
 * Supplies type-driven defaults for every value: truthiness, a bracketed type label as text, NaN
 * as a number, and no named properties. Subclasses pass their type to the constructor and override
 * only the conversions they answer more precisely. The switch statements read the stored type, so
 * the type given at construction decides which default applies.
 */
package com.ixletec.protostyle.expression.machine.value;

/**
 * The abstract base class for all Protostyle expression values.
 *
 */
public abstract class PXExpressionValueBase implements PXExpressionValue {

    // //////////////////////////////////////////////////////////////////////
    // Variables
    // //////////////////////////////////////////////////////////////////////

    private PXExpressionValueType valueType;

    // //////////////////////////////////////////////////////////////////////
    // Initializers
    // //////////////////////////////////////////////////////////////////////

    /**
     * Basic initializer to set the value type. Subclasses should define
     * behavior for the remaining methods, as appropriate.
     * 
     * @param type
     *            the value type for this value
     */
    public PXExpressionValueBase(PXExpressionValueType type) {
        valueType = type;
    }

    // //////////////////////////////////////////////////////////////////////
    // PXExpressionValue Implementation
    // //////////////////////////////////////////////////////////////////////

    public PXExpressionValueType getValueType() {
        return valueType;
    }

    public boolean getBooleanValue() {
        // Starts true, so ARRAY, OBJECT, FUNCTION, BLOCK, MARK, STRING and BOOLEAN are truthy here
        // unless a subclass overrides this method.
        boolean result = true;

        switch (valueType) {
        // Calls getDoubleValue, so a subclass's numeric override decides; -0.0 also counts as
        // false because -0.0 != 0.0 is false.
        case DOUBLE:
            // only zero is false; NaN counts as true
            result = (getDoubleValue() != 0.0);
            break;

        case NULL:
        case UNDEFINED:
            result = false;
            break;

        case UNKNOWN:
            result = false;
            break;
        }

        return result;
    }

    public String getStringValue() {
        String description = null;

        // Fallback text names the type, e.g. an OBJECT without an override prints "[value
        // Object]"; with the current enum only UNKNOWN reaches "<unknown>".
        switch (valueType) {
        case ARRAY:
            description = "[value Array]";
            break;

        case BOOLEAN:
            description = "[value Boolean]";
            break;

        case BLOCK:
            description = "[value Block]";
            break;

        case DOUBLE:
            description = "[value Double]";
            break;

        case FUNCTION:
            description = "[value Function]";
            break;

        case MARK:
            description = "[value Mark]";
            break;

        case NULL:
            description = "[value Null]";
            break;

        case OBJECT:
            description = "[value Object]";
            break;

        case STRING:
            description = "[value String]";
            break;

        case UNDEFINED:
            description = "[value Undefined]";
            break;

        default:
            description = "<unknown>";
            break;
        }

        return description;
    }

    public double getDoubleValue() {
        // NaN is the numeric form of every type that does not override this.
        return Double.NaN;
    }

    public PXExpressionValue getValue(String name) {
        // Returns null, not UNDEFINED, for every name; the array, object and string values return
        // UNDEFINED themselves.
        return null;
    }

    /**
     * Ignores every assignment by default.
     */
    public void setValue(PXExpressionValue value, String name) {
    }

    // //////////////////////////////////////////////////////////////////////
    // Meta Methods
    // //////////////////////////////////////////////////////////////////////

    @Override
    public String toString() {
        // Delegates to getStringValue, so printing a value shows its expression-language text
        // unless toString is overridden.
        return getStringValue();
    }

}
