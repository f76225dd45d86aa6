/*
 * Turns a single expression instruction into readable text, one call per instruction, with the
 * short-form flag as the only state kept between calls. The flag is false unless set by the
 * constructor or the setter, and it picks terse symbols such as "]" or ">" for the types that have
 * them. Types without a short spelling, and the list-operand variants, print the same text in both
 * forms. Operands come from the instruction's getters: the int for counts, indexes and branches,
 * the single string or the joined string list for names, and the pushed values for STACK_PUSH. An
 * unknown type is logged and yields an empty string.
 */
package com.ixletec.protostyle.expression.machine.instruction;

import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.util.ProtostyleLog;
import com.ixletec.protostyle.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Utility that converts PXExpressionInstruction objects to their string representation
 */
public class PXInstructionDisassembler {
    // //////////////////////
    // Constants

    private static final String TAG = PXInstructionDisassembler.class.getSimpleName();

    // //////////////////////
    // Members

    private boolean useShortForm;

    // //////////////////////
    // Setup

    public PXInstructionDisassembler() {
    }

    /**
     * Sets the form up front; the no-argument constructor leaves the flag false, which gives the
     * long form.
     */
    public PXInstructionDisassembler(boolean useShortForm) {
        this.useShortForm = useShortForm;
    }

    // //////////////////////
    // Public

    public void setUseShortForm(boolean value) {
        // Affects every later disassembleInstruction call on this object, so a disassembler shared
        // between callers switches form for all of them.
        this.useShortForm = value;
    }

