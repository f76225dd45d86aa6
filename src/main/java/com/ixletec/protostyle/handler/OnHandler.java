/*
 * Turns an on node into its element and lets the base handler attach it and process its child
 * nodes into it.
 */
package com.ixletec.protostyle.handler;

import android.content.Context;
import android.view.View;

import com.ixletec.protostyle.element.OnElement;
import com.ixletec.protostyle.element.ProtostyleElement;

import org.w3c.dom.Node;

/**
 * Handles &lt;pxs:on&gt; nodes.
 */
public class OnHandler extends ProtostyleHandlerBase {

  @Override
  public ProtostyleElement createProtostyleElement(Context context,
      View parentView, ProtostyleElement protostyleParent,
      Node currentNode, String file) {
    return OnElement.create(currentNode);
  }

  @Override
  public boolean isAcceptingChildren() {
    // True makes nested nodes become children of this element.
    return true;
  }

}
