/*
 * Builds a layer element with its own view from the node, context and parent. The base handler
 * then processes the children with this layer's view as their parent view.
 */
package com.ixletec.protostyle.handler;

import android.content.Context;
import android.view.View;

import com.ixletec.protostyle.LayoutProcessor;
import com.ixletec.protostyle.element.LayerElement;
import com.ixletec.protostyle.element.ProtostyleElement;

import org.w3c.dom.Node;

/**
 * Handles &lt;pxs:layer&gt; nodes that represent a {@link LayerElement}.
 */
public class LayerHandler extends ProtostyleHandlerBase {

  @Override
  public Class<?> getHandledClass() {
    // Reports View as the handled type.
    return View.class;
  }

  /**
   * Collects layer properties from the node's attributes and applies them to the view as layout
   * parameters. Nothing happens for a null node.
   */
  protected void applyLayoutParams(View view, Node childNode) {
    if (childNode != null) {
      LayoutProcessor.applyLayoutParams(view,
          LayerElement.collectProperties(childNode
              .getAttributes()));
    }
  }

  @Override
  public boolean isAcceptingChildren() {
    return true;
  }

  @Override
  public ProtostyleElement createProtostyleElement(Context context,
      View parentView, ProtostyleElement protostyleParent,
      Node currentNode, String file) {
    return LayerElement.create(context, parentView, currentNode,
        protostyleParent);
  }

}
