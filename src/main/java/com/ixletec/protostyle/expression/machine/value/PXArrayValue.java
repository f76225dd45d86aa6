/*
 * Models an ordered list value for the expression machine, backed by an ArrayList that never holds
 * null because every insertion path drops null arguments. The two static getArray factories build
 * arrays from the environment's value stack, popping top-first and then reversing so elements end
 * up in push order. Reads outside the index range yield the shared UNDEFINED value, and writes
 * outside 0..size are ignored. Named lookups resolve only to the shared built-in methods in
 * METHODS, so array properties cannot be set by name.
 */
package com.ixletec.protostyle.expression.machine.value;

import com.ixletec.protostyle.expression.machine.PXExpressionEnvironment;
import com.ixletec.protostyle.expression.machine.builtin.array.PXArrayEveryMethod;
import com.ixletec.protostyle.expression.machine.builtin.array.PXArrayFilterMethod;
import com.ixletec.protostyle.expression.machine.builtin.array.PXArrayForEachMethod;
import com.ixletec.protostyle.expression.machine.builtin.array.PXArrayJoinMethod;
import com.ixletec.protostyle.expression.machine.builtin.array.PXArrayLengthMethod;
import com.ixletec.protostyle.expression.machine.builtin.array.PXArrayMapMethod;
import com.ixletec.protostyle.expression.machine.builtin.array.PXArrayPopMethod;
import com.ixletec.protostyle.expression.machine.builtin.array.PXArrayPushMethod;
import com.ixletec.protostyle.expression.machine.builtin.array.PXArrayReduceMethod;
import com.ixletec.protostyle.expression.machine.builtin.array.PXArrayReverseMethod;
import com.ixletec.protostyle.expression.machine.builtin.array.PXArrayShiftMethod;
import com.ixletec.protostyle.expression.machine.builtin.array.PXArraySomeMethod;
import com.ixletec.protostyle.expression.machine.builtin.array.PXArrayUnshiftMethod;
import com.ixletec.protostyle.util.CollectionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Represents an array in the expression language.
 *
 */
