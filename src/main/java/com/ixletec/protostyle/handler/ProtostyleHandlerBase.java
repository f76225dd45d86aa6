package com.ixletec.protostyle.handler;

import android.content.Context;
import android.view.View;

import com.ixletec.protostyle.LayoutProcessor;
import com.ixletec.protostyle.element.LayerElement;
import com.ixletec.protostyle.element.ProtostyleElement;

import org.w3c.dom.Node;

/**
 * Implements functionality common to all handlers.
 * 
 */

public abstract class ProtostyleHandlerBase implements
    ProtostyleHandler {

  // //////////////////////////////////////////////////////////////////////////////////////
  // PUBLIC METHODS
  // //////////////////////////////////////////////////////////////////////////////////////

  @Override
  public Class<?> getHandledClass() {
    // Default for handlers with no matching view class; view-backed subclasses return their view
    // type instead.
    return null;
  }

  /**
   * Fixed order: create the element, attach it to its parent, process child nodes if accepted,
   * then call postCreateElement.
   */
  @Override
  public ProtostyleElement handleElement(Context context,
      View parentView, ProtostyleElement protostyleParent,
      Node currentNode, String file) {

    ProtostyleElement currentElement =
        createProtostyleElement(context, parentView,
            protostyleParent, currentNode, file);
    // A null element is never attached. A null parent occurs for the root element, which then
    // stays unattached.
    if (currentElement != null && protostyleParent != null) {
      protostyleParent.addChild(currentElement);
    }

    // Children are processed even if creation returned null; they then receive a null parent
    // element.
    if (isAcceptingChildren()) {
      // if the current element is a layer, the view to which any
      // child views should be added is the view associated with
      // the layer element
      View viewForChildren = parentView;
      // Non-layer elements pass the incoming view through unchanged to their children.
      if (currentElement instanceof LayerElement) {
        viewForChildren = ((LayerElement)currentElement).getView();
      }

      // Process the child nodes of the current node
      LayoutProcessor.processChildNodes(context, viewForChildren,
          currentElement, currentNode.getChildNodes(), file);
    }

    // Called after the children, so subclasses see the element with its children attached. It is
    // also called with a null element.
    postCreateElement(currentElement, protostyleParent);

    return currentElement;
  }

  @Override
  public Context getContext() {
    return null;
  }

  /**
   * Construct a new ProtostyleElement for the specified Node. All
   * handlers must implement this method.
   * 
   * @param context
   *        The context.
   * @param parentView
   *        The parent view.
   * @param protostyleParent
   *        The parent element for this element. This maybe null
   * @param currentNode
   *        The node that is being processed.
   * @param file
   *        The property string passed along to child processing.
   * 
   * @return The new ProtostyleElement for this node.
   */
  public abstract ProtostyleElement createProtostyleElement(Context context,
      View parentView, ProtostyleElement protostyleParent,
      Node currentNode, String file);

  /**
   * Implemented by subclasses to indicate whether nodes of the
   * corresponding type can have children.
   * 
   * @return Return true if the corresponding nodes can have children,
   *         otherwise return false.
   */
  public abstract boolean isAcceptingChildren();

  /**
   * Post-create the element
   * 
   * @param createdElement
   *        The newly created ProtostyleElement.
   * @param parent
   *        The parent element passed into the handler.
   */
  public void postCreateElement(ProtostyleElement createdElement,
      ProtostyleElement parent) {
  }
}
