package com.ixletec.protostyle.logging;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 * Signal that an alert should be done indicating the method having this annotation is to be logged as a User Event.
 * 
 * @see UserEvent
 * @see LoggingEvent
 * @see UserEventsLogger
 * */
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.METHOD)
public @interface UserLog {

}
