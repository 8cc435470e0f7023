/*
 * Wraps a native face-detection library behind Java methods that return an int code, where -8
 * means neither library loaded or the native call threw. Grayscale frames, optionally converted
 * from RGB565 or ARGB by the native converters, go to THIDFaceDetectVer. That method packs the
 * algorithm version, ROI and size limits into the shared faceJNIRet buffer, runs native detection,
 * then unpacks rectangles and confidences from the same buffer into caller-supplied THIDFaceRect
 * objects. Quality scoring fills a 20-float array natively and unpacks it into
 * THIDFaceQualityScore, where two entries are bit-packed integers. Nothing here checks that
 * THIDInitFaceDetect ran before detection.
 */
package com.dravelin.facedetectv1small;

import android.graphics.Rect;

public class FaceDetect {
	private static final String TAG = "FaceDetect";

	/**
	 * Filled by THIDFaceDetectVer; confidence is the native integer divided by 1000, so a raw 875
	 * becomes 0.875.
	 */
	public static class THIDFaceRect {
		public int left = 0;
		public int top = 0;
		public int right = 0;
		public int bottom = 0;
		public float confidence = 0;
	}

	/**
	 * In/out buffer for jniFaceDetect: slots 0 to 7 carry the request and slot 0 returns the face
	 * count, followed by rectangle records. It has room for 20 version-1 records (2 + 20*8 = 162
	 * ints).
	 */
	private int[] faceJNIRet = new int[164];

	/**
	 * Set when either library loads; the wrappers check it and return -8 without calling native
	 * code when it is false.
	 */
	private static boolean isSoLoaded = false;

