/*
 * Implements the script sendToBack call on a layer, mirroring PXBringToFrontMethod. With no
 * argument, the layer's view and its opposite side from AnimationManager are sent to the back of
 * their parent. With one layer argument, they are moved to sit just behind that layer's view, the
 * back side earlier in child order than the front side. Views are unwrapped with
 * PXBringToFrontMethod.unwrapView, and more than one argument only logs a warning.
 */
package com.ixletec.protostyle.expression.machine.builtin.layer;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.ixletec.protostyle.animation.AnimationManager;
import com.ixletec.protostyle.expression.machine.PXExpressionEnvironment;
import com.ixletec.protostyle.expression.machine.value.PXExpressionArray;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.expression.machine.value.PXFunctionValueBase;
import com.ixletec.protostyle.util.ProtostyleLog;
import com.ixletec.protostyle.util.ViewUtil;

public class PXSendToBackMethod extends PXFunctionValueBase
{
    private static String TAG = PXSendToBackMethod.class.getSimpleName();

    // /////////////////////////////////////////////////////////////////////////
    // PXFunctionValue Methods
    // /////////////////////////////////////////////////////////////////////////

    @Override
    public void invoke(PXExpressionEnvironment env, PXExpressionValue invocationObject, PXExpressionArray args)
    {
        View view = PXBringToFrontMethod.unwrapView(invocationObject, TAG);
        if (view != null)
        {
            int argCount = args.getLength();
            if (argCount > 1)
            {
                ProtostyleLog.w(TAG, "Expecting zero or one arguments.");
            }
            else
            {
                // The opposite side may be null; isBackSide decides which of the pair is the front
                // side.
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
                // The front side is sent first and the back side second, so if ViewUtil.sendToBack
                // places a view beneath its siblings, the back side ends lowest.
                if (argCount == 0)
                {
                    // Send to back
                    if (frontView != null)
                    {
                        ViewUtil.sendToBack(frontView);
                    }
                    if (backView != null)
                    {
                        ViewUtil.sendToBack(backView);
                    }
                }
                else
                {
                    // Send to behind the specified layer
                    View sibling = PXBringToFrontMethod.unwrapView(args.getValue(0), TAG);

                    if (sibling != null)
                    {
                        ViewParent parent = view.getParent();
                        if (parent instanceof ViewGroup)
                        {
                            // The code below isn't very efficient but it is simple.

                            ViewGroup parentView = (ViewGroup) parent;
                            // As in bringToFront, a sibling under a different parent only logs a
                            // warning.
                            int index = parentView.indexOfChild(sibling);
                            if (index < 0)
                            {
                                ProtostyleLog.w(
                                        TAG,
                                        "Layer argument refers to a view that is not a sibling of the view to be moved.");
                            }
                            else
                            {
                                if (frontView != null)
                                {
                                    parentView.removeView(frontView);
                                    // The sibling index is read again after removing the front
                                    // side, and the front side is inserted at that index, landing
                                    // directly before the sibling.
                                    index = parentView.indexOfChild(sibling);
                                    parentView.addView(frontView, index);
                                }
                                if (backView != null)
                                {
                                    parentView.removeView(backView);
                                    // The back side then goes one slot before the sibling, which
                                    // is directly before the front side. From [A, sibling, front,
                                    // back], the front step gives [A, front, sibling, back] and
                                    // this step gives [A, back, front, sibling].
                                    parentView.addView(backView, parentView.indexOfChild(sibling) - 1);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
