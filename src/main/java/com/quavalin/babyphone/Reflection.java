/*
 * Wraps Java reflection to call methods and to read or write fields by name, on instances or, with
 * a null receiver, on statics. Methods are found with getMethod, so only public ones, including
 * inherited ones, match. Fields use getDeclaredField, so only fields declared on the runtime class
 * itself are found, and without setAccessible an inaccessible field throws IllegalAccessException.
 */
package com.quavalin.babyphone;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Reflection {
	

	public static Object invokeMethod(Object object, String methodName, Class[] params, Object[] args) throws Exception {
		Method m = object.getClass().getMethod(methodName, params);
		Object result = m.invoke(object, args);

		return result;
	}
	public static Object invokeStaticMethod(Class aClass, String methodName, Class[] params, Object[] args) throws Exception {
		Method m = aClass.getMethod(methodName, params);
		Object result = m.invoke(null, args);

		return result;
	}
	
	public static void setAttribute(Object object, String attributeName, Object value) throws Exception{
		Field field = object.getClass().getDeclaredField(attributeName);
		field.set(object, value);
	}
	
	public static Object getAttribute(Object object, String attributeName) throws Exception {
		
		Field field = object.getClass().getDeclaredField(attributeName);
		Object aResult = field.get(object);
		return  aResult;
		
	}
	
	
	public static Object getStaticAttribute(Class aClass, String attributeName) throws Exception {
	   
		Field field = aClass.getDeclaredField(attributeName);
	    Object aResult = field.get(null);
	    return  aResult;
		
	}
	
}
