/*
 * Turns a ranges node into its element; the base handler attaches it and processes nested nodes
 * into it as children.
 */
package com.ixletec.protostyle.handler;

import android.content.Context;
import android.view.View;

import com.ixletec.protostyle.element.ProtostyleElement;
import com.ixletec.protostyle.element.RangesElement;

import org.w3c.dom.Node;

/**
 * Handles &lt;pxs:ranges&gt; nodes.
 * 
 */
public class RangesHandler extends ProtostyleHandlerBase {

  @Override
  public ProtostyleElement createProtostyleElement(Context context,
      View parentView, ProtostyleElement protostyleParent,
      Node currentNode, String file) {
    return RangesElement.create(currentNode);
  }

  @Override
  public boolean isAcceptingChildren() {
    // True lets the nested range nodes be handled as children.
    return true;
  }

}
