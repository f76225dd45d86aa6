/*
 * Exposes a media layer's play, pause and stop actions as script functions. Each instance is fixed
 * to one MediaLayerProperty. invoke resolves the invocation object to a wrapped MediaLayerElement
 * and calls the matching action on it, ignoring any arguments.
 */
package com.ixletec.protostyle.expression.machine.builtin.layer;

import com.ixletec.protostyle.element.MediaLayerElement;
import com.ixletec.protostyle.expression.machine.PXExpressionEnvironment;
import com.ixletec.protostyle.expression.machine.value.PXExpressionArray;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.expression.machine.value.PXFunctionValueBase;
import com.ixletec.protostyle.expression.machine.value.PXObjectValueWrapper;
import com.ixletec.protostyle.expression.machine.value.PXPropertiesHolder;
import com.ixletec.protostyle.util.ProtostyleLog;

/**
 * Function that invokes a method on a MediaLayerElement.
 */
public class PXMediaElementMethod extends PXFunctionValueBase
{
    private static final String TAG = PXMediaElementMethod.class.getSimpleName();

    /**
     * invoke refuses to run, logging an error, while this is null.
     */
    private MediaLayerElement.MediaLayerProperty method;

    // /////////////////////////////////////////////////////////////////////////
    // Constructor
    // /////////////////////////////////////////////////////////////////////////

    public PXMediaElementMethod(String method)
    {
        // The name is mapped through MediaLayerProperty.getProperty, and whatever that yields,
        // including null, is stored unchanged.
        this(MediaLayerElement.MediaLayerProperty.getProperty(method));
    }

    public PXMediaElementMethod(MediaLayerElement.MediaLayerProperty method)
    {
        this.method = method;
    }

    // /////////////////////////////////////////////////////////////////////////
    // PXFunctionValue Methods
    // /////////////////////////////////////////////////////////////////////////

    @Override
    public void invoke(PXExpressionEnvironment env, PXExpressionValue invocationObject, PXExpressionArray args)
    {
        // Checked before resolving the element, so a null method never touches the invocation
        // object.
        if (method == null)
        {
            ProtostyleLog.e(TAG, "Tried to invoke a function on a null media element method");
            return;
        }

        // A null element means resolveElement already logged why, so the call ends silently here.
        MediaLayerElement element = resolveElement(invocationObject);
        if (element != null)
        {

            // Only PLAY, PAUSE and STOP act; any other property reaches the default branch and the
            // call does nothing.
            switch (method)
            {
                case PLAY:
                    element.play(true);
                    break;
                case PAUSE:
                    element.pause(true);
                    break;
                case STOP:
                    element.stop(true);
                    break;
                default:
                    break;
            }
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // Helper Methods
    // /////////////////////////////////////////////////////////////////////////

    private MediaLayerElement resolveElement(PXExpressionValue invocationObject)
    {
        // Makes the same checks as PXBringToFrontMethod.unwrapView but requires the narrower
        // MediaLayerElement type and returns the element itself. Any mismatch logs a warning and
        // yields null, which invoke treats as a no-op.
        MediaLayerElement element = null;

        if (!(invocationObject instanceof PXObjectValueWrapper))
        {
            ProtostyleLog.w(TAG, "Not applicable to objects of type '%s'.",
                    invocationObject.getClass().getSimpleName());
        }
        else
        {
            PXPropertiesHolder wrappedObject = ((PXObjectValueWrapper) invocationObject).getWrappedObject();

            // Verify the wrapped object is a MediaLayerElement
            if (!(wrappedObject instanceof MediaLayerElement))
            {
                if (wrappedObject != null)
                {
                    ProtostyleLog.w(TAG, "Not applicable to objects of type '%s'.",
                            wrappedObject.getClass().getSimpleName());
                }
                else
                {
                    ProtostyleLog.w(TAG, "Null reference where LayerElement instance expected.");
                }
            }
            else
            {
                element = (MediaLayerElement) wrappedObject;
            }
        }

        return element;
    }
}
