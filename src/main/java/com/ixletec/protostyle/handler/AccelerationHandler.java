/*
 * Turns an acceleration node into its element, built with knowledge of the parent element; the
 * base handler then attaches it to that parent.
 */
package com.ixletec.protostyle.handler;

import android.content.Context;
import android.view.View;

import com.ixletec.protostyle.element.AccelerationElement;
import com.ixletec.protostyle.element.ProtostyleElement;

import org.w3c.dom.Node;

/**
 * Handles &lt;pxs:acceleration&gt; nodes.
 */
public class AccelerationHandler extends ProtostyleHandlerBase {

  @Override
  public boolean isAcceptingChildren() {
    // True makes the base handler process this node's child nodes into the new element before any
    // post-create step.
    return true;
  }

  @Override
  public ProtostyleElement createProtostyleElement(Context context,
      View parentView, ProtostyleElement protostyleParent,
      Node currentNode, String file) {
    return AccelerationElement.create(currentNode, protostyleParent);
  }

}
