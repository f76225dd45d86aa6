/*
 * Animates one property of a referenced element like a physical spring pulling it from its current
 * value to an anchor value. create and loadData gather the raw expression strings,
 * resolveExpressions evaluates them and records the start value, and each animation tick advances
 * a normalized state in which 0 is the start and 1 is the anchor, then maps it onto the property.
 * Damping and stiffness select a semi-implicit Euler oscillator; tension and friction select an
 * RK4 integrator. When the transform's default unit is 3, the spring math is skipped and the tween
 * superclass drives the animation.
 */
package com.ixletec.protostyle.element;

import android.view.View;

import com.google.android.gms.wearable.DataMap;
import com.ixletec.protostyle.animation.AnimationManager;
import com.ixletec.protostyle.animation.PXAnimator;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.util.DOMUtil;
import com.ixletec.protostyle.util.PXUtil;
import com.ixletec.protostyle.util.ProtostyleLog;
import com.ixletec.protostyle.util.StringUtil;
import com.ixletec.protostyle.view.ViewPropertyHandler;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class SpringElement extends TweenElement {

  private static final String TAG = SpringElement.class.getSimpleName();
  public static String ELEMENT_NAME = "spring";
  private static String ANCHOR = "anchor";
  private static String MASS = "mass";
  private static String DAMPING = "damping";
  private static String STIFFNESS = "stiffness";
  private static String FRICTION = "friction";
  private static String TENSION = "tension";
  /**
   * Stays null until resolveExpressions finds a complete damping/stiffness or tension/friction
   * pair.
   */
  private PXSpringType springType;
  private String anchor;
  private String mass;
  private String damping;
  private String stiffness;
  private String tension;
  private String friction;
  private double anchorValue;
  private double startValue;
  private double massValue;
  private double dampingValue;
  private double tensionValue;
  private double stiffnessValue;
  private double frictionValue;
  private double speed;
  /**
   * Normalized spring position, where 0 is startValue and 1 is anchorValue; tSpeed is its rate of
   * change per second.
   */
  private double curT;
  private double tSpeed;
  /**
   * Stop threshold for the DHO spring, in property units per second, since it is compared with
   * tSpeed scaled by the start-to-anchor distance.
   */
  private static final double MIN_SPEED = 0.01;
  private boolean stopSpring;
  private static final double TOLERANCE = 0.00001;
  /**
   * Length of one integration substep in seconds, and the frame duration used when no time has
   * passed since the previous tick.
   */
  private static final double TICK_DURATION = 0.017;

  public static SpringElement create(Node node) {
    TweenAttributes attributes = TweenElement.processCommonAttributes(node);

    // extract springspecific attributes
    NamedNodeMap attributeMap = node.getAttributes();
    String anchor = DOMUtil.getAttributeValue(attributeMap, ANCHOR);
    String mass = DOMUtil.getAttributeValue(attributeMap, MASS);
    String damping = DOMUtil.getAttributeValue(attributeMap, DAMPING);
    String stiffness = DOMUtil.getAttributeValue(attributeMap, STIFFNESS);
    String friction = DOMUtil.getAttributeValue(attributeMap, FRICTION);
    String tension = DOMUtil.getAttributeValue(attributeMap, TENSION);

    // These checks only log; the element is still built with the missing values.
    if (StringUtil.isEmpty(attributes.ref)) {
      ProtostyleLog.e(TAG, "A non-empty 'ref' attribute must be defined in <spring> elements.");
    }
    if (StringUtil.isEmpty(attributes.propertyName)) {
      ProtostyleLog.e(TAG, "A non-empty 'propertyName' attribute must be defined in <spring> elements.");
    }
    if (StringUtil.isEmpty(anchor)) {
      ProtostyleLog.e(TAG, "A non-empty 'anchor' attribute must be defined in <spring> elements.");
    }

    // remove tween-specific properties that are no longer needed
    attributes.to = anchor;
    // The anchor expression was copied into to just above, so the unit-3 path and the anchor
    // fallback in resolveExpressions can use it, while the plain tween's easing, velocity, from
    // and duration are cleared.
    attributes.easing = null;
    attributes.velocity = null;
    attributes.from = null;
    attributes.duration = null;
    return new SpringElement(attributes, anchor, mass, damping, stiffness, friction, tension);
  }

  private SpringElement(TweenAttributes attributes, String anchor, String mass, String damping,
      String stiffness, String friction, String tension) {
    super(attributes);
    // The spring parameters are kept as raw expression strings and are only evaluated in
    // resolveExpressions.
    this.anchor = anchor;
    this.mass = mass;
    this.damping = damping;
    this.stiffness = stiffness;
    this.friction = friction;
    this.tension = tension;
  }

  @Override
  public String getElementName() {
    return ELEMENT_NAME;
  }

  @Override
  protected void resolveExpressions() {
    super.resolveExpressions();

    // Clears the motion state left over from any earlier run before the spring starts again.
    tSpeed = 0.0;
    speed = 0.0;
    stopSpring = false;

    if (transform.getDefaultUnit() != 3) {
      PXExpressionValue v = resolveExpression(anchor);
      if (v != null) {
        anchorValue = v.getDoubleValue();
      } else {
        // Without an anchor value, the spring falls back to the to value in the default unit:
        // the anchor carried in to, or the transform's default when there is none.
        anchorValue = ((Number)transform.getTo(transform.getDefaultUnit())).doubleValue();
      }

      // Without a mass expression, or when it gives no value, mass defaults to 1.
      v = resolveExpression(mass);
      if (v != null) {
        massValue = v.getDoubleValue();
      } else {
        massValue = 1;
      }

      // If both pairs are given, damping/stiffness wins; a missing value within the chosen pair
      // keeps the coefficient it already had, 0 on first use.
      if (!StringUtil.isEmpty(damping) && !StringUtil.isEmpty(stiffness)) {
        springType = PXSpringType.DHO;
        v = resolveExpression(damping);
        if (v != null) {
          dampingValue = v.getDoubleValue();
        }

        v = resolveExpression(stiffness);
        if (v != null) {
          stiffnessValue = v.getDoubleValue();
        }
      } else if (!StringUtil.isEmpty(tension) && !StringUtil.isEmpty(friction)) {
        springType = PXSpringType.RK;
        v = resolveExpression(tension);
        if (v != null) {
          tensionValue = v.getDoubleValue();
        }

        v = resolveExpression(friction);
        if (v != null) {
          frictionValue = v.getDoubleValue();
        }
      } else {
        // With neither pair, springType keeps its earlier value, so on a first run no integration
        // step moves the state and the value stays at the start.
        ProtostyleLog.e(TAG, "Springs need either damping/stiffness or tension/friction pairs.");
      }

      if (massValue == 0) {
        ProtostyleLog.w(TAG, "Mass had a value of zero. Setting to '1.0' to prevent divide by zero");
        massValue = 1;
      }
      Object refView = getResolvedRef();
      // current value is in PX, translate to DP when the unit requires it
      float current = (float)((Number)transform.getCurrentValue(refView)).doubleValue();
      // For default units 0 and 1 the current value is read in px and converted to dp, so that it
      // matches the anchor's units.
      startValue = shouldTranslateUnit() ? (double)PXUtil.pxToDp(current) : current;
      curT = 0;
    }
  }

  @Override
  protected void resolveDurationAndDelayExpressions() {
    super.resolveDurationAndDelayExpressions();
    // The resolved duration is overwritten with -1, because the spring ends through its own stop
    // tests on each tick.
    duration = -1;
  }

  @Override
  public void onEvent(String eventType, Object source) {
    // With default unit 3 the end event applies the to expression, which holds the anchor, and
    // every event then goes to the tween superclass.
    if (transform.getDefaultUnit() == 3) {
      if (PXAnimator.EVENT_ANIMATION_END.equals(eventType)) {
        Object view = this.getResolvedRef();
        if (view != null) {
          transform.apply(view, transform.getToExpression());
        }
      }
      // delegate everything to the super class
      super.onEvent(eventType, source);
    } else if (PXAnimator.EVENT_ANIMATION_TICK.equals(eventType)) {
      Object view = this.getResolvedRef();
      if (view != null) {
        // The elapsed time comes from the animator in milliseconds and is converted to seconds for
        // the integrators.
        double frameDuration = animator.getElapsedSincePrevious() / 1000.0;
        if (frameDuration == 0.0) {
          frameDuration = TICK_DURATION;
        }

        float current = (float)((Number)transform.getCurrentValue(view)).doubleValue();
        double d = shouldTranslateUnit() ? PXUtil.pxToDp(current) : current;

        // step through the elapsed time in TICK_DURATION intervals
        double dt = 0;
        // The elapsed time is split into substeps of at most 0.017 s, so a 40 ms frame runs three
        // steps of 0.017, 0.017 and 0.006.
        while (frameDuration > 0) {
          dt = frameDuration > TICK_DURATION ? TICK_DURATION : frameDuration;
          frameDuration -= dt;

          if (springType == PXSpringType.DHO) {
            evaluateDHO(dt);
          } else if (springType == PXSpringType.RK) {
            evaluateRK(dt);
          }
        }

        double r = anchorValue - startValue;
        // The normalized state is mapped back onto the property: with start 100, anchor 200 and
        // curT 0.5 the value is 150, and a tSpeed of 2 gives a speed of 200 per second.
        double val = curT * r + startValue;
        speed = tSpeed * r;

        if (springType == PXSpringType.DHO) {
          // DHO stops on speed alone, so if the start equals the anchor the distance is 0, the
          // speed is 0 and the spring ends on its first tick.
          stopSpring = Math.abs(speed) < MIN_SPEED;
        }

        transform.apply(view, val);

        // register view for frame commits
        if (view instanceof View) {
          AnimationManager.getInstance().registerForFrameCommits(ViewPropertyHandler.ofView((View)view));
        }

        // stopSpring is set by the speed check above for DHO and inside evaluateRK for RK.
        if (stopSpring) {
          this.animator.end();
          this.animator = null;
        }
      }
    } else {
      if (PXAnimator.EVENT_ANIMATION_END.equals(eventType)) {
        // just set the final value and stop the spring
        Object view = this.getResolvedRef();
        if (view != null) {
          // On any other end event the property snaps to the resolved anchor value before the
          // superclass handles the event.
          transform.apply(view, anchorValue);
        }
      }
      // delegate everything else to the tween class
      super.onEvent(eventType, source);
    }
  }

  @Override
  public void saveData(DataMap data) {
    super.saveData(data);

    // Only the raw expression strings are saved, so resolved values and motion state are worked
    // out again after loading.
    data.putString(ANCHOR, anchor);
    data.putString(MASS, mass);
    data.putString(DAMPING, damping);
    data.putString(STIFFNESS, stiffness);
    data.putString(FRICTION, friction);
    data.putString(TENSION, tension);
  }

  public static SpringElement loadData(DataMap data) {
    TweenAttributes attributes = TweenElement.TweenAttributes.loadData(data);

    // remove tween-specific attributes
    attributes.easing = null;
    attributes.velocity = null;
    attributes.from = null;
    attributes.duration = null;

    String anchor = data.getString(ANCHOR);
    String mass = data.getString(MASS);
    String damping = data.getString(DAMPING);
    String stiffness = data.getString(STIFFNESS);
    String friction = data.getString(FRICTION);
    String tension = data.getString(TENSION);
    return new SpringElement(attributes, anchor, mass, damping, stiffness, friction, tension);
  }

  // //////////////////////////////////////////////////////////////////////////////////////////////
  // Private
  // //////////////////////////////////////////////////////////////////////////////////////////////

  // evaluates a damped harmonic oscillator with a single Euler step
  private void evaluateDHO(double dt) {
    // do calculation as acceleration (a(t) = d^2x/dt^2)
    double kSpring = -stiffnessValue;
    double kDamper = -dampingValue;
    // The spring force is taken relative to the anchor at curT = 1. With stiffness 100, damping
    // 10, mass 1 and a state at rest at 0, one 0.017 s step gives a = 100, tSpeed = 1.7 and curT =
    // 0.0289.
    double fSpring = kSpring * (curT - 1);
    double fDamper = kDamper * tSpeed;

    // f = ma -> a = f/m
    double a = (fSpring + fDamper) / massValue;
    tSpeed += a * dt;
    // The position uses the velocity just updated, not the old one, which makes this a
    // semi-implicit Euler step.
    curT += tSpeed * dt;
  }

  // function for a(t)
  private double accelerateX(double x, double v) {
    // RK acceleration from tension and friction; mass does not enter this path.
    return -tensionValue * x - frictionValue * v;
  }

  // evaluates spring physics using RK4 integrator
  private void evaluateRK(double dt) {

    // x is the offset from the anchor in normalized units, so the anchor sits at x = 0.
    double x = curT - 1;
    double v = tSpeed;

    double aDx = v; // 1st derivative of position
    double aDv = accelerateX(x, v); // 2nd derivative of position
    double bDx = v + 0.5 * dt * aDv; // advance position and velocity state by half a time step
    double bDv = accelerateX(x + 0.5 * dt * aDx, bDx); // re-evaluate f(t + dt/2, x + a*dt/2, v + a*dt);
    double cDx = v + 0.5 * dt * bDv; // advance position/velocity by half a time step again
    double cDv = accelerateX(x + 0.5 * dt * bDx, cDx); // re-evaluate f(t + dt/2, x + a*dt/2, v + a*dt);
    double dDx = v + cDv * dt; // advance by a whole time step
    double dDv = accelerateX(x + cDx * dt, dDx); // re-evaluate f(t + dt, x + b*dt, v + b*dt);
    // RK4 weights the four slope samples 1, 2, 2, 1 and divides by 6.
    double dxdt = 1 / 6.0 * (aDx + 2 * (bDx + cDx) + dDx);
    double dvdt = 1 / 6.0 * (aDv + 2 * (bDv + cDv) + dDv);
    double aftX = x + dxdt * dt;
    double aftV = v + dvdt * dt;

    // modify the spring's state with our new values
    curT = 1 + aftX;
    tSpeed = aftV;

    // check tolerances
    boolean netValueIsLow = Math.abs(aftX) < TOLERANCE;
    boolean netVelocityIsLow = Math.abs(aftV) < TOLERANCE;
    stopSpring = netValueIsLow && netVelocityIsLow;
  }

  private boolean shouldTranslateUnit() {
    int unit = transform.getDefaultUnit();
    // The raw values 0 and 1 are the default units whose values are converted between px and dp.
    return unit == 1 || unit == 0;
  }

  enum PXSpringType {
    INVALID, DHO, RK
  }
}
