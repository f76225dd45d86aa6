/*
 * Builds a filter element through the filter factory and, once the base handler has attached it,
 * registers it in two shared places: the animation manager and the script manager's globals.
 */
package com.ixletec.protostyle.handler;

import android.content.Context;
import android.view.View;

import com.ixletec.protostyle.animation.AnimationManager;
import com.ixletec.protostyle.element.FilterElement;
import com.ixletec.protostyle.element.ProtostyleElement;
import com.ixletec.protostyle.expression.machine.PXScriptManager;
import com.ixletec.protostyle.expression.machine.value.PXObjectValueWrapper;
import com.ixletec.protostyle.filter.FilterFactory;

import org.w3c.dom.Node;

/**
 * Handles &lt;pxs:filter&gt; nodes that represent a
 * {@link FilterElement}.
 */

public class FilterHandler extends ProtostyleHandlerBase {

  @Override
  public ProtostyleElement createProtostyleElement(Context context,
      View parentView, ProtostyleElement parent, Node currentNode,
      String source) {
    return FilterFactory.createFilter(currentNode);
  }

  @Override
  public boolean isAcceptingChildren() {
    // False means nested nodes under a filter are never processed.
    return false;
  }

  @Override
  public void postCreateElement(ProtostyleElement createdElement,
      ProtostyleElement parent) {
    super.postCreateElement(createdElement, parent);

    // A null result from the factory skips registration; otherwise the result is cast, so the
    // factory must return a filter element.
    if (createdElement != null) {
      FilterElement filterElement = (FilterElement)createdElement;

      AnimationManager.getInstance()
          .addFilter(filterElement);
      // Publishes the filter as a global script value keyed by its id, so expressions can reach
      // the same object that the animation manager holds.
      PXScriptManager.getInstance()
          .setGlobalValue(new PXObjectValueWrapper(filterElement),
              filterElement.getId());
    }
  }

}
