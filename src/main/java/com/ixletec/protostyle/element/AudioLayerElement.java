/*
 * Layer element that plays audio instead of drawing anything. Its view is a hidden placeholder,
 * and sound goes through the media player kept by MediaLayerElement. The src property is evaluated
 * as an expression, wrapped in url('...') when needed and mapped by the current session. The
 * result is stored as a tag on the view and handed to MediaUtil for loading. Script lookups
 * through get read that stored src back and expose play, pause and stop as method values.
 */
package com.ixletec.protostyle.element;

import android.content.Context;
import android.view.View;

import com.google.android.gms.wearable.DataMap;
import com.ixletec.protostyle.R;
import com.ixletec.protostyle.expression.machine.PXScriptManager;
import com.ixletec.protostyle.expression.machine.builtin.layer.PXMediaElementMethod;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.expression.machine.value.PXStringValue;
import com.ixletec.protostyle.session.SessionManager;
import com.ixletec.protostyle.util.MediaUtil;
import com.ixletec.protostyle.util.ProtostyleLog;

import java.util.Map;

import org.w3c.dom.Node;

public class AudioLayerElement extends MediaLayerElement {

    // Statics
    private static final String TAG = AudioLayerElement.class.getSimpleName();
    public static String ELEMENT_NAME = "audio-layer";

    // Factory method

    public static AudioLayerElement create(Context context, View parentView, Node item,
                                           ProtostyleElement parent) {
        // Children count only when the node is an element node that has child nodes.
        final boolean hasChildren = item.hasChildNodes() && item.getNodeType() == Node.ELEMENT_NODE;
        return new AudioLayerElement(context,
                                     parentView,
                                     hasChildren,
                                     collectProperties(item.getAttributes()));
    }

    // Constructors

    public AudioLayerElement(Context context, View parentView, boolean hasChildren,
                             Map<String, String> properties) {
        super(context, parentView, hasChildren, properties);
    }

    // ElementContainer overrides

    @Override
    protected View createView(Context context, boolean hasChildren,
                              Map<String, String> properties) {
        // we must create our audio player
        createMediaPlayer();

        // we have to return a View, so create a tiny invisible one
        View view = new View(context);
        // GONE keeps the placeholder out of layout; the media player created above is what
        // applyLayerAttributes loads into and what get checks.
        view.setVisibility(View.GONE);
        return view;
    }

    @Override
    protected void applyLayerAttributes(View view, Map<String, String> properties) {
        super.applyLayerAttributes(view, properties);

        String srcExpression = properties.get(MediaLayerProperty.SRC.getPropertyName());
        if (srcExpression != null) {
            // If the expression does not evaluate to a string, the raw expression text is used as
            // the source. A string result such as song.mp3 becomes url('song.mp3'); a value that
            // already starts with url( is kept unchanged.
            String src = srcExpression;
            PXExpressionValue srcEvalValue = PXScriptManager.getInstance().evaluate(srcExpression);
            if (srcEvalValue != null && srcEvalValue.getValueType() == PXExpressionValue.PXExpressionValueType.STRING) {
                src = srcEvalValue.getStringValue();
                if (!src.startsWith("url(")) {
                    src = String.format("url('%s')", src);
                }
            }
            src = SessionManager.getSession().mapUrl(src);
            // The mapped source is kept on the view so that get can return it for SRC.
            view.setTag(R.id.audio_tag, src);
            MediaUtil.loadMedia(this, src, mediaPlayer, properties);
        }
    }

    // ProtostyleElement implementation

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public PXExpressionValue get(String key) {
        // Keys that are not media properties, and SRC when the view is gone or has no stored tag,
        // fall through to super.get.
        if (mediaPlayer != null && MediaLayerProperty.getProperty(key) != null) {
            switch (MediaLayerProperty.getProperty(key)) {
                case SRC:
                    View rootView = viewRef.get();
                    if (rootView != null) {
                        String audioSrcExpr = (String) rootView.getTag(R.id.audio_tag);
                        if (audioSrcExpr != null) {
                            return new PXStringValue(audioSrcExpr);
                        }
                    }
                    break;
                case PLAY:
                    return new PXMediaElementMethod(MediaLayerProperty.PLAY);
                case PAUSE:
                    return new PXMediaElementMethod(MediaLayerProperty.PAUSE);
                case STOP:
                    return new PXMediaElementMethod(MediaLayerProperty.STOP);
                default:
                    break;
            }
        } else if (mediaPlayer == null) {
            // With no media player, even media keys are answered by the superclass.
            ProtostyleLog.e(TAG, "Media player was null");
        }
        return super.get(key);
    }

    @Override
    protected boolean shouldDelayLayout(View view) {
        // Never delays layout for this placeholder view.
        return false;
    }

    // Marshaling

    @Override
    public void saveData(DataMap dataMap) {
        super.saveData(dataMap);
    }

    /**
     * Rebuilds from stored attributes and the HAS_CHILDREN flag.
     */
    public static AudioLayerElement loadData(Context ctx, View parentView, DataMap dataMap) {
        Map<String, String> props = loadAttributes(dataMap);
        return new AudioLayerElement(ctx,
                                     parentView,
                                     dataMap.getBoolean(HAS_CHILDREN),
                                     props);
    }

}
