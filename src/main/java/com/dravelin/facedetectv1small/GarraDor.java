/*
 * Wraps a native face tracking and liveness library behind Java types and enums. The static block
 * loads two native libraries, and callers then init with the picture size, which also starts one
 * background 3D worker thread. For each frame, callers track faces and pass the face boxes to the
 * 2D, skin colour or 3D liveness call. Each of these packs the boxes into an int array in the
 * native layout and maps the native state code back to THIDMovementLiveState. The 3D call wakes
 * the worker through a shared one-permit semaphore, and uninit stops and joins the worker before
 * releasing the native SDK.
 */
package com.dravelin.facedetectv1small;

import java.util.concurrent.Semaphore;

public class GarraDor
{
	private final static String TAG = "GarraDor";
	/**
	 * Only the init method checks this flag; the other wrappers call native methods directly, so a
	 * missing library shows up as a caught Throwable and the method returns -8.
	 */
	private static boolean      isSoLoaded = false;
	
	/**图像格式*/
	private final static int IMAGE_FORMAT_BGR	= 0; 
	private final static int IMAGE_FORMAT_RGB	= 1;  

	static
	{
		try
		{
			// Each load failure is swallowed so that loading the class never fails; the flag is
			// true if either library loads.
			System.loadLibrary("FaceDetect");
			isSoLoaded = true;
		}catch (Throwable e){}
		
		try
		{
			System.loadLibrary("FaceGarraDor");
			isSoLoaded = true;
		}catch (Throwable e){}
	}
	
	//上协议的动作类型枚举
	public static enum THIDMovementType{
		KeepStill,     /**<请凝视屏幕 */
		ShakeHead,     /**<摇头 */
		NodHead,       /**<点头 */
		LeftShakeHead, /**<左转头 */
		RightShakeHead,/**<右转头 */
		Movement3D,	   /**<3D检测 */
		Idle,		   /**<空闲 */
		OpenMouth,	   /**<张嘴 */
		MovePhone,     /**<上下移动手机检测 */
		BlinkEye       /**<眨眼 */
	};	
	/**
	 * Indexed by THIDMovementType ordinal, for example ShakeHead (1) gives the second entry.
	 */
	public final static String[] methodInfos_CN = 
	{
	"请凝视屏幕", "请摇头", "请点头", "请向左转", "请向右转", "3D检测", "空闲", "张嘴","上下动手机","眨眼"
	};		
	
	/**活体检测结果*/
	public static enum THIDMovementLiveState
	{
		NoError,			/**<无错误 */
		IsLive,				/**<活体 */
		NotLive,			/**<非活体 */
		NoFace,				/**<无人脸 */
		NotSingleFace,		/**<多张人脸 */
		MoveCloser,			/**<请靠近*/
		MoveFarther,		/**<请远离 */
		FaceDetectError,	/**<检测错误 */
		GarraDorError, 	/**<活体错误 */
		BadMovementType,	/**<动作异常 */
		BadColor,			/**<肤色异常 */
		Bad3DStructure,		/**<3D结构异常 */
		BadContinuity		/**<连续性异常 */
	};
	
	/**
	 * Parallel to THIDMovementLiveState, with one entry per constant and in the same order.
	 */
	public final static String[] StateInfos_CN = 
	{
	"无错误", "活体", "非活体", "无人脸", "多张人脸", "请靠近", "请远离", "检测错误", "活体错误", "动作异常", "肤色异常", "3D结构异常", "连续性异常"
	};
	
	
	/**人脸位置信息 */
	public static class THIDFaceTrackData
	{
		public int left			= 0;  
		public int top			= 0;
		public int right		= 0;
		public int bottom		= 0;
		public int trackID		= 0;
		public int confidence	= 0; 
	}	
	
	
	
	
	
	
	private native int jniInitGarraDorSDK(int picWidth,int picHeight,int minFaceSize,int maxDetectFrames);
	
	private native int jniSelectFaceTracking(byte[] grayRawImage, int[] faceTrackingResult , int[] faceNum);

