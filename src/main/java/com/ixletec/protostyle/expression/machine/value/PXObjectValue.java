package com.ixletec.protostyle.expression.machine.value;

import com.ixletec.protostyle.expression.machine.PXExpressionEnvironment;
import com.ixletec.protostyle.expression.machine.builtin.object.PXObjectConcatenateMethod;
import com.ixletec.protostyle.expression.machine.builtin.object.PXObjectForEachMethod;
import com.ixletec.protostyle.expression.machine.builtin.object.PXObjectKeysMethod;
import com.ixletec.protostyle.expression.machine.builtin.object.PXObjectLengthMethod;
import com.ixletec.protostyle.expression.machine.builtin.object.PXObjectPushMethod;
import com.ixletec.protostyle.expression.machine.builtin.object.PXObjectReverseMethod;
import com.ixletec.protostyle.expression.machine.builtin.object.PXObjectUnshiftMethod;
import com.ixletec.protostyle.expression.machine.builtin.object.PXObjectValuesMethod;
import com.ixletec.protostyle.util.CollectionUtil;
import com.ixletec.protostyle.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Represents an object in the expression language.
 *
 */
public class PXObjectValue extends PXExpressionValueBase implements
        PXExpressionObject {

    // //////////////////////////////////////////////////////////////////////
    // Class-Level Methods
    // //////////////////////////////////////////////////////////////////////

    public static PXObjectValue getObject(PXExpressionEnvironment env) {
        // Pops value then key in pairs until the MARK or a null is found in either slot. Pairs
        // come off last-first, so the names are reversed at the end to restore source order. No
        // key is popped after the MARK, so the values beneath it stay on the stack.
        PXObjectValue object = new PXObjectValue();

        PXExpressionValue value = env.popValue();
        PXExpressionValue key = (value != PXMarkValue.MARK) ? env.popValue() : null;
        PXExpressionValue mark = PXMarkValue.MARK;

        while ((key != null) && (value != null) && (value != mark)) {
            // The key is converted with getStringValue. An empty key name is dropped by setValue.
            object.setValue(value, key.getStringValue());

            value = env.popValue();
            key = (value != mark) ? env.popValue() : null;
        }

        object.reverse();

        return object;
    }

    /**
     * count is the number of pairs, so 2 * count values are popped. No MARK is expected.
     */
    public static PXObjectValue getObject(PXExpressionEnvironment env, int count) {
        PXObjectValue object = new PXObjectValue();

        for (int i = 0; i < count; i++) {
            PXExpressionValue value = env.popValue();
            PXExpressionValue key = env.popValue();

            object.setValue(value, key.getStringValue());
        }

        object.reverse();

        return object;
    }

    /**
     * These names take priority in getValue. A property stored as "keys" can be set but is not
     * returned by getValue("keys").
     */
    private static final Map<String, PXExpressionFunction> METHODS = new HashMap<String, PXExpressionFunction>() {
        {
            put("concat", new PXObjectConcatenateMethod());
            put("forEach", new PXObjectForEachMethod());
            put("keys", new PXObjectKeysMethod());
            put("length", new PXObjectLengthMethod());
            put("push", new PXObjectPushMethod());
            put("reverse", new PXObjectReverseMethod());
            put("unshift", new PXObjectUnshiftMethod());
            put("values", new PXObjectValuesMethod());
        }
    };

    // //////////////////////////////////////////////////////////////////////
    // Variables
    // //////////////////////////////////////////////////////////////////////

    private Map<String, PXExpressionValue> properties;
    /**
     * Holds the property order. properties holds the values, and both must be keyed by the same
     * names.
     */
    private LinkedList<String> propertyNames;

    // //////////////////////////////////////////////////////////////////////
    // Initializers
    // //////////////////////////////////////////////////////////////////////

    public PXObjectValue() {
        super(PXExpressionValueType.OBJECT);

        properties = new HashMap<String, PXExpressionValue>();
        propertyNames = new LinkedList<String>();
    }

    // //////////////////////////////////////////////////////////////////////
    // Properties Management
    // //////////////////////////////////////////////////////////////////////

    /**
     * Sets the named value in this object.
     * 
     * @param value
     *            the new value
     * @param name
     *            the named property (or null)
     */
    public void setValue(PXExpressionValue value, String name) {
        if (!StringUtil.isEmpty(name)) {
            // put name at the end of our list of names
            if (!propertyNames.contains(name)) {
                propertyNames.add(name);
            }

            // A null value is stored as is. getValue then returns null rather than UNDEFINED,
            // because the name is listed.
            properties.put(name, value);
        }
    }

    /**
     * Sets the named property to a boolean value in this object.
     * 
     * @param value
     *            the new boolean value
     * @param name
     *            the named property (or null)
     */
    public void setBooleanValue(boolean value, String name) {
        setValue(new PXBooleanValue(value), name);
    }

    /**
     * Sets the named property to a string value in this object.
     * 
     * @param value
     *            the new string value
     * @param name
     *            the named property (or null)
     */
    public void setStringValue(String value, String name) {
        setValue(new PXStringValue(value), name);
    }

    /**
     * Sets the named property to a number value in this object.
     * 
     * @param value
     *            the new number value
     * @param name
     *            the named property (or null)
     */
    public void setDoubleValue(double value, String name) {
        setValue(new PXDoubleValue(value), name);
    }

    // //////////////////////////////////////////////////////////////////////
    // Value Management
    // //////////////////////////////////////////////////////////////////////

    /**
     * Concatenates the given object to this one.
     * 
     * @param object
     *            the object to concatenate to this one
     */
    public void concatenateObject(PXExpressionObject object) {
        // Follows the other object's order. Names already present keep their position and take the
        // new value; new names are appended.
        for (String key : object.getPropertyNames()) {
            setValue(object.getValue(key), key);
        }
    }

    /**
     * Push the value (and name) to the end of this object.
     * 
     * @param value
     *            the value to push
     * @param key
     *            the key for the value
     */
    public void pushValue(PXExpressionValue value, String key) {
        // move an existing key to the end of the property order

        if (propertyNames.contains(key)) {
            // An existing key is moved to the end. For a new key, setValue appends it.
            propertyNames.remove(key);
            propertyNames.add(key);
        }

        setValue(value, key);
    }

    /**
     * Unshift the value (and name) to the beginning of this object.
     * 
     * @param value
     *            the value to push
     * @param key
     *            the key for the value
     */
    public void unshiftValue(PXExpressionValue value, String key) {
        // move the key to the front of the property order

        if (propertyNames.contains(key)) {
            propertyNames.remove(key);
        }

        // The name is placed first before setValue runs, so setValue finds it and does not append
        // a second copy.
        propertyNames.addFirst(key);

        setValue(value, key);
    }

    /**
     * Reverses the property order of this object in place.
     */
    public void reverse() {
        // Only the order changes. Values are untouched.
        Collections.reverse(propertyNames);
    }

    // //////////////////////////////////////////////////////////////////////
    // PXExpressionObject Implementation
    // //////////////////////////////////////////////////////////////////////

    public int getLength() {
        return propertyNames.size();
    }

    public List<String> getPropertyNames() {
        // A snapshot copy, unlike PXArrayValue.getElements, so later changes to this object do not
        // show in it.
        return Collections.unmodifiableList(new LinkedList<String>(
                propertyNames));
    }

    public List<PXExpressionValue> getPropertyValues() {
        List<PXExpressionValue> result = new ArrayList<PXExpressionValue>();

        // Values come out in property order, index-aligned with getPropertyNames.
        for (String propertyName : getPropertyNames()) {
            result.add(properties.get(propertyName));
        }

        return result;
    }

    public PXExpressionValue getValue(String name) {
        PXExpressionValue value = METHODS.get(name);

        if (value == null) {
            // The contains check separates a missing name (UNDEFINED) from a stored null.
            if (propertyNames.contains(name)) {
                value = properties.get(name);
            } else {
                value = PXUndefinedValue.UNDEFINED;
            }
        }

        return value;
    }

    // //////////////////////////////////////////////////////////////////////
    // PXExpressionValue Implementation
    // //////////////////////////////////////////////////////////////////////

    @Override
    public String getStringValue() {
        String result;
        if (!propertyNames.isEmpty()) {
            // Names are unique, so every entry string differs and the set drops nothing. It only
            // keeps the order.
            Set<String> parts = new LinkedHashSet<String>();

            for (String name : propertyNames) {
                // %s uses each value's toString, so string values appear quoted, as in 'a': 'x'.
                parts.add(String.format(Locale.US, "'%s': %s", name,
                        properties.get(name)));
            }

            // The multi-line form puts one entry per line between braces. toString below gives the
            // single-line form.
            result = String.format(Locale.US, "{\n%s\n}",
                    CollectionUtil.toString(parts, ",\n"));
        } else {
            result = "{}";
        }

        return result;
    }

    // //////////////////////////////////////////////////////////////////////
    // Meta Methods
    // //////////////////////////////////////////////////////////////////////

    @Override
    public String toString() {
        String result;
        if (!propertyNames.isEmpty()) {
            List<String> parts = new ArrayList<String>();
            for (String key : propertyNames) {
                parts.add(String.format(Locale.US, "'%s': %s", key,
                        properties.get(key)));
            }

            result = String.format(Locale.US, "{%s}",
                    CollectionUtil.toString(parts, ", "));
        } else {
            result = "{}";
        }

        return result;
    }

}
