package com.ixletec.protostyle.handler;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.ScrollView;

import com.ixletec.protostyle.element.LayerElement;
import com.ixletec.protostyle.element.ProtostyleElement;
import com.ixletec.protostyle.element.ScrollElement;
import com.ixletec.protostyle.expression.machine.PXScriptManager;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.util.PXUtil;
import com.ixletec.protostyle.util.StringUtil;
import com.ixletec.protostyle.view.PrototypeScrollView;

import java.util.List;

import org.w3c.dom.Node;

/**
 * Handles &lt;pxs:slayer&gt; nodes that represent a {@link ScrollElement}.
 */

public class ScrollHandler extends ProtostyleHandlerBase {

  @Override
  public Class<?> getHandledClass() {
    // ScrollView is reported as the handled view class for scroll layers.
    return ScrollView.class;
  }

  @Override
  public boolean isAcceptingChildren() {
    return true;
  }

  @Override
  public ProtostyleElement createProtostyleElement(Context context,
      View parentView, ProtostyleElement protostyleParent,
      Node currentNode, String file) {
    return ScrollElement.create(context, parentView, currentNode,
        protostyleParent);
  }

  /**
   * Sizes the scroll content to cover every direct child layer, unless the size mode is manual or
   * both dimensions are given as expressions.
   */
  @Override
  public void postCreateElement(ProtostyleElement createdElement,
      ProtostyleElement parent) {
    super.postCreateElement(createdElement, parent);
    // The casts assume the factory returns a ScrollElement whose view is a PrototypeScrollView.
    ScrollElement scrollElement = (ScrollElement)createdElement;
    
    // If the client is specifying the content size then there is nothing
    // here to do.
    if (((PrototypeScrollView)scrollElement.getView())
        .getContentSizeMode() == PrototypeScrollView.ContentSizeMode.MANUAL) {
      return;
    }
    
    String contentWidthStr = scrollElement.getContentWidthStr();
    String contentHeightStr = scrollElement.getContentHeightStr();
    
    // Don't bother doing this processing if the client has specified both
    // content width and content height explicitly
    if (!StringUtil.isEmpty(contentWidthStr) &&
        !StringUtil.isEmpty(contentHeightStr)) {
      return;
    }

    // Compute the bounds of the content by unioning together the bounds
    // of all the children that are layers
    Rect contentBounds = new Rect(0, 0,(int)scrollElement.get("width")
        .getDoubleValue(), (int)scrollElement.get("height")
        .getDoubleValue());
    // The union starts from the scroll element's own size at the origin, so content is never
    // smaller than the viewport. Example: a 320x480 scroll with a child at (0,400) sized 320x300
    // gives 0,0 to 320,700.
    computeContentBounds(scrollElement, contentBounds, 0, 0);
    
    // Set the size of the content view accordingly
    int contentWidth = contentBounds.width();
    int contentHeight = contentBounds.height();
    
    // If there is a script override for either, then set it here
    if (!StringUtil.isEmpty(contentWidthStr)) {
      // The expression replaces the computed width only when it evaluates to a double, truncated
      // to int; otherwise the union width stays.
      PXExpressionValue expressionValue = 
          PXScriptManager.getInstance().evaluate(contentWidthStr);
      if (expressionValue != null &&
          expressionValue.getValueType() ==
          PXExpressionValue.PXExpressionValueType.DOUBLE) {
        contentWidth = (int)expressionValue.getDoubleValue();
      }
    }
    
    // Left and top always come from the union, even when a size is overridden. All four values are
    // dp, converted to pixels.
    if (!StringUtil.isEmpty(contentHeightStr)) {
      PXExpressionValue expressionValue = 
          PXScriptManager.getInstance().evaluate(contentHeightStr);
      if (expressionValue != null &&
          expressionValue.getValueType() ==
          PXExpressionValue.PXExpressionValueType.DOUBLE) {
        contentHeight = (int)expressionValue.getDoubleValue();
      }
    }
    
    ((PrototypeScrollView)scrollElement.getView())
    .setContentLayoutParams(PXUtil.dpToPx(contentBounds.left),
        PXUtil.dpToPx(contentBounds.top),
        PXUtil.dpToPx(contentWidth),
        PXUtil.dpToPx(contentHeight));
  }
  
  /**
   * Only direct children are visited; non-layer children are ignored. The only caller passes zero
   * offsets.
   */
  private static void computeContentBounds(LayerElement layer, Rect bounds, 
      int offsetX, int offsetY) {
    // Iterate over the child layers and union their bounds, shifted by
    // the given offset, into the given rectangle
    List<ProtostyleElement> elements = layer.getChildren();
    for (ProtostyleElement element : elements) {
      if (element instanceof LayerElement) {
        LayerElement childLayerElement = (LayerElement)element;
        PXExpressionValue childBounds = childLayerElement.get("bounds");
        // Positions and sizes are truncated to int, so 10.7 becomes 10 before the offset is added.
        int px = (int) childBounds.getValue("x").getDoubleValue() + offsetX;
        int py = (int) childBounds.getValue("y").getDoubleValue() + offsetY;
        int childWidth = (int) childBounds.getValue("width").getDoubleValue();
        int childHeight = (int)  childBounds.getValue("height").getDoubleValue();
        // Rect.union skips a child with zero or negative width or height, and replaces an empty
        // starting rectangle instead of extending it.
        bounds.union(px, py, px + childWidth, py + childHeight);
      }
    }   
  }
}
