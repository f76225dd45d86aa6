/*
 * Turns a choose node into its element; the base handler attaches it to the parent and processes
 * its child nodes into it.
 */
package com.ixletec.protostyle.handler;

import android.content.Context;
import android.view.View;

import com.ixletec.protostyle.element.ChooseElement;
import com.ixletec.protostyle.element.ProtostyleElement;

import org.w3c.dom.Node;

/**
 * Handles &lt;pxs:choose&gt; nodes.
 */
public class ChooseHandler extends ProtostyleHandlerBase {

  @Override
  public ProtostyleElement createProtostyleElement(Context context,
      View parentView, ProtostyleElement protostyleParent,
      Node currentNode, String file) {
    return ChooseElement.create(currentNode);
  }

  @Override
  public boolean isAcceptingChildren() {
    // True lets nested nodes, handled by their own handlers, become children of this element.
    return true;
  }

}
