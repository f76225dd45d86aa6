/*
 * Builds a video element from its node and, after its children are processed and it is attached,
 * registers it with the shared animation manager as a media element.
 */
package com.ixletec.protostyle.handler;

import android.content.Context;
import android.view.View;

import com.ixletec.protostyle.animation.AnimationManager;
import com.ixletec.protostyle.element.MediaElement;
import com.ixletec.protostyle.element.ProtostyleElement;
import com.ixletec.protostyle.element.VideoElement;

import org.w3c.dom.Node;

/**
 * Handles &lt;pxs:video&gt; nodes.
 */
public class VideoHandler extends ProtostyleHandlerBase {

  @Override
  public ProtostyleElement createProtostyleElement(Context context,
      View parentView, ProtostyleElement protostyleParent,
      Node currentNode, String file) {
    return VideoElement.create(currentNode);
  }

  @Override
  public boolean isAcceptingChildren() {
    return true;
  }

  @Override
  public void postCreateElement(ProtostyleElement createdElement,
      ProtostyleElement parent) {
    super.postCreateElement(createdElement, parent);

    // A null element is skipped; otherwise the cast requires the created element to be a media
    // element.
    if (createdElement != null) {
      AnimationManager.getInstance()
          .addMediaElement((MediaElement)createdElement);
    }
  }
}