	private native int jniGarraDorProcess(byte[] grayRawImage, int[] faceTrackingResult , int faceNum, 
							int movementType, float[] faceConfidence, int[] liveDetState);
	
	private native int jniLive3DDetectProcess(byte[] rawBGRImage, int imageFormat, int[] faceTrackingResult , int faceNum, 
							int movementType, float[] faceConfidence, int[] liveDetState);
	
	private native int jniSkinColorDetectProcess(byte[] rawBGRImage, int imageFormat, int[] faceTrackingResult , int faceNum, float[] faceConfidence, int[] liveDetState);
	
	private native int jniUnInitGarraDorSDK();
	
	
	/**
	 * Uses a fixed minimum face size of 80 and a fixed 60 max detect frames, and returns -8 when
	 * no library loaded or the native call throws.
	 */
	public int THIDInitGarraDorSDK(int picWidth, int picHeight)
	{
		int nRet = -8;
		
		int nMinFaceSize = 80;
		int nMaxDetectFrames = 60;
		
		if (isSoLoaded)
		{
			try
			{
				nRet = jniInitGarraDorSDK(picWidth, picHeight, nMinFaceSize, nMaxDetectFrames);
				
				// Starts the worker whatever jniInitGarraDorSDK returned; if the native call
				// throws, the worker is not started.
				THIDStart3DWorking();
				
			} catch(Throwable e){
				e.printStackTrace();
			}
		}
		
		return nRet;
	}
	
	
	/**
	 * Starts with one permit, so the worker's first acquire returns at once.
	 */
	private final static Semaphore semp = new Semaphore(1);
	/**多线程进行3D检测*/
	private static Face3DDetectThread face3DWorkingThread = null;
	
	/**
	 * Synchronized so that concurrent starts create only one thread.
	 */
	public synchronized static int THIDStart3DWorking()
	{
		if(face3DWorkingThread == null){
			face3DWorkingThread = new Face3DDetectThread();
			face3DWorkingThread.setProcType(true);
			face3DWorkingThread.start();
		}
		return 0;
	}
	
	public static int THIDEnd3dWorking()
	{
		if(face3DWorkingThread != null){
			face3DWorkingThread.setProcType(false);
			THIDWeakUp3DWorking();
			// The worker must have left native code before the handle is cleared, so an interrupt
			// does not end the wait; it is kept for the caller.
			boolean interrupted = false;
			while (face3DWorkingThread.isAlive()) {
				try {
					face3DWorkingThread.join();
				} catch (InterruptedException e) {
					interrupted = true;
				}
			}
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
			face3DWorkingThread = null;
		}
		return 0;
	}
	
	public static int THIDWeakUp3DWorking()
	{
		// Leaves exactly one pending permit: any existing permits are drained and a single one is
		// released, so repeated wakeups collapse into one and none cancels another.
		semp.drainPermits();
		semp.release();
		
		return 0;
	}
	
	public static class Face3DDetectThread extends Thread
	{
		/**
		 * Volatile so that setProcType(false) from another thread is seen by the loop.
		 */
		private volatile boolean m_isProcess = true;
		
		public void setProcType(boolean isProcess)
		{
			m_isProcess = isProcess;
		}
		
		@Override
		public void run() {
			
			long startTime = 0;
			long costTime = 0;
			
			// The flag is checked once per pass, so a pass already in native code finishes before
			// the thread exits.
			while (m_isProcess) {
				
				THIDMovementType MoveType = THIDMovementType.Idle;
				
				startTime = System.currentTimeMillis();
				THIDLive3DDetectProcess_Working(MoveType);
				costTime = System.currentTimeMillis() - startTime;
				
				//耗时过短时等待下一次唤醒
				if(costTime < 10){
					try {
						semp.acquire();
					} catch (InterruptedException e) {}
				}
			}
		}
	}
	
	
	

