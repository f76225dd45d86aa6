/*
 * A fallback branch: it is a when element built with a null argument that always reports it
 * accepts events; it reads no attributes, so both factories return the same plain instance.
 */
package com.ixletec.protostyle.element;

import com.google.android.gms.wearable.DataMap;

import org.w3c.dom.Node;

public class OtherwiseElement extends WhenElement {
    public static String ELEMENT_NAME = "otherwise";

    public static OtherwiseElement create(Node node) {
        return new OtherwiseElement();
    }

    public OtherwiseElement() {
        super(null);
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public boolean isAcceptingEvents() {
        return true;
    }

    public static OtherwiseElement loadData(DataMap dataMap) {
        return new OtherwiseElement();
    }
}
