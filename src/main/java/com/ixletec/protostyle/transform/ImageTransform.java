/*
 * Sets a view's background image from a URL, applying the resolved string whole instead of
 * interpolating it. resolveExpression evaluates the expression and maps the resulting string
 * through the current session's mapUrl. apply records the applied URL in the view's image_tag tag
 * and skips the work when the URL has not changed, and getCurrentValue reads that same tag.
 * saveData separately loads the target image and stores it, with the target expression, in a
 * wearable DataMap.
 */
package com.ixletec.protostyle.transform;

import android.graphics.Bitmap;
import android.view.View;

import com.google.android.gms.wearable.DataMap;
import com.ixletec.protostyle.R;
import com.ixletec.protostyle.element.LayerElement;
import com.ixletec.protostyle.expression.machine.PXScriptManager;
import com.ixletec.protostyle.expression.machine.scope.PXExpressionScope;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.session.SessionManager;
import com.ixletec.protostyle.util.ArrayUtil;
import com.ixletec.protostyle.util.BitmapUtil;
import com.ixletec.protostyle.util.LoadingCallback;
import com.ixletec.protostyle.util.ObjectUtil;
import com.ixletec.protostyle.util.ProtostyleLog;
import com.ixletec.protostyle.util.Size;

public class ImageTransform extends Transform<String, View> {

    public static final String NAME = "image";
    /**
     * A bitmap given through setRealToValue; when it is set, apply uses it instead of loading from
     * the URL.
     */
    private Bitmap realToValue;

    public ImageTransform() {
        super();
        this.fromUnits = 3;
    }

    @Override
    public String resolveExpression(String data, PXExpressionScope... scopes) {
        PXExpressionValue expValue;
        if (ArrayUtil.isEmpty(scopes)) {
            expValue = PXScriptManager.getInstance().evaluate(data);
        } else {
            expValue = PXScriptManager.getInstance().evaluate(data, scopes);
        }
        String url;
        if (expValue != null && expValue.getValueType() == PXExpressionValue.PXExpressionValueType.STRING) {
            String imageSrc = expValue.getStringValue();
            url = SessionManager.getSession().mapUrl(imageSrc);
        } else {
            ProtostyleLog.e(this.getClass().getSimpleName(), "Expression '%s' must resolve to an image value. Actual: %s", data, expValue);
            // A non-string or null result is logged and becomes an empty URL.
            url = "";
        }
        return url;
    }

    @Override
    public void applyTransform(View target, float fraction) {
        applyTransform(target);
    }

    @Override
    protected void apply(View view, String value, int valueUnits) {
        Object tag = view.getTag(R.id.image_tag);
        // The tag holds the last URL applied, so repeated frames with the same URL neither reload
        // nor reuse a bitmap, and the background stays as it is.
        if (!ObjectUtil.areEqual(value, tag)) {
            view.setTag(R.id.image_tag, value);
            // prefer an already loaded bitmap over loading the value
            if (realToValue != null) {
                BitmapUtil.setBackground(view, realToValue, null);
            } else {
                BitmapUtil.setBackground(view, value, null);
            }
        }

    }

    @Override
    public void resolveFromValue(View view) {

    }

    @Override
    public String getCurrentValue(View view) {
        // Returns the URL last stored by apply, or null when none has been applied.
        return view != null ? (String) view.getTag(R.id.image_tag) : getDefaultValue();
    }

    @Override
    public String getPropertyName() {
        return NAME;
    }

    @Override
    public String getDefaultValue() {
        return null;
    }

    @Override
    public int getDefaultUnit() {
        return 3;
    }

    @Override
    public void saveData(final DataMap dataMap) {

        // The target expression is resolved here without any scopes.
        String imageUrl = resolveExpression(getToExpression());
        Size size = new Size(0f, 0f);
        // The two DataMap entries are written only inside onLoaded; if loading fails, onError does
        // nothing and the map is left without them.
        BitmapUtil.getBitmap(size, imageUrl, new LoadingCallback<Bitmap>() {


            @Override
            public void onLoaded(Bitmap data) {
                // The ID entry holds the unresolved target expression, while the image asset is
                // created from the loaded bitmap.
                dataMap.putString(LayerElement.LayerProperty.ID.getPropertyName(), getToExpression());
                dataMap.putAsset(LayerElement.LayerProperty.IMAGE.getPropertyName(), BitmapUtil.createAssetFromBitmap(data));
            }

            @Override
            public void onError(Throwable error) {

            }
        }, true);
    }

    public void setRealToValue(Bitmap realToValue) {
        this.realToValue = realToValue;
    }
}
