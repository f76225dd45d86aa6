/*
 * Turns an otherwise node into its element, which is attached to its parent and receives any
 * nested nodes as children.
 */
package com.ixletec.protostyle.handler;

import android.content.Context;
import android.view.View;

import com.ixletec.protostyle.element.OtherwiseElement;
import com.ixletec.protostyle.element.ProtostyleElement;

import org.w3c.dom.Node;

/**
 * Handles &lt;pxs:otherwise&gt; nodes.
 */
public class OtherwiseHandler extends ProtostyleHandlerBase {

  @Override
  public ProtostyleElement createProtostyleElement(Context context,
      View parentView, ProtostyleElement protostyleParent,
      Node currentNode, String file) {
    return OtherwiseElement.create(currentNode);
  }

  @Override
  public boolean isAcceptingChildren() {
    // True lets the base handler walk this node's children.
    return true;
  }

}
