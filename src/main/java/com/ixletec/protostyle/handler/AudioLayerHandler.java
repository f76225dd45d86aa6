/*
 * Builds an audio layer element from its node using the context, parent view and parent element.
 * The base handler then attaches it and processes its children.
 */
package com.ixletec.protostyle.handler;

import android.content.Context;
import android.view.View;

import com.ixletec.protostyle.element.AudioLayerElement;
import com.ixletec.protostyle.element.ProtostyleElement;

import org.w3c.dom.Node;

/**
 * Handles &lt;pxs:alayer&gt; nodes.
 */
public class AudioLayerHandler extends ProtostyleHandlerBase {

  @Override
  public Class<?> getHandledClass() {
    // Returns null, whereas the layer and video layer handlers report a view type.
    return null;
  }

  @Override
  public boolean isAcceptingChildren() {
    return true;
  }

  @Override
  public ProtostyleElement createProtostyleElement(Context context,
      View parentView, ProtostyleElement protostyleParent,
      Node currentNode, String file) {
    return AudioLayerElement.create(context, parentView,
        currentNode, protostyleParent);
  }

}
