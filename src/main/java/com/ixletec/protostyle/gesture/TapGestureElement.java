/*
 * Fires "end" when the tap count set at load time is matched: a count of 1 fires from onTap, 2
 * from onDoubleTap, and any other count fires from neither. get exposes "on" and "off" as booleans
 * that flip with the parity of getCount(), falling back to the base element for other names.
 * saveData and loadData persist the tap count.
 */
package com.ixletec.protostyle.gesture;

import android.content.Context;

import com.almeros.android.multitouch.gesturedetectors.TapGestureDetector;
import com.google.android.gms.wearable.DataMap;
import com.ixletec.protostyle.element.GestureElement;
import com.ixletec.protostyle.expression.machine.value.PXBooleanValue;
import com.ixletec.protostyle.expression.machine.value.PXExpressionValue;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class TapGestureElement extends GestureElement implements TapGestureDetector.OnTapGestureListener {

    // === Class Members === //

    public final static String ELEMENT_NAME = GestureType.TAP.elementName();

    // String constants
    public static enum TapGestureProperty {
        ON("on"),
        OFF("off");

        private String propertyName;
        /**
         * Reverse lookup built once in the static block; unknown names give null.
         */
        private static Map<String, TapGestureProperty> propByName = new HashMap<String, TapGestureProperty>();

        static {
            for (TapGestureProperty prop : EnumSet.allOf(TapGestureProperty.class)) {
                propByName.put(prop.propertyName, prop);
            }
        }

        private TapGestureProperty(String propertyName) {
            this.propertyName = propertyName;
        }

        public String getPropertyName() {
            return propertyName;
        }

        public static TapGestureProperty getProperty(String propertyName) {
            return propByName.get(propertyName);
        }
    };

    // === Instance Members === //

    public static final String TAP_COUNT = "taps";

	/**
	 * Number of taps that completes the gesture; loadData keeps it at least 1.
	 */
	private int tapCount;
	
    // === Methods === //

    public TapGestureElement(Context context, String id, String refId, String bounds, int tapCount) {
        super(context, id, refId, bounds, GestureType.TAP);

        this.tapCount = tapCount;
        gestureDetector = new TapGestureDetector(context.getApplicationContext(), this);
    }

	@Override
	public boolean onTap(TapGestureDetector detector) {

        boolean result = true;

        // Fire 'end' event if the expected number of taps is received
        if(tapCount == 1) {
            fireEvent("end");
        } else {
            // Returning false reports the single tap as unhandled when a double tap is expected.
            result = false;
        }

        return result;
	}

	@Override
	public boolean onDoubleTap(TapGestureDetector detector) {
		boolean result = false;
		
		// Fires only when exactly two taps are expected; otherwise the double tap is left
		// unhandled.
		if(tapCount == 2) {
			result = true;
			
			// Fire 'end' event, as on 'onTap'
			fireEvent("end");
		}
		
		return result;
	}
	
	@Override
	public PXExpressionValue get(String property) {
		PXExpressionValue result;
		
		TapGestureProperty prop = TapGestureProperty.getProperty(property);
		
		if(prop != null) {
			
			switch(prop) {
			case ON:
				// Odd counts read as on and even ones as off: a count of 3 gives on true and off
				// false, while 0 gives on false and off true.
				result = new PXBooleanValue((getCount() % 2) == 1);
				break;
				
			case OFF:
				result = new PXBooleanValue((getCount() % 2) == 0);
				break;
				
			default:
				result = null;
				break;
			}
			
		} else {
			// Names outside on/off, including null, go to the base element.
			result = super.get(property);
		}
		
		return result;
	}

    // === Save/Load === //

    @Override
    public void saveData(DataMap data) {
        // Save the super values
        super.saveData(data);

        // Save the tap count
        data.putInt(TAP_COUNT, tapCount);
    }

    public static TapGestureElement loadData(Context context, DataMap data) {

        // Get the id
        String id = data.getString(ID);

        // Get the references
        String ref = data.getString(REF);

        // Create the bounds expression
        String bounds = data.getString(BOUNDS);

        // Read the tap count, at least one
        int tapCount = data.getInt(TAP_COUNT);
        // A zero or negative count becomes 1, so the element still reacts to a single tap.
        if(tapCount < 1) {
            tapCount = 1;
        }

        // Create the tap element
        return new TapGestureElement(context, id, ref, bounds, tapCount);
    }
}
