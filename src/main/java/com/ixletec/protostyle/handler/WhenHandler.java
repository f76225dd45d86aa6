/*
 * Turns a when node into its element, which is attached to its parent and receives its nested
 * nodes as children.
 */
package com.ixletec.protostyle.handler;

import android.content.Context;
import android.view.View;

import com.ixletec.protostyle.element.ProtostyleElement;
import com.ixletec.protostyle.element.WhenElement;

import org.w3c.dom.Node;

/**
 * Handles &lt;pxs:when&gt; nodes.
 */
public class WhenHandler extends ProtostyleHandlerBase {

  @Override
  public ProtostyleElement createProtostyleElement(Context context,
      View parentView, ProtostyleElement protostyleParent,
      Node currentNode, String file) {
    return WhenElement.create(currentNode);
  }

  @Override
  public boolean isAcceptingChildren() {
    // True makes the base handler process this node's child nodes.
    return true;
  }

}
