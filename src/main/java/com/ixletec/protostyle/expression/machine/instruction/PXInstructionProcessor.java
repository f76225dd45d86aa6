/*
 * Runs stack-machine instructions against a PXExpressionEnvironment, which holds the value stack,
 * the symbol scopes and the global object. processInstructions walks a list in order and passes
 * each entry to processInstruction. processInstruction switches on the instruction type, pops its
 * operands from the environment's stack and pushes any result back. Operands come off in reverse
 * of push order, so a binary operation reads its right-hand operand first. Lookups that do not
 * find the expected kind of value push UNDEFINED instead of throwing, and block and function
 * instructions hand control to env.execute or to the function's invoke.
 */
package com.ixletec.protostyle.expression.machine.instruction;

import com.ixletec.protostyle.expression.machine.PXExpressionEnvironment;
import com.ixletec.protostyle.expression.machine.value.PXArrayValue;
import com.ixletec.protostyle.expression.machine.value.PXBlockValue;
import com.ixletec.protostyle.expression.machine.value.PXExpressionArray;
import com.ixletec.protostyle.expression.machine.value.PXExpressionFunction;
import com.ixletec.protostyle.expression.machine.value.PXExpressionObject;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.expression.machine.value.PXObjectValue;
import com.ixletec.protostyle.expression.machine.value.PXUndefinedValue;
import com.ixletec.protostyle.util.ProtostyleLog;

import java.util.List;

/**
 * Holds no state besides the log tag, so every result lives in the environment passed to each
 * call.
 */
public class PXInstructionProcessor
{
    private static final String TAG = PXInstructionProcessor.class.getSimpleName();

    public PXInstructionProcessor()
    {
        super();
    }

    /**
     * Runs in list order, and each instruction sees the stack exactly as the one before left it;
     * nothing stops the loop early.
     */
    public void processInstructions(List<PXExpressionInstruction> instructions,
                                    PXExpressionEnvironment env)
    {
        for (PXExpressionInstruction instruction : instructions) {
            processInstruction(instruction, env);
        }
    }

