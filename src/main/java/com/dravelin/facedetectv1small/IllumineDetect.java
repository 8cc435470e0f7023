package com.dravelin.facedetectv1small;

/**
 * 
 * 光照检测
 * 
 * @deprecated 暂不推荐使用
 * 
 */
@Deprecated
public class IllumineDetect {
	/**
	 * Diagnostic tag; the methods print stack traces directly.
	 */
	private static final String TAG = "IllumineDetect";

	/**
	 * Eye positions are ints here but are passed to native code as floats.
	 */
	public static class THIDEyePoint {
		/** 左眼睛中心坐标X */
		public int xleft = 0;
		/** 左眼睛中心坐标Y */
		public int yleft = 0;
		/** 右眼睛中心坐标X */
		public int xright = 0;
		/** 右眼睛中心坐标Y */
		public int yright = 0;
		/** 置信度 */
		public float confidence = 50;
	}

	public static class THIDMouthPoint {
		/** 嘴中心坐标X */
		public int x = 0;
		/** 嘴中心坐标Y */
		public int y = 0;
	}

	private static boolean isSoLoaded = false;
	static {
		// isSoLoaded becomes true if either library loads. If both fail, every method returns -8.
		try {
			System.loadLibrary("FaceDetect");
			isSoLoaded = true;
		} catch (Throwable e) {
		}

		try {
			System.loadLibrary("FaceGarraDor");
			isSoLoaded = true;
		} catch (Throwable e) {
		}
	}

	private native int jniInitIllumineDetect();

	private native int jniIllumineDetect(byte[] pGrayNormFace, int nWidth,
			int nHeight, float[] brightMean, float[] brightStd,
			float[] overExposure, float[] underExposure);

	private native int jniRGBPicIllumineDetect(byte[] pRGBOriIm, int nWidth,
			int nHeight, int nChannel, float[] eyePoint, float[] mouthPoint,
			float[] pScore, float[] partialBias);

	private native int jniUnInitIllumineDetect();

	/**
	 * 
	 * @return 错误码
	 */
	public int THIDInitIllumineDetect() {
		// 函数调用失败，返回错误码
		int nRet = -8;

		if (isSoLoaded) {
			try {
				nRet = jniInitIllumineDetect();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return nRet;
	}

	/**
	 * 
	 * 需要被检测的图像，由宽乘高的一个字节一个像素的灰度图像提供
	 * 
	 * @param pGrayNormFace 归一化之后的人脸图像
	 * @param nWidth 图像宽
	 * @param nHeight 图像高
	 * @param brightMean 误光评分
	 * @param brightStd 误光均方差
	 * @param overExposure 过曝污染价值
	 * @param underExposure 欠曝污染价值
	 * @return 错误码
	 */
	public int THIDIllumineDetect(byte pGrayNormFace[], int nWidth,
			int nHeight, float[] brightMean, float[] brightStd,
			float[] overExposure, float [] underExposure) {
		// 函数调用失败，返回错误码
		int nRet = -8;

		// The four float arrays are output slots filled by native code; each needs at least one
		// element.
		if (isSoLoaded) {
			try {
				nRet = jniIllumineDetect(pGrayNormFace, nWidth, nHeight,brightMean,brightStd,overExposure,underExposure);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return nRet;
	}

	/**
	 * 
	 * 需要被检测的人脸图像，由宽乘高中一个像素点有三个字节分别代表R、G、B提供
	 * 
	 * @param pRGBOriIm 图像数据
	 * @param nWidth 图像宽
	 * @param nHeight 图像高
	 * @param nChannel RGB通道数
	 * @param EyePoint 待检测图像的两个人眼位置
	 * @param MouthPoint 待检测图像的嘴部中心位置
	 * @param pScore 误光评分;0~1之间的数，（正面评分）误光评分，值越低说明误光现象越不明显
	 * @param partialBias 正在疑似失真的人脸区域过曝污染价值.(0~1之间的数，代表误光均衡，值越接近1均衡性越好）
	 * @return 错误码
	 */
	public int THIDRGBPicIllumineDetect(byte[] pRGBOriIm, int nWidth,
			int nHeight, int nChannel, THIDEyePoint EyePoint,
			THIDMouthPoint MouthPoint, float[] pScore, float[] partialBias) {
		// 函数调用失败，返回错误码
		int nRet = -8;
		// Native layout for eyes is left x, left y, right x, right y, confidence. The mouth is x,
		// y.
		final int eyePoint_length = 5;
		final int mouthPoint_length = 2;

		// The float arrays are built before the load check, so a null EyePoint or MouthPoint
		// throws even when no library is loaded.
		float[] fEyePoint = new float[eyePoint_length];
		fEyePoint[0] = EyePoint.xleft;
		fEyePoint[1] = EyePoint.yleft;
		fEyePoint[2] = EyePoint.xright;
		fEyePoint[3] = EyePoint.yright;
		fEyePoint[4] = EyePoint.confidence;

		float mouthPoint[] = new float[mouthPoint_length];
		mouthPoint[0] = MouthPoint.x;
		mouthPoint[1] = MouthPoint.y;

		if (isSoLoaded) {
			try {
				nRet = jniRGBPicIllumineDetect(pRGBOriIm, nWidth, nHeight,
						nChannel, fEyePoint, mouthPoint, pScore, partialBias);
			} catch (Throwable e) {
				// Failures are printed, and -8 is still returned.
				e.printStackTrace();
			}
		}
		return nRet;
	}

	/**
	 * 
	 * 结束算法时调用
	 * 
	 * @return 错误码
	 */
	public int THIDUnInitIllumineDetect() {
		// 函数调用失败，返回错误码
		int nRet = -8;

		if (isSoLoaded) {
			try {
				nRet = jniUnInitIllumineDetect();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return nRet;
	}
}