	/**
	  @brief 人脸跟踪
	  @param grayRawImage 灰度图
	  @param szFaceTrackData 跟踪的人脸索引，数组形式
	  @param faceNum 跟踪的人脸数目，数组形式，只使用第 0 个元素
 	  @return 错误号
	 */		
	public int THIDSelectFaceTracking(byte[] grayRawImage, THIDFaceTrackData[] szFaceTrackData, int[] faceNum)
	{
		int nRet = -8;
		
		try
		{
			// Native output puts face i at indices i*6+3 to i*6+8, for example face 1 has left at
			// 9 and confidence at 14; indices up to 639 fit faces 0 to 105.
			int[] faceTrackingResult = new int[640];
			nRet = jniSelectFaceTracking(grayRawImage, faceTrackingResult, faceNum);
			
			// The count comes from native through faceNum[0], so szFaceTrackData must hold that
			// many non-null entries; otherwise the catch returns the native code with a partial
			// copy.
			for(int i=0;i<faceNum[0];i++){
				szFaceTrackData[i].left 	 = faceTrackingResult[i*6+3];
				szFaceTrackData[i].top 		 = faceTrackingResult[i*6+4];
				szFaceTrackData[i].right 	 = faceTrackingResult[i*6+5];
				szFaceTrackData[i].bottom 	 = faceTrackingResult[i*6+6];
				szFaceTrackData[i].trackID 	 = faceTrackingResult[i*6+7];
				szFaceTrackData[i].confidence= faceTrackingResult[i*6+8];
			}
			
		} catch(Throwable e){
			e.printStackTrace();
		}	
		
		return nRet;
	}
	
