/*
 * Builds display strings for the app's version name and the face-detection SDK's four-part
 * version.
 */
package com.garrador.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dravelin.facedetectv1small.FaceDetect;

public class VersionUtils
{

	/**本方法用于 
	 * 
	 * 获取当前应用的版本号
	 * 
	 * 
	 * @return String:
	 */
	public static String getApplicationVersion(Context ctx)
	{
		String version = null;
		PackageManager pm = ctx.getPackageManager();
		PackageInfo pi;
		try
		{
			pi = pm.getPackageInfo(ctx.getPackageName(), 0);
			version = pi.versionName;
		} 
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}      

		// If the package lookup fails, version stays null and the text ends in "Vnull".
		return "应用版本号：V" + version;
	}

	/**
	 * 获取算法版本号
	 * @return
	 */
	public static String getFaceDetectSDKVersion()
	{
		// The SDK fills the four slots, which are joined with dots, e.g. {1,2,0,5} gives S1.2.0.5.
		long[] oLongs = new long[4];
		FaceDetect.THIDGetFaceDetectSDKVersion(oLongs);
		return "算法版本号：S" + oLongs[0] + "." + oLongs[1] + "." + oLongs[2] + "." + oLongs[3];
	}
}
