/*
 * Holds a fixed-size generic array created by reflection from the element class, with its capacity
 * recorded alongside.
 */
package com.quavalin.babyphone;

import java.lang.reflect.Array;

public class ManagedArray<T> {
	int mCapacity;
	T[] mArray;
	
	@SuppressWarnings("unchecked")
	public ManagedArray(Class<T> c, int capacity) {
		mCapacity = capacity;
		T[] array = (T[]) Array.newInstance(c, capacity);
		mArray = array;
	}		
}
