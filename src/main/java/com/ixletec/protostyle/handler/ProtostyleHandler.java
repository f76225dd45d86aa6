package com.ixletec.protostyle.handler;

import android.content.Context;
import android.view.View;

import com.ixletec.protostyle.element.ProtostyleElement;

import org.w3c.dom.Node;

/**
 * A handler that performs some action based on the kind of W3C DOM
 * {@link Node} that is passed in.
 * 
 * 
 */
public interface ProtostyleHandler {

  /**
   * Returns the type that this handler handles.
   * 
   * @return The Class that this handler handles or null.
   */
  public Class<?> getHandledClass();

  /**
   * Handle the Node that was passed in. If the node was successfully
   * handled then constructed element will be returned,
   * 
   * @param context
   *        The context.
   * @param parentView
   *        The parent view.
   * @param parent
   *        The parent element for this element. This maybe null for
   *        the ProtostyleRootElement.
   * @param node
   *        The node that is getting handled.
   * @param file
   *        The property string passed along to child processing.
   * @return The ProtostyleElement that represents the Node or null.
   */
  public ProtostyleElement handleElement(Context context,
      View parentView, ProtostyleElement parent, Node node, String file);

  /**
   * Return the context for this handler.
   * 
   * @return The context or null.
   */
  public Context getContext();
}
