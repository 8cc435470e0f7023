/*
 * Opens one camera into a shared static Camera and manages its preview. openCamera must run first,
 * then startPreView, then stopCamera; the other methods return early while no camera is open.
 * setCameraParameters and getSuitableWidth pass the chosen size through the static previewWidth
 * and previewHeight fields.
 */
package com.garrador.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraUtils {
	
	
	private static final String TAG = CameraUtils.class.getSimpleName();
	
	/**
	 * One size candidate whose width exactly equals the requested width.
	 */
	public static class ResultData
	{
		int targetWidth;
		int targetHeight;
	}
	
	public static boolean checkCameraHardware(Context context) {
	    if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
	        // 该设备拥有摄像头
	        return true;
	    } else {
	        // 该设备没有摄像头
	        return false;
	    }
	}
	
	public static void setCameraParameters( final int needWidth)
	{
		if(mCamera == null)
		{
			return;
		}
		
		Camera.Parameters parametersOriginal = mCamera.getParameters();
		
		// The value is a comma-separated list of WIDTHxHEIGHT tokens; each token must parse as two
		// ints or parseInt throws.
		String preSizesVals = parametersOriginal.get("preview-size-values");
		
		//获取适合的宽度
		if(StringUtils.isNotNull(preSizesVals))
		{
			getSuitableWidth(preSizesVals, 640, 480);
		}
		
		// If the size list was empty, the size from an earlier call (or 0x0 on the first call) is
		// applied.
		parametersOriginal.setPreviewSize(previewWidth, previewHeight);
		
		String picSizesVals = parametersOriginal.get("picture-size-values");
		//获取适合的宽度
		if(StringUtils.isNotNull(picSizesVals))
		{
			// This overwrites the preview size held in the shared fields, so only the preview size
			// set above keeps the preview-list result.
			getSuitableWidth(picSizesVals, 640, 480);
		}
		
		parametersOriginal.setPictureSize(previewWidth, previewHeight);		
		
		mCamera.setParameters(parametersOriginal);
		
	}
		
	/**
	 * Returns nothing; the result goes into previewWidth and previewHeight. Example:
	 * "800x600,640x360,640x480" with 640x480 gives 640x360 first (difference 0), then the height
	 * pass finds 480, giving 640x480.
	 */
	private static void getSuitableWidth(String strSizesVals, int needWidth, int needHeight)
	{
		
		int modeWidth = 0;
		int modeHeight = 0;
		// If every width is 1000 or more away from needWidth, no token wins and the size stays
		// 0x0.
		int modeDiff = 1000;
		Log.i("aaa","strSizesVals="+strSizesVals);
		String[] tokens = strSizesVals.split(",");
		List<ResultData> list = new ArrayList<ResultData>();
		for(int i = 0;i< tokens.length;i++)
		{
			String[] tokens2 = tokens[i].split("x");
			int tmpdiff = Math.abs(Integer.parseInt(tokens2[0])-needWidth);
			// The comparison is strict, so among equal differences the first token in the list
			// wins.
			if(modeDiff >tmpdiff)
			{
				modeDiff = tmpdiff;
				modeWidth = Integer.parseInt(tokens2[0]);
				modeHeight = Integer.parseInt(tokens2[1]);
			}
			
			if(0 == tmpdiff)
			{
				ResultData ret = new ResultData();
				ret.targetWidth = Integer.parseInt(tokens2[0]);
				ret.targetHeight= Integer.parseInt(tokens2[1]);
				list.add(ret);
			}
		}
		
		// The height loop below can replace only the height, and only with one whose width matched
		// exactly.
		previewWidth = modeWidth;
		previewHeight = modeHeight;
		int heightTmp = 0,size = list.size();
		if(size>0)
		{
			for(int i=0; i<size; i++)
			{
				heightTmp = list.get(i).targetHeight;
				if(needHeight == heightTmp)
				{
					previewHeight = heightTmp;
				}			
			}
		}

	}
	private static Camera mCamera;
    private static int previewWidth;
    private static int previewHeight;
    private static String mHuaWei = "";

	/**
	 * The context must be an Activity because of the cast below. Returns true only if a camera
	 * opened and its preview display was set.
	 */
	public static boolean openCamera(Context context,SurfaceHolder holder){
		boolean ret = false;
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		int cameraCount = Camera.getNumberOfCameras();
		for (int i = 0;i < cameraCount;i++) {
			Camera.getCameraInfo(i, cameraInfo);
			// The first front-facing camera ends the loop, even when Camera.open throws.
			if (Camera.CameraInfo.CAMERA_FACING_FRONT == cameraInfo.facing) {
				try {
					mCamera = Camera.open(i);
				} catch (Exception e) {e.printStackTrace();}
				break;
			}
			else{
				
				//华为新增,大于3才可以进入
				if(Build.MODEL.length()>3&&Build.MANUFACTURER.equalsIgnoreCase("huawei")){
					// mHuaWei is static, so the prefix stays set for later calls.
					mHuaWei = Build.MODEL.substring(0, 3);
					Log.i("mHuaWei","-"+mHuaWei);
				}
				
				
				//Oppo 的N1定制机型 统一处理
				String oppoModel = Build.MODEL.replaceAll(" ", "");
				boolean isOPPON1;
				String oppoN1 = Build.MODEL.replaceAll(" ", "");
				if (oppoN1.length()>=6&&Build.MANUFACTURER.equalsIgnoreCase("oppo")
						&&oppoN1.equalsIgnoreCase("oppon1")){
					isOPPON1 = true;
				}
				else{
					isOPPON1 = false;
				}
				// 这些机型或仅有后置摄像头的设备使用后置摄像头
				if (isOPPON1||oppoModel.equalsIgnoreCase("OPPON3")||oppoModel.equalsIgnoreCase("OPPON5207")||oppoModel.equalsIgnoreCase("OPPON5209")
						||oppoModel.equalsIgnoreCase("OPPON5117")||Build.MODEL.equals("ATH-TL00")||Build.MODEL.equals("ATH-UL00")||
						Build.MODEL.equals("ATH-AL00")||Build.MODEL.equals("ATH AL00")||mHuaWei.equals("ATH")||Build.MODEL.equals("N1T")
						||Build.MODEL.equals("20151129Q")||(!ToolUtils.hasFrontFacingCamera()&&ToolUtils.hasBackFacingCamera())){
					// A back camera is used only when the model checks above or the two ToolUtils
					// checks allow it.
					if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK){
						try {
							mCamera = Camera.open(i);
						} catch (Exception e) {e.printStackTrace();}
						break;
					}
				}
			}
		}
		if (mCamera != null && holder != null) {
			try {
				ret = true;
				mCamera.setPreviewDisplay(holder);
				int degrees = 0;
				int rotation = ((Activity) context).getWindowManager().getDefaultDisplay().getRotation();
				switch (rotation) {
					case Surface.ROTATION_0: degrees = 0; break;
					case Surface.ROTATION_90: degrees = 90; break;
					case Surface.ROTATION_180: degrees = 180; break;
					case Surface.ROTATION_270: degrees = 270; break;
				}
				int result = 0;
				if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					// Example: sensor orientation 270 at ROTATION_90 gives (270+90)%360 = 0, then
					// (360-0)%360 = 0.
					result = (cameraInfo.orientation + degrees) % 360;
					result = (360 - result) % 360;  // compensate the mirror
				} else {  // back-facing
					// Example: sensor orientation 90 at ROTATION_0 gives 90.
					result = (cameraInfo.orientation - degrees + 360) % 360;
				}
				mCamera.setDisplayOrientation(result);
			} catch (IOException e) {
				e.printStackTrace();
				// This releases the camera, so a failed open leaves mCamera null.
				stopCamera();
				ret = false;
			}
		}
		return ret;
	}
	/**
	 * The delayed autofocus task reads this flag when it runs, so setting it within 3 seconds of
	 * startPreView stops that autofocus.
	 */
	private static boolean hasForbidden ;
	public static boolean isHasForbidden() {
		return hasForbidden;
	}

	public static void setHasForbidden(boolean hasForbidden) {
		CameraUtils.hasForbidden = hasForbidden;
	}

	/**
	 * The width argument is not used; getSuitableWidth is called with 640x480. handler must be
	 * non-null.
	 */
	public static void startPreView(Camera.PreviewCallback previewCallback, final Camera.AutoFocusCallback autoFocusCallback, Handler handler) {
		if(mCamera == null)
		{
			return;
		}
		int width = 480;
		setCameraParameters(width);
		mCamera.setPreviewCallback(previewCallback);
		mCamera.startPreview();
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// The task checks mCamera again because stopCamera may have run during the delay.
				if(mCamera != null && autoFocusCallback!=null&&!isHasForbidden())
				{
					mCamera.autoFocus(autoFocusCallback);
				}
			}
		};
		handler.postDelayed(runnable, 3000);
	}
	
    public static void stopCamera(){
    	Log.d(TAG, "stopCamera() start");
    	if(mCamera == null)
    	{
    		return;
    	}
		// Steps run in this order so that no preview frames reach the callback after release.
		// Clearing mCamera makes later calls return early and lets openCamera assign a new camera.
		mCamera.stopPreview();
		mCamera.setPreviewCallback(null);
		mCamera.release();
		mCamera = null;
		Log.d(TAG, "stopCamera() end");
    }


}
