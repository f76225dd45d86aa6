/*
 * Turns a two-finger twist into a rotation value for a referenced view. onRotateBegin saves the
 * view's rotation in a field and the scope. onRotate subtracts the detector's degree delta from
 * it, softens any overshoot past the angle bounds and writes the result to the scope before firing
 * "move"; the move handler from createChildren copies it onto the view. onRotateEnd re-reads the
 * view's rotation for the next gesture, and getRawPoint maps a point from the rotated view into
 * screen coordinates. Bounds arrive as numbers from loadData or as expressions evaluated once in
 * the constructor.
 */
package com.ixletec.protostyle.gesture;

import android.content.Context;
import android.graphics.PointF;
import android.view.View;

import com.almeros.android.multitouch.gesturedetectors.RotateGestureDetector;
import com.google.android.gms.wearable.DataMap;
import com.ixletec.protostyle.element.GestureElement;
import com.ixletec.protostyle.element.LayerElement;
import com.ixletec.protostyle.element.OnElement;
import com.ixletec.protostyle.element.SetElement;
import com.ixletec.protostyle.expression.machine.PXScriptManager;
import com.ixletec.protostyle.expression.machine.scope.PXExpressionScope;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.util.StringUtil;

public class RotateGestureElement extends GestureElement implements RotateGestureDetector.OnRotateGestureListener {

    // === Class Members === //
    
    public final static String ELEMENT_NAME = GestureType.TURN.elementName();

    /**
     * Scope variable name that doubles as the property and the value of the generated <Set>.
     */
    private static String ROTATION = "rotation";
    
    public static final String MIN_ANGLE = "minAngle";
    public static final String MAX_ANGLE = "maxAngle";
    public static final String STRETCH_MIN = "stretchMin";
    public static final String STRETCH_MAX = "stretchMax";

    // === Instance Members === //

    private float rotation;
    private boolean isRotating;
    /**
     * Unbounded when no expression or a null result is given; the float casts in saveData turn
     * these into float infinities, which stay unbounded after loadData.
     */
    private double minAngle = -Double.MAX_VALUE;
    private double maxAngle = Double.MAX_VALUE;
    /**
     * 0 pins the angle at a bound, 1 leaves it untouched, and values between damp the overshoot.
     */
    private double stretchMin = 0;
    private double stretchMax = 0;

    // === Methods === //
    
    public RotateGestureElement(Context context, String id, String refId, String bounds,
    	double minAngle, double maxAngle, double stretchMin, double stretchMax) {
        super(context, id, refId, bounds, GestureType.TURN);

        this.minAngle = minAngle;
        this.maxAngle = maxAngle;
        this.stretchMin = stretchMin;
        this.stretchMax = stretchMax;
        
        gestureDetector = new RotateGestureDetector(context.getApplicationContext(), this);

        createChildren();
    }
 
    public RotateGestureElement(Context context, String id, String refId, String bounds,
    	String minAngleExpr, String maxAngleExpr, String stretchMinExpr, String stretchMaxExpr) {
        super(context, id, refId, bounds, GestureType.TURN);

        // Evaluated once at construction; empty strings keep the defaults.
        if (!StringUtil.isEmpty(minAngleExpr)) {
        	PXExpressionValue value = PXScriptManager.getInstance().evaluate(minAngleExpr);
            if(value != null) {
                minAngle = value.getDoubleValue();
            }
        }
        if (!StringUtil.isEmpty(maxAngleExpr)) {
        	PXExpressionValue value = PXScriptManager.getInstance().evaluate(maxAngleExpr);
            if(value != null) {
                maxAngle = value.getDoubleValue();
            }
        }
        if (!StringUtil.isEmpty(stretchMinExpr)) {
        	PXExpressionValue value = PXScriptManager.getInstance().evaluate(stretchMinExpr);
            if(value != null) {
                stretchMin = value.getDoubleValue();
            }
        }
        if (!StringUtil.isEmpty(stretchMaxExpr)) {
        	PXExpressionValue value = PXScriptManager.getInstance().evaluate(stretchMaxExpr);
            if(value != null) {
                stretchMax = value.getDoubleValue();
            }
        }
        
        gestureDetector = new RotateGestureDetector(context.getApplicationContext(), this);

        createChildren();
    }
    
