package com.ixletec.protostyle.logging;

/**
 * 
 * Marker interface for a System Event. <br>
 * System Events are logged to the server.
 * 
 * @see LoggingEvent
 * @see SystemLog
 * */
public interface SystemEvent {

}
