/*
 * Links a source layer property to a target layer property through child <range> mappings. Each
 * accepted event reads the source value, picks the first child range that contains it, and applies
 * the mapped value through a Transform built once from targetRef and targetProperty. Between
 * events the element keeps the last source value and the active range. A "begin" event only
 * anchors the range at the current target value; later events re-anchor when the source crosses
 * into another range, so the target continues without jumps.
 */
package com.ixletec.protostyle.element;

import android.view.View;

import com.ixletec.protostyle.animation.AnimationManager;
import com.ixletec.protostyle.event.EventListener;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.transform.MediaSeekTransform;
import com.ixletec.protostyle.transform.Transform;
import com.ixletec.protostyle.transform.TransformFactory;
import com.ixletec.protostyle.util.DOMUtil;
import com.ixletec.protostyle.util.ProtostyleLog;
import com.ixletec.protostyle.util.StringUtil;
import com.ixletec.protostyle.view.ViewPropertyHandler;

import java.util.List;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A collection of ranges for animation. Contains reference to source and target layers.
 */
public class RangesElement extends BaseProtostyleElement implements EventListener {

    private static final String TAG = RangesElement.class.getSimpleName();

    private static final String SOURCE_REF = "sourceRef";
    private static final String SOURCE_PROPERTY = "sourceProperty";
    private static final String TARGET_REF = "targetRef";
    private static final String TARGET_PROPERTY = "targetProperty";

    public static final String ELEMENT_NAME = "ranges";

    private String sourceRef;

    private String sourceProperty;

    private String targetRef;

    private String targetProperty;

    /**
     * Source value from the previous event, used to tell the direction of travel; it starts at 0,
     * so the first event compares against 0.
     */
    private float currentSourceValue;
    /**
     * Null before any mapping and again after the source leaves every range.
     */
    private RangeElement currentRangeElement;
    private Transform transform;

    /**
     * Parses and creates the ranges element based on attributes provided in DOM.
     */
    public static RangesElement create(Node node) {
        NamedNodeMap attributes = node.getAttributes();
        String sourceRef = DOMUtil.getAttributeValue(attributes, SOURCE_REF);
        String sourceProperty = DOMUtil.getAttributeValue(attributes, SOURCE_PROPERTY);
        String targetRef = DOMUtil.getAttributeValue(attributes, TARGET_REF);
        String targetProperty = DOMUtil.getAttributeValue(attributes, TARGET_PROPERTY);

        if (StringUtil.isEmpty(sourceRef)) {
            ProtostyleLog.e(TAG, "A non-empty 'sourceRef' attribute must be defined in <ranges> elements.");
        }
        if (StringUtil.isEmpty(sourceProperty)) {
            ProtostyleLog.e(TAG, "A non-empty 'sourceProperty' attribute must be defined in <ranges> elements.");
        }
        if (StringUtil.isEmpty(targetRef)) {
            ProtostyleLog.e(TAG, "A non-empty 'targetRef' attribute must be defined in <ranges> elements.");
        }
        if (StringUtil.isEmpty(targetProperty)) {
            ProtostyleLog.e(TAG, "A non-empty 'targetProperty' attribute must be defined in <ranges> elements.");
        }

        return new RangesElement(sourceRef, sourceProperty, targetRef, targetProperty);
    }

    public RangesElement(String sourceRef, String sourceProperty, String targetRef, String targetProperty) {
        this.sourceRef = sourceRef;
        this.sourceProperty = sourceProperty;
        this.targetRef = targetRef;
        this.targetProperty = targetProperty;
        this.transform = TransformFactory.createTransform(this.targetRef, this.targetProperty, null, null);
    }

    /**
     * Returns the element name that this element corresponds to in the protostyle file.
     *
     * @return value corresponding to the protostyle xml element
     */
    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public void onEvent(String eventName, Object attachedObject) {
        // Only events with no attachment or a GestureElement attachment drive the mapping. An
        // event named "begin" marks the gesture start, and any other name counts as movement.
        if (attachedObject == null || attachedObject instanceof GestureElement) {
            execute("begin".equals(eventName));
        }
    }

