/*
 * Wraps a native blur check on grayscale face images behind init, detect and uninit calls. The
 * static block tries two native libraries and marks them loaded if either one succeeds. Each call
 * returns -8 when neither loaded or when the native call throws.
 */
package com.dravelin.facedetectv1small;

/***
 * 人脸模糊检测
 */
@Deprecated
public class BlurDetect {
	private final static String TAG = "BlurDetect";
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

	private native int jniInitBlurSDK();
	private native int jniUnInitBlurSDK();
	private native int jniBlurDect(byte[] grayImage, int nWidth, int nHeight,
								   float[] eyepoint, float[] fBlurSVM, float[] fBlurLogi);

	/**
	 * 初始化模糊数据库(弊端是无法设置初始化数据的其他参数)
	 * @return 0:成功，非0：失败
	 */
	public int THIDInitBlurDectSDK() {
		int nRet = -8;
		if (!isSoLoaded) return nRet;
		try {
			nRet = jniInitBlurSDK();
		} catch (Throwable e) {
			e.printStackTrace();
		} 
		return nRet;
	}
	/**
	 * 人脸模糊检测
	 */
	public int THIDBlurDect(byte[] grayImage, int nWidth, int nHeight, 
                            EyeLocate.THIDEyePointF eyePoint, float[] fBlurSVM, float[] fBlurLogi) {
		int nRet = -8;
		float []eyepoint = new float[5];
		// Size checks run before the library check, so a non-positive width or height gives -99
		// even when no library loaded.
		if (nWidth <= 0 || nHeight <= 0) {
			return -99;
		}
		if (eyePoint != null) {
			eyepoint[0] = eyePoint.xleft;
			eyepoint[1] = eyePoint.yleft;
			eyepoint[2] = eyePoint.xright;
			eyepoint[3] = eyePoint.yright;
			eyepoint[4] = eyePoint.confidence;
		} else {
			//如果检测小图，可写出如下。否则必须提供有效的eyePoint。
			if (nWidth <= 256 && nHeight <= 256) {
				eyepoint = null;
			} else {
				return -99;
			}
		}
		if (!isSoLoaded) {
			return nRet;
		}
		try {
			nRet = jniBlurDect(grayImage, nWidth, nHeight, eyepoint, fBlurSVM, fBlurLogi);
		} catch (Throwable e) {
			e.printStackTrace();
		} 
		return nRet;
	}
	
	public int THIDUnInitBlurDectSDK() {
		int nRet = -8;
		if (!isSoLoaded) return nRet;
		try {
			nRet = jniUnInitBlurSDK();
		} catch (Throwable e) {
			e.printStackTrace();
		} 
		return nRet;
	}
}
