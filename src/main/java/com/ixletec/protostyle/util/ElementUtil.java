/*
 * Walks a tree of ProtostyleElement nodes through getParent and getChildren to collect or find
 * nodes whose runtime class is the requested type or a subtype. Ancestor searches climb from the
 * parent to the root, and descendant searches recurse depth-first. The starting element itself is
 * never part of any result.
 */
package com.ixletec.protostyle.util;

import com.ixletec.protostyle.ScopeContainer;
import com.ixletec.protostyle.element.GestureElement;
import com.ixletec.protostyle.element.OnElement;
import com.ixletec.protostyle.element.ProtostyleElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ElementUtil
{
	private ElementUtil()
	{
		// hide the constructor
	}

	/**
	 * Returns matching ancestors nearest first, e.g. for root > A > B > element with A and B
	 * matching, the list is [B, A]; a null element gives an immutable empty list.
	 */
	public static List<ProtostyleElement> getAncestorsOfType(ProtostyleElement element,
			Class<? extends ProtostyleElement> ancestorElementType)
	{
		List<ProtostyleElement> list;

		if (element == null)
		{
			list = Collections.emptyList();
		}
		else
		{
			list = new ArrayList<ProtostyleElement>();

			ProtostyleElement testElement = element.getParent();

			while (testElement != null)
			{
				Class<?> testType = testElement.getClass();

				if (ancestorElementType.isAssignableFrom(testType))
				{
					list.add(testElement);
				}

				testElement = testElement.getParent();
			}
		}

		return list;
	}

	/**
	 * Collects matches in pre-order: each child is tested before its own subtree is added, so a
	 * matching child comes before its matching descendants.
	 */
	public static List<ProtostyleElement> getDescendantsOfType(ProtostyleElement element,
			Class<? extends ProtostyleElement> descendantElementType)
	{
		List<ProtostyleElement> list;

		if (element == null)
		{
			list = Collections.emptyList();
		}
		else
		{
			list = new ArrayList<ProtostyleElement>();

			List<ProtostyleElement> children = element.getChildren();
			for (ProtostyleElement childElement : children)
			{
				if (descendantElementType.isAssignableFrom(childElement.getClass()))
				{
					list.add(childElement);
				}

				list.addAll(getDescendantsOfType(childElement, descendantElementType));
			}
		}

		return list;
	}

	/**
	 * Ancestors come first, nearest first, then descendants in pre-order, appended to the list
	 * built by getAncestorsOfType.
	 */
	public static List<ProtostyleElement> getRelativesOfType(ProtostyleElement element,
			Class<? extends ProtostyleElement> relativeElementType)
	{
		List<ProtostyleElement> list = getAncestorsOfType(element, relativeElementType);
		list.addAll(getDescendantsOfType(element, relativeElementType));
		return list;
	}

	public static GestureElement findGestureAncestor(ProtostyleElement element)
	{
		return (GestureElement) findAncestor(element, GestureElement.class);
	}

	public static OnElement findOnElementAncestor(ProtostyleElement element)
	{
		return (OnElement) findAncestor(element, OnElement.class);
	}

	public static ScopeContainer findScopeContainerAncestor(ProtostyleElement element)
	{
		return (ScopeContainer) findAncestor(element, ScopeContainer.class);
	}

	/**
	 * Returns the nearest matching ancestor, or null when none matches or element is null; the
	 * three find methods above cast this result to the type they asked for.
	 */
	public static ProtostyleElement findAncestor(ProtostyleElement element,
			Class<? extends ProtostyleElement> type)
	{
		ProtostyleElement retVal = null;

		if (element != null)
		{
			Class<?> testType;
			ProtostyleElement testElement = element.getParent();

			while (testElement != null)
			{
				testType = testElement.getClass();

				if ((type == testType) || type.isAssignableFrom(testType))
				{
					retVal = testElement;
					break;
				}

				testElement = testElement.getParent();
			}
		}

		return retVal;
	}
}
