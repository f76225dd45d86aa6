/*
 * Base class for elements. It keeps an ordered list of children and a link to the parent, and
 * writes the element name under "type" when saving.
 */
package com.ixletec.protostyle.element;

import com.google.android.gms.wearable.DataMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

abstract public class BaseProtostyleElement implements ProtostyleElement {

    public static String TYPE = "type";
    public static String REF = "ref";

    protected List<ProtostyleElement> children = new ArrayList<>();
    private ProtostyleElement parent;

    /**
     * Returns a read-only view, not a copy, so children added later show through it.
     */
    public synchronized List<ProtostyleElement> getChildren() {
        return Collections.unmodifiableList(children);
    }

    public synchronized void addChild(ProtostyleElement element) {
        children.add(element);
        // Sets the parent after adding, so subclass overrides of setParent, such as
        // ActionElement's, run for every added child.
        element.setParent(this);
    }

    public ProtostyleElement getParent() {
        return parent;
    }

    public void setParent(ProtostyleElement parent) {
        this.parent = parent;
    }

    public void saveData(DataMap dataMap) {
        dataMap.putString(TYPE, getElementName());
    }

    public String getCacheKey() {
        return null;
    }

}
