package com.ixletec.protostyle.gesture;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewParent;

import com.almeros.android.multitouch.gesturedetectors.MoveGestureDetector;
import com.google.android.gms.wearable.DataMap;
import com.ixletec.protostyle.element.GestureElement;
import com.ixletec.protostyle.element.LayerElement;
import com.ixletec.protostyle.util.ViewUtil;
import com.ixletec.protostyle.view.TwoDScrollView;

import java.lang.ref.WeakReference;

/**
 * Pan gesture. It tracks finger movement on the view and publishes the movement, corrected for
 * parent scale and rotation, through diff before firing begin/move/end.
 */
public class PanGestureElement extends GestureElement implements MoveGestureDetector.OnMoveGestureListener {

    // === Class Members === //

    public final static String ELEMENT_NAME = GestureType.PAN.elementName();

    // === Instance Members === //

    private boolean isMoving;
    /**
     * Weak, so a pending pan never keeps the scroll view alive. It is set only while a pan holds
     * interception disabled on that view.
     */
    private WeakReference<TwoDScrollView> disabledScrollView;

    // === Methods === //

    public PanGestureElement(Context context, String id, String refId, String bounds) {
        super(context, id, refId, bounds, GestureType.PAN);

        // Set the gestureDetector
        gestureDetector = new MoveGestureDetector(context.getApplicationContext(), this);
    }

    /**
     * Lets subclasses reuse the pan detection under another gesture type.
     */
    public PanGestureElement(Context context, String id, String refId, String bounds, GestureType type) {
        super(context, id, refId, bounds, type);

        // Set the gestureDetector
        gestureDetector = new MoveGestureDetector(context.getApplicationContext(), this);
    }

    @Override
    public boolean onMove(MoveGestureDetector detector) {
        PointF delta = detector.getFocusDelta();

        View view = viewRef.get();

        if(view != null) {
            // Maps the screen delta into the parents' coordinate space. Example: with a parent
            // scaled by 2, a 10px finger move gives diff.x = 5.
            Matrix matrix = getTransformMatrix(view);
            float[] points = { delta.x, delta.y };
            matrix.mapPoints(points);

            // Save the focus difference, mapped through the parents' transforms
            diff.x = points[0];
            diff.y = points[1];

        }

        // Update the scoped expression values
        updateTickedScopeValues();

        // Fire event
        fireEvent("move");

        // Returning false leaves the detector's delta measured from the begin event. diff then
        // holds the total offset since the pan began, which is why onMoveBegin zeroes it.
        return false;
    }

    @Override
    public boolean onMoveBegin(MoveGestureDetector detector) {
        isMoving = true;

        // Save the View's center.
        View view = viewRef.get();

        if(view != null) {
            // Save initial center coordinates
            centerCoords.x = view.getX() + (float) ViewUtil.getWidth(view) / 2;
            // Center in parent coordinates, because getX/getY include translation.
            centerCoords.y = view.getY() + (float) ViewUtil.getHeight(view) / 2;

            // Clear the disabled scroll refs
            disabledScrollView = null;

            // Disable interception in the nearest 2D scrollview.  Otherwise, the scrollview
            // can hijack the event stream when attempting to pan objects that are
            // displayed over the scroll view. 
            ViewParent parent = view.getParent();
            
            // Only the nearest TwoDScrollView is disabled and remembered. The loop ends when the
            // hierarchy runs out of parents.
            while(parent != null) {

                if(parent instanceof TwoDScrollView) {
                    // Save reference to the disabled view
                    disabledScrollView = new WeakReference<TwoDScrollView>((TwoDScrollView) parent);
                    
                    // Disable view interception
                    parent.requestDisallowInterceptTouchEvent(true);
                    break;
                }

                parent = parent.getParent();
            }
        }

        // Set the diff to 0/0 at beginning.
        diff.set(0, 0);

        // Update the scoped expression values
        updateTickedScopeValues();

        // Fire event
        fireEvent("begin");
        
        // True accepts the gesture, so the detector goes on to deliver move and end.
        return true;
    }

    @Override
    public void onMoveEnd(MoveGestureDetector detector) {
        isMoving = false;

        // Re-enable interception in the disabled 2D scrollview
        if(disabledScrollView != null) {
            TwoDScrollView scrollView = disabledScrollView.get();
            
            if(scrollView != null) {
                // Undoes the disallow set in onMoveBegin. This is skipped if the scroll view has
                // already been collected.
                scrollView.requestDisallowInterceptTouchEvent(false);
            }
        }
        
        // Fire event
        fireEvent("end");
    }

    @Override
    public boolean isRunning() {
        return isMoving;
    }

    @Override
    public boolean isPropertyMatching(String property) {
        return LayerElement.LayerProperty.X.getPropertyName().equals(property)
            || LayerElement.LayerProperty.LEFT.getPropertyName().equals(property)
            || LayerElement.LayerProperty.CX.getPropertyName().equals(property)
            || LayerElement.LayerProperty.RIGHT.getPropertyName().equals(property)
            || LayerElement.LayerProperty.Y.getPropertyName().equals(property)
            || LayerElement.LayerProperty.TOP.getPropertyName().equals(property)
            || LayerElement.LayerProperty.CY.getPropertyName().equals(property)
            || LayerElement.LayerProperty.BOTTOM.getPropertyName().equals(property)
        ;
    }

    public static PanGestureElement loadData(Context context, DataMap data) {

        // Get the id
        String id = data.getString(ID);

        // Get the references
        String ref = data.getString(REF);

        // Create the bounds expression
        String bounds = data.getString(BOUNDS);

        // Create the pan element
        return new PanGestureElement(context, id, ref, bounds);
    }

    // Returns the inverse of the accumulated scale/rotation of all parent views
    private static Matrix getTransformMatrix(View view) {
        // Translation is left out because it changes neither the size nor the direction of a
        // delta.
        Matrix matrix = new Matrix();
        ViewParent parent = view.getParent();

        while(parent instanceof View) {
            View v = (View) parent;

            // Transforms are applied from the nearest parent outward, so outer transforms compose
            // on top of inner ones.
            matrix.postScale(v.getScaleX(), v.getScaleY());
            matrix.postRotate(v.getRotation());

            parent = v.getParent();
        }

        Matrix invertedMatrix = new Matrix();
        // If a parent has scale 0 the matrix is singular. invert then fails and the identity is
        // returned, so deltas pass through unchanged.
        matrix.invert(invertedMatrix);

        return invertedMatrix;
    }
}
