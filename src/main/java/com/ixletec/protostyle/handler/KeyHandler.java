/*
 * Builds a key element from its node and processes its child nodes into it. After that, the
 * element is registered with the shared animation manager.
 */
package com.ixletec.protostyle.handler;

import android.content.Context;
import android.view.View;

import com.ixletec.protostyle.animation.AnimationManager;
import com.ixletec.protostyle.element.KeyElement;
import com.ixletec.protostyle.element.ProtostyleElement;

import org.w3c.dom.Node;

/**
 * Handles &lt;pxs:key&gt; nodes that represent a {@link KeyElement}.
 */

public class KeyHandler extends ProtostyleHandlerBase {

  @Override
  public ProtostyleElement createProtostyleElement(Context context,
      View parentView, ProtostyleElement parent,
      Node currentNode, String source) {
    return KeyElement.create(currentNode);
  }

  @Override
  public boolean isAcceptingChildren() {
    return true;
  }

  @Override
  public void postCreateElement(ProtostyleElement createdElement,
      ProtostyleElement parent) {
    super.postCreateElement(createdElement, parent);

    // Registration happens only for a non-null element; the cast assumes the created element is a
    // key element.
    if (createdElement != null) {
      AnimationManager.getInstance()
          .addKeyElement((KeyElement)createdElement);
    }
  }
}
