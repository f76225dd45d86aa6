/*
 * A STACK_PUSH instruction carrying either one value or, once pushValue has been called, an
 * ordered list of values. The processor pushes the single value if one is set, and otherwise each
 * list entry in order. The typed constructors and static factories wrap booleans, strings, doubles
 * and byte code in the matching value class before storing them.
 */
package com.ixletec.protostyle.expression.machine.instruction;

import com.ixletec.protostyle.expression.machine.value.PXBlockValue;
import com.ixletec.protostyle.expression.machine.value.PXBooleanValue;
import com.ixletec.protostyle.expression.machine.value.PXDoubleValue;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.expression.machine.value.PXStringValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class PXPushValueInstruction extends PXExpressionInstruction
{
    /**
     * Only one of these is in use: value before the first pushValue, and values afterwards, when
     * value is set to null.
     */
    private PXExpressionValue value;
    private List<PXExpressionValue> values;

    public PXPushValueInstruction(PXExpressionValue value)
    {
        super(PXExpressionInstructionType.INSTRUCTION_STACK_PUSH);
        this.value = value;
    }

    public PXPushValueInstruction(boolean booleanValue)
    {
        this(new PXBooleanValue(booleanValue));
    }

    public PXPushValueInstruction(String stringValue)
    {
        this(new PXStringValue(stringValue));
    }

    public PXPushValueInstruction(double doubleValue)
    {
        this(new PXDoubleValue(doubleValue));
    }

    public PXPushValueInstruction(PXExpressionByteCode byteCode)
    {
        this(new PXBlockValue(byteCode));
    }

    public PXExpressionValue getValue()
    {
        return value;
    }

    public List<PXExpressionValue> getValues()
    {
        // Returns a read-only view; Collections.unmodifiableList throws NullPointerException while
        // values is still null, so call it only after pushValue.
        return Collections.unmodifiableList(values);
    }

    public void pushValue(PXExpressionValue value)
    {
        // The first call moves the existing single value into the new list so order is kept: built
        // with 1, then pushValue(2), gives values 1, 2 and value null.
        if (values == null) {

            this.values = new ArrayList<>();

            if (this.value != null) {
                this.values.add(this.value);
                this.value = null;
            }
        }

        this.values.add(value);
    }

    @Override
    public String toString()
    {
        // Shows only the single value, so after any pushValue it prints push(null).
        return String.format(Locale.US, "push(%s)", value != null ? value.toString() : "null");
    }

    public static PXExpressionInstruction expressionValue(PXExpressionValue expressionValue)
    {
        return new PXPushValueInstruction(expressionValue);
    }

    public static PXExpressionInstruction booleanValue(boolean booleanValue)
    {
        return new PXPushValueInstruction(booleanValue);
    }

    public static PXExpressionInstruction stringValue(String stringValue)
    {
        return new PXPushValueInstruction(stringValue);
    }

    public static PXExpressionInstruction doubleValue(double doubleValue)
    {
        return new PXPushValueInstruction(doubleValue);
    }

    public static PXExpressionInstruction blockValue(PXExpressionByteCode byteCodeValue)
    {
        return new PXPushValueInstruction(byteCodeValue);
    }

    @Override
    public PXExpressionInstruction copy()
    {
        PXPushValueInstruction result = new PXPushValueInstruction(this.value);
        // The list is copied so appends to the copy leave the original alone, but the value
        // objects themselves are shared.
        result.values = this.values != null ? new ArrayList<PXExpressionValue>(this.values) : null;
        return result;
    }
}
