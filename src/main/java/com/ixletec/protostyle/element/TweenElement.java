/*
 * Animates one property of a referenced layer, filter or media layer element from a start value to
 * an end value. Attributes come as raw strings from an XML node or a DataMap via TweenAttributes,
 * and the constructor turns ref, propertyName, from and to into a Transform and picks an easing,
 * falling back to linear. consume lazily creates a PXAnimator through AnimationManager, using the
 * resolved duration and delay, and starts it. The animator then calls back onEvent: begin resolves
 * the transform's expressions and ends conflicting animators, each tick eases the animator's t and
 * applies the transform to the resolved target, and begin, tick and end are passed to OnElement
 * children as "begin", "move" and "end". Expressions are evaluated in the scopes of the scope
 * container that setParent finds, or with no scopes if there is none.
 */
package com.ixletec.protostyle.element;

import android.view.View;

import com.google.android.gms.wearable.DataMap;
import com.ixletec.protostyle.ScopeContainer;
import com.ixletec.protostyle.animation.AnimationManager;
import com.ixletec.protostyle.animation.PXAnimator;
import com.ixletec.protostyle.animation.PXEasing;
import com.ixletec.protostyle.event.EventListener;
import com.ixletec.protostyle.expression.machine.PXScriptManager;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.transform.MediaSeekTransform;
import com.ixletec.protostyle.transform.Transform;
import com.ixletec.protostyle.transform.TransformFactory;
import com.ixletec.protostyle.util.DOMUtil;
import com.ixletec.protostyle.util.ElementUtil;
import com.ixletec.protostyle.util.ProtostyleLog;
import com.ixletec.protostyle.util.StringUtil;
import com.ixletec.protostyle.view.ViewPropertyHandler;

