package com.ixletec.protostyle.logging;

/**
 * 
 * Marker interface for a User Event. <br>
 * User Events are logged to the server.
 * 
 * @see LoggingEvent
 * @see UserLog
 * */
public interface UserEvent {

}