    public void processInstruction(PXExpressionInstruction instruction,
                                   PXExpressionEnvironment env)
    {
        switch (instruction.getType()) {

            case INSTRUCTION_BREAK:
            {
                // Only logs; it neither changes the stack nor ends the loop in
                // processInstructions.
                ProtostyleLog.i(TAG, "break!");

                break;
            }

            case INSTRUCTION_ARRAY_CREATE:
            {
                // PXArrayValue.getArray builds the array from the environment; the count variant
                // below also passes the instruction's int value.
                env.pushValue(PXArrayValue.getArray(env));
                break;
            }

            case INSTRUCTION_ARRAY_CREATE_WITH_COUNT:
            {
                env.pushValue(PXArrayValue.getArray(env, instruction.getIntValue()));
                break;
            }

            case INSTRUCTION_ARRAY_GET_ELEMENT:
            {
                // The index was pushed last, so it comes off first: push array, push 2 gives index
                // 2.0 and the array as item. The (int) cast truncates toward zero, so 1.9 reads
                // element 1; a non-number index or a non-array item yields UNDEFINED.
                PXExpressionValue index = env.popValue();
                PXExpressionValue item = env.popValue();

                PXExpressionValue result = PXUndefinedValue.UNDEFINED;
                if ((index.getValueType() == PXExpressionValue.PXExpressionValueType.DOUBLE) &&
                    (item instanceof PXExpressionArray)) {

                    PXExpressionArray array = (PXExpressionArray) item;
                    result = array.getValue((int) index.getDoubleValue());
                }

                env.pushValue(result);
                break;
            }

            case INSTRUCTION_ARRAY_GET_ELEMENT_AT_INDEX:
            {
                // The index comes from the instruction, so only the array is popped.
                PXExpressionValue item = env.popValue();

                PXExpressionValue result = PXUndefinedValue.UNDEFINED;
                if (item instanceof PXExpressionArray) {

                    PXExpressionArray array = (PXExpressionArray) item;
                    result = array.getValue(instruction.getIntValue());
                }

                env.pushValue(result);
                break;
            }

            case INSTRUCTION_OBJECT_CREATE:
            {
                env.pushValue(PXObjectValue.getObject(env));
                break;
            }

            case INSTRUCTION_OBJECT_CREATE_WITH_COUNT:
            {
                env.pushValue(PXObjectValue.getObject(env, instruction.getIntValue()));
                break;
            }

            case INSTRUCTION_OBJECT_GET_PROPERTY:
            {
                // The name sits on top of the object. It is read through getStringValue, and a
                // non-object item yields UNDEFINED.
                PXExpressionValue name = env.popValue();
                PXExpressionValue item = env.popValue();

                PXExpressionValue result = PXUndefinedValue.UNDEFINED;
                if (item instanceof PXExpressionObject) {

                    PXExpressionObject object = (PXExpressionObject) item;
                    result = object.getValue(name.getStringValue());
                }

                env.pushValue(result);
                break;
            }

            case INSTRUCTION_OBJECT_GET_PROPERTY_NAME:
            {
                PXExpressionValue item = env.popValue();

                PXExpressionValue result = PXUndefinedValue.UNDEFINED;
                if (item instanceof PXExpressionObject) {

                    PXExpressionObject object = (PXExpressionObject) item;

                    // With no single name, the instruction's name list is a path, and each step
                    // must land on an object. The final object itself is pushed: for path a, b on
                    // an object whose a.b is an object, that inner object is pushed, but if a.b is
                    // a number the result is UNDEFINED. An empty path pushes the popped object
                    // unchanged.
                    if (instruction.getStringValue() == null) {

                        for (String name : instruction.getStringValues()) {

                            PXExpressionValue value = object.getValue(name);

                            if (value instanceof PXExpressionObject) {
                                object = (PXExpressionObject) value;
                            } else {
                                object = null;
                                break;
                            }
                        }

                        if (object != null) {
                            result = object;
                        } else {
                            result = PXUndefinedValue.UNDEFINED;
                        }
                    } else {

                        // With a single name, any property value is pushed, object or not.
                        result = object.getValue(instruction.getStringValue());
                    }
                }

                env.pushValue(result);
                break;
            }

            case INSTRUCTION_FUNCTION_APPLY:
            {
                // Stack order from bottom is arguments, receiver, function, so the function comes
                // off first. If the types do not match, only a message is logged; the three
                // operands are already consumed and nothing is pushed.
                PXExpressionValue item = env.popValue();
                PXExpressionValue invocationObject = env.popValue();
                PXExpressionValue args = env.popValue();

                if ((item.getValueType() == PXExpressionValue.PXExpressionValueType.FUNCTION) &&
                    (args.getValueType() == PXExpressionValue.PXExpressionValueType.ARRAY)) {

                    PXExpressionFunction function = (PXExpressionFunction) item;
                    function.invoke(env, invocationObject, (PXExpressionArray) args);

                } else {
                    env.logMessage("apply expects a function followed by an array on the stack");
                }
                break;
            }

            case INSTRUCTION_FUNCTION_APPLY_NAME:
            {
                // The function is found by name and the global object is the receiver, so only the
                // argument array is popped.
                PXExpressionValue item = env.getSymbol(instruction.getStringValue());
                PXExpressionValue invocationObject = env.getGlobalObject();
                PXExpressionValue args = env.popValue();

                if ((item.getValueType() == PXExpressionValue.PXExpressionValueType.FUNCTION) &&
                    (args.getValueType() == PXExpressionValue.PXExpressionValueType.ARRAY)) {

                    PXExpressionFunction function = (PXExpressionFunction) item;
                    function.invoke(env, invocationObject, (PXExpressionArray) args);

                } else {
                    env.logMessage("apply expects a function followed by an array on the stack");
                }
                break;
            }

            case INSTRUCTION_FUNCTION_INVOKE:
            {
                PXExpressionValue item = env.popValue();
                PXExpressionValue invocationObject = env.popValue();
                // The argument array is built before the type check, so it is built even when the
                // popped item is not a function. A null or non-function item is skipped silently,
                // whereas apply logs a message.
                PXExpressionArray args = PXArrayValue.getArray(env);

                if ((item != null) &&
                    (item.getValueType() == PXExpressionValue.PXExpressionValueType.FUNCTION)) {

                    PXExpressionFunction function = (PXExpressionFunction) item;
                    function.invoke(env, invocationObject, args);
                }
                break;
            }

            case INSTRUCTION_FUNCTION_INVOKE_WITH_COUNT:
            {
                PXExpressionValue item = env.popValue();
                PXExpressionValue invocationObject = env.popValue();
                // Same as above, with the instruction's int value passed to getArray.
                PXExpressionArray args = PXArrayValue.getArray(env, instruction.getIntValue());

                if ((item != null) &&
                    (item.getValueType() == PXExpressionValue.PXExpressionValueType.FUNCTION)) {

                    PXExpressionFunction function = (PXExpressionFunction) item;
                    function.invoke(env, invocationObject, args);
                }
                break;
            }

            case INSTRUCTION_FUNCTION_INVOKE_NAME:
            {
                // Looks the function up by name and uses the global object as receiver; nothing is
                // popped for the function itself.
                PXExpressionValue item = env.getSymbol(instruction.getStringValue());
                PXExpressionValue invocationObject = env.getGlobalObject();
                PXExpressionArray args = PXArrayValue.getArray(env);

                if ((item != null) &&
                    (item.getValueType() == PXExpressionValue.PXExpressionValueType.FUNCTION)) {

                    PXExpressionFunction function = (PXExpressionFunction) item;
                    function.invoke(env, invocationObject, args);
                }
                break;
            }

            case INSTRUCTION_FUNCTION_INVOKE_NAME_WITH_COUNT:
            {
                PXExpressionValue item = env.getSymbol(instruction.getStringValue());
                PXExpressionValue invocationObject = env.getGlobalObject();
                PXExpressionArray args = PXArrayValue.getArray(env, instruction.getIntValue());

                if ((item != null) &&
                    (item.getValueType() == PXExpressionValue.PXExpressionValueType.FUNCTION)) {

                    PXExpressionFunction function = (PXExpressionFunction) item;
                    function.invoke(env, invocationObject, args);
                }
                break;
            }

            case INSTRUCTION_BLOCK_EXECUTE:
            {
                // A value that is not a block is popped and discarded without a message.
                PXExpressionValue item = env.popValue();

                if ((item != null) &&
                    (item.getValueType() == PXExpressionValue.PXExpressionValueType.BLOCK)) {

                    PXBlockValue block = (PXBlockValue) item;
                    env.execute(block.getByteCodeValue());
                    break;
                }
                break;
            }

            case INSTRUCTION_STACK_POP:
            {
                env.popValue();
                break;
            }

            case INSTRUCTION_STACK_PUSH:
            {
                // The cast relies on STACK_PUSH instructions being PXPushValueInstruction objects,
                // whose constructor sets that type.
                PXPushValueInstruction pushInstruction = (PXPushValueInstruction) instruction;

                if (pushInstruction.getValue() != null) {

                    env.pushValue(pushInstruction.getValue());
                    break;

                } else {

                    // A multi-value push places the entries in list order, so the last entry ends
                    // up on top.
                    for (PXExpressionValue value : pushInstruction.getValues()) {
                        env.pushValue(value);
                    }
                }
                break;
            }

            case INSTRUCTION_STACK_PUSH_GLOBAL:
            {
                env.pushGlobal();
                break;
            }

            case INSTRUCTION_STACK_SWAP:
            {
                env.swapValues();
                break;
            }

            case INSTRUCTION_STACK_DUPLICATE:
            {
                env.duplicateValue();
                break;
            }

            case INSTRUCTION_SCOPE_GET_SYMBOL:
            {
                // The symbol name is taken from the stack, converted through getStringValue, and
                // replaced by the symbol's value.
                PXExpressionValue value = env.popValue();
                env.pushValue(env.getSymbol(value.getStringValue()));
                break;
            }

            case INSTRUCTION_SCOPE_GET_SYMBOL_NAME:
            {
                if (instruction.getStringValue() != null) {
                    env.pushValue(env.getSymbol(instruction.getStringValue()));
                } else {

                    // Each name's value is pushed in list order, so the last name's value ends on
                    // top.
                    for (String name : instruction.getStringValues()) {
                        env.pushValue(env.getSymbol(name));
                    }
                }
                break;
            }

            case INSTRUCTION_SCOPE_SET_SYMBOL:
            {
                // Push the name first and the value second; the value comes off first and is then
                // passed ahead of the name to setValue.
                PXExpressionValue value = env.popValue();
                PXExpressionValue name = env.popValue();

                env.setValue(value, name.getStringValue());
                break;
            }

            case INSTRUCTION_SCOPE_SET_SYMBOL_NAME:
            {
                PXExpressionValue value = env.popValue();
                env.setValue(value, instruction.getStringValue());
                break;
            }

            case INSTRUCTION_MATH_ADDITION:
            {
                // Addition and multiplication commute, so the pop order does not matter here; both
                // operands go through getDoubleValue.
                env.pushDouble(env.popValue().getDoubleValue() + env.popValue().getDoubleValue());
                break;
            }

            case INSTRUCTION_MATH_SUBTRACTION:
            {
                // The right-hand operand comes off first: push 7, push 2 gives 7 - 2 = 5.
                PXExpressionValue b = env.popValue();
                PXExpressionValue a = env.popValue();

                env.pushDouble(a.getDoubleValue() - b.getDoubleValue());
                break;
            }

            case INSTRUCTION_MATH_MULTIPLICATION:
            {
                env.pushDouble(env.popValue().getDoubleValue() * env.popValue().getDoubleValue());
                break;
            }

            case INSTRUCTION_MATH_DIVISION:
            {
                PXExpressionValue b = env.popValue();
                PXExpressionValue a = env.popValue();

                // A zero divisor yields NaN, not the Infinity that Java double division would
                // give: 1 / 0 pushes NaN. Negative zero also equals 0 here.
                if (b.getDoubleValue() == 0) {
                    env.pushDouble(Double.NaN);
                    break;
                }

                env.pushDouble(a.getDoubleValue() / b.getDoubleValue());
                break;
            }

            case INSTRUCTION_MATH_MOD:
            {
                double divider = env.popValue().getDoubleValue();
                double dividend = env.popValue().getDoubleValue();

                // Java's % keeps the dividend's sign: push -7, push 3 gives -1.
                if (divider == 0) {
                    env.pushDouble(Double.NaN);
                    break;
                }

                env.pushDouble(dividend % divider);
                break;
            }

            case INSTRUCTION_MATH_NEGATE:
            {
                env.pushDouble(-env.popValue().getDoubleValue());
                break;
            }

            case INSTRUCTION_BOOLEAN_AND:
            {
                // Both operands are popped and converted before combining, so both are consumed
                // whatever the left value is; there is no short-circuit over the stack.
                boolean b = env.popValue().getBooleanValue();
                boolean a = env.popValue().getBooleanValue();

                env.pushBoolean(a && b);
                break;
            }

            case INSTRUCTION_BOOLEAN_OR:
            {
                boolean b = env.popValue().getBooleanValue();
                boolean a = env.popValue().getBooleanValue();

                env.pushBoolean(a || b);
                break;
            }

            case INSTRUCTION_BOOLEAN_NOT:
            {
                env.pushBoolean(!env.popValue().getBooleanValue());
                break;
            }

            // Every comparison is numeric through getDoubleValue, whatever the value types.
            case INSTRUCTION_COMPARISON_LESS_THAN:
            {
                PXExpressionValue b = env.popValue();
                PXExpressionValue a = env.popValue();

                env.pushBoolean(a.getDoubleValue() < b.getDoubleValue());
                break;
            }

            case INSTRUCTION_COMPARISON_LESS_THAN_EQUAL:
            {
                PXExpressionValue b = env.popValue();
                PXExpressionValue a = env.popValue();

                env.pushBoolean(a.getDoubleValue() <= b.getDoubleValue());
                break;
            }

            case INSTRUCTION_COMPARISON_EQUAL:
            {
                PXExpressionValue b = env.popValue();
                PXExpressionValue a = env.popValue();

                // Equality compares doubles, so a NaN operand makes EQUAL push false and NOT_EQUAL
                // push true.
                env.pushBoolean(a.getDoubleValue() == b.getDoubleValue());
                break;
            }

            case INSTRUCTION_COMPARISON_NOT_EQUAL:
            {
                PXExpressionValue b = env.popValue();
                PXExpressionValue a = env.popValue();

                env.pushBoolean(a.getDoubleValue() != b.getDoubleValue());
                break;
            }

            case INSTRUCTION_COMPARISON_GREATER_THAN_EQUAL:
            {
                PXExpressionValue b = env.popValue();
                PXExpressionValue a = env.popValue();

                env.pushBoolean(a.getDoubleValue() >= b.getDoubleValue());
                break;
            }

            case INSTRUCTION_COMPARISON_GREATER_THAN:
            {
                PXExpressionValue b = env.popValue();
                PXExpressionValue a = env.popValue();

                env.pushBoolean(a.getDoubleValue() > b.getDoubleValue());
                break;
            }

            case INSTRUCTION_FLOW_IF:
            {
                // The block sits on top of the condition. It runs only if both are present, the
                // condition is true and the value is a BLOCK; otherwise both are consumed and
                // nothing is pushed.
                PXExpressionValue trueBlock = env.popValue();
                PXExpressionValue condition = env.popValue();

                if ((condition != null) &&
                    (trueBlock != null) &&
                    condition.getBooleanValue() &&
                    (trueBlock.getValueType() == PXExpressionValue.PXExpressionValueType.BLOCK)) {

                    PXBlockValue block = (PXBlockValue) trueBlock;
                    env.execute(block.getByteCodeValue());
                }
                break;
            }

            case INSTRUCTION_FLOW_IF_ELSE:
            {
                // Stack order from bottom is condition, true block, false block. A null or false
                // condition selects the false block, and a missing or non-block branch is skipped.
                PXExpressionValue falseBlock = env.popValue();
                PXExpressionValue trueBlock = env.popValue();
                PXExpressionValue condition = env.popValue();

                if ((condition != null) && condition.getBooleanValue()) {

                    if ((trueBlock != null) &&
                            (trueBlock.getValueType() == PXExpressionValue.PXExpressionValueType.BLOCK)) {

                        PXBlockValue block = (PXBlockValue) trueBlock;
                        env.execute(block.getByteCodeValue());
                    }
                } else {

                    if ((falseBlock != null) &&
                            (falseBlock.getValueType() == PXExpressionValue.PXExpressionValueType.BLOCK)) {

                        PXBlockValue block = (PXBlockValue) falseBlock;
                        env.execute(block.getByteCodeValue());
                    }
                }
                break;
            }

            case INSTRUCTION_MIX_GET_SYMBOL_PROPERTY:
            {
                // Resolves the symbol named by the instruction, then follows the name list. Only
                // intermediate steps must be objects; the last step may be any value, so symbol
                // theme with path colors, bg pushes theme.colors.bg. A non-object part-way, or an
                // empty list, leaves UNDEFINED.
                PXExpressionValue item = env.getSymbol(instruction.getStringValue());

                PXExpressionValue result = PXUndefinedValue.UNDEFINED;
                if (item instanceof PXExpressionObject) {

                    PXExpressionObject object = (PXExpressionObject) item;
                    List<String> stringValues = instruction.getStringValues();

                    for (int i = 0; i < stringValues.size(); i++) {

                        PXExpressionValue value = object.getValue(stringValues.get(i));

                        if (i == stringValues.size() - 1) {
                            result = value;
                            break;
                        } else {

                            if (value instanceof PXExpressionObject) {
                                object = (PXExpressionObject) value;
                            } else {
                                break;
                            }
                        }
                    }
                }

                env.pushValue(result);
                break;
            }

            case INSTRUCTION_MIX_INVOKE_SYMBOL_PROPERTY_WITH_COUNT:
            {
                // Walks the path from the named symbol while tracking the object that holds the
                // current value as receiver. Only a FUNCTION at the last path position is invoked,
                // with its owning object as receiver; a path ending on an object, or breaking
                // early, calls nothing.
                PXExpressionValue item = env.getSymbol(instruction.getStringValue());

                if (item instanceof PXExpressionObject) {

                    PXExpressionObject object = (PXExpressionObject) item;
                    PXExpressionObject invocationObject = null;
                    PXExpressionFunction function = null;
                    List<String> stringValues = instruction.getStringValues();

                    for (int i = 0; i < stringValues.size(); i++) {

                        PXExpressionValue value = object.getValue(stringValues.get(i));

                        if (value instanceof PXExpressionObject) {

                            invocationObject = object;
                            object = (PXExpressionObject) value;

                        } else {

                            if ((i == stringValues.size() - 1) &&
                                (value.getValueType() == PXExpressionValue.PXExpressionValueType.FUNCTION)){

                                invocationObject = object;
                                function = (PXExpressionFunction) value;

                            } else {
                                invocationObject = null;
                            }
                            break;
                        }
                    }

                    // The arguments are gathered after the walk whether or not a function was
                    // found, but only when the symbol is an object.
                    PXArrayValue args = PXArrayValue.getArray(env, instruction.getIntValue());
                    if (function != null) {
                        function.invoke(env, invocationObject, args);
                    }
                }
                break;
            }

            default:
            {
                // Unhandled types are logged and leave the stack unchanged.
                ProtostyleLog.e(TAG, "Unknown instruction type: %s", instruction.getType());
                break;
            }
        }
    }
}
