/*
 * Holds one instruction of the expression machine: its type plus optional operands, namely a
 * single string, a growable list of strings and an int. Callers build the instruction through a
 * constructor and may then add or remove list strings with pushStringValue and popStringValue. The
 * first push decides whether the single string moves into the list or stays beside it. The getters
 * expose the operands read-only, toString gives an upper-case type name, and copy yields an
 * instance whose string list changes independently of this one.
 */
package com.ixletec.protostyle.expression.machine.instruction;

import com.ixletec.protostyle.util.CollectionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class PXExpressionInstruction {
    // //////////////////////
    // Members

    private PXExpressionInstructionType type;
    /**
     * Single string operand. The first pushStringValue without preserve sets it to null after
     * moving it into stringValues, so readers test it for null to choose between the single and
     * the list form.
     */
    private String stringValue;
    /**
     * Created lazily on the first push and null until then; getStringValues hides that null behind
     * an empty list.
     */
    private List<String> stringValues;
    /**
     * Integer operand, which the disassembler prints for the count, element-index and branch
     * types; it is 0 when no int is passed to the constructor.
     */
    private int intValue;

    // //////////////////////
    // Setup

    public PXExpressionInstruction(PXExpressionInstructionType type) {
        // Leaves the single string null and the int at 0.
        this(type, null, 0);
    }

    public PXExpressionInstruction(PXExpressionInstructionType type, int intValue) {
        this(type, null, intValue);
    }

    public PXExpressionInstruction(PXExpressionInstructionType type, String stringValue) {
        this(type, stringValue, 0);
    }

    /**
     * All other constructors delegate here; stringValues is not set, so it stays null until a
     * push.
     */
    public PXExpressionInstruction(PXExpressionInstructionType type, String stringValue, int intValue) {
        this.type = type;
        this.stringValue = stringValue;
        this.intValue = intValue;
    }

    // //////////////////////
    // Public

    public void pushStringValue(String value) {
        // By default an existing single string is folded into the list: stringValue "a" followed
        // by push("b") leaves stringValue null and the list [a, b].
        pushStringValue(value, false);
    }

    /**
     * The preserve flag only matters on the first push, when the list is created. With preserve
     * true, stringValue "a" followed by push("b", true) keeps "a" as the single string and gives
     * the list [b], the shape the symbol-property types print as 'a' followed by the list. Later
     * pushes just append, whatever the flag.
     */
    public void pushStringValue(String value, boolean preserve) {
        if (this.stringValues == null) {
            this.stringValues = new ArrayList<>();
            // Unless preserved, the single string value becomes the first list entry
            if (!preserve && this.stringValue != null) {
                this.stringValues.add(this.stringValue);
                this.stringValue = null;
            }
        }
        this.stringValues.add(value);
    }

    /**
     * Removes and returns the most recently pushed string, so pushes and pops behave like a stack.
     * It returns null when there is nothing to remove, and popping never moves a string back into
     * stringValue.
     */
    public String popStringValue() {
        String result = null;
        if (!CollectionUtil.isEmpty(this.stringValues)) {
            result = this.stringValues.remove(this.stringValues.size() - 1);
        }
        return result;
    }

    // //////////////////////
    // Getters

    public PXExpressionInstructionType getType() {
        return this.type;
    }

    public String getStringValue() {
        return this.stringValue;
    }

    /**
     * Returns a read-only view rather than the list itself, so callers can only change the list
     * through push and pop. An instruction that was never pushed to reports an empty list instead
     * of null.
     */
    public List<String> getStringValues() {
        return (this.stringValues == null ? Collections.<String>emptyList()
                : Collections.unmodifiableList(this.stringValues));
    }

    public int getIntValue() {
        return this.intValue;
    }

    @Override
    public String toString() {
        String result;
        // Switching on a null type throws NullPointerException, so type must be set. Each name is
        // the constant name without the INSTRUCTION_ prefix, and the two MIX_ types also drop
        // MIX_.
        switch (this.type) {
            case INSTRUCTION_BREAK:
                result = "BREAK";
                break;
            case INSTRUCTION_ARRAY_CREATE:
                result = "ARRAY_CREATE";
                break;
            case INSTRUCTION_ARRAY_CREATE_WITH_COUNT:
                result = "ARRAY_CREATE_WITH_COUNT";
                break;
            case INSTRUCTION_ARRAY_GET_ELEMENT:
                result = "ARRAY_GET_ELEMENT";
                break;
            case INSTRUCTION_ARRAY_GET_ELEMENT_AT_INDEX:
                result = "ARRAY_GET_ELEMENT_AT_INDEX";
                break;
            case INSTRUCTION_OBJECT_CREATE:
                result = "OBJECT_CREATE";
                break;
            case INSTRUCTION_OBJECT_CREATE_WITH_COUNT:
                result = "OBJECT_CREATE_WITH_COUNT";
                break;
            case INSTRUCTION_OBJECT_GET_PROPERTY:
                result = "OBJECT_GET_PROPERTY";
                break;
            case INSTRUCTION_OBJECT_GET_PROPERTY_NAME:
                result = "OBJECT_GET_PROPERTY_NAME";
                break;
            case INSTRUCTION_FUNCTION_APPLY:
                result = "FUNCTION_APPLY";
                break;
            case INSTRUCTION_FUNCTION_APPLY_NAME:
                result = "FUNCTION_APPLY_NAME";
                break;
            case INSTRUCTION_FUNCTION_INVOKE:
                result = "FUNCTION_INVOKE";
                break;
            case INSTRUCTION_FUNCTION_INVOKE_WITH_COUNT:
                result = "FUNCTION_INVOKE_WITH_COUNT";
                break;
            case INSTRUCTION_FUNCTION_INVOKE_NAME:
                result = "FUNCTION_INVOKE_NAME";
                break;
            case INSTRUCTION_FUNCTION_INVOKE_NAME_WITH_COUNT:
                result = "FUNCTION_INVOKE_NAME_WITH_COUNT";
                break;
            case INSTRUCTION_BLOCK_EXECUTE:
                result = "BLOCK_EXECUTE";
                break;
            case INSTRUCTION_STACK_POP:
                result = "STACK_POP";
                break;
            case INSTRUCTION_STACK_PUSH:
                result = "STACK_PUSH";
                break;
            case INSTRUCTION_STACK_PUSH_GLOBAL:
                result = "STACK_PUSH_GLOBAL";
                break;
            case INSTRUCTION_STACK_SWAP:
                result = "STACK_SWAP";
                break;
            case INSTRUCTION_STACK_DUPLICATE:
                result = "STACK_DUPLICATE";
                break;
            case INSTRUCTION_SCOPE_GET_SYMBOL:
                result = "SCOPE_GET_SYMBOL";
                break;
            case INSTRUCTION_SCOPE_GET_SYMBOL_NAME:
                result = "SCOPE_GET_SYMBOL_NAME";
                break;
            case INSTRUCTION_SCOPE_SET_SYMBOL:
                result = "SCOPE_SET_SYMBOL";
                break;
            case INSTRUCTION_SCOPE_SET_SYMBOL_NAME:
                result = "SCOPE_SET_SYMBOL_NAME";
                break;
            case INSTRUCTION_MATH_ADDITION:
                result = "MATH_ADDITION";
                break;
            case INSTRUCTION_MATH_SUBTRACTION:
                result = "MATH_SUBTRACTION";
                break;
            case INSTRUCTION_MATH_MULTIPLICATION:
                result = "MATH_MULTIPLICATION";
                break;
            case INSTRUCTION_MATH_DIVISION:
                result = "MATH_DIVISION";
                break;
            case INSTRUCTION_MATH_MOD:
                result = "MATH_MOD";
                break;
            case INSTRUCTION_MATH_NEGATE:
                result = "MATH_NEGATE";
                break;
            case INSTRUCTION_BOOLEAN_AND:
                result = "BOOLEAN_AND";
                break;
            case INSTRUCTION_BOOLEAN_OR:
                result = "BOOLEAN_OR";
                break;
            case INSTRUCTION_BOOLEAN_NOT:
                result = "BOOLEAN_NOT";
                break;
            case INSTRUCTION_COMPARISON_LESS_THAN:
                result = "COMPARISON_LESS_THAN";
                break;
            case INSTRUCTION_COMPARISON_LESS_THAN_EQUAL:
                result = "COMPARISON_LESS_THAN_EQUAL";
                break;
            case INSTRUCTION_COMPARISON_EQUAL:
                result = "COMPARISON_EQUAL";
                break;
            case INSTRUCTION_COMPARISON_NOT_EQUAL:
                result = "COMPARISON_NOT_EQUAL";
                break;
            case INSTRUCTION_COMPARISON_GREATER_THAN_EQUAL:
                result = "COMPARISON_GREATER_THAN_EQUAL";
                break;
            case INSTRUCTION_COMPARISON_GREATER_THAN:
                result = "COMPARISON_GREATER_THAN";
                break;
            case INSTRUCTION_FLOW_IF:
                result = "FLOW_IF";
                break;
            case INSTRUCTION_FLOW_IF_ELSE:
                result = "FLOW_IF_ELSE";
                break;
            case INSTRUCTION_BRANCH:
                result = "BRANCH";
                break;
            case INSTRUCTION_BRANCH_IF_TRUE:
                result = "BRANCH_IF_TRUE";
                break;
            case INSTRUCTION_BRANCH_IF_FALSE:
                result = "BRANCH_IF_FALSE";
                break;
            case INSTRUCTION_MIX_GET_SYMBOL_PROPERTY:
                result = "GET_SYMBOL_PROPERTY";
                break;
            case INSTRUCTION_MIX_INVOKE_SYMBOL_PROPERTY_WITH_COUNT:
                result = "INVOKE_SYMBOL_PROPERTY_WITH_COUNT";
                break;
            // Any type not matched above still yields descriptive text instead of failing.
            default:
                result = String.format(Locale.US, "Unknown instruction type: %s", this.type);
                break;
        }
        return result;
    }

    /**
     * Carries every operand over to a new instance. The list is copied into a fresh ArrayList, so
     * later pushes or pops on either instance do not affect the other, while the String elements
     * themselves are shared because strings are immutable.
     */
    public PXExpressionInstruction copy() {
        PXExpressionInstruction result = new PXExpressionInstruction(this.type);

        result.stringValue = this.stringValue;
        result.stringValues = (this.stringValues != null ? new ArrayList<>(this.stringValues) : null);
        result.intValue = this.intValue;

        return result;
    }

}
