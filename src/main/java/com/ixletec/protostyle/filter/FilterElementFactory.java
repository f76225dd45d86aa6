/*
 * Contract for creating a custom filter element from a DOM node.
 */
package com.ixletec.protostyle.filter;

import com.ixletec.protostyle.element.FilterElement;

import org.w3c.dom.Node;

public interface FilterElementFactory {

    public abstract FilterElement createFilter(Node node);

}
