/*
 * Turns a two-finger pinch into scale values for a referenced view. onScaleBegin snapshots the
 * view's scaleX and scaleY into fields and the element's scope. onScale multiplies the larger one
 * by the detector's factor, softens any overshoot past the bounds, writes both axes back to the
 * scope with their ratio kept, then fires "move". The move handler built by createChildren copies
 * those scope values onto the view. onScaleEnd re-reads the view so the next pinch starts from the
 * result.
 */
package com.ixletec.protostyle.gesture;

import android.content.Context;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.google.android.gms.wearable.DataMap;
import com.ixletec.protostyle.element.GestureElement;
import com.ixletec.protostyle.element.LayerElement;
import com.ixletec.protostyle.element.OnElement;
import com.ixletec.protostyle.element.SetElement;
import com.ixletec.protostyle.expression.machine.PXScriptManager;
import com.ixletec.protostyle.expression.machine.scope.PXExpressionScope;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;
import com.ixletec.protostyle.util.StringUtil;

public class ResizeGestureElement extends GestureElement implements ScaleGestureDetector.OnScaleGestureListener {

    // === Class Members === //

    public final static String ELEMENT_NAME = GestureType.RESIZE.elementName();

    /**
     * Names of the scope variables that onScale writes; each string is both the property and the
     * value expression of a generated <Set>.
     */
    private static String SCALE_X = "scaleX";
    private static String SCALE_Y = "scaleY";

    public static final String MIN_SCALE = "minScale";
    public static final String MAX_SCALE = "maxScale";
    public static final String STRETCH_MIN = "stretchMin";
    public static final String STRETCH_MAX = "stretchMax";

    // === Instance Members === //

    private float scaleX;
    private float scaleY;
    private boolean isScaling;
    /**
     * Unbounded by default, so an empty expression or a null result disables clamping. The float
     * casts in saveData turn these into float infinities, which still compare as unbounded after
     * loadData.
     */
    private double minScale = -Double.MAX_VALUE;
    private double maxScale = Double.MAX_VALUE;
    /**
     * Overshoot coefficients: 0 pins the scale at the bound, 1 leaves it untouched, and values
     * between damp it.
     */
    private double stretchMin = 0;
    private double stretchMax = 0;

    // === Methods === //

    public ResizeGestureElement(Context context, String id, String refId, String bounds, double minScale, double maxScale, double stretchMin, double stretchMax) {
        super(context, id, refId, bounds, GestureType.RESIZE);

        this.minScale = minScale;
        this.maxScale = maxScale;
        this.stretchMin = stretchMin;
        this.stretchMax = stretchMax;

        gestureDetector = new com.almeros.android.multitouch.gesturedetectors.ScaleGestureDetector(context.getApplicationContext(), this);

        createChildren();
    }

