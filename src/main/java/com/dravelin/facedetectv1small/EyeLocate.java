/*
 * Locates the two eye points in a grayscale image from a given face rectangle through a native
 * call. The static block sets the loaded flag if either of two native libraries loads, and -8
 * comes back when none loaded or the native call throws.
 */
package com.dravelin.facedetectv1small;

/***
 * 人眼定位
 */
@Deprecated
public class EyeLocate {
	private static boolean isSoLoaded = false;
	static {
		try {
			System.loadLibrary("FaceDetect");
			isSoLoaded = true;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		try {
			System.loadLibrary("FaceGarraDor");
			isSoLoaded = true;
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	/**
	 * 人眼位置信息
	 */
	public static class THIDEyePointF {
		/**
		 * 人眼左侧x坐标
		 */
		public float xleft = 0;   
		/**
		 * 人眼左侧y坐标
		 */
		public float yleft = 0;    
		/**
		 * 人眼右侧x坐标
		 */
		public float xright = 0;   
		/**
		 * 人眼右侧y坐标
		 */
		public float yright = 0;   
		/**
		 * 置信度
		 */
		public float confidence = 0;
		public THIDEyePointF() {
			xleft = 0;
			yleft = 0;
			xright = 0;
			yright = 0;
			confidence = 0;
		}
	};
	
	private native int jniTHIDEyeLocateEx(byte[] pbyGrayImage, int nImgWidth, int nImgHeight, 
			float[] FaceRect, float[] EyePoint);
	/**
	 * 定位人眼(大图)
	 * @param pbyGrayImage  灰度图
	 * @param nImgWidth 图片宽度
	 * @param nImgHeight 图片高度
	 * @param faceRec 人脸区域
	 * @param eyePointf 人眼坐标
	 * @return 0:成功，非0：失败
	 */
	public int THIDEyeLocateEx(byte[] pbyGrayImage, int nImgWidth, int nImgHeight, 
			FaceDetect.THIDFaceRect faceRec, THIDEyePointF[] eyePointf) {
		int nRet = -8;
		if (pbyGrayImage == null || nImgWidth <= 0 || nImgHeight <= 0 || 
				faceRec == null || eyePointf == null) {
			return -99;
		}
		if (!isSoLoaded) {
			return nRet;
		}
		// The face rectangle goes to native as five floats (left, top, right, bottom, confidence),
		// and EyePoint receives five floats in the order xleft, yleft, xright, yright, confidence.
		float []FaceRect = new float [5];
		float []EyePoint = new float [5];
		FaceRect[0] = faceRec.left;
		FaceRect[1] = faceRec.top;
		FaceRect[2] = faceRec.right;
		FaceRect[3] = faceRec.bottom;
		FaceRect[4] = faceRec.confidence;
		try {
			nRet = jniTHIDEyeLocateEx(pbyGrayImage, nImgWidth, nImgHeight, FaceRect, EyePoint);
		} catch (Throwable e) {
			e.printStackTrace();
			return nRet;
		} 
		// Only index 0 is filled, so the caller must supply a non-null first element; it is
		// written whenever the native call returns, whatever its code, and left untouched if it
		// throws.
		eyePointf[0].xleft = EyePoint[0];
		eyePointf[0].yleft = EyePoint[1];
		eyePointf[0].xright = EyePoint[2];
		eyePointf[0].yright = EyePoint[3];
		eyePointf[0].confidence = EyePoint[4];
		return nRet;
	} 		
}