public class PXArrayValue extends PXExpressionValueBase implements
        PXExpressionArray, PXExpressionObject {

    // //////////////////////////////////////////////////////////////////////
    // Class-Level Methods
    // //////////////////////////////////////////////////////////////////////

    public static PXArrayValue getArray(PXExpressionEnvironment env) {
        // Collects values down to a mark: pops until the stack yields null or the MARK singleton,
        // which is consumed and not stored; the test is by identity, so only PXMarkValue.MARK ends
        // the run.
        PXArrayValue array = new PXArrayValue();

        PXExpressionValue value = env.popValue();
        while ((value != null) && (value != PXMarkValue.MARK)) {
            array.pushValue(value);

            value = env.popValue();
        }

        // Values came off top first; e.g. a stack of MARK, 1, 2, 3 (3 on top) gives [3, 2, 1]
        // before this call and [1, 2, 3] after it.
        array.reverse();

        return array;
    }

    public static PXArrayValue getArray(PXExpressionEnvironment env, int count) {
        PXArrayValue array = new PXArrayValue();

        // Pops exactly count values with no mark check; a zero or negative count gives an empty
        // array, and any null popped is dropped by pushValue, leaving the array shorter than
        // count.
        for (int i = 0; i < count; i++) {
            PXExpressionValue value = env.popValue();

            array.pushValue(value);
        }

        // Restores source order as in the mark-bounded variant: with count 2, popping 3 then 2
        // yields [2, 3].
        array.reverse();

        return array;
    }

    /**
     * One instance of each built-in per name, shared by every array; getValue(String) looks names
     * up here, so a new array method needs an entry.
     */
    private static final Map<String, PXExpressionFunction> METHODS = new HashMap<String, PXExpressionFunction>() {
        {
            put("every", new PXArrayEveryMethod());
            put("filter", new PXArrayFilterMethod());
            put("forEach", new PXArrayForEachMethod());
            put("join", new PXArrayJoinMethod());
            put("length", new PXArrayLengthMethod());
            put("map", new PXArrayMapMethod());
            put("pop", new PXArrayPopMethod());
            put("push", new PXArrayPushMethod());
            put("reduce", new PXArrayReduceMethod());
            put("reverse", new PXArrayReverseMethod());
            put("shift", new PXArrayShiftMethod());
            put("some", new PXArraySomeMethod());
            put("unshift", new PXArrayUnshiftMethod());
        }
    };

    // //////////////////////////////////////////////////////////////////////
    // Variables
    // //////////////////////////////////////////////////////////////////////

    private List<PXExpressionValue> elements;

    // //////////////////////////////////////////////////////////////////////
    // Initializers
    // //////////////////////////////////////////////////////////////////////

    public PXArrayValue() {
        super(PXExpressionValueType.ARRAY);

        elements = new ArrayList<PXExpressionValue>();
    }

    // //////////////////////////////////////////////////////////////////////
    // PXExpressionArray Implementation
    // //////////////////////////////////////////////////////////////////////

    public int getLength() {
        // Serves both PXExpressionArray and PXExpressionObject, which each declare getLength.
        return elements.size();
    }

    public List<PXExpressionValue> getElements() {
        // A read-only view rather than a copy, so callers see later pushes and pops but cannot
        // change the backing list.
        return Collections.unmodifiableList(elements);
    }

    public PXExpressionValue getValue(int index) {
        // Out-of-range indexes give UNDEFINED instead of throwing; for a 3-element array, index 3
        // and index -1 both yield UNDEFINED.
        return (((index < 0) || (index >= elements.size())) ? PXUndefinedValue.UNDEFINED
                : elements.get(index));
    }

    public void setValue(PXExpressionValue value, int index) {
        if (value != null) {
            // Writing at exactly size appends, so for size 3 index 3 grows the array to 4; index 5
            // or -1 matches neither branch and is ignored, as is a null value.
            if (index == elements.size()) {
                elements.add(value);
            } else if ((index >= 0) && (index < elements.size())) {
                elements.set(index, value);
            }
        }
    }

    // //////////////////////////////////////////////////////////////////////
    // Value Management
    // //////////////////////////////////////////////////////////////////////

    /**
     * Appends the given value to this array.
     * 
     * @param value
     *            the value to append
     */
    public void pushValue(PXExpressionValue value) {
        if (value != null) {
            elements.add(value);
        }
    }

    /**
     * Removes the last value from this array.
     * 
     * @return the removed value
     */
    public PXExpressionValue popValue() {
        PXExpressionValue result = null;

        // An empty array yields null rather than UNDEFINED.
        if (!elements.isEmpty()) {
            int endIndex = elements.size() - 1;

            result = elements.get(endIndex);
            elements.remove(endIndex);
        }

        return result;
    }

    /**
     * Removes the first value from this array.
     * 
     * @return the removed value
     */
    public PXExpressionValue shiftValue() {
        PXExpressionValue result = null;

        // Removing index 0 shifts every remaining element down one slot; an empty array yields
        // null.
        if (!elements.isEmpty()) {
            result = elements.get(0);
            elements.remove(0);
        }

        return result;
    }

    /**
     * Prepends the given value to this array.
     * 
     * @param value
     *            the value to prepend
     */
    public void unshiftValue(PXExpressionValue value) {
        if (value != null) {
            // Inserting at 0 shifts existing elements right; null is dropped as in pushValue.
            elements.add(0, value);
        }
    }

    /**
     * Reverses this array in place.
     */
    public void reverse() {
        // Both getArray factories rely on this to undo top-first popping.
        Collections.reverse(elements);
    }

    // //////////////////////////////////////////////////////////////////////
    // PXExpressionObject Implementation
    // //////////////////////////////////////////////////////////////////////

    public List<String> getPropertyNames() {
        // Arrays expose no named property list; callers receive null, not an empty list, from both
        // this and getPropertyValues.
        return null;
    }

    public List<PXExpressionValue> getPropertyValues() {
        return null;
    }

    public PXExpressionValue getValue(String name) {
        // Only built-in method names resolve; any other name, including a numeric string, gives
        // UNDEFINED.
        PXExpressionValue value = METHODS.get(name);

        return (value == null) ? PXUndefinedValue.UNDEFINED : value;
    }

    /**
     * Named assignment does nothing; arrays change only through the index and stack-style methods.
     */
    public void setValue(PXExpressionValue value, String name) {
    }

    // //////////////////////////////////////////////////////////////////////
    // PXExpressionValue Implementation
    // //////////////////////////////////////////////////////////////////////

    @Override
    public String getStringValue() {
        // Elements are joined with ", " by CollectionUtil inside square brackets, using Locale.US.
        return String.format(Locale.US, "[%s]",
                CollectionUtil.toString(elements, ", "));
    }

}