import java.util.List;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class TweenElement extends BaseProtostyleElement implements EventListener
{
  public static String ELEMENT_NAME = "tween";
  protected static String PROPERTY_NAME = "propertyName";
  protected static String DELAY = "delay";
  protected static String DURATION = "duration";
  protected static String FROM = "from";
  protected static String TO = "to";
  protected static String VELOCITY = "velocity";
  protected static String EASING = "easing";

  /**
   * Defaults are in milliseconds, while delay, duration and velocity expressions are in seconds;
   * 250 ms applies when neither a duration nor a velocity resolves to a double.
   */
  protected static long DEFAULT_DURATION_IN_MILLI = 250;
  protected static long DEFAULT_DELAY_IN_MILLI = 0;

  /**
   * Raw, unevaluated attribute strings; any field is null when its attribute or key is absent.
   */
  public static class TweenAttributes
  {
    public String ref;
    public String propertyName;
    public String delay;
    public String duration;
    public String from;
    public String to;
    public String velocity;
    public String easing;
  
    /**
     * Reads the same keys that saveData writes, so a saved tween can be rebuilt by loadData.
     */
    public static TweenAttributes loadData(DataMap dataMap)
    {
      TweenAttributes attr = new TweenAttributes();
      attr.ref = dataMap.getString(BaseProtostyleElement.REF);
      attr.propertyName = dataMap.getString(PROPERTY_NAME);
      attr.delay = dataMap.getString(DELAY);
      attr.duration = dataMap.getString(DURATION);
      attr.from = dataMap.getString(FROM);
      attr.to = dataMap.getString(TO);
      attr.velocity = dataMap.getString(VELOCITY);
      attr.easing = dataMap.getString(EASING);

      return attr;
    }
  }

  private static final String TAG = TweenElement.class.getSimpleName();

  /**
   * Created on the first consume and reused after that.
   */
  protected PXAnimator animator;
  protected Transform transform;
  protected ScopeContainer scopeContainer;
  protected PXEasing.EasingType easing;

  protected String ref;
  protected String delayExpression;
  protected String durationExpression;
  protected long delay;
  protected long duration;
  protected String velocityExpression;

  /**
   * Decides at begin whether a gesture already running on the same ref and property should end
   * this animator instead of letting it run.
   */
  private boolean isFromGestureElement;

  /**
   * Copies each attribute string as it is; nothing is evaluated here.
   */
  public static TweenAttributes processCommonAttributes(Node node)
  {
    NamedNodeMap attrs = node.getAttributes();

    TweenAttributes attr = new TweenAttributes();
    attr.ref = DOMUtil.getAttributeValue(attrs, REF);
    attr.propertyName = DOMUtil.getAttributeValue(attrs, PROPERTY_NAME);
    attr.delay = DOMUtil.getAttributeValue(attrs, DELAY);
    attr.duration = DOMUtil.getAttributeValue(attrs, DURATION);
    attr.from = DOMUtil.getAttributeValue(attrs, FROM);
    attr.to = DOMUtil.getAttributeValue(attrs, TO);
    attr.velocity = DOMUtil.getAttributeValue(attrs, VELOCITY);
    attr.easing = DOMUtil.getAttributeValue(attrs, EASING);

    return attr;
  }

  public static TweenElement create(Node node)
  {
    TweenAttributes attrs = processCommonAttributes(node);

    // Missing required attributes are only logged; the element is still constructed.
    if (StringUtil.isEmpty(attrs.ref))
    {
      ProtostyleLog.e(TAG, "A non-empty 'ref' attribute must be defined in <tween> elements.");
    }

    if (StringUtil.isEmpty(attrs.propertyName))
    {
      ProtostyleLog.e(TAG, "A non-empty 'propertyName' attribute must be defined in <tween> elements.");
    }

    if (StringUtil.isEmpty(attrs.to))
    {
      ProtostyleLog.e(TAG, "A non-empty 'to' attribute must be defined in <tween> elements.");
    }

    return new TweenElement(attrs);
  }

  protected TweenElement(TweenAttributes attrs)
  {
    this.ref = attrs.ref;

    this.delayExpression = attrs.delay;
    this.durationExpression = attrs.duration;
    this.velocityExpression = attrs.velocity;

    // From and to stay as expressions inside the transform until resolveExpressions runs.
    this.transform = TransformFactory.createTransform(this.ref, attrs.propertyName, attrs.from, attrs.to);

    if (!StringUtil.isEmpty(attrs.easing))
    {
      // An unknown easing name is logged and leaves easing null, so the linear default below
      // applies.
      try
      {
        easing = PXEasing.EasingType.typeForName(attrs.easing);
      }
      catch (IllegalArgumentException ex)
      {
        ProtostyleLog.e(TAG, "'%s' is not a valid easing function.", attrs.easing);
      }
    }

    // Default easing
    if (easing == null)
    {
      easing = PXEasing.EasingType.LinearEasing;
    }
  }

  /**
   * Registered on the animator before this element, so a View target is invalidated for each
   * animator event it delivers.
   */
  private EventListener animationUpdateListener = new EventListener()
  {
    @Override
    public void onEvent(String eventType, Object source)
    {
      Object resolvedRef = getResolvedRef();

      if (resolvedRef instanceof View)
      {
        ((View) resolvedRef).postInvalidate();
      }
    }
  };

  /**
   * Begin, tick and end come from the animator. Any other event type whose source is null or a
   * GestureElement resets the animator and starts it again through consume.
   */
  public void onEvent(String eventType, Object source)
  {
    if (PXAnimator.EVENT_ANIMATION_BEGIN.equals(eventType))
    {
      // If we're not from a gesture element, but we do have a gesture running
      // end our animator
      if (!isFromGestureElement && AnimationManager.getInstance().hasGestureRunning(ref, transform.getPropertyName()))
      {
        if (animator != null)
        {
          animator.end();
        }
      }
      else
      {
        // Resolving here, rather than in the constructor, evaluates from and to against the target
        // as it is when each run begins.
        resolveExpressions();

        AnimationManager.getInstance().endConflictingAnimators(animator, ref, transform.getPropertyName());

        processOnAnimationBeginEvents();
      }
    }
    else if (PXAnimator.EVENT_ANIMATION_TICK.equals(eventType))
    {
      Object resolvedRef = getResolvedRef();
      if (resolvedRef != null)
      {
        if (transform != null)
        {
          // The gesture is handed over only when the tick came from a GestureElement; any other
          // source clears it to null.
          transform.setGesture((source instanceof GestureElement) ? (GestureElement) source : null);
          // The animator's raw progress is mapped through the chosen easing before the transform
          // applies it.
          float t = animator.getT();

          t = PXEasing.ease(easing, t);

          transform.applyTransform(resolvedRef, t);

          if (resolvedRef instanceof View)
          {
            // Only View targets are registered for frame commits, through their
            // ViewPropertyHandler.
            AnimationManager.getInstance().registerForFrameCommits(ViewPropertyHandler.ofView((View) resolvedRef));
          }
        }
        // OnElement children get "move" only when a target was resolved for this tick.
        processOnAnimationMoveEvents();
      }
    }
    else if (PXAnimator.EVENT_ANIMATION_END.equals(eventType))
    {
      processOnAnimationEndEvents();
    }
    else if (source == null || source instanceof GestureElement)
    {
      if (animator != null)
      {
        animator.reset();
      }

      // A null source is passed on as a null gesture.
      consume((GestureElement)source);
    }
  }

  /**
   * Media layer elements are checked first: a MediaSeekTransform acts on the element itself and
   * any other transform on its View. Otherwise the ref is looked up as a layer and then as a
   * filter, returning null if neither matches.
   */
  protected Object getResolvedRef()
  {
    Object resolved = null;

    AnimationManager animManager = AnimationManager.getInstance();
    LayerElement layerElement = animManager.getLayerElement(ref);
    if (layerElement instanceof MediaLayerElement)
    {
      resolved = (transform instanceof MediaSeekTransform) ? layerElement : layerElement.getView();
    }
    else
    {
      resolved = animManager.getLayer(ref);

      // it's either a layer or filter
      if (resolved == null)
      {
        resolved = animManager.getFilter(ref);
      }
    }

    return resolved;
  }

  @Override
  public void setParent(ProtostyleElement parent)
  {
    // The scope container is looked up after the parent is set, since the search walks ancestors
    // from this element.
    super.setParent(parent);

    // Fetch scope container ancestor
    scopeContainer = ElementUtil.findScopeContainerAncestor(this);
    transform.setScopeContainer(scopeContainer);
  }

  @Override
  public String getElementName()
  {
    return ELEMENT_NAME;
  }

  public Transform getTransform()
  {
    return transform;
  }

  /**
   * initAnimator runs first so the animator is non-null below; it is marked about to start and
   * handed to the manager only when canStart allows.
   */
  public void consume(GestureElement gesture)
  {
    initAnimator();

    if (animator.canStart())
    {
      animator.setAboutToStart();
      AnimationManager.getInstance().runAnimation(animator);
    }
  }

  public void setIsFromGestureElement(boolean isFromGestureElement)
  {
    this.isFromGestureElement = isFromGestureElement;
  }

  protected boolean isFromGestureElement()
  {
    return isFromGestureElement;
  }

  @Override
  public void saveData(DataMap dataMap)
  {
    super.saveData(dataMap);

    dataMap.putString(REF, ref);
    // Property name, from and to are read back from the transform so the saved keys match what
    // TweenAttributes.loadData feeds to the constructor.
    dataMap.putString(PROPERTY_NAME, transform.getPropertyName());
    dataMap.putString(DELAY, delayExpression);
    dataMap.putString(DURATION, durationExpression);
    dataMap.putString(FROM, transform.getFromExpression());
    dataMap.putString(TO, transform.getToExpression());
    dataMap.putString(VELOCITY, velocityExpression);
    // easing is never null once the constructor has run.
    dataMap.putString(EASING, easing.getName());

    transform.saveData(dataMap);
  }

  public static TweenElement loadData(DataMap dataMap)
  {
    return new TweenElement(TweenAttributes.loadData(dataMap));
  }

  protected void resolveExpressions()
  {
    transform.resolve(getResolvedRef());
  }

  /**
   * The first call creates the animator and adds both listeners, the redraw listener before this
   * element. Later calls refresh delay and duration only while canStart is true, so an animator
   * that cannot start keeps its timing.
   */
  private void initAnimator()
  {
    if (animator == null)
    {
      resolveDurationAndDelayExpressions();

      animator = AnimationManager.getInstance().createAnimator(duration, delay, ref, transform.getPropertyName());
      animator.addEventListener(animationUpdateListener);
      animator.addEventListener(this);
    }
    else if (animator.canStart())
    {
      resolveDurationAndDelayExpressions();

      animator.setDelay(delay);
      animator.setDuration(duration);
    }
  }


  private void processOnAnimationBeginEvents()
  {
    List<ProtostyleElement> elements = getChildren();
    for (ProtostyleElement element : elements)
    {
      if (element instanceof OnElement)
      {
        ((OnElement) element).onEvent("begin", null);
      }
    }
  }

  private void processOnAnimationMoveEvents()
  {
    List<ProtostyleElement> elements = getChildren();
    for (ProtostyleElement element : elements)
    {
      if (element instanceof OnElement)
      {
        ((OnElement) element).onEvent("move", null);
      }
    }
  }

  private void processOnAnimationEndEvents()
  {
    List<ProtostyleElement> elements = getChildren();
    for (ProtostyleElement element : elements)
    {
      if (element instanceof OnElement)
      {
        ((OnElement) element).onEvent("end", null);
      }
    }
  }

  /**
   * Passes the scope container's scopes when setParent found one; otherwise evaluates without a
   * scopes argument.
   */
  protected PXExpressionValue resolveExpression(String expr)
  {
    PXExpressionValue resolved = null;

    if (scopeContainer != null)
    {
      resolved = PXScriptManager.getInstance().evaluate(expr, scopeContainer.getScopes());
    }
    else
    {
      resolved = PXScriptManager.getInstance().evaluate(expr);
    }

    return resolved;
  }

  /**
   * Seconds become milliseconds by truncation, e.g. a duration resolving to 0.5 gives 500 ms. A
   * non-empty duration wins over velocity, velocity is read only when duration is empty, and any
   * result that is not a double leaves the 250 ms and 0 ms defaults.
   */
  protected void resolveDurationAndDelayExpressions()
  {
    PXExpressionValue resolved = null;

    duration = DEFAULT_DURATION_IN_MILLI;
    if (!StringUtil.isEmpty(durationExpression))
    {
      resolved = resolveExpression(durationExpression);
      if (resolved != null && resolved.getValueType() == PXExpressionValue.PXExpressionValueType.DOUBLE)
      {
        duration = (long) (resolved.getDoubleValue() * 1000.0);
      }
    }
    else if (!StringUtil.isEmpty(velocityExpression))
    {
      resolved = resolveExpression(velocityExpression);
      if (resolved != null && resolved.getValueType() == PXExpressionValue.PXExpressionValueType.DOUBLE)
      {
        double velocity = resolved.getDoubleValue();

        // A zero velocity yields an instant tween and avoids dividing by zero.
        if (velocity == 0.0)
        {
          duration = 0;
        }
        else
        {
          // From and to have to be resolved before they can be read as numbers for the distance.
          resolveExpressions();

          Object fromObj = transform.getFrom(transform.getDefaultUnit());
          Object toObj = transform.getTo(transform.getDefaultUnit());
          float starting = 0.0f;
          float ending = 0.0f;

          if (fromObj instanceof Number)
          {
            starting = ((Number) fromObj).floatValue();
          }

          if (toObj instanceof Number)
          {
            ending = ((Number) toObj).floatValue();
          }

          // Time in seconds is distance over velocity, e.g. from 0 to 300 at velocity 600 gives
          // 0.5 s, so 500 ms; abs makes a negative velocity give the same time, and a from or to
          // that is not a Number counts as 0.
          double distance = Math.abs((ending - starting) / velocity);
          duration = (long) (distance * 1000.0);
        }
      }
    }

    delay = DEFAULT_DELAY_IN_MILLI;
    if (!StringUtil.isEmpty(delayExpression))
    {
      resolved = resolveExpression(delayExpression);
      if (resolved != null && resolved.getValueType() == PXExpressionValue.PXExpressionValueType.DOUBLE)
      {
        delay = (long) (resolved.getDoubleValue() * 1000.0);
      }
    }
  }
}
