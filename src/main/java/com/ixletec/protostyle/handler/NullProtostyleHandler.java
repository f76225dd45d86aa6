package com.ixletec.protostyle.handler;

import android.content.Context;
import android.view.View;

import com.ixletec.protostyle.element.ProtostyleElement;

import org.w3c.dom.Node;

/**
 * A no-op implementation of {@link ProtostyleHandler} that returns the
 * given parent element unchanged.
 */
public class NullProtostyleHandler implements ProtostyleHandler {

  @Override
  public Class<?> getHandledClass() {
    return null;
  }

  /**
   * Creates nothing and processes no child nodes; the result is simply the parent passed in, which
   * may be null.
   */
  @Override
  public ProtostyleElement handleElement(Context context,
      View parentView, ProtostyleElement parent, Node node, String file) {
    return parent;
  }

  /**
   * Returns null.
   */
  @Override
  public Context getContext() {
    return null;
  }

}
