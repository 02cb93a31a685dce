/*
 * Runtime retention lets handler methods be found by reflection, each matched through its
 * eventName value.
 */
package com.zenbevio.unitysocial;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a listener method that the SDK calls, found at run time, when the named event is raised.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BridgeHandler
{
	String eventName();
}
