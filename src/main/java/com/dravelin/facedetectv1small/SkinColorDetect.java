/*
 * Deprecated wrapper around a native skin colour detector. It is initialised with a model path,
 * computes a skin colour probability histogram for one face box into a caller array, and is then
 * uninitialised. Each method returns -8 when validation fails, the library is not loaded or the
 * native call throws.
 */
package com.dravelin.facedetectv1small;

@Deprecated
public class SkinColorDetect
{
	private final static String TAG = "SkinColorDetect";
	private static boolean      isSoLoaded = false;
	
	/**图像格式*/
	public final static int IMAGE_FORMAT_BGR	= 0; 
	public final static int IMAGE_FORMAT_RGB	= 1;  
	public final static int IMAGE_FORMAT_YUV420SP = 2; //nv21
	public final static int IMAGE_FORMAT_BGR_VERTICAL_FLIP	= 3;  //图像竖直翻转，即倒立显示的图像
	public final static int IMAGE_FORMAT_RGB_VERTICAL_FLIP	= 4; 
	
	
	/**
	 * Same loading as GarraDor; isSoLoaded is true if either library loads.
	 */
	static
	{
		try
		{
			System.loadLibrary("FaceDetect");
			isSoLoaded = true;
		}catch (Throwable e){}
		
		try
		{
			System.loadLibrary("FaceGarraDor");
			isSoLoaded = true;
		}catch (Throwable e){}
	}
	
	
	private native int jniInitSkinColorDetect(String modelPath);
	private native int jniUninitSkinColorDetect();
	private native int jniSkinColorDetect(byte[] colorImage, float[] faceRect, 
								int imageWidth, int imageHeight, int imageFormat, float[] skinColorProbHist);

	
	/**
	input: szPathName 文件路径
		out: 错误号  int
	 */
	public int THIDInitSkinColorDectSDK(String szPathName)
	{
		// An empty path returns -8 before native code runs; a null path throws from isEmpty
		// because that check is outside the try.
		int nRet = -8; 
		
		//文件路径
		if(szPathName.isEmpty()){
			return nRet;
		}
		
		if (isSoLoaded)
		{
			try
			{
				nRet = jniInitSkinColorDetect(szPathName);
				
			} catch(Throwable e){
				e.printStackTrace();
			}
		}	
		
		return nRet;
	}
	
	
	/**
		Input:pbyColorImage:彩色图像;FaceRect:人脸位置;nImageWidth,nImageHeight:图像宽高;nImageFormat:图像格式;pfSkinColorProbHist:肤色概率直方图，长度至少为100
		  out:错误号 int*/
	public int THIDSkinColorDetect( byte[] pbyColorImage, FaceDetect.THIDFaceRect FaceRect, int nImageWidth, 
												int nImageHeight, int nImageFormat, float[] pfSkinColorProbHist)
	{
		int nRet = -8;
		
		//图像数据	
		if( pbyColorImage == null || FaceRect == null || nImageWidth <= 0 || nImageHeight <= 0 || 
			pfSkinColorProbHist == null || pfSkinColorProbHist.length < 100)
		{
			return nRet;
		} 
		
		//图像人脸区域位置信息
		float[] pFaceRect = new float[5];
		pFaceRect[0] = FaceRect.left;
		pFaceRect[1] = FaceRect.top;
		pFaceRect[2] = FaceRect.right;
		pFaceRect[3] = FaceRect.bottom;
		pFaceRect[4] = FaceRect.confidence;
		
		// If no library loaded, the input is validated but native code is skipped and the result
		// stays -8.
		if (isSoLoaded)
		{
			try
			{
				nRet = jniSkinColorDetect( pbyColorImage, pFaceRect, nImageWidth, nImageHeight, 
											nImageFormat, pfSkinColorProbHist );
				
			} catch(Throwable e){
				e.printStackTrace();
			}
		}			
		
		return nRet;
		
	}


	/**
	input:	null
	out:	int
	*/
	public int THIDUnInitSkinColorDectSDK()
	{
		// Returns -8 without calling native code when neither library loaded.
		int nRet = -8;
		
		if (isSoLoaded)
		{
			try
			{
				nRet = jniUninitSkinColorDetect();
				
			} catch(Throwable e){
				e.printStackTrace();
			}
		}		
		
		return nRet;
	}		
	
	
}