	/**
		活体检测
		@param grayRawImage	图像数据
		@param szFaceTrackData 人脸位置数据
		@param nFaceNum	人脸数量
		@param movementType 活体动作类型
		@param fConfidence 保留
		@param liveState 检测结果
		@return 错误号
	*/
	public int THIDGarraDorProcess(byte[] grayRawImage, THIDFaceTrackData[] szFaceTrackData, int nFaceNum, 
		THIDMovementType movementType, float[] fConfidence, THIDMovementLiveState[] liveState)
	{
		int nRet = -8;
		int nmovementType = -1;
		int[] nliveState = new int[1];//保存活体状态flag
				
		//数据格式转换：人脸数据
		nmovementType = movementType.ordinal();
			// Uses the same six-ints-from-offset-3 layout with 32 ints per face, for example one
			// face gives 32 ints using indices 3 to 8, and zero faces give an empty array.
			int[] faceTrackingResult = new int[nFaceNum * 32];//数据格式同Native上协议原本的结构
			
			for(int i=0;i<nFaceNum;i++){
				faceTrackingResult[i*6+3] 	= szFaceTrackData[i].left;
				faceTrackingResult[i*6+4] 	= szFaceTrackData[i].top;
				faceTrackingResult[i*6+5] 	= szFaceTrackData[i].right;
				faceTrackingResult[i*6+6] 	= szFaceTrackData[i].bottom;
				faceTrackingResult[i*6+7] 	= szFaceTrackData[i].trackID;
				faceTrackingResult[i*6+8] 	= szFaceTrackData[i].confidence;
			}
			
			try
			{
				// Native code writes the state code into nliveState[0], which is mapped to
				// liveState[0] only after a normal return.
				nRet  = jniGarraDorProcess(grayRawImage, faceTrackingResult, nFaceNum, 
					nmovementType, fConfidence , nliveState);
				
			} catch(Throwable e){
				e.printStackTrace();
				// On failure this returns -8 and leaves liveState untouched.
				return nRet;
			}
			
			//数据格式转换：活体状态数据
		
		liveState[0] = THIDMovementLiveState.values()[ nliveState[0] ];
		
		return nRet;
	}
	
	
	/**
	 2D肤色检测交互
	 */
	public int THIDSkinColorDetectProcess(byte[] RawBGRImage, THIDFaceTrackData[] szFaceTrackData, int nFaceNum, 
		float[] fConfidence, THIDMovementLiveState[] liveState)
	{
		int nRet = -8;
		int[] nliveState = new int[1];//保存活体状态flag
				
		//数据格式转换：人脸数据
		int[] faceTrackingResult = new int[nFaceNum * 32];//数据格式同Native上协议原本的结构
		
		for(int i=0;i<nFaceNum;i++){
			faceTrackingResult[i*6+3] 	= szFaceTrackData[i].left;
			faceTrackingResult[i*6+4] 	= szFaceTrackData[i].top;
			faceTrackingResult[i*6+5] 	= szFaceTrackData[i].right;
			faceTrackingResult[i*6+6] 	= szFaceTrackData[i].bottom;
			faceTrackingResult[i*6+7] 	= szFaceTrackData[i].trackID;
			faceTrackingResult[i*6+8] 	= szFaceTrackData[i].confidence;
		}
				
		try
		{
			// The image is always described as BGR.
			nRet  = jniSkinColorDetectProcess(RawBGRImage, IMAGE_FORMAT_BGR, faceTrackingResult, nFaceNum, fConfidence , nliveState);
				
		} catch(Throwable e){
			e.printStackTrace();
			return nRet;
		}
				
		liveState[0] = THIDMovementLiveState.values()[ nliveState[0] ];
		
		return nRet;
	}
	
	
	/**
		3D活体检测
		@param RawBGRImage	图像数据
		@param szFaceTrackData 人脸位置数据
		@param nFaceNum	人脸数量
		@param movementType 活体动作类型
		@param fConfidence 保留
		@param liveState 检测结果
		@return 错误号
	*/
	public int THIDLive3DDetectProcess(byte[] RawBGRImage, THIDFaceTrackData[] szFaceTrackData, int nFaceNum, 
		THIDMovementType movementType, float[] fConfidence, THIDMovementLiveState[] liveState)
	{
		int nRet = -8;
		int nmovementType = -1;
		int[] nliveState = new int[1];//保存活体状态flag
				
		//数据格式转换：人脸数据
		nmovementType = movementType.ordinal();
		int[] faceTrackingResult = new int[nFaceNum * 32];//数据格式同Native上协议原本的结构
			
		for(int i=0;i<nFaceNum;i++){
			faceTrackingResult[i*6+3] 	= szFaceTrackData[i].left;
			faceTrackingResult[i*6+4] 	= szFaceTrackData[i].top;
			faceTrackingResult[i*6+5] 	= szFaceTrackData[i].right;
			faceTrackingResult[i*6+6] 	= szFaceTrackData[i].bottom;
			faceTrackingResult[i*6+7] 	= szFaceTrackData[i].trackID;
			faceTrackingResult[i*6+8] 	= szFaceTrackData[i].confidence;
		}
				
		try
		{
			// The image format is fixed to BGR, and the movement type is sent as its ordinal.
			nRet  = jniLive3DDetectProcess(RawBGRImage, IMAGE_FORMAT_BGR, faceTrackingResult, nFaceNum, 
					nmovementType, fConfidence , nliveState);
				
		} catch(Throwable e){
			e.printStackTrace();
			return nRet;
		}
				
			//数据格式转换：活体状态数据
				
		liveState[0] = THIDMovementLiveState.values()[ nliveState[0] ];
		
		// Wakes the worker after every 3D frame so that it runs another pass.
		THIDWeakUp3DWorking();
		
		return nRet;
	}	
	
	
	/**
	 * Static so that the worker thread can call it without an instance; the worker always passes
	 * Idle.
	 */
	public static int THIDLive3DDetectProcess_Working(THIDMovementType movementType)
	{
		int nRet = -8;
		int nmovementType = movementType.ordinal();
		
		try
		{
			nRet  = jniLive3DDetectWorking(nmovementType);
				
		} catch(Throwable e){
			e.printStackTrace();
		}
		
		return nRet;
	}
	private static native int jniLive3DDetectWorking(int movementType);
	

	
	
	
	
	public int THIDUnInitGarraDorSDK()
	{
		int nRet = -8;
		
		try
		{
			// The worker is joined first so that it is out of native code before the SDK is
			// released.
			THIDEnd3dWorking();
			
			nRet = jniUnInitGarraDorSDK();
			
		} catch(Throwable e){
			e.printStackTrace();
		}		
		
		return nRet;
	}
	
}