    public ResizeGestureElement(Context context, String id, String refId, String bounds,
        String minScaleExpr, String maxScaleExpr, String stretchMinExpr, String stretchMaxExpr) {
        super(context, id, refId, bounds, GestureType.RESIZE);

        // Each bound is evaluated once, here, and stored as a number; later changes to the
        // expression's inputs don't move it.
        if (!StringUtil.isEmpty(minScaleExpr)) {
            PXExpressionValue value = PXScriptManager.getInstance().evaluate(minScaleExpr);
            if(value != null) {
            	minScale = value.getDoubleValue();
            }
        }
        if (!StringUtil.isEmpty(maxScaleExpr)) {
        	PXExpressionValue value = PXScriptManager.getInstance().evaluate(maxScaleExpr);
            if(value != null) {
                maxScale = value.getDoubleValue();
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

        gestureDetector = new com.almeros.android.multitouch.gesturedetectors.ScaleGestureDetector(context.getApplicationContext(), this);

        createChildren();
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Get the scale factor
    	float factor  = detector.getScaleFactor();
    	
    	// Apply the factor to the larger of scaleX/Y and clamp that value.
    	float maxScale = Math.max(scaleX, scaleY);
    	
    	// Calculate the new scale, stretching past the bounds
    	float scale = maxScale * factor;
        // With maxScale 2 and stretchMax 0.5, a computed 3 becomes 2 + (3 - 2) * 0.5 = 2.5; with
        // the default stretch of 0 it stays at 2. The lower branch mirrors this below minScale.
        if(scale > this.maxScale) {
        	scale = (float) (this.maxScale + (scale - this.maxScale) * stretchMax);
        } else if (scale < this.minScale) {
        	scale = (float) (this.minScale + (scale - this.minScale) * stretchMin);
        }
        
        // Set the ivar values, keeping the aspect ratio
        PXExpressionScope scope = getScope();
        
        // The larger axis takes the bounded scale and the other keeps its ratio: with scaleX 2,
        // scaleY 1 and a new scale 3, scaleY becomes 3 * 1 / 2 = 1.5.
        if(scaleX > scaleY) {
            scope.setDoubleValue(scale, SCALE_X);
            scope.setDoubleValue((scale * scaleY) / scaleX, SCALE_Y);
        } else {
        	scope.setDoubleValue((scale * scaleX) / scaleY, SCALE_X);
        	scope.setDoubleValue(scale, SCALE_Y);
        }

        // Fire the move event
        fireEvent("move");
        
        // Returning false leaves the event unhandled, so under the listener's contract the
        // detector keeps accumulating from the last handled event. The factor therefore stays
        // relative to the scale saved at begin.
        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        isScaling = true;

        // Get the view
        View view = viewRef.get();

        // Save the scaleX/Y values
        if(view != null) {
            // If the view is gone, the values left by the previous gesture end are reused.
            this.scaleX = view.getScaleX();
            this.scaleY = view.getScaleY();
        }

        // Set the ivar values
        PXExpressionScope scope = getScope();
        
        // The scope is seeded before "begin" fires so its handlers can read the starting scale.
        scope.setDoubleValue(scaleX, SCALE_X);
        scope.setDoubleValue(scaleY, SCALE_Y);

        // Fire the begin event
        fireEvent("begin");
        
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        isScaling = false;

        // Get the view
        View view = viewRef.get();

        // Save the scaleX/Y values
        if(view != null) {
            this.scaleX = view.getScaleX();
            this.scaleY = view.getScaleY();
        }

        fireEvent("end");
    }

    @Override
    public boolean isRunning() {
        return isScaling;
    }

    @Override
    public boolean isPropertyMatching(String property) {
    	// Matches any property whose name starts with the SCALE property's name, so suffixed
    	// variants match too; null never matches.
    	return (property != null) && property.startsWith(LayerElement.LayerProperty.SCALE.getPropertyName());
    }

    // === Save/Load === //

    @Override
    public void saveData(DataMap data) {
        // Save the super values
        super.saveData(data);

        // Save the scale bounds
        data.putFloat(MIN_SCALE, (float) minScale);
        // Bounds are stored as floats, so double values lose precision on a save/load round trip.
        data.putFloat(MAX_SCALE, (float) maxScale);
        data.putFloat(STRETCH_MIN, (float) stretchMin);
        data.putFloat(STRETCH_MAX, (float) stretchMax);
    }

    public static ResizeGestureElement loadData(Context context, DataMap data) {

        // Get the id
        String id = data.getString(ID);

        // Get the references
        String ref = data.getString(REF);

        // Create the bounds expression
        String bounds = data.getString(BOUNDS);

        // Load the scale bounds
        double minScale = data.getFloat(MIN_SCALE);
        // These go to the numeric constructor, so no expression is evaluated on load.
        double maxScale = data.getFloat(MAX_SCALE);
        double stretchMin = data.getFloat(STRETCH_MIN);
        double stretchMax = data.getFloat(STRETCH_MAX);

        // Create the resize element
        return new ResizeGestureElement(context, id, ref, bounds, minScale, maxScale, stretchMin, stretchMax);
    }

    /**
     * Each <Set> is flagged as coming from a gesture element; ref is the inherited target
     * reference.
     */
    private void createChildren() {
        // <On type="move">
        // Create the handler
        OnElement handler = new OnElement("move");
        addChild(handler);

        // <Set ref="ref" property="scaleX" value="scaleX" />
        SetElement setDown = SetElement.create(ref, SCALE_X, SCALE_X);
        setDown.setIsFromGestureElement(true);
        handler.addChild(setDown);

        // <Set ref="ref" property="scaleY" value="scaleY" />
        setDown = SetElement.create(ref, SCALE_Y, SCALE_Y);
        setDown.setIsFromGestureElement(true);
        handler.addChild(setDown);
    }
}
