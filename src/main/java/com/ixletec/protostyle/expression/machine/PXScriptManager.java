package com.ixletec.protostyle.expression.machine;

import com.ixletec.freestyle.parsing.PXParserException;
import com.ixletec.protostyle.expression.machine.builtin.logging.PXLogFunction;
import com.ixletec.protostyle.expression.machine.builtin.logging.PXShowTopFunction;
import com.ixletec.protostyle.expression.machine.builtin.math.PXCosFunction;
import com.ixletec.protostyle.expression.machine.builtin.math.PXPowerFunction;
import com.ixletec.protostyle.expression.machine.builtin.math.PXSinFunction;
import com.ixletec.protostyle.expression.machine.builtin.math.PXSquareRootFunction;
import com.ixletec.protostyle.expression.machine.scope.PXExpressionScope;
import com.ixletec.protostyle.expression.machine.scope.PXScope;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.expression.parsing.PXExpressionParser;
import com.ixletec.protostyle.util.ProtostyleLog;
import com.ixletec.protostyle.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Evaluates the expressions of the markup against the prototype's globals (layers by id, gestures,
 * filters, scroll views, the screen and the builtin functions).
 */
public class PXScriptManager {

    private static final String TAG = PXScriptManager.class.getSimpleName();

    private static PXScriptManager instance;

    private final PXScope globals = new PXScope();
    /** The same attribute text is evaluated on every event, so each source compiles once. */
    private final Map<String, PXExpressionUnit> units = new HashMap<String, PXExpressionUnit>();

    public static synchronized PXScriptManager getInstance() {
        if (instance == null) {
            instance = new PXScriptManager();
        }
        return instance;
    }

    private PXScriptManager() {
        setGlobalValue(new PXSinFunction(), "sin");
        setGlobalValue(new PXCosFunction(), "cos");
        setGlobalValue(new PXPowerFunction(), "pow");
        setGlobalValue(new PXSquareRootFunction(), "sqrt");
        setGlobalValue(new PXLogFunction(), "log");
        setGlobalValue(new PXShowTopFunction(), "showTop");
    }

    /**
     * Evaluates the source with the given scopes searched first, scopes[0] before scopes[1], then
     * the globals. Returns the value left on top of the stack, or null for an empty source, a
     * syntax or run-time error, or when nothing is left.
     */
    public PXExpressionValue evaluate(String source, PXExpressionScope... scopes) {
        if (source == null || source.trim().isEmpty()) {
            return null;
        }
        try {
            PXExpressionUnit unit = getUnit(source);

            // Each call gets its own stack: a command may fire events that evaluate again.
            PXExpressionEnvironment env = new PXExpressionEnvironment(globals);
            if (scopes != null) {
                for (int i = scopes.length - 1; i >= 0; i--) {
                    if (scopes[i] != null) {
                        env.pushScope(scopes[i]);
                    }
                }
            }
            env.execute(unit);
            return env.peek();
        } catch (PXParserException e) {
            ProtostyleLog.w(TAG, "Cannot parse '%s': %s", source, e.getMessage());
        } catch (RuntimeException e) {
            ProtostyleLog.w(TAG, e, "Cannot evaluate '%s'", source);
        }
        return null;
    }

    private synchronized PXExpressionUnit getUnit(String source) {
        PXExpressionUnit unit = units.get(source);
        if (unit == null) {
            unit = new PXExpressionCompiler().compile(new PXExpressionParser().parse(source));
            units.put(source, unit);
        }
        return unit;
    }

    /** Stores a global under the name, replacing any value; a missing name is ignored. */
    public synchronized void setGlobalValue(PXExpressionValue value, String name) {
        if (!StringUtil.isEmpty(name)) {
            globals.setValue(value, name);
        }
    }

    /** Returns the global stored under the name, or null. */
    public synchronized PXExpressionValue getGlobalForName(String name) {
        return globals.getValue(name);
    }
}
