/*
 * Child element with a condition that a choose element can send events to.
 */
package com.ixletec.protostyle.element;

import com.ixletec.protostyle.event.EventListener;

public interface ConditionalProtostyleElement extends ProtostyleElement, EventListener
{
	public String getCondition();
	
	public boolean isAcceptingEvents();
}
