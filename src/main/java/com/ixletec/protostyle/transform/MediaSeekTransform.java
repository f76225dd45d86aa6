/*
 * Animates a media layer's playhead, seeking the element to each interpolated position in seconds
 * and reading the current position back as the starting value.
 */
package com.ixletec.protostyle.transform;

import com.ixletec.protostyle.element.MediaLayerElement;

public class MediaSeekTransform extends NumericTransform<MediaLayerElement> {

    public static String NAME = "playheadLocation";

    @Override
    protected void apply(MediaLayerElement mediaElement, Number value, int valueUnits) {
        if (mediaElement != null && value != null) {
            // The value is in seconds: 0.5 seeks to 500 ms.
            mediaElement.seekTo(value.doubleValue());
        }
    }

    @Override
    public Number getCurrentValue(MediaLayerElement mediaElement) {
        // A null element is given -1, so that, like any negative position, it falls to the 0.0
        // default below.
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
