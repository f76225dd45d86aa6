/*
 * Turns key and d-pad input into gesture-like "begin" and "end" events for its OnElement children.
 * Each event carries a key that is either a direction name or the key's display label. The ref
 * attribute picks the source: "dpad" takes only events from d-pad sources, while any other value,
 * including the default "keyboard", uses display labels. Each handler returns whether any child
 * handled the event.
 */
package com.ixletec.protostyle.element;

import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ixletec.protostyle.util.DOMUtil;

import java.util.List;

import org.w3c.dom.Node;

public class KeyElement extends BaseProtostyleElement
{
	public static final String ELEMENT_NAME = "key";

	private static final String REF = "ref";
	private static final String REF_KEYBOARD = "keyboard";
	private static final String REF_DPAD = "dpad";

	private String ref;

	public static ProtostyleElement create(Node node)
	{
		String ref = DOMUtil.getAttributeValue(node.getAttributes(), REF);

		return new KeyElement(ref);
	}

	public KeyElement(String ref)
	{
		super();

		// A missing ref falls back to keyboard handling.
		this.ref = (ref == null) ? REF_KEYBOARD : ref;
	}

	@Override
	public String getElementName()
	{
		return ELEMENT_NAME;
	}

	public boolean onGenericMotion(MotionEvent event)
	{
		// Hat-axis motion has no press phase, so it is delivered as a single "end".
		if (ref.equals(REF_DPAD) && isDpadDevice(event))
		{
			return onEvent("end", getDpadDirection(event));
		}

		return false;
	}

	public boolean onKey(KeyEvent event)
	{
		String gestureEventName;

		switch (event.getAction())
		{
			case KeyEvent.ACTION_DOWN:
				gestureEventName = "begin";
				break;

			// Up and every other action, such as a repeated-key event, map to "end".
			case KeyEvent.ACTION_UP:
			default:
				gestureEventName = "end";
				break;
		}

		if (ref.equals(REF_DPAD))
		{
			if (isDpadDevice(event))
			{
				return onEvent(gestureEventName, getDpadDirection(event));
			}
		}
		else
		{
			char label = event.getDisplayLabel();

			// Zero means the key has no printable label, so nothing is dispatched.
			if (label != 0)
			{
				return onEvent(gestureEventName, String.valueOf(label));
			}
		}

		return false;
	}

	private boolean onEvent(String event, String key)
	{
		boolean handled = false;
		List<ProtostyleElement> children = getChildren();

		for (ProtostyleElement child : children)
		{
			// Every OnElement child is offered the event, even after one has handled it.
			if ((child instanceof OnElement) && ((OnElement) child).onEvent(event, key, null))
			{
				handled = true;
			}
		}

		return handled;
	}

	private static String getDpadDirection(InputEvent event)
	{
		if (event instanceof MotionEvent)
		{
			MotionEvent motionEvent = (MotionEvent) event;
			float xaxis = motionEvent.getAxisValue(MotionEvent.AXIS_HAT_X);
			float yaxis = motionEvent.getAxisValue(MotionEvent.AXIS_HAT_Y);

			// X is checked before Y, so a diagonal hat reports left or right; a centered hat gives
			// null.
			if (Float.compare(xaxis, -1.0f) == 0)
			{
				return "left";
			}
			else if (Float.compare(xaxis, 1.0f) == 0)
			{
				return "right";
			}
			else if (Float.compare(yaxis, -1.0f) == 0)
			{
				return "up";
			}
			else if (Float.compare(yaxis, 1.0f) == 0)
			{
				return "down";
			}
		}
		else if (event instanceof KeyEvent)
		{
			KeyEvent keyEvent = (KeyEvent) event;

			switch (keyEvent.getKeyCode())
			{
				case KeyEvent.KEYCODE_DPAD_UP:
					return "up";

				case KeyEvent.KEYCODE_DPAD_DOWN:
					return "down";

				case KeyEvent.KEYCODE_DPAD_LEFT:
					return "left";

				case KeyEvent.KEYCODE_DPAD_RIGHT:
					return "right";
			}
		}

		return null;
	}

	private static boolean isDpadDevice(InputEvent event)
	{
		// All SOURCE_DPAD bits must be set in the event source.
		return (event.getSource() & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD;
	}
}