    @Override
    public boolean onRotate(RotateGestureDetector detector) {
    	// Subtract the delta from the starting rotation.
        float delta = detector.getRotationDegreesDelta();
        // The delta is taken against the angle saved at begin: a start of 30 and a delta of -15
        // give 45.
        float value = rotation - delta;
        
        // Transform the value if it is out of bounds
    	if(value > this.maxAngle) {
    		// With maxAngle 90 and stretchMax 0.25, an angle of 130 becomes 90 + (130 - 90) * 0.25
    		// = 100; a stretch of 0 holds it at 90.
    		value = (float) (this.maxAngle + (value - this.maxAngle) * stretchMax);
    	} else if (value < this.minAngle) {
    		value = (float) (this.minAngle + (value - this.minAngle) * stretchMin);
    	}
    	
        // Set the ivar values
        PXExpressionScope scope = getScope();
        scope.setDoubleValue(value, ROTATION);

        // Fire the move event
        fireEvent("move");
        
        // Returning false keeps the detector's previous event at the last handled one, so the
        // delta stays measured from the gesture start, as the subtraction from the saved angle
        // requires.
        return false;
    }

    @Override
    public boolean onRotateBegin(RotateGestureDetector detector) {
        isRotating = true;
        
        View view = viewRef.get();
        
        if(view != null) {
            // Save the rotation
            this.rotation = view.getRotation();
        }
        
        // Set the ivar values
        PXExpressionScope scope = getScope();
        // Seeding before "begin" lets its handlers read the starting angle.
        scope.setDoubleValue(rotation, ROTATION);

        // Fire event
        fireEvent("begin");
        
        return true;
    }

    @Override
    public void onRotateEnd(RotateGestureDetector detector) {
        isRotating = false;

        View view = viewRef.get();
        
        // Re-read so the next gesture's delta is applied to the angle the move handler set.
        if(view != null) {
            // Save the rotation
            this.rotation = view.getRotation();
        }
        
        fireEvent("end");
    }

    @Override
    public boolean isRunning() {
        return isRotating;
    }

    @Override
    public boolean isPropertyMatching(String property) {
        // Only the ROTATION and ROTATION_Z property names match; null never matches.
        return LayerElement.LayerProperty.ROTATION.getPropertyName().equals(property)
        	|| LayerElement.LayerProperty.ROTATION_Z.getPropertyName().equals(property)
        ;
    }
    
    /**
     * Builds an <On type="move"> with one <Set> under this element, the Set flagged as made by a
     * gesture element.
     */
    private void createChildren() {
        // <On type="move">
        // Create the handler
        OnElement handler = new OnElement("move");
        addChild(handler);

        // <Set ref="ref" property="rotation" value="rotation" />
        SetElement setDown = SetElement.create(ref, ROTATION, ROTATION);
        setDown.setIsFromGestureElement(true);
        handler.addChild(setDown);
    }

    // Rotates the point by the view's rotation and offsets it by the view's screen location
    @Override
    public PointF getRawPoint(PointF point) {
        // If the view is gone, the same point object is returned unchanged.
        PointF result = point;
        View view = viewRef.get();
        
        if(view != null) {
            int[] loc = new int[2];
            view.getLocationOnScreen(loc);
            
            // The point is turned into polar form, the view's rotation is added in degrees, and it
            // is converted back: point (10, 0) with rotation 90 gives about (0, 10) before the
            // screen offset.
            double angle = Math.toDegrees(Math.atan2(point.y, point.x));
            angle = Math.toRadians(angle + view.getRotation());
            float length = point.length();
            
            float x = (float) (length * Math.cos(angle)) + loc[0];
            float y = (float) (length * Math.sin(angle)) + loc[1];
            
            result = new PointF(x, y);
        }
        
        return result;
    }

    
    // === Save/Load === //

    @Override
    public void saveData(DataMap data) {
        // Save the super values
        super.saveData(data);

        // Save the angle bounds
        data.putFloat(MIN_ANGLE, (float) minAngle);
        // Stored as floats, so double angles lose precision across a save/load round trip.
        data.putFloat(MAX_ANGLE, (float) maxAngle);
        data.putFloat(STRETCH_MIN, (float) stretchMin);
        data.putFloat(STRETCH_MAX, (float) stretchMax);
    }

    public static RotateGestureElement loadData(Context context, DataMap data) {

        // Get the id
        String id = data.getString(ID);

        // Get the references
        String ref = data.getString(REF);

        // Create the bounds expression
        String bounds = data.getString(BOUNDS);

        // Load the angle bounds
        double minAngle = data.getFloat(MIN_ANGLE);
        // These go to the numeric constructor, so no expression is evaluated on load.
        double maxAngle = data.getFloat(MAX_ANGLE);
        double stretchMin = data.getFloat(STRETCH_MIN);
        double stretchMax = data.getFloat(STRETCH_MAX);

        // Create the rotate turn element
        return new RotateGestureElement(context, id, ref, bounds, minAngle, maxAngle, stretchMin, stretchMax);
    }
}
