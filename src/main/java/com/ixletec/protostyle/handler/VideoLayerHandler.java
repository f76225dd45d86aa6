/*
 * Builds a video layer element from its node, context, parent view and parent element. The base
 * handler then attaches it and processes its children.
 */
package com.ixletec.protostyle.handler;

import android.content.Context;
import android.view.View;
import android.widget.VideoView;

import com.ixletec.protostyle.element.ProtostyleElement;
import com.ixletec.protostyle.element.VideoLayerElement;

import org.w3c.dom.Node;

/**
 * Handles &lt;pxs:vlayer&gt; nodes.
 */
public class VideoLayerHandler extends ProtostyleHandlerBase {

  @Override
  public Class<?> getHandledClass() {
    // Reports the platform VideoView as the handled type.
    return VideoView.class;
  }

  @Override
  public boolean isAcceptingChildren() {
    return true;
  }

  @Override
  public ProtostyleElement createProtostyleElement(Context context,
      View parentView, ProtostyleElement protostyleParent,
      Node currentNode, String file) {
    return VideoLayerElement.create(context, parentView,
        currentNode, protostyleParent);
  }
}
