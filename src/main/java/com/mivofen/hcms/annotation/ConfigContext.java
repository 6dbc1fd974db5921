package com.mivofen.hcms.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field, or a single-argument setter, to be populated with a configuration context.
 * 
 */
@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigContext {
	/**
	 * If true, adds this object as a listener to the ConfigContext.
	 * 
	 * @return the value of listenTo for this config context. default is false
	 */
	public boolean listenTo() default false;
	
	/**
	 * If true, the new value will be pushed to the listener.
	 * 
	 * @return the value of includeValue for this config context. default is true
	 */
	public boolean includeValue() default true;
}
