/*
 * Builds a gesture element through the gesture factory and processes its children. It then
 * registers the gesture with the animation manager and, when it has an id, publishes it to the
 * script manager as a global.
 */
package com.ixletec.protostyle.handler;

import android.content.Context;
import android.view.View;

import com.ixletec.protostyle.animation.AnimationManager;
import com.ixletec.protostyle.element.GestureElement;
import com.ixletec.protostyle.element.ProtostyleElement;
import com.ixletec.protostyle.expression.machine.PXScriptManager;
import com.ixletec.protostyle.expression.machine.value.PXObjectValueWrapper;
import com.ixletec.protostyle.gesture.GestureFactory;

import org.w3c.dom.Node;

/**
 * Handles &lt;pxs:gesture&gt; nodes that represent a
 * {@link GestureElement}.
 */

public class GestureHandler extends ProtostyleHandlerBase {

  @Override
  public ProtostyleElement createProtostyleElement(Context context,
      View parentView, ProtostyleElement parent, Node currentNode,
      String source) {
    // The factory receives the context, parent view and parent element, in addition to the node.
    return GestureFactory.createGesture(context, parentView,
        parent, currentNode);
  }

  @Override
  public void postCreateElement(ProtostyleElement createdElement,
      ProtostyleElement parent) {
    super.postCreateElement(createdElement, parent);

    // The instanceof test skips both null and any non-gesture result, so only real gestures are
    // registered.
    if (createdElement instanceof GestureElement) {
      GestureElement gestureElement = (GestureElement)createdElement;

      AnimationManager.getInstance()
          .addGesture(gestureElement);
      // check and see if there is an ID assigned to this element
      // and if so, register it with the script manager
      String id = gestureElement.getId();
      // Gestures without an id are still added to the animation manager but get no script global.
      if (id != null) {
        PXScriptManager.getInstance()
            .setGlobalValue(new PXObjectValueWrapper(gestureElement), id);
      }
    }
  }

  @Override
  public boolean isAcceptingChildren() {
    return true;
  }

}
