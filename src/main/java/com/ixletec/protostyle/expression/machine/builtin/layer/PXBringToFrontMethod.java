/*
 * Implements the script bringToFront call on a layer. With no argument it raises the layer's view,
 * and its opposite side from AnimationManager, to the top of the parent's z-order. With one layer
 * argument it moves them to sit just above that layer's view. In both cases the back side is
 * placed first and the front side after it, so the front side ends above the back side. The static
 * unwrapView helper turns a wrapped LayerElement into its View and is also used by
 * PXSendToBackMethod.
 */
package com.ixletec.protostyle.expression.machine.builtin.layer;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.ixletec.protostyle.animation.AnimationManager;
import com.ixletec.protostyle.element.LayerElement;
import com.ixletec.protostyle.expression.machine.PXExpressionEnvironment;
import com.ixletec.protostyle.expression.machine.value.PXExpressionArray;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.expression.machine.value.PXFunctionValueBase;
import com.ixletec.protostyle.expression.machine.value.PXObjectValueWrapper;
import com.ixletec.protostyle.expression.machine.value.PXPropertiesHolder;
import com.ixletec.protostyle.util.ProtostyleLog;

public class PXBringToFrontMethod extends PXFunctionValueBase
{
    private static String TAG = PXBringToFrontMethod.class.getSimpleName();

    // /////////////////////////////////////////////////////////////////////////
    // Helper Methods
    // /////////////////////////////////////////////////////////////////////////

    protected static View unwrapView(PXExpressionValue invocationObject, String tag)
    {
        // Returns null after logging a warning unless the value is a PXObjectValueWrapper around a
        // LayerElement. A LayerElement whose getView is null also yields null, so callers must
        // check the result.
        View view = null;

        if (!(invocationObject instanceof PXObjectValueWrapper))
        {
            ProtostyleLog.w(tag, "Not applicable to objects of type '%s'.",
                    invocationObject.getClass().getSimpleName());
        }
        else
        {
            PXPropertiesHolder wrappedObject = ((PXObjectValueWrapper) invocationObject).getWrappedObject();
            if (!(wrappedObject instanceof LayerElement))
            {
                if (wrappedObject != null)
                {
                    ProtostyleLog.w(tag, "Not applicable to objects of type '%s'.",
                            wrappedObject.getClass().getSimpleName());
                }
                else
                {
                    ProtostyleLog.w(tag, "Null reference where LayerElement instance expected.");
                }
            }
            else
            {
                LayerElement layer = (LayerElement) wrappedObject;
                view = layer.getView();
            }
        }
        return view;
    }

    // /////////////////////////////////////////////////////////////////////////
    // PXFunctionValue Methods
    // /////////////////////////////////////////////////////////////////////////

    @Override
    public void invoke(PXExpressionEnvironment env, PXExpressionValue invocationObject, PXExpressionArray args)
    {
        View view = unwrapView(invocationObject, TAG);
        if (view != null)
        {
            int argCount = args.getLength();
            // More than one argument is rejected with a warning and nothing moves.
            if (argCount > 1)
            {
                ProtostyleLog.w(TAG, "Expecting zero or one arguments.");
            }
            else
            {
                // The opposite side may be null, hence the null checks below; isBackSide decides
                // which of the pair counts as front and which as back.
                View oppositeSide = AnimationManager.getInstance().getOppositeSide(view);
                View frontView;
                View backView;
                if (AnimationManager.getInstance().isBackSide(view))
                {
                    frontView = oppositeSide;
                    backView = view;
                }
                else
                {
                    frontView = view;
                    backView = oppositeSide;
                }
                // View.bringToFront moves a view to the top of its parent's children, so raising
                // the back side first leaves the front side topmost.
                if (argCount == 0)
                {
                    // Bring to front
                    if (backView != null)
                    {
                        backView.bringToFront();
                    }
                    if (frontView != null)
                    {
                        frontView.bringToFront();
                    }
                }
                else
                {
                    // Bring above the specified layer
                    View sibling = unwrapView(args.getValue(0), TAG);

                    if (sibling != null)
                    {
                        ViewParent parent = view.getParent();
                        if (parent instanceof ViewGroup)
                        {
                            // The code below isn't very efficient but it is simple.

                            // order matters as each subsequent view change
                            // affects the index of only the following view(s)
                            ViewGroup parentView = (ViewGroup) parent;
                            // The sibling must share the parent of the invoked layer's view;
                            // otherwise a warning is logged and nothing moves.
                            int index = parentView.indexOfChild(sibling);
                            if (index < 0)
                            {
                                ProtostyleLog.w(
                                        TAG,
                                        "Layer argument refers to a view that is not a sibling of the view to be moved.");
                            }
                            else
                            {
                                if (backView != null)
                                {
                                    parentView.removeView(backView);
                                    // The sibling index is read again after removal because
                                    // removing a view that came before it shifts it down. From
                                    // [front, back, X, sibling], removing back gives [front, X,
                                    // sibling], and back is inserted at 3, just after the sibling.
                                    parentView.addView(backView, parentView.indexOfChild(sibling) + 1);
                                }
                                if (frontView != null)
                                {
                                    // The front side is removed, and index is recomputed because
                                    // that removal can shift the sibling. It is then put one slot
                                    // past the back side, or just after the sibling when there is
                                    // no back side. Continuing the example, [front, X, sibling,
                                    // back] becomes [X, sibling, back] with index 1, and front
                                    // goes in at 3, giving [X, sibling, back, front].
                                    parentView.removeView(frontView);

                                    // get the new index
                                    index = parentView.indexOfChild(sibling);
                                    // add frontview after backview at index + 2,
                                    // or at index + 1 if backview is null
                                    parentView.addView(frontView, backView == null ? index + 1 : index + 2);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
