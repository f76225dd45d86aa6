package com.ixletec.protostyle.expression.machine;

import com.ixletec.freestyle.expression.machine.value.PXRGBColorValue;
import com.ixletec.protostyle.expression.machine.instruction.PXExpressionByteCode;
import com.ixletec.protostyle.expression.machine.instruction.PXInstructionProcessor;
import com.ixletec.protostyle.expression.machine.scope.PXExpressionScope;
import com.ixletec.protostyle.expression.machine.scope.PXScope;
import com.ixletec.protostyle.expression.machine.value.PXBooleanValue;
import com.ixletec.protostyle.expression.machine.value.PXDoubleValue;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.expression.machine.value.PXObjectValueWrapper;
import com.ixletec.protostyle.expression.machine.value.PXStringValue;
import com.ixletec.protostyle.expression.machine.value.PXUndefinedValue;
import com.ixletec.protostyle.util.ProtostyleLog;
import com.ixletec.protostyle.util.SVGColors;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of one evaluation: a value stack, a stack of scopes searched from the top, and the
 * globals shared with the script manager.
 */
public class PXExpressionEnvironment {

    private static final String TAG = PXExpressionEnvironment.class.getSimpleName();

    private final List<PXExpressionValue> stack = new ArrayList<PXExpressionValue>();
    private final List<PXExpressionScope> scopes = new ArrayList<PXExpressionScope>();
    private final PXScope globals;
    private final PXExpressionValue globalObject;
    private final PXInstructionProcessor processor = new PXInstructionProcessor();

    public PXExpressionEnvironment(PXScope globals) {
        this.globals = globals;
        this.globalObject = new PXObjectValueWrapper(globals);
    }

    // Stack

    public void pushValue(PXExpressionValue value) {
        // Builtins may push what an empty array hands back; that is undefined, not a hole.
        stack.add((value != null) ? value : PXUndefinedValue.UNDEFINED);
    }

    /** Returns null when the stack is empty; the array and object builders stop on it. */
    public PXExpressionValue popValue() {
        return stack.isEmpty() ? null : stack.remove(stack.size() - 1);
    }

    public PXExpressionValue peek() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    public void pushBoolean(boolean value) {
        pushValue(new PXBooleanValue(value));
    }

    public void pushDouble(double value) {
        pushValue(new PXDoubleValue(value));
    }

    public void pushString(String value) {
        pushValue(new PXStringValue(value));
    }

    public void pushGlobal() {
        pushValue(globalObject);
    }

    public void swapValues() {
        PXExpressionValue b = popValue();
        PXExpressionValue a = popValue();
        pushValue(b);
        pushValue(a);
    }

    public void duplicateValue() {
        pushValue(peek());
    }

    // Scopes and symbols

    public void pushScope(PXExpressionScope scope) {
        scopes.add(scope);
    }

    public PXExpressionScope popScope() {
        return scopes.isEmpty() ? null : scopes.remove(scopes.size() - 1);
    }

    /** Never null: an unknown name is a colour keyword's colour, as a #rrggbb literal, or undefined. */
    public PXExpressionValue getSymbol(String name) {
        PXExpressionValue result = null;
        for (int i = scopes.size() - 1; i >= 0 && result == null; i--) {
            result = scopes.get(i).getValue(name);
        }
        if (result == null) {
            result = globals.getValue(name);
        }
        if (result == null && SVGColors.has(name)) {
            result = new PXRGBColorValue(SVGColors.get(name));
        }
        return (result != null) ? result : PXUndefinedValue.UNDEFINED;
    }

    /**
     * Assigns in the nearest scope that holds the name, else in the innermost scope, else in the
     * globals.
     */
    public void setValue(PXExpressionValue value, String name) {
        for (int i = scopes.size() - 1; i >= 0; i--) {
            if (scopes.get(i).hasValue(name)) {
                scopes.get(i).setValue(value, name);
                return;
            }
        }
        if (globals.hasValue(name) || scopes.isEmpty()) {
            globals.setValue(value, name);
        } else {
            scopes.get(scopes.size() - 1).setValue(value, name);
        }
    }

    public PXExpressionValue getGlobalObject() {
        return globalObject;
    }

    // Execution

    public void execute(PXExpressionByteCode byteCode) {
        processor.processInstructions(byteCode.getInstructions(), this);
    }

    public void execute(PXExpressionUnit unit) {
        execute(unit.getByteCode());
    }

    public void logMessage(String message) {
        ProtostyleLog.w(TAG, "%s", message);
    }
}
