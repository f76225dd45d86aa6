/*
 * Exposes an external PXPropertiesHolder as an object value: name lookups are forwarded to the
 * holder, a missing property is reported as UNDEFINED, and named assignments are dropped. Because
 * getValue bypasses the inherited METHODS table and property map, built-ins such as keys or length
 * resolve only if the holder itself supplies them.
 */
package com.ixletec.protostyle.expression.machine.value;

/**
 * Wrapper class allowing a properties holder to speak the expression
 * language. This wrapper is read-only.
 *
 */
public class PXObjectValueWrapper extends PXObjectValue {

    // //////////////////////////////////////////////////////////////////////
    // Variables
    // //////////////////////////////////////////////////////////////////////

    private PXPropertiesHolder propertiesHolder;

    // //////////////////////////////////////////////////////////////////////
    // Constructor
    // //////////////////////////////////////////////////////////////////////

    public PXObjectValueWrapper(PXPropertiesHolder propertiesHolder) {
        super();
        this.propertiesHolder = propertiesHolder;
    }

    // //////////////////////////////////////////////////////////////////////
    // Properties Management
    // //////////////////////////////////////////////////////////////////////

    @Override
    public PXExpressionValue getValue(String name) {
        // A null from the holder becomes UNDEFINED, matching the lookup misses of the other
        // values.
        PXExpressionValue result = propertiesHolder.get(name);
        if (result == null) {
            result = PXUndefinedValue.UNDEFINED;
        }

        return result;
    }

    /**
     * Inherited setters such as setBooleanValue, setStringValue and setDoubleValue route through
     * this method, so they change nothing either.
     */
    @Override
    public void setValue(PXExpressionValue value, String name) {
        // read-only
    }

    // //////////////////////////////////////////////////////////////////////
    // Public API
    // //////////////////////////////////////////////////////////////////////

    /**
     * Returns the wrapped object.
     * 
     * @return the wrapped object
     */
    public PXPropertiesHolder getWrappedObject() {
        return propertiesHolder;
    }
}
