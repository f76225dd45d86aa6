/*
 * Builds a Transform from a property name and its optional from and to expression strings.
 * newTransform picks the subclass by name, then createTransform stores the trimmed expressions on
 * it. Names are tested in a fixed order, prefix matches first and exact matches after. Any name
 * not claimed becomes a FilterTransform when a filter is registered for the target ref, or a
 * Translation otherwise. Empty expressions are never set, so Transform.resolve later reads the
 * from value off the target and uses the default for to.
 */
package com.ixletec.protostyle.transform;

import com.ixletec.protostyle.animation.AnimationManager;
import com.ixletec.protostyle.element.FilterElement;
import com.ixletec.protostyle.util.ProtostyleLog;
import com.ixletec.protostyle.util.StringUtil;

/**
 * Creates the appropriate subclass of Transform for the passed in property name.
 */
public class TransformFactory {

    private static final String TAG = TransformFactory.class.getSimpleName();

    /**
     * Creates an transform animation.
     * 
     * @param instance The name of the protostyle ref this animation is applied to
     */
    public static Transform<?, ?> createTransform(String instance, String propertyName,
            String fromExpression, String toExpression) {
        // propertyName must be non-null. Trimming means " scaleX " selects the same transform as
        // "scaleX".
        propertyName = propertyName.trim();

        Transform<?, ?> transform = newTransform(instance, propertyName);

        if (transform == null) {
            ProtostyleLog.e(TAG, "No transform to support property named '%s'", propertyName);
        } else {
            // valid property with transform

            if (!StringUtil.isEmpty(fromExpression)) {
                transform.setFromExpression(fromExpression.trim());
            }

            if (!StringUtil.isEmpty(toExpression)) {
                transform.setToExpression(toExpression.trim());
            }
        }

        return transform;
    }

    private static Transform<?, ?> newTransform(String instance, String propertyName) {
        Transform<?, ?> transform = null;

        // startsWith lets axis variants match, so "scaleX" and "scaleY" both reach Scale, which
        // keeps the full name. A name beginning with the rotation keyword is claimed here before
        // the scale test runs.
        if (propertyName.startsWith(Rotation.NAME)) {
            transform = new Rotation(propertyName);
        } else if (propertyName.startsWith(Scale.NAME)) {
            transform = new Scale(propertyName);
        } else if (propertyName.startsWith(Opacity.NAME)) {
            transform = new Opacity();
        } else if (propertyName.startsWith(AnchorTransform.NAME)) {
            transform = new AnchorTransform(propertyName);
        } else if (propertyName.startsWith(BackgroundAlignTransform.NAME)) {
            transform = new BackgroundAlignTransform(propertyName);
        } else if (propertyName.equals(ColorTransform.NAME)) {
            transform = new ColorTransform();
        } else if (propertyName.equals(ImageTransform.NAME)) {
            transform = new ImageTransform();
        } else if (propertyName.equals(BackgroundFillTransform.NAME)) {
            transform = new BackgroundFillTransform();
        } else if (propertyName.equals(BackLayerTransform.NAME)) {
            transform = new BackLayerTransform();
        } else if (propertyName.equals(MediaSeekTransform.NAME)) {
            transform = new MediaSeekTransform();
        } else {
            // Only names with no transform of their own reach this lookup, and it is keyed by the
            // ref name, not the property.
            FilterElement filter = AnimationManager.getInstance().getFilter(instance);
            if (filter != null) {
                transform = new FilterTransform(propertyName);
            } else {
                transform = new Translation(propertyName);
            }
        }

        return transform;
    }
}
