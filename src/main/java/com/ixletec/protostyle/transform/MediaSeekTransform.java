package com.ixletec.protostyle.transform;

import com.ixletec.protostyle.element.MediaLayerElement;

public class MediaSeekTransform extends NumericTransform<MediaLayerElement> {

    public static String NAME = "playheadLocation";

    @Override
    protected void apply(MediaLayerElement mediaElement, Number value, int valueUnits) {
        if (mediaElement != null && value != null) {
            // The position is truncated to an int: 1234.9 seeks to 1234.
            mediaElement.seekTo((int) value.floatValue());
        }
    }

    @Override
    public Number getCurrentValue(MediaLayerElement mediaElement) {
        // A null element or a negative position reads as the default 0.
        double pos = mediaElement != null ? mediaElement.getCurrentPosition() : -1f;
        return pos >= 0 ? pos : getDefaultValue();
    }

    @Override
    public String getPropertyName() {
        return NAME;
    }

    @Override
    public Number getDefaultValue() {
        return 0.0;
    }
}
