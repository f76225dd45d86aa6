package com.ixletec.protostyle.element;

import android.view.View;

import com.google.android.gms.wearable.DataMap;
import com.ixletec.protostyle.animation.AnimationManager;
import com.ixletec.protostyle.animation.PXAnimator;
import com.ixletec.protostyle.event.EventListener;
import com.ixletec.protostyle.util.ProtostyleLog;
import com.ixletec.protostyle.util.StringUtil;
import com.ixletec.protostyle.view.ViewPropertyHandler;

import org.w3c.dom.Node;

/**
 * A tween that sets a single property of the referenced element to a value.
 */
public class SetElement extends TweenElement implements EventListener {
  private static String TAG = SetElement.class.getSimpleName();
  public static String ELEMENT_NAME = "set";
  private boolean hasDuration;
  private boolean hasDelay;

  public static SetElement create(Node node) {
    TweenAttributes attributes = TweenElement.processCommonAttributes(node);

    // Missing attributes are only logged, and the element is still built.
    if (StringUtil.isEmpty(attributes.ref)) {
      ProtostyleLog.e(TAG, "A non-empty 'ref' attribute must be defined in <set> elements.");
    }
    if (StringUtil.isEmpty(attributes.propertyName)) {
      ProtostyleLog.e(TAG, "A non-empty 'propertyName' attribute must be defined in <set> elements.");
    }
    if (StringUtil.isEmpty(attributes.to)) {
      ProtostyleLog.e(TAG, "A non-empty 'to' attribute must be defined in <set> elements.");
    }

    // start and end value are the same
    attributes.from = attributes.to;

    return new SetElement(attributes);
  }

  public static SetElement create(String ref, String propName, String val) {
    TweenAttributes attributes = new TweenAttributes();
    attributes.ref = ref;
    attributes.propertyName = propName;
    attributes.from = val;
    attributes.to = val;

    return new SetElement(attributes);
  }

  private SetElement(TweenAttributes attributes) {
    super(attributes);
    hasDuration = !StringUtil.isEmpty(attributes.duration);
    hasDelay = !StringUtil.isEmpty(attributes.delay);

    transform.setResolveOnApply(true);
  }

  @Override
  public String getElementName() {
    return ELEMENT_NAME;
  }

  @Override
  public void onEvent(String eventType, Object source) {
    if (PXAnimator.EVENT_ANIMATION_BEGIN.equals(eventType)) {
      // Without a duration, begin applies the value at once instead of running a tween.
      if (this.hasDuration) {
        // delegate everything to the tween superclass on begin
        super.onEvent(eventType, source);
      } else {
        this.resolveExpressions();
        this.execute();
      }
    } else {
      super.onEvent(eventType, source);
    }
  }

  @Override
  public void consume(GestureElement gestureElement) {
    // A gesture applies the value immediately only when there is neither a duration nor a delay.
    // Otherwise the tween path handles the timing.
    if (!hasDuration && !hasDelay) {
      this.execute();
    } else {
      super.consume(gestureElement);
    }
  }

  public static SetElement loadData(DataMap data) {
    TweenAttributes attributes = TweenElement.TweenAttributes.loadData(data);
    return new SetElement(attributes);
  }

  // //////////////////////////////////////////////////////////////////////////////////////////////
  // Private
  // //////////////////////////////////////////////////////////////////////////////////////////////

  private void execute() {
    // If this set does not come from a gesture and a gesture is currently
    // running on the same ref and property, end this animation instead.

    if (isFromGestureElement() == false
        && AnimationManager.getInstance().hasGestureRunning(ref, transform.getPropertyName())) {

      // we need to stop this animation from continuing on to the next
      if (this.animator != null) {
        this.animator.end();
      }

    } else {

      // end any conflicting running animation
      AnimationManager.getInstance().endConflictingAnimators(null, ref, this.transform.getPropertyName());

      // By this point conflicting animators have already been ended, even if the ref resolves to
      // null and nothing is applied.
      Object value = this.getResolvedRef();
      if (value != null) {
        transform.applyTransform(value);

        // register view for frame commits
        if (value instanceof View) {
          AnimationManager.getInstance().registerForFrameCommits(ViewPropertyHandler.ofView((View)value));
        }
      }
    }
  }
}
