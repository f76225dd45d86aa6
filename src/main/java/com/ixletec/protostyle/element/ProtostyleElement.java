package com.ixletec.protostyle.element;

import com.google.android.gms.wearable.DataMap;

import java.util.List;

/**
 * This is the interface for a Protostyle DOM node.
 */
public interface ProtostyleElement {
    /**
     * A node in a tree linked through parent and child references.
     */
    String getCacheKey();

    void setParent(ProtostyleElement element);

    ProtostyleElement getParent();

    List<ProtostyleElement> getChildren();

    void addChild(ProtostyleElement child);

    String getElementName();

    /**
     * The shown implementations pair this with a static loadData(DataMap) that rebuilds the
     * element from what is written here.
     */
    void saveData(DataMap dataMap);
}
