/*
 * Wraps a Java string and lets it act both as an object, whose only named members are the length
 * and substring built-ins, and as an array of one-character strings. Truthiness is non-emptiness,
 * and numeric coercion parses the text with 0.0 as fallback. Index writes rebuild the held string,
 * so the value is mutable. Index reads and writes require an index inside the string, unlike
 * PXArrayValue's range-checked access.
 */
package com.ixletec.protostyle.expression.machine.value;

import com.ixletec.protostyle.expression.machine.builtin.string.PXStringLengthMethod;
import com.ixletec.protostyle.expression.machine.builtin.string.PXStringSubstringMethod;
import com.ixletec.protostyle.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Represents a string in the expression language.
 *
 */
public class PXStringValue extends PXExpressionValueBase implements
        PXExpressionObject, PXExpressionArray {

    // //////////////////////////////////////////////////////////////////////
    // Constants
    // //////////////////////////////////////////////////////////////////////

    private static Map<String, PXExpressionFunction> METHODS = new HashMap<String, PXExpressionFunction>();
    static {
        // Built-ins found by getValue(String); every string shares these same instances.
        METHODS.put("length", new PXStringLengthMethod());
        METHODS.put("substring", new PXStringSubstringMethod());
    }

    // //////////////////////////////////////////////////////////////////////
    // Variables
    // //////////////////////////////////////////////////////////////////////

    private String value;

    // //////////////////////////////////////////////////////////////////////
    // Initializers
    // //////////////////////////////////////////////////////////////////////

    public PXStringValue(String value) {
        super(PXExpressionValueType.STRING);

        this.value = value;
    }

    // //////////////////////////////////////////////////////////////////////
    // PXExpressionValue Implementation
    // //////////////////////////////////////////////////////////////////////

    @Override
    public boolean getBooleanValue() {
        // for the purposes of our expression language, we will consider
        // any non-empty string to be true;
        return !StringUtil.isEmpty(value);
    }

    @Override
    public String getStringValue() {
        return value;
    }

    @Override
    public double getDoubleValue() {
        // Any parse failure, including a null string, yields 0.0 rather than NaN: "12.5" gives
        // 12.5, "abc" gives 0.0.
        double result = 0.0;

        try {
            result = Double.parseDouble(value);
        } catch (Exception e) {
            // this is allowable
        }

        return result;
    }

    // //////////////////////////////////////////////////////////////////////
    // PXExpressionObject Implementation
    // //////////////////////////////////////////////////////////////////////

    public int getLength() {
        // Counts UTF-16 chars, matching the per-char indexing of getValue(int) and getElements.
        return value.length();
    }

    @Override
    public List<String> getPropertyNames() {
        // Strings expose no named property list; callers receive null from both this and
        // getPropertyValues.
        return null;
    }

    @Override
    public List<PXExpressionValue> getPropertyValues() {
        return null;
    }

    @Override
    public void setValue(PXExpressionValue value, int index) {
        // Splices the new value's text in place of one character, so the string can grow: "abc"
        // with "XY" at index 1 becomes "aXYc". The index must lie from 0 to length - 1, since
        // substring(index + 1) throws for index equal to length and a negative index throws too.
        this.value = this.value.substring(0, index) + value.getStringValue()
                + this.value.substring(index + 1);
    }

    @Override
    public PXExpressionValue getValue(String name) {
        // Only built-in names resolve; other names give UNDEFINED, and characters are not
        // reachable by name.
        PXExpressionValue value = METHODS.get(name);

        return (value == null) ? PXUndefinedValue.UNDEFINED : value;
    }

    // //////////////////////////////////////////////////////////////////////
    // PXExpressionArray Implementation
    // //////////////////////////////////////////////////////////////////////

    public List<PXExpressionValue> getElements() {
        // Builds a new list of fresh one-character values, so changing it does not affect this
        // string; e.g. "ab" gives ['a', 'b'].
        List<PXExpressionValue> result = new ArrayList<PXExpressionValue>();

        for (int i = 0; i < value.length(); i++) {
            result.add(getValue(i));
        }

        return result;
    }

    public PXExpressionValue getValue(int index) {
        // Returns a new one-character string; an index outside 0 to length - 1 makes substring
        // throw rather than yield UNDEFINED.
        return new PXStringValue(value.substring(index, index + 1));
    }

    // //////////////////////////////////////////////////////////////////////
    // Meta Methods
    // //////////////////////////////////////////////////////////////////////

    @Override
    public String toString() {
        // Quotes the text, so toString differs from getStringValue: "hi" prints as 'hi', which is
        // how PXObjectValue's printed forms show string properties.
        return String.format(Locale.US, "'%s'", value);
    }

}
