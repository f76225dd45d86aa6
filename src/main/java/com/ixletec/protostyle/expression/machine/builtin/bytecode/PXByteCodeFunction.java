/*
 * Runs a script-defined function held as an expression unit. invoke binds each declared parameter
 * to the matching argument or its default, and also binds "arguments" and "this", all in the
 * function's own scope. It then pushes that scope on the environment, executes the unit, pops the
 * scope and empties it. One scope instance is created per function object and reused by every
 * call, so emptying it at the end keeps one call's bindings out of the next. toString and
 * longToString print the declaration, the bytecode text and a closing brace.
 */
package com.ixletec.protostyle.expression.machine.builtin.bytecode;

import com.ixletec.protostyle.expression.machine.PXExpressionEnvironment;
import com.ixletec.protostyle.expression.machine.PXExpressionUnit;
import com.ixletec.protostyle.expression.machine.scope.PXScope;
import com.ixletec.protostyle.expression.machine.value.PXExpressionArray;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.expression.machine.value.PXFunctionValueBase;
import com.ixletec.protostyle.util.CollectionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class PXByteCodeFunction extends PXFunctionValueBase
{
    private PXExpressionUnit unit;
    private List<PXParameter> parameters;
    private PXScope scope;

    /**
     * Null varargs become an empty list; otherwise the array is wrapped by Arrays.asList, a
     * fixed-size list view over that array.
     */
    public PXByteCodeFunction(PXExpressionUnit unit, PXParameter... parameters)
    {
        this.unit = unit;
        if (parameters != null)
        {
            this.parameters = Arrays.asList(parameters);
        }
        else
        {
            this.parameters = Collections.emptyList();
        }
        this.scope = new PXScope();
    }

    /**
     * The list is kept as given and may be null, which invoke and getDeclaration both tolerate.
     */
    public PXByteCodeFunction(PXExpressionUnit unit, List<PXParameter> parameters)
    {
        this.unit = unit;
        this.parameters = parameters;
        this.scope = new PXScope();
    }

    @Override
    public void invoke(PXExpressionEnvironment env, PXExpressionValue invocationObject, PXExpressionArray args)
    {
        if (unit != null)
        {
            // Process parameters
            if (parameters != null)
            {
                for (int i = 0; i < parameters.size(); i++)
                {
                    PXParameter parameter = parameters.get(i);
                    // Missing trailing arguments fall back to the default: parameters (a, b) with
                    // args [5] bind a=5 and bind b to b's default. Extra arguments get no name and
                    // stay reachable only through "arguments".
                    if (i < args.getLength())
                    {
                        this.scope.setValue(args.getValue(i), parameter.getName());
                    }
                    else
                    {
                        this.scope.setValue(parameter.getDefaultValue(), parameter.getName());
                    }
                }
            }

            // Let arguments access a modifiable version of the parameter array
            this.scope.setValue(args, "arguments");

            // Set the invocation object as "this"
            this.scope.setValue(invocationObject, "this");

            // Execute the function
            env.pushScope(this.scope);
            // The scope is pushed just before and popped just after execution, so names resolve in
            // it only while this unit runs.
            env.execute(unit);
            env.popScope();

            // Clear scope
            this.scope.removeAllSymbols();
        }
    }

    @Override
    public String toString()
    {
        List<String> parts = new ArrayList<String>();
        parts.add(getDeclaration());
        if (unit != null)
        {
            parts.add(unit.getByteCode().toString());
        }
        parts.add("}");
        return CollectionUtil.toString(parts, " ");
    }

    public String longToString()
    {
        List<String> parts = new ArrayList<String>();
        parts.add(getDeclaration());
        // As in toString, a function without a unit prints no body.
        if (unit != null)
        {
            // Each bytecode line is indented by two spaces so the body nests inside the braces.
            String[] lines = unit.getByteCode().toString().split("\n");
            for (String line : lines)
            {
                parts.add(String.format(Locale.US, "  %s", line));
            }
        }
        parts.add("}");
        return CollectionUtil.toString(parts, "\n");
    }

    private String getDeclaration()
    {
        List<String> params = new ArrayList<String>();
        if (parameters != null)
        {
            for (PXParameter parameter : parameters)
            {
                params.add(parameter.toString());
            }
        }
        return String.format(Locale.US, "func(%s) {", CollectionUtil.toString(params, ","));
    }
}
