/*
 * Builds the root element from its node and the given parent view; the base handler then processes
 * the document's child nodes under it.
 */
package com.ixletec.protostyle.handler;

import android.content.Context;
import android.view.View;

import com.ixletec.protostyle.element.ProtostyleElement;
import com.ixletec.protostyle.element.ProtostyleRootElement;

import org.w3c.dom.Node;

/**
 * Handles &lt;pxs:root&gt; nodes.
 * 
 */
public class ProtostyleRootHandler extends ProtostyleHandlerBase {

  @Override
  public ProtostyleElement createProtostyleElement(Context context,
      View parentView, ProtostyleElement protostyleParent,
      Node currentNode, String file) {
    // Unlike most handlers here, the root element receives the parent view, but not the parent
    // element.
    return ProtostyleRootElement.create(currentNode, parentView);
  }

  @Override
  public boolean isAcceptingChildren() {
    return true;
  }

}
