/*
 * Turns a spring node into its element, which is attached to its parent and receives its nested
 * nodes as children.
 */
package com.ixletec.protostyle.handler;

import android.content.Context;
import android.view.View;

import com.ixletec.protostyle.element.ProtostyleElement;
import com.ixletec.protostyle.element.SpringElement;

import org.w3c.dom.Node;

/**
 * Handles &lt;pxs:spring&gt; nodes.
 * 
 */
public class SpringHandler extends ProtostyleHandlerBase {

  @Override
  public ProtostyleElement createProtostyleElement(Context context,
      View parentView, ProtostyleElement protostyleParent,
      Node currentNode, String file) {
    return SpringElement.create(currentNode);
  }

  @Override
  public boolean isAcceptingChildren() {
    // True makes the base handler process this node's child nodes.
    return true;
  }

}