    /**
     * Chooses the text purely by instruction type and reads only the operands that type uses,
     * leaving the instruction unchanged.
     */
    public String disassembleInstruction(PXExpressionInstruction instruction) {
        String result;
        switch (instruction.getType()) {
            case INSTRUCTION_BREAK:
                result = "break";
                break;
            case INSTRUCTION_ARRAY_CREATE:
                // The short form uses bracket symbols, while the long form spells the operation
                // out.
                result = (this.useShortForm ? "]" : "createArray");
                break;
            case INSTRUCTION_ARRAY_CREATE_WITH_COUNT:
                // A count of 3 prints as "](3)" in short form and as "createArray(3)" in long
                // form.
                result = (this.useShortForm ? String.format(Locale.US, "](%d)", instruction.getIntValue())
                        : String.format(Locale.US, "createArray(%d)", instruction.getIntValue()));
                break;
            case INSTRUCTION_ARRAY_GET_ELEMENT:
                result = "getElement";
                break;
            case INSTRUCTION_ARRAY_GET_ELEMENT_AT_INDEX:
                result = String.format(Locale.US, "getElement(%d)", instruction.getIntValue());
                break;
            case INSTRUCTION_OBJECT_CREATE:
                // "]}" is the short spelling for object creation, alongside the array's "]".
                result = (this.useShortForm ? "]}" : "createObject");
                break;
            case INSTRUCTION_OBJECT_CREATE_WITH_COUNT:
                result = (this.useShortForm ? String.format(Locale.US, "]}(%d)", instruction.getIntValue())
                        : String.format(Locale.US, "createObject(%d)", instruction.getIntValue()));
                break;
            case INSTRUCTION_OBJECT_GET_PROPERTY:
                result = (this.useShortForm ? "." : "getProperty");
                break;
            case INSTRUCTION_OBJECT_GET_PROPERTY_NAME:
                // A non-null single string takes precedence. Otherwise the list entries are joined
                // with "', '" inside the outer quotes, so each entry is quoted: the list [a, b]
                // prints getProperty('a', 'b') in either form.
                if (instruction.getStringValue() != null) {
                    result = (this.useShortForm ? String.format(Locale.US, ".'%s'", instruction.getStringValue())
                            : String.format(Locale.US, "getProperty('%s')", instruction.getStringValue()));
                } else {
                    result = String.format(Locale.US, "getProperty('%s')", StringUtil.join(instruction.getStringValues(), "', '"));
                }
                break;
            case INSTRUCTION_FUNCTION_APPLY:
                result = (this.useShortForm ? "<" : "apply");
                break;
            case INSTRUCTION_FUNCTION_APPLY_NAME:
                result = (this.useShortForm ? String.format(Locale.US, "<'%s'", instruction.getStringValue())
                        : String.format(Locale.US, "apply('%s')", instruction.getStringValue()));
                break;
            case INSTRUCTION_FUNCTION_INVOKE:
                result = (this.useShortForm ? ">" : "invoke");
                break;
            case INSTRUCTION_FUNCTION_INVOKE_WITH_COUNT:
                result = (this.useShortForm ? String.format(Locale.US, ">(%d)", instruction.getIntValue())
                        : String.format(Locale.US, "invoke(%d)", instruction.getIntValue()));
                break;
            case INSTRUCTION_FUNCTION_INVOKE_NAME:
                result = (this.useShortForm ? String.format(Locale.US, ">'%s'", instruction.getStringValue())
                        : String.format(Locale.US, "invoke('%s')", instruction.getStringValue()));
                break;
            case INSTRUCTION_FUNCTION_INVOKE_NAME_WITH_COUNT:
                // With the name "f" and a count of 2, this prints ">'f'(2)" in short form or
                // "invoke('f', 2)" in long form.
                result = (this.useShortForm ? String.format(Locale.US, ">'%s'(%d)", instruction.getStringValue(),
                        instruction.getIntValue())
                        : String.format(Locale.US, "invoke('%s', %d)", instruction.getStringValue(), instruction.getIntValue()));
                break;
            case INSTRUCTION_BLOCK_EXECUTE:
                result = "exec";
                break;
            case INSTRUCTION_STACK_POP:
                result = "pop";
                break;
            case INSTRUCTION_STACK_PUSH:
                // Every STACK_PUSH instruction passed in must be a PXPushValueInstruction; any
                // other instance makes this cast throw ClassCastException.
                PXPushValueInstruction pushInstruction = (PXPushValueInstruction) instruction;
                PXExpressionValue value = pushInstruction.getValue();
                // A single value prints bare in short form, showing only its own text. Without a
                // single value, the values list is printed comma-separated in long form only: two
                // values that print as 1 and 2 give push(1, 2).
                if (value != null) {
                    String text = value.toString();
                    result = (this.useShortForm ? text : String.format(Locale.US, "push(%s)", text));
                } else {
                    List<String> strings = new ArrayList<>();
                    for (PXExpressionValue element : pushInstruction.getValues()) {
                        strings.add(element.toString());
                    }
                    result = String.format(Locale.US, "push(%s)", StringUtil.join(strings, ", "));
                }
                break;
            case INSTRUCTION_STACK_PUSH_GLOBAL:
                result = "push(global)";
                break;
            case INSTRUCTION_STACK_SWAP:
                result = "swap";
                break;
            case INSTRUCTION_STACK_DUPLICATE:
                result = "dup";
                break;
            case INSTRUCTION_SCOPE_GET_SYMBOL:
                result = (this.useShortForm ? "^" : "getSymbol");
                break;
            case INSTRUCTION_SCOPE_GET_SYMBOL_NAME:
                // Uses the same single-versus-list rule as getProperty, and here too the list form
                // ignores the short-form flag.
                if (instruction.getStringValue() != null) {
                    result = (this.useShortForm ? String.format(Locale.US, "^'%s'", instruction.getStringValue())
                            : String.format(Locale.US, "getSymbol('%s')", instruction.getStringValue()));
                } else {
                    result = String.format("getSymbol('%s')", StringUtil.join(instruction.getStringValues(), "', '"));
                }
                break;
            case INSTRUCTION_SCOPE_SET_SYMBOL:
                result = (this.useShortForm ? "^=" : "setSymbol");
                break;
            case INSTRUCTION_SCOPE_SET_SYMBOL_NAME:
                result = (this.useShortForm ? String.format(Locale.US, "^='%s'", instruction.getStringValue())
                        : String.format(Locale.US, "setSymbol('%s')", instruction.getStringValue()));
                break;
            // The arithmetic, boolean, comparison and flow types have one spelling for both forms.
            case INSTRUCTION_MATH_ADDITION:
                result = "add";
                break;
            case INSTRUCTION_MATH_SUBTRACTION:
                result = "sub";
                break;
            case INSTRUCTION_MATH_MULTIPLICATION:
                result = "mul";
                break;
            case INSTRUCTION_MATH_DIVISION:
                result = "div";
                break;
            case INSTRUCTION_MATH_MOD:
                result = "mod";
                break;
            case INSTRUCTION_MATH_NEGATE:
                result = "neg";
                break;
            case INSTRUCTION_BOOLEAN_AND:
                result = "and";
                break;
            case INSTRUCTION_BOOLEAN_OR:
                result = "or";
                break;
            case INSTRUCTION_BOOLEAN_NOT:
                result = "not";
                break;
            case INSTRUCTION_COMPARISON_LESS_THAN:
                result = "lt";
                break;
            case INSTRUCTION_COMPARISON_LESS_THAN_EQUAL:
                result = "le";
                break;
            case INSTRUCTION_COMPARISON_EQUAL:
                result = "eq";
                break;
            case INSTRUCTION_COMPARISON_NOT_EQUAL:
                result = "ne";
                break;
            case INSTRUCTION_COMPARISON_GREATER_THAN_EQUAL:
                result = "ge";
                break;
            case INSTRUCTION_COMPARISON_GREATER_THAN:
                result = "gt";
                break;
            case INSTRUCTION_FLOW_IF:
                result = "if";
                break;
            case INSTRUCTION_FLOW_IF_ELSE:
                result = "ifelse";
                break;
            case INSTRUCTION_BRANCH:
                // The int operand is printed as given, so 5 gives br(5) and -3 gives br(-3).
                result = String.format(Locale.US, "br(%d)", instruction.getIntValue());
                break;
            case INSTRUCTION_BRANCH_IF_TRUE:
                result = String.format(Locale.US, "brtrue(%d)", instruction.getIntValue());
                break;
            case INSTRUCTION_BRANCH_IF_FALSE:
                result = String.format(Locale.US, "brfalse(%d)", instruction.getIntValue());
                break;
            case INSTRUCTION_MIX_GET_SYMBOL_PROPERTY:
                // For example, single string "a" with list [b, c] prints getSymbolProperty('a', 'b',
                // 'c').
                result = String.format(Locale.US, "getSymbolProperty('%s', '%s')", instruction.getStringValue(),
                        StringUtil.join(instruction.getStringValues(), "', '"));
                break;
            case INSTRUCTION_MIX_INVOKE_SYMBOL_PROPERTY_WITH_COUNT:
                // Adding an int of 2 to the same operands prints invokeSymbolProperty('a', 'b',
                // 'c', 2).
                result = String.format(Locale.US, "invokeSymbolProperty('%s', '%s', %d)", instruction.getStringValue(),
                        StringUtil.join(instruction.getStringValues(), "', '"), instruction.getIntValue());
                break;
            // Returning an empty string instead of throwing lets a caller keep printing a listing
            // past an unknown type, with the log entry as the only trace of it.
            default:
                ProtostyleLog.e(TAG, "Unknown instruction type: %d", instruction.getType());
                result = "";
                break;
        }
        return result;
    }

}
