/*
 * Turns an action node into an element built from that node alone, with no parent passed in and no
 * child processing.
 */
package com.ixletec.protostyle.handler;

import android.content.Context;
import android.view.View;

import com.ixletec.protostyle.element.ActionElement;
import com.ixletec.protostyle.element.ProtostyleElement;

import org.w3c.dom.Node;

/**
 * Handles &lt;pxs:action&gt; nodes.
 */
public class ActionHandler extends ProtostyleHandlerBase {

  @Override
  public boolean isAcceptingChildren() {
    // False means the base handler never walks this node's children, so any nested nodes are
    // ignored.
    return false;
  }

  @Override
  public ProtostyleElement createProtostyleElement(Context context,
      View parentView, ProtostyleElement protostyleParent,
      Node currentNode, String file) {
    return ActionElement.create(currentNode);
  }

}
