/*
 * Routes events from a parent to its conditional children, using a mode read from the "mode"
 * attribute; an absent or empty mode becomes first-match. First-match sends the event to the first
 * child accepting events, or else to the first otherwise child. All-matching sends it to every
 * accepting child. Discrete keeps the chosen child in activeMatch, so repeated "move" events stay
 * with it until reset clears it. The mode is stored by saveData and rebuilt by loadData.
 */
package com.ixletec.protostyle.element;

import com.google.android.gms.wearable.DataMap;
import com.ixletec.protostyle.event.EventListener;
import com.ixletec.protostyle.util.DOMUtil;
import com.ixletec.protostyle.util.ProtostyleLog;
import com.ixletec.protostyle.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Node;

public class ChooseElement extends BaseProtostyleElement implements EventListener
{
	public static String ELEMENT_NAME = "choose";

	private static String TAG = ChooseElement.class.getSimpleName();

	private static String MODE = "mode";
	private static String MODE_FIRST_MATCH = "first-match";
	private static String MODE_ALL_MATCHING = "all-matching";
	private static String MODE_DISCRETE = "discrete";

	/**
	 * Child that last received an event in discrete mode; reset clears it, and GestureElement
	 * calls reset after each gesture "end".
	 */
	private ConditionalProtostyleElement activeMatch;
	private String mode;

	public static ChooseElement create(Node node)
	{
		String mode = DOMUtil.getAttributeValue(node.getAttributes(), MODE);

		// An unsupported mode is only logged and is still kept, so onEvent then matches none of
		// its branches and passes no events on.
		if (StringUtil.isEmpty(mode) == false)
		{
			if (isModeSupported(mode) == false)
			{
				ProtostyleLog.e(TAG, String.format(Locale.US, "The mode '%s' is not supported in <choose> elements", mode));
			}
		}

		return new ChooseElement(mode);
	}

	public ChooseElement(String mode)
	{
		if (StringUtil.isEmpty(mode) == false)
		{
			this.mode = mode;
		}
		else
		{
			this.mode = MODE_FIRST_MATCH;
		}
	}

	@Override
	public String getElementName()
	{
		return ELEMENT_NAME;
	}

	@Override
	public void onEvent(String eventType, Object source)
	{
		if (MODE_FIRST_MATCH.equals(mode))
		{
			ConditionalProtostyleElement match = getFirstMatch();

			if (match != null)
			{
				match.onEvent(eventType, source);
			}
		}
		else if (MODE_ALL_MATCHING.equals(mode))
		{
			List<ConditionalProtostyleElement> matches = getAllMatches();

			for (ConditionalProtostyleElement match : matches)
			{
				match.onEvent(eventType, source);
			}
		}
		else if (MODE_DISCRETE.equals(mode))
		{
			ConditionalProtostyleElement match = getFirstMatch();

			if (activeMatch != null)
			{
				// A "move" that resolves to the same child as before is ignored, so discrete mode
				// fires a child once per match rather than on each move; any other event type, or
				// a changed match, clears the state and dispatches again.
				if ("move".equals(eventType) && (activeMatch == match))
				{
					return;
				}
				
				reset();
			}
			
			if (match != null)
			{
				activeMatch = match;
				match.onEvent(eventType, source);
			}
		}
	}

	public void reset()
	{
		activeMatch = null;
	}

	@Override
	public void saveData(DataMap dataMap)
	{
		super.saveData(dataMap);

		dataMap.putString(MODE, mode);
	}

	public static ChooseElement loadData(DataMap dataMap)
	{
		return new ChooseElement(dataMap.getString(MODE));
	}

	private ConditionalProtostyleElement getFirstMatch()
	{
		ConditionalProtostyleElement element = null;
		OtherwiseElement otherwiseElement = null;

		for (ProtostyleElement child : getChildren())
		{
			// Only the first otherwise child is set aside as the fallback, and it is returned even
			// if it is not accepting events; a later otherwise child is tested like any other
			// conditional child.
			if ((child instanceof OtherwiseElement) && (otherwiseElement == null))
			{
				otherwiseElement = (OtherwiseElement) child;
				continue;
			}
			else if (!(child instanceof ConditionalProtostyleElement))
			{
				continue;
			}

			element = (ConditionalProtostyleElement) child;

			if (element.isAcceptingEvents())
			{
				return element;
			}
		}

		return otherwiseElement;
	}

	private List<ConditionalProtostyleElement> getAllMatches()
	{
		List<ConditionalProtostyleElement> result = new ArrayList<>();

		for (ProtostyleElement child : getChildren())
		{
			// Otherwise children are conditional children too, so they are included here whenever
			// they accept events.
			if (child instanceof ConditionalProtostyleElement)
			{
				ConditionalProtostyleElement conditionalElement = (ConditionalProtostyleElement) child;

				if (conditionalElement.isAcceptingEvents())
				{
					result.add(conditionalElement);
				}
			}
		}

		return result;
	}

	private static boolean isModeSupported(String mode)
	{
		return MODE_FIRST_MATCH.equals(mode) || MODE_ALL_MATCHING.equals(mode) || MODE_DISCRETE.equals(mode);
	}
}
