/*
 * Lets callers iterate a list of Camera.Size as SizeWrapper objects; each call to next wraps the
 * element at the current index in a CameraSizeWarpper.
 */
package com.epson.cameracopy.device;

import android.hardware.Camera;

import java.util.Iterator;
import java.util.List;

/**
 * 独自のSizeクラスとandroid標準のCamera.Sizeを切り替えられるようにするためのIterableなクラス
 *
 */
public class CameraSizeList implements Iterable<SizeWrapper> {
	List<android.hardware.Camera.Size> mCameraSizeList;

	public CameraSizeList(final List<android.hardware.Camera.Size> cameraSizeList) {
		mCameraSizeList = cameraSizeList;
	}

	/**
	 * Reads the wrapped list directly, so later changes to it are visible. next returns null past
	 * the end instead of throwing, and remove does nothing.
	 */
	public Iterator<SizeWrapper> iterator() {
		return new Iterator<SizeWrapper>() {
			int mIndex = 0;

			public boolean hasNext() {
				return mIndex < mCameraSizeList.size();
			}

			public SizeWrapper next() {
				if (mIndex >= mCameraSizeList.size()) {
					return null;
				}
				final android.hardware.Camera.Size result = mCameraSizeList.get(mIndex);
				++mIndex;
				return new CameraSizeWarpper(result);
			}

			public void remove() {// 必要ないので未対応。
			}
		};
	}

	public static class CameraSizeWarpper implements SizeWrapper {
		android.hardware.Camera.Size mCameraSize;

		public CameraSizeWarpper(final android.hardware.Camera.Size cameraSize) {
			mCameraSize = cameraSize;
		}

		public int getWidth() {
			return mCameraSize.width;
		}

		public int getHeight() {
			return mCameraSize.height;
		}
	}
}
