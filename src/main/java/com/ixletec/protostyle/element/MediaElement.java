/*
 * Base for media elements that keep a layer reference and pass every received event, with its
 * source, to each OnElement child in child order.
 */
package com.ixletec.protostyle.element;

import com.ixletec.protostyle.event.EventListener;

import java.util.List;

/**
 * Abstract base class for media elements
 *
 */
public abstract class MediaElement extends BaseProtostyleElement implements EventListener
{	
	private String mediaLayerReference;
	
	public MediaElement(String adjacentMediaLayerRef)
	{
		mediaLayerReference = adjacentMediaLayerRef;
	}
	
	public String getMediaLayerRef()
	{
		return mediaLayerReference;
	}

	@Override
	public void onEvent(String event, Object source)
	{
		List<ProtostyleElement> children = getChildren();

		for (ProtostyleElement child : children)
		{
			if (child instanceof OnElement)
			{
				((OnElement) child).onEvent(event, source);
			}
		}
	}
}
