/*
 * Stores the chosen action count in ValueUtils and reports which camera facings the device has.
 */
package com.garrador.utils;

import android.hardware.Camera;
import android.os.Build;
import android.util.Log;

import com.garrador.data.ValueUtils;

public class ToolUtils {

	private static ToolUtils INSTANCE = null;

	/**
	 * Creates the instance lazily on first call, with no locking.
	 */
	public static ToolUtils getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new ToolUtils();

		}
		return INSTANCE;
	}

	/**
	 * 设置动作
	 * 
	 * @param num
	 */
	public void setActionNum(int num) {
		// Only 1 to 5 are stored, each as its decimal string through a new ValueUtils; any other
		// number is ignored and not logged.
		switch (num) {
		case 1:
			Log.i("cccc", "" + num);
			new ValueUtils().setSelectActionsNum("1");
			break;
		case 2:
			Log.i("cccc", "" + num);
			new ValueUtils().setSelectActionsNum("2");
			break;

		case 3:
			Log.i("cccc", "" + num);
			new ValueUtils().setSelectActionsNum("3");
			break;
		case 4:
			Log.i("cccc", "" + num);
			new ValueUtils().setSelectActionsNum("4");
			break;
		case 5:
			Log.i("cccc", "" + num);
			new ValueUtils().setSelectActionsNum("5");
			break;

		default:
			break;
		}
	}

	/**
	 * Returns false below Gingerbread, where the camera count and info calls used here do not
	 * exist; otherwise returns true as soon as any camera reports the wanted facing.
	 */
	private static boolean checkCameraFacing(final int facing) {
		if (ToolUtils.getSdkVersion() < Build.VERSION_CODES.GINGERBREAD) {
			return false;
		}
		final int cameraCount = Camera.getNumberOfCameras();
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < cameraCount; i++) {
			Camera.getCameraInfo(i, info);
			if (facing == info.facing) {
				return true;
			}
		}
		return false;
	}

	public static boolean hasBackFacingCamera() {
		return checkCameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
	}

	public static boolean hasFrontFacingCamera() {
		return checkCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
	}

	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}
}
