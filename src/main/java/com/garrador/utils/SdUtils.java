/*
 * Reports whether external storage is mounted with read and write access.
 */
package com.garrador.utils;

import android.os.Environment;

public class SdUtils {

	/** 外部存储是否已挂载 */
	public static boolean isSDCardEnable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
