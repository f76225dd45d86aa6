/*
 * Holds a condition read from the condition attribute and passes every event on to those children
 * that are EventListeners. isAcceptingEvents evaluates the condition in the scopes of the nearest
 * OnElement ancestor, otherwise in the nearest gesture ancestor's scope, otherwise with no scope.
 * Both ancestors are looked up in setParent, so before it runs neither is used.
 */
package com.ixletec.protostyle.element;

import com.google.android.gms.wearable.DataMap;
import com.ixletec.protostyle.event.EventListener;
import com.ixletec.protostyle.expression.machine.PXScriptManager;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.util.DOMUtil;
import com.ixletec.protostyle.util.ElementUtil;
import com.ixletec.protostyle.util.ProtostyleLog;
import com.ixletec.protostyle.util.StringUtil;

import java.util.List;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * <p>
 * This element specifies a condition and its sub-elements.  The sub-elements are used to react
 * to user input.
 * </p>
 */
public class WhenElement extends BaseProtostyleElement implements ConditionalProtostyleElement
{
  public static String ELEMENT_NAME = "when";
  public static String CONDITION = "condition";
  
  private static String TAG = WhenElement.class.getSimpleName();
  
  private OnElement onElement;
  private GestureElement gesture;

  private String condition;

  public static WhenElement create(Node node)
  {
    NamedNodeMap attrs = node.getAttributes();
    String condition = DOMUtil.getAttributeValue(attrs, CONDITION);

    if (StringUtil.isEmpty(condition))
    {
      ProtostyleLog.e(TAG, "A non-empty 'condition' attribute must be defined in <when> elements.");
    }

    return new WhenElement(condition);
  }

  public WhenElement(String condition)
  {
    this.condition = condition;
  }

  public String getElementName()
  {
    return ELEMENT_NAME;
  }

  public String getCondition()
  {
    return condition;
  }

  /**
   * A null condition always accepts; a null evaluation result or a false value rejects. For
   * example, with an OnElement ancestor present the gesture scope is never consulted.
   */
  public boolean isAcceptingEvents()
  {
    boolean result = true;
    String condition = getCondition();

    if (condition != null)
    {
      PXScriptManager scriptManager = PXScriptManager.getInstance();
      PXExpressionValue evaluation = null;

      if (onElement != null)
      {
        evaluation = scriptManager.evaluate(condition, onElement.getScopes());
      }
      else if (gesture != null)
      {
        evaluation = scriptManager.evaluate(condition, gesture.getScope());
      }
      else
      {
        evaluation = scriptManager.evaluate(condition);
      }

      if (evaluation == null || !evaluation.getBooleanValue())
      {
        result = false;
      }
    }

    return result;
  }

  /**
   * The condition is not checked here; every EventListener child receives the event in child
   * order.
   */
  public void onEvent(String type, Object source)
  {
    List<ProtostyleElement> children = getChildren();
    for (ProtostyleElement child : children)
    {
      if (child instanceof EventListener)
      {
        ((EventListener) child).onEvent(type, source);
      }
    }
  }

  public void setParent(ProtostyleElement parent)
  {
    super.setParent(parent);

    // Fetch on ancestor
    onElement = ElementUtil.findOnElementAncestor(this);

    // Fetch gesture ancestor
    gesture = ElementUtil.findGestureAncestor(this);
  }

  @Override
  public void saveData(DataMap dataMap)
  {
    super.saveData(dataMap);

    dataMap.putString(CONDITION, condition);
  }

  /**
   * Only the condition is restored; the ancestors are found again when setParent runs.
   */
  public static WhenElement loadData(DataMap dataMap)
  {
    return new WhenElement(dataMap.getString(CONDITION));
  }
}
