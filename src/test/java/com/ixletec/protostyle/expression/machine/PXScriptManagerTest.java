/*
 * Exercises the expression language through the PXScriptManager singleton, under Robolectric with
 * a plain Application. It covers arithmetic and comparison with symbol and word operators, the
 * conditional operator, and globals with property paths. It also covers built-in calls and
 * literals, blocks with assignment and scope lookup, forEach and object building from a marked
 * stack, and inputs that give null. The number, string and bool helpers evaluate a source and
 * first assert its result type, passing the source as the message so a failure names the
 * expression.
 */
package com.ixletec.protostyle.expression.machine;

import android.app.Application;

import com.ixletec.freestyle.expression.machine.value.PXExpressionColor;
import com.ixletec.protostyle.expression.machine.scope.PXScope;
import com.ixletec.protostyle.expression.machine.value.PXDoubleValue;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue.PXExpressionValueType;
import com.ixletec.protostyle.expression.machine.value.PXMarkValue;
import com.ixletec.protostyle.expression.machine.value.PXObjectValue;
import com.ixletec.protostyle.expression.machine.value.PXObjectValueWrapper;
import com.ixletec.protostyle.expression.machine.value.PXPropertiesHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PXScriptManagerTest {

    private final PXScriptManager manager = PXScriptManager.getInstance();

    /**
     * Scopes are passed through in order; with none, names resolve against the manager's globals.
     */
    private double number(String source, PXScope... scopes) {
        PXExpressionValue value = manager.evaluate(source, scopes);
        assertEquals(source, PXExpressionValueType.DOUBLE, value.getValueType());
        return value.getDoubleValue();
    }

    private String string(String source) {
        PXExpressionValue value = manager.evaluate(source);
        assertEquals(source, PXExpressionValueType.STRING, value.getValueType());
        return value.getStringValue();
    }

    private boolean bool(String source) {
        PXExpressionValue value = manager.evaluate(source);
        assertEquals(source, PXExpressionValueType.BOOLEAN, value.getValueType());
        return value.getBooleanValue();
    }

    @Test
    public void arithmeticAndComparison() {
        assertEquals(7, number("1 + 2 * 3"), 0);
        assertEquals(9, number("(1 + 2) * 3"), 0);
        // A leading minus on a literal yields the negative number, not an error.
        assertEquals(-65536, number("-65536"), 0);
        assertEquals(2, number("10 % 4"), 0);
        assertEquals(-3, number("-(1 + 2)"), 0);
        // Division by zero gives NaN here, not an infinity or an error.
        assertTrue(Double.isNaN(number("1 / 0")));
        assertTrue(bool("3 < 4 && 4 >= 4"));
        // lt, ge and "and" are word forms of the symbol operators above.
        assertTrue(bool("3 lt 4 and 2 ge 2"));
        assertTrue(bool("1 > 2 || not (1 != 1)"));
        assertEquals(false, bool("!(1 == 1)"));
    }

    @Test
    public void conditionalPicksOneBranch() {
        assertEquals(1, number("2 > 1 ? 1 : 2"), 0);
        // The conditional nests to the right: 1 > 2 is false, so 1 < 0 ? 4 : 5 is taken, giving 5.
        assertEquals(5, number("1 > 2 ? 3 : 1 < 0 ? 4 : 5"), 0);
        // The untaken branch holding 1 / 0 has no effect on the result.
        assertEquals(7, number("1 > 2 ? 3 + (1 / 0) : 7"), 0);
    }

    @Test
    public void globalsAndPropertyPaths() {
        PXObjectValue screen = new PXObjectValue();
        screen.setDoubleValue(320, "width");
        screen.setStringValue("portrait", "orientation");
        manager.setGlobalValue(screen, "screen");
        // layerA answers only "right", with 50, and null for any other name.
        manager.setGlobalValue(new PXObjectValueWrapper(new PXPropertiesHolder() {
            @Override
            public PXExpressionValue get(String name) {
                return "right".equals(name) ? new PXDoubleValue(50) : null;
            }
        }), "layerA");
        // A global with a null name is accepted without breaking the evaluations below.
        manager.setGlobalValue(new PXDoubleValue(1), null);

        assertEquals(160, number("screen.width / 2"), 0);
        assertEquals("portrait", string("screen.orientation"));
        assertEquals(60, number("layerA.right + 10"), 0);
        // A property the object lacks gives an UNDEFINED value rather than null.
        assertEquals(PXExpressionValueType.UNDEFINED, manager.evaluate("screen.depth").getValueType());
        assertEquals(screen, manager.getGlobalForName("screen"));
        assertNull(manager.getGlobalForName("noSuchGlobal"));
    }

    @Test
    public void callsAndLiterals() {
        // sqrt(16) + pow(2, 3) is 4 + 8; a small tolerance absorbs floating-point error.
        assertEquals(12, number("sqrt(16) + pow(2, 3)"), 1e-9);
        assertEquals("2-4-6", string("[1, 2, 3].map(func(v) { v * 2 }).join('-')"));
        // Statements are separated by semicolons and the last one's value is the result: reduce
        // from 0 gives 0 + 1 + 2 + 3 = 6.
        assertEquals(6, number("list = [1, 2, 3]; list.reduce(func(sum, v) { sum + v }, 0)"), 0);
        assertEquals(2, number("[3, 1, 2].filter(func(v) { v > 1 }).length()"), 0);
        // The end index is exclusive: characters 1 and 2 of "hello" give "el".
        assertEquals("el", string("'hello'.substring(1, 3)"));
        assertEquals(5, number("word = 'hello'; word.length()"), 0);
        assertEquals(5, number("[4, 5, 6][1]"), 0);
        assertEquals("b", string("{x: 1, y: {z: 'b'}}.y.z"));
        // The default for b fills in when it is omitted, giving 1 + 10; the next line passes 2 and
        // gets 3.
        assertEquals(11, number("func add(a, b = 10) { a + b } add(1)"), 0);
        assertEquals(3, number("func add(a, b = 10) { a + b } add(1, 2)"), 0);

        // Object literal keys may be bare or quoted.
        PXExpressionValue object = manager.evaluate("{width: 100, 'height': 50}");
        assertEquals(PXExpressionValueType.OBJECT, object.getValueType());
        assertEquals(50, object.getValue("height").getDoubleValue(), 0);
        // A six-digit colour literal becomes an ARGB int with full alpha, so #ff0000 reads back as
        // 0xffff0000.
        assertEquals(0xffff0000, ((PXExpressionColor) manager.evaluate("#ff0000")).getColorValue());
    }

    @Test
    public void blocksAssignmentAndScopes() {
        assertEquals("yes", string("if (2 > 1) { 'yes' } else { 'no' }"));
        // 0 counts as false and 1 as true, so the else-if branch is taken.
        assertEquals("mid", string("if (0) { 'yes' } else if (1) { 'mid' } else { 'no' }"));
        assertEquals(2, number("counter = 1; if (counter == 1) { counter = 2 } counter"), 0);
        // An assignment evaluates to null yet still stores the value as a global.
        assertNull(manager.evaluate("assigned = 5"));
        assertEquals(5, manager.getGlobalForName("assigned").getDoubleValue(), 0);

        // an element's scope is searched first, and a name it holds is assigned there
        PXScope inner = new PXScope();
        PXScope outer = new PXScope();
        inner.setDoubleValue(7, "x");
        outer.setDoubleValue(100, "x");
        outer.setDoubleValue(3, "y");
        // x comes from inner (7, not outer's 100) and y from outer (3): 7 × 2 + 3 = 17.
        assertEquals(17, number("x * 2 + y", inner, outer), 0);
        manager.evaluate("x = 9", inner, outer);
        assertEquals(9, inner.getValue("x").getDoubleValue(), 0);
        // The assignment went into inner, so no global x was created.
        assertNull(manager.getGlobalForName("x"));
    }

    @Test
    public void forEachAndMarkedObjectsLeaveTheStackAsTheyFoundIt() {
        // forEach itself gives null, while the function passed to it can still assign the outer
        // total, as the next line shows.
        assertNull(manager.evaluate("[1, 2, 3].forEach(func(v) { v * 2 })"));
        assertEquals(6, number("total = 0; [1, 2, 3].forEach(func(v) { total = total + v }); total"), 0);

        // an object built down to its mark keeps what lies beneath the mark
        PXExpressionEnvironment env = new PXExpressionEnvironment(new PXScope());
        // The 7 below the mark must remain after the object is built.
        env.pushDouble(7);
        env.pushValue(PXMarkValue.MARK);
        env.pushString("x");
        env.pushDouble(1);
        // getObject takes key and value pairs off the stack down to the mark, here the single pair
        // x and 1.
        assertEquals(1, PXObjectValue.getObject(env).getValue("x").getDoubleValue(), 0);
        assertEquals(7, env.popValue().getDoubleValue(), 0);
    }

    @Test
    public void errorsGiveNull() {
        assertNull(manager.evaluate(null));
        assertNull(manager.evaluate("  "));
        // Incomplete syntax, an unclosed string, URL-like text, assignment to a property path and
        // a url call all give null instead of throwing.
        assertNull(manager.evaluate("1 +"));
        assertNull(manager.evaluate("'open"));
        assertNull(manager.evaluate("http://host/a.png"));
        assertNull(manager.evaluate("screen.width = 3"));
        assertNull(manager.evaluate("url('a.png')"));
    }
}