	static {
		// Each library load is tried on its own and failures are swallowed, so the class still
		// loads and callers get -8 codes instead of a static-initializer error.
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

	private native int jniSetFaceDetectLibPath(String sLibPath);

	private native int jniInitFaceDetect();

	private native int jniUninitFaceDetect();

	private native static int jniGetFaceDetectSDKVersion(long[] version);

	/**
	 * FaceRet is both the request block and the result buffer, so its contents after the call
	 * differ from what was passed in.
	 */
	private native int jniFaceDetect(byte[] pGrayImage, int[] FaceRet,
			int frameWidth, int frameHeight);

	private native int jniRGB565toGray(byte[] pRGBImage, byte[] pGrayImage,
			int nFrameWidth, int nFrameHeight);

	private native int jniARGBtoGray(byte[] pRGBImage, byte[] pGrayImage,
			int nFrameWidth, int nFrameHeight);

	private native int jniGetFaceQuality(byte pGrayImage[], byte pReserve[],
			int nWidth, int nHeight, int rect[], float scores[],
			byte pReserve1[]);

	/**
	 * 设置人脸检测模型路径
	 * 
	 * @param sLibPath 模型所在路径
	 */
	@Deprecated
	public int THIDSetFaceDetectLibPath(String sLibPath) {
		// 函数调用失败，返回错误码
		int nRet = -8;
		// THIDFaceDetectVer skips this flag check and relies on catching the Throwable from an
		// unlinked native method instead.
		if (isSoLoaded) {
			try {
				nRet = jniSetFaceDetectLibPath(sLibPath);
			} catch (Throwable e) {
			}
		}
		return nRet;
	}
	
	/**
	 * 初始化模型库
	 * 
	 * @return 错误码
	 */
	public int THIDInitFaceDetect() {
		// 函数调用失败，返回错误码
		int nRet = -8;
		if (isSoLoaded) {
			try {
				nRet = jniInitFaceDetect();
			} catch (Throwable e) {
			}
		}
		return nRet;
	}

	@Deprecated
	public int THIDUninitFaceDetect() {
		// 函数调用失败，返回错误码
		int nRet = -8;
		if (isSoLoaded) {
			try {
				nRet = jniUninitFaceDetect();
			} catch (Throwable e) {
			}
		}
		return nRet;
	}

	/**
	 * 在该图像上检测人脸，检测结果放在FaceRect中
	 * 
	 * @param byGrayImage
	 *            一个字节一个像素的灰度图像，宽度必须为4的倍数，即类型Y800、GRAY8、GRAY(sizeof=1)
	 * 
	 * @param nImgWidth
	 *            图像宽
	 * 
	 * @param nImgHeight
	 *            图像高
	 * 
	 * @param DetectROI
	 *            要检测的ROI
	 * 
	 * @param nMinFaceSize
	 *            最小人脸，单位像素
	 * 
	 * @param nMaxFaceSize
	 *            最大人脸，单位像素
	 * 
	 * @param FaceRect
	 *            用于接收人脸信息的结构体数组
	 * 
	 * @param FaceNum
	 *            输入时指定人脸结构体数组长度，输出时为实际检测到的人脸数目
	 * @return 错误码
	 */
	public int THIDFaceDetectEx(byte[] byGrayImage, int nImgWidth,
			int nImgHeight, Rect DetectROI, int nMinFaceSize, int nMaxFaceSize,
			THIDFaceRect FaceRect[], int[] FaceNum) {
		// Version 1 selects the 8-int record layout with confidence at offset 6.
		return THIDFaceDetectVer(1, byGrayImage,
				nImgWidth, nImgHeight, DetectROI, nMinFaceSize, nMaxFaceSize,
				FaceRect, FaceNum);
	}

	/**
	 * The lock is static, so detection is serialised across all instances, not just per buffer.
	 */
	private static Object THIDFaceDetectVer_lock = new Object();

	/**
	 * 按指定算法版本在该图像上检测人脸，检测结果放在FaceRect中
	 * 
	 * @param AlgVer 算法版本号（1 或 3，决定结果数组的布局）
	 */
	public int THIDFaceDetectVer(int AlgVer, byte[] byGrayImage,
			int nImgWidth, int nImgHeight, Rect DetectROI, int nMinFaceSize,
			int nMaxFaceSize, THIDFaceRect FaceRect[], int[] FaceNum) {
		synchronized (THIDFaceDetectVer_lock) {
			int ret = 0;
			faceJNIRet[0] = AlgVer;
			faceJNIRet[1] = 1;
			// A null ROI sends four zeros in place of coordinates.
			if (DetectROI != null) {
				faceJNIRet[2] = DetectROI.left;
				faceJNIRet[3] = DetectROI.top;
				faceJNIRet[4] = DetectROI.right;
				faceJNIRet[5] = DetectROI.bottom;
			} else {
				faceJNIRet[2] = 0;
				faceJNIRet[3] = 0;
				faceJNIRet[4] = 0;
				faceJNIRet[5] = 0;
			}
			faceJNIRet[6] = nMinFaceSize;
			faceJNIRet[7] = nMaxFaceSize;

			// On entry FaceNum[0] is the caller's FaceRect capacity. It is reset to 0 so a failed
			// or thrown call reports no faces.
			int maxFaceNum = FaceNum[0];
			FaceNum[0] = 0;

			try {
				ret = jniFaceDetect(byGrayImage, faceJNIRet, nImgWidth,
						nImgHeight);
			} catch (Throwable e) {
				// A missing library or a throwing native call fails with -8, and FaceNum[0] stays 0.
				return -8;
			}
			// The native count is accepted only in the range 0 to capacity. Example: with capacity
			// 5 and 7 faces reported, FaceNum[0] stays 0 and no rectangles are copied, although
			// ret is still 0.
			if (ret == 0) {
				if (faceJNIRet[0] >= 0 && faceJNIRet[0] <= maxFaceNum)
					FaceNum[0] = faceJNIRet[0];
				// Version 1 records start at 8*i+2, so face 1 has left at index 10 and confidence
				// at 16. Version 3 records start at 5*i+1, so face 1 has left at 6 and confidence
				// at 10. Any other version uses version-1 coordinate offsets and leaves confidence
				// unchanged.
				int nRectSize = 8;
				int nRectOffset = 2;
				if (3 == AlgVer) {
					nRectSize = 5;
					nRectOffset = 1;
				}
				// FaceRect needs at least FaceNum[0] non-null elements, because existing objects
				// are filled in rather than created.
				for (int i = 0; i < FaceNum[0]; i++) {
					FaceRect[i].left = faceJNIRet[nRectSize * i
							+ nRectOffset];
					FaceRect[i].top = faceJNIRet[nRectSize * i + 1
							+ nRectOffset];
					FaceRect[i].right = faceJNIRet[nRectSize * i + 2
							+ nRectOffset];
					FaceRect[i].bottom = faceJNIRet[nRectSize * i + 3
							+ nRectOffset];
					if (3 == AlgVer) {
						FaceRect[i].confidence = faceJNIRet[nRectSize * i
								+ 4 + nRectOffset] / 1000.0f;
					}
					if (1 == AlgVer)
						FaceRect[i].confidence = faceJNIRet[nRectSize * i
								+ 6 + nRectOffset] / 1000.0f;
				}
			}
			return ret;
		}
	}

	/**
	 * 在该图像上检测人脸，检测结果放在FaceRect中
	 * 
	 * @param byGrayImage
	 *            一个字节一个像素的灰度图像，宽度必须为4的倍数，即类型Y800、GRAY8、GRAY(sizeof=1)
	 * 
	 * @param nImgWidth
	 *            图像宽
	 * 
	 * @param nImgHeight
	 *            图像高
	 * 
	 * @param DetectROI
	 *            要检测的ROI
	 * 
	 * @param nMinFaceSize
	 *            最小人脸，单位像素
	 * 
	 * @param nMaxFaceSize
	 *            最大人脸，单位像素
	 * 
	 * @param FaceRect
	 *            用于接收人脸信息的结构体数组
	 * 
	 * @param FaceNum
	 *            输出时为实际检测到的人脸数目
	 * @return 错误码
	 * @deprecated 本函数最多检测20个人脸，有可能产生漏检的人脸。 尽量使用THIDFaceDetectEx，可以根据实际需求增加FaceNum来提高查找能力
	 */
	@Deprecated
	public int THIDFaceDetect(byte[] byGrayImage, int nImgWidth,
			int nImgHeight, Rect DetectROI, int nMinFaceSize, int nMaxFaceSize,
			THIDFaceRect FaceRect[], int[] FaceNum) {
		// Overwrites whatever capacity the caller passed with 20, so FaceRect must hold 20
		// elements.
		FaceNum[0] = 20;
		return THIDFaceDetectEx(byGrayImage, nImgWidth, nImgHeight, DetectROI,
				nMinFaceSize, nMaxFaceSize, FaceRect, FaceNum);
	}

	/**
	 * 获取版本号，需要使用long来接收
	 */
	public static int THIDGetFaceDetectSDKVersion(long[] version) {
		// 函数调用失败，返回错误码
		int nRet = -8;
		if (isSoLoaded) {
			try {
				nRet = jniGetFaceDetectSDKVersion(version);
			} catch (Throwable e) {
				// Unlike the instance wrappers, this one prints the stack trace before returning
				// -8.
				e.printStackTrace();
			}
		}
		return nRet;
	}

	/**
	 * 
	 * @param byGrayImage
	 *            一个字节一个像素的灰度图像，宽度必须为8的倍数，即类型Y800、GRAY8、GRAY(sizeof=1)
	 * 
	 * @param FaceRet
	 *            人脸坐标信息，应从检测结果中获取
	 * 
	 * @param scores
	 *            得分信息 FaceQuality的顺序
	 * @param nImgWidth
	 *            图像宽
	 * 
	 * @param nImgHeight
	 *            图像高
	 * 
	 */
	public int THIDGetFaceQuality(byte[] byGrayImage, int FaceRet[],
			float[] scores, int nImgWidth, int nImgHeight) {
		int nRet = -8;

		if (isSoLoaded) {
			try {
				// scores is passed in both directions: values preset by the caller reach the
				// native call, and results come back in the same array.
				nRet = jniGetFaceQuality(byGrayImage, null, nImgWidth,
						nImgHeight, FaceRet, scores, null);
			} catch (Throwable e) {
			}
		}
		return nRet;
	}

	/**
	 * 
	 * 类 THIDFaceQualityScore 表示人脸质量评估分结果
	 * 
	 */
	public static class THIDFaceQualityScore {
		/** 人脸整体质量评分 */
		public float finalQualityScore = 0;
		/** 左右对称度 */
		public float symmetryScore = 0;
		/** 亮度均值 */
		public float brightMean = 0;
		/** 亮度均方差 */
		public float brightStd = 0;
		/** 过曝评分 */
		public float overExposure = 0;
		/** 暗光评分 */
		public float underExposure = 0;
		/** 对比度 */
		public float contrast = 0;
		/** 清晰度 */
		public float sharpness = 0;
		/** 饱和比例 */
		public float homogeneity = 0;
		/** 模糊评分 */
		public float blur = 0;
		/** 人脸位置 */
		public byte facePosition = 0;
		/** 眼睛闭合评分 */
		public byte eyeClosed = 0;
		/** 灰度动态范围 */
		public short grayDynRange = 0;
		/** 墨镜评分 */
		public byte wearGlasses = 0;
		/** 眼睛距离（人脸分辨率）（单位: 像素）*/
		public float eyeDistance = 0;
		/** 左右旋转角（单位: 角度） */
		public float yawAngle = 0;
		/** 上下旋转角（单位: 角度） */
		public float pitchAngle = 0;
		/** 人脸正面度 */
		public float frontality = 0;
		/** 人脸高度（单位: 像素）*/
		public float height = 0;
		/** 人脸类型（正常、异常） */
		public byte faceType = 0;
		/** 嘴是否闭合 */
		public int mouthClosed = 0;
	}

	// 第11项和第20项为按位打包的整数，需按位拆分
	private int float2QualityScore(final float tmpScores[],
			THIDFaceQualityScore szQualityScore) {
		// Consumes the first 17 entries in order. Indexes 0 to 9 and 11 to 15 are plain floats,
		// while indexes 10 and 16 are integers whose bits were stored in a float.
		int i = 0;
		szQualityScore.finalQualityScore = tmpScores[i++];
		szQualityScore.symmetryScore = tmpScores[i++];
		szQualityScore.brightMean = tmpScores[i++];
		szQualityScore.brightStd = tmpScores[i++];
		szQualityScore.overExposure = tmpScores[i++];
		szQualityScore.underExposure = tmpScores[i++];
		szQualityScore.contrast = tmpScores[i++];
		szQualityScore.sharpness = tmpScores[i++];
		szQualityScore.homogeneity = tmpScores[i++];
		szQualityScore.blur = tmpScores[i++];
		// floatToIntBits recovers the raw bits, and each byte feeds one field, low byte first.
		// Example: bits 0x01FF0203 give facePosition 3, eyeClosed 2, grayDynRange 255 and
		// wearGlasses 1. The byte casts are signed, so a byte of 0xFF in a byte field reads -1.
		int fbit = Float.floatToIntBits(tmpScores[i++]);
		szQualityScore.facePosition = (byte) (fbit >> 0);
		szQualityScore.eyeClosed = (byte) (fbit >> 8);
		// grayDynRange is the unsigned byte, 0 to 255.
		szQualityScore.grayDynRange = (short) ((fbit >> 16) & 0xff);
		szQualityScore.wearGlasses = (byte) (fbit >> 24);
		
		szQualityScore.eyeDistance = tmpScores[i++];
		szQualityScore.yawAngle = tmpScores[i++];
		szQualityScore.pitchAngle = tmpScores[i++];
		szQualityScore.frontality = tmpScores[i++];
		szQualityScore.height = tmpScores[i++];
		
		fbit = Float.floatToIntBits(tmpScores[i++]);
		szQualityScore.faceType = (byte) (fbit >> 0);
		// An arithmetic shift keeps the upper 24 bits with sign extension. Example: bits
		// 0x00000100 give mouthClosed 1.
		szQualityScore.mouthClosed = fbit >> 8;

		// Always returns 0; both callers ignore it.
		return 0;
	}
	
	/**
	 * 
	 * @param byGrayImage
	 *            一个字节一个像素的灰度图像，宽度必须为8的倍数，即类型Y800、GRAY8、GRAY(sizeof=1)
	 * 
	 * @param FaceRet
	 *            人脸坐标信息，应从检测结果中获取
	 * 
	 * @param szQualityScore
	 *            THIDFaceQualityScore结构，返回人脸评分结果。
	 * 
	 * @param nImgWidth
	 *            图像宽
	 * 
	 * @param nImgHeight
	 *            图像高
	 * 
	 * @deprecated 尽量使用THIDGetFaceQualityFast
	 * 
	 */
	@Deprecated
	public int THIDGetFaceQuality(byte[] byGrayImage, int FaceRet[],
			THIDFaceQualityScore szQualityScore, int nImgWidth, int nImgHeight) {
		int nRet = -8;
		
		if (isSoLoaded) {
			// 20 slots are allocated, but only the first 17 are unpacked.
			final int THID_QualityScore_LENGTH = 20;
			float[] tmpScores = new float[THID_QualityScore_LENGTH];
			// Delegates to the float[] overload, so the -8 handling is shared. szQualityScore is
			// filled only on a 0 code and is left untouched otherwise.
			nRet = THIDGetFaceQuality(byGrayImage, FaceRet, tmpScores, nImgWidth, nImgHeight);
			if (nRet == 0)
				float2QualityScore(tmpScores,szQualityScore);
		}
		return nRet;
	}
	
	/**
	 * 获取人脸质量评分，快速版本
	 */
	public int THIDGetFaceQualityFast(byte[] byGrayImage, int FaceRet[],
			THIDFaceQualityScore szQualityScore, int nImgWidth, int nImgHeight) {
		int nRet = -8;
		
		if (isSoLoaded) {
			final int THID_QualityScore_LENGTH = 20;
			float[] tmpScores = new float[THID_QualityScore_LENGTH];
			//初始化 补充不要的评分项为预定义的值
			tmpScores[9] = 2;//模糊度

			// Index 9 is prefilled with 2 before this call. After a successful call it is unpacked
			// as blur unless the native code writes that slot.
			nRet = THIDGetFaceQuality(byGrayImage, FaceRet, tmpScores, nImgWidth, nImgHeight);
			if (nRet == 0)
				float2QualityScore(tmpScores,szQualityScore);
		}
		return nRet;
	}

	/**
	 * 将RGB565图像转为灰度图像
	 * 
	 * @param byRGBImage
	 *            RGB565彩色图像
	 * 
	 * @param byGrayImage
	 *            接收灰度图像，由宽乘高的一个字节一个像素的内存提供
	 * 
	 * @param nFrameWidth
	 *            图像宽
	 * 
	 * @param nFrameHeight
	 *            图像高
	 * 
	 * @return 错误码
	 */
	@Deprecated
	public int RGB565toGray(byte[] byRGBImage, byte[] byGrayImage,
			int nFrameWidth, int nFrameHeight) {
		// Per the doc comment, byGrayImage must hold width*height bytes, one per pixel.
		int nRet = -8;
		if (isSoLoaded) {
			try {
				nRet = jniRGB565toGray(byRGBImage, byGrayImage, nFrameWidth,
						nFrameHeight);

			} catch (Throwable e) {
			}
		}
		return nRet;
	}

	/** 将ARGB图像转为灰度图像 */
	public int ARGBtoGray(byte[] byRGBImage, byte[] byGrayImage,
			int nFrameWidth, int nFrameHeight) {
		int nRet = -8;
		if (isSoLoaded) {
			try {
				nRet = jniARGBtoGray(byRGBImage, byGrayImage, nFrameWidth,
						nFrameHeight);
			} catch (Throwable e) {
			}
		}
		return nRet;
	}
}
