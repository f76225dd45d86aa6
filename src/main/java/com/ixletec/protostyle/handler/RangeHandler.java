/*
 * Turns a range node into an element built from that node alone and attached to its parent.
 */
package com.ixletec.protostyle.handler;

import android.content.Context;
import android.view.View;

import com.ixletec.protostyle.element.ProtostyleElement;
import com.ixletec.protostyle.element.RangeElement;

import org.w3c.dom.Node;

/**
 * Handles &lt;pxs:range&gt; nodes.
 * 
 */
public class RangeHandler extends ProtostyleHandlerBase {

  @Override
  public ProtostyleElement createProtostyleElement(Context context,
      View parentView, ProtostyleElement protostyleParent,
      Node currentNode, String file) {
    return RangeElement.create(currentNode);
  }

  @Override
  public boolean isAcceptingChildren() {
    // False means any nodes nested in a range are never processed.
    return false;
  }

}