    private void execute(boolean isGestureStart) {
        View tgtView = AnimationManager.getInstance().getLayer(this.targetRef);

        // Nothing is applied when the target layer is unknown or a gesture already controls the
        // same target property.
        if (tgtView == null || AnimationManager.getInstance().hasGestureRunning(this.targetRef, this.targetProperty)) {
            return;
        }

        // The previous value must be captured before the refresh, because getSourceBoundValue
        // compares the two to find the side the source entered from.
        float prevSourceValue = this.currentSourceValue;

        this.currentSourceValue = this.getCurrentSourceValue();

        // Target value as currently stored on the layer, used as the anchor so the mapping resumes
        // from where the target already is.
        float currentTgtValue = this.getCurrentTargetValue();
        // The playhead is set on the media element, as a tween does; other properties on the view.
        Object target = (this.transform instanceof MediaSeekTransform)
                ? AnimationManager.getInstance().getLayerElement(this.targetRef) : tgtView;

        // Overlapping ranges resolve to the first child in order; null means the source is outside
        // every range.
        RangeElement re = this.findRangeElement(this.currentSourceValue);

        if (re != null) {
            if (isGestureStart) {
                // At gesture start nothing is applied. The range is anchored so the current source
                // maps to the current target, and later movement is measured from that point.
                this.currentRangeElement = re;

                this.currentRangeElement.setTargetStart(
                            this.currentSourceValue,
                            currentTgtValue);
            } else {
                // Other animators on the same target property are ended so they do not fight the
                // values applied below.
                AnimationManager.getInstance().endConflictingAnimators(null, this.targetRef, this.targetProperty);

                if (this.currentRangeElement == null) {
                    // Entering a range with none active anchors its entry boundary to the current
                    // target. For example, with range 0..100 and the source falling from 120 to
                    // 90, sourceEnd 100 is anchored.
                    this.currentRangeElement = re;

                    this.currentRangeElement.setTargetStart(
                            this.getSourceBoundValue(prevSourceValue, this.currentSourceValue, this.currentRangeElement),
                            currentTgtValue);
                } else if (this.currentRangeElement != re) {
                    // The old range's value, clamped at the current source, is its value at the
                    // crossed boundary. The new range is anchored at its entry boundary to that
                    // same value, which keeps the target continuous.
                    float tgtValue = this.currentRangeElement.getTargetValue(this.currentSourceValue);

                    this.currentRangeElement = re;

                    this.currentRangeElement.setTargetStart(
                            this.getSourceBoundValue(prevSourceValue, this.currentSourceValue, this.currentRangeElement),
                            tgtValue);
                }

                // The value goes to the media element for seek transforms and to the view
                // otherwise, and the view's changes are committed on the next frame.
                float tgtValue = this.currentRangeElement.getTargetValue(this.currentSourceValue);
                this.transform.apply(target, tgtValue);
                AnimationManager.getInstance().registerForFrameCommits(ViewPropertyHandler.ofView(tgtView));
            }
        } else if (!isGestureStart && this.currentRangeElement != null) {
            // Leaving all ranges applies the old range's value clamped at the crossed boundary,
            // then clears the active range so a later entry re-anchors.
            float tgtValue = this.currentRangeElement.getTargetValue(this.currentSourceValue);

            this.currentRangeElement = null;
            this.transform.apply(target, tgtValue);
            AnimationManager.getInstance().registerForFrameCommits(ViewPropertyHandler.ofView(tgtView));
        }
    }

    /**
     * Falls back to 0 when the layer is not found or the property is not a double;
     * getCurrentTargetValue does the same for the target.
     */
    private float getCurrentSourceValue() {
        float value = 0;

        LayerElement layerElement = AnimationManager.getInstance().getLayerElement(this.sourceRef);
        if (layerElement != null) {
            PXExpressionValue expressionValue = layerElement.get(this.sourceProperty);

            if (expressionValue != null && expressionValue.getValueType() == PXExpressionValue.PXExpressionValueType.DOUBLE) {
                value = (float) expressionValue.getDoubleValue();
            }
        }

        return value;
    }

    private float getCurrentTargetValue() {
        float value = 0;

        LayerElement layerElement = AnimationManager.getInstance().getLayerElement(this.targetRef);
        if (layerElement != null) {
            PXExpressionValue expressionValue = layerElement.get(this.targetProperty);

            if (expressionValue != null && expressionValue.getValueType() == PXExpressionValue.PXExpressionValueType.DOUBLE) {
                value = (float) expressionValue.getDoubleValue();
            }
        }

        return value;
    }

    /**
     * Picks the boundary of re that the source crossed, judged by its direction. For range 0..100,
     * rising from -10 to 20 gives 0 and falling from 120 to 90 gives 100. For range 100..0,
     * falling gives sourceBegin 100. Equal values give sourceEnd.
     */
    private float getSourceBoundValue(float prevSourceValue, float currentSourceValue, RangeElement re) {
        float sourceBegin = re.getSourceBegin();
        float sourceEnd = re.getSourceEnd();

        if (sourceBegin < sourceEnd) {
            if (currentSourceValue > prevSourceValue) {
                return sourceBegin;
            }
        } else {
            if (currentSourceValue < prevSourceValue) {
                return sourceBegin;
            }
        }

        return sourceEnd;
    }

    private RangeElement findRangeElement(float sourceValue) {
        RangeElement rangeElement = null;
        List<ProtostyleElement> children = this.getChildren();

        for (ProtostyleElement pElement : children) {
            if (pElement instanceof RangeElement) {
                RangeElement re = (RangeElement) pElement;

                if (re.contains(sourceValue)) {
                    rangeElement = re;
                    break;
                }
            }
        }

        return rangeElement;
    }
}
