/*
 * Pairs a fixed-capacity byte buffer with a logical size; setSize keeps that size within the
 * buffer's length and throws a RuntimeException when it is exceeded.
 */
package com.quavalin.babyphone;

public class ManagedByteArray {
	
	static final String TAG = "BabyPhone" + ManagedByteArray.class.getSimpleName();
	
	public byte[] byteArray;
	protected int mSize;
	
	public ManagedByteArray(int capacity) {
		byteArray = new byte[capacity];
	}
	
	public void setSize(int size) {
		if (size > byteArray.length)
			throw new RuntimeException(TAG + " size " + size + " exceeds capacity " + byteArray.length);
		mSize = size;
	}
	
	public int getSize() {
		return mSize;
	}


}
