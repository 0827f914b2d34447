package com.epson.cameracopy.device;

/**
 * A width and height pair of its own (CameraSizeList.CameraSizeWarpper wraps a camera's size).
 */
class SimpleSize implements SizeWrapper {
	private final int mWidth;
	private final int mHeight;

	public SimpleSize(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}
}
