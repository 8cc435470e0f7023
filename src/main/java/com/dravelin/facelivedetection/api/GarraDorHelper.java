/*
 * Wraps native face detection, lighting measurement and liveness detection behind static methods
 * and listener slots for a camera-driven liveness flow. initSdk must run first: it creates the
 * detectors and the wrapper, fills the shared rect and point buffers, and configures the wrapper
 * with the first entry of the action array. Each camera frame then goes to startGarraDor, which
 * passes it to the wrapper and turns the returned state into one callback. It debounces with the
 * noFaceNum and multiFaceNum counters and reports a pass once through the isActioned latch. The
 * qualityCheckForGuide overloads check that a detected face sits inside a guide rectangle and is
 * lit well enough, and they count consecutive good frames in guidePassNum until a threshold fires
 * the success callback. All state lives in static fields with no locking.
 */
package com.dravelin.facelivedetection.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;

import com.dravelin.FaceSDK.FaceGarraDor;
import com.dravelin.facedetectv1small.FaceDetect;
import com.dravelin.facedetectv1small.IllumineDetect;
import com.dravelin.facedetectv1small.GarraDor;
import com.dravelin.matching.UvcInputAPI;
import com.garrador.data.ValueUtils;
import com.garrador.utils.FileUtils;
import com.garrador.utils.LogUtil;

import java.io.File;
import java.nio.ByteBuffer;

public class GarraDorHelper {
	/**
	 * Created lazily by initSdk and reused afterwards; startGarraDor returns early while it is
	 * still null.
	 */
	private static FaceGarraDorWrapper mFaceGarraDorWrapper;
	/**
	 * Cleared to 0 when startGarraDor reports a pass; otherwise changed only through its
	 * accessors.
	 */
	private static int fps;
	/**
	 * Starts at 10, the same value startGarraDor stores after a pass; 10 matches none of the
	 * ACTION_ constants, so the gaze shortcut cannot fire while it holds.
	 */
	private static int curActionIndex = 10;
	private static boolean hasSetMethod;
	/**
	 * Latches once a pass has been reported for the current action, so the pass callback fires at
	 * most once until garraDorSetMethod or initSdk clears it.
	 */
	private static boolean isActioned;

	/**
	 * Listener slots stay null until an instance setter fills them, and every dispatch checks for
	 * null, so an unset slot silently drops that result.
	 */
	private static BadMovementCallback badMovementCallback = null;
	private static NotSingleFaceCallback notSingleFaceCallback = null;
	private static NoFaceCallBack noFaceCallback = null;
	private static BadColorCallback badColorCallback = null;
	private static Bad3DStructureCallback bad3dStructureCallback = null;
	private static BadContinuityCallback badContinuityCallback = null;
	private static NotLiveCallback notLiveCallback = null;
	private static GarraDorPassCallback garraDorPassCallback = null;
	private static QualityCheckValidCallback qualityCheckValidCallback = null;
	private static UnderExposureCallback underExposureCallback = null;
	private static OverExposureCallback overExposureCallback = null;
	private static QualityCheckFailCallback qualityCheckFailCallback = null;
	private static QualityCheckSucessCallback qualityCheckSucessCallback = null;
	/**
	 * Shared output buffers handed to liveDetecting on every frame; their elements are only
	 * allocated by initSdk.
	 */
	private static PointF point[] = new PointF[10];
	/**
	 * Also exposed through getRect; the UVC overload of qualityCheckForGuide replaces this
	 * ten-element array with a new twenty-element one.
	 */
	private static FaceDetect.THIDFaceRect rect[] = new FaceDetect.THIDFaceRect[10];
	/**
	 * When true and the current action is ACTION_GAZE, startGarraDor treats a one-face frame as a
	 * pass even without an IsLive state.
	 */
	private static boolean gazeSucceed = false;
	/**
	 * Counts no-face frames until a single-face frame or a fired callback resets it; multiFaceNum
	 * works the same way for multi-face frames.
	 */
	private static int noFaceNum = 0;
	private static int multiFaceNum = 0;
	/**
	 * Created once, together with mIllumineDetect, on the first initSdk call; most methods below
	 * use them without a null check, so they depend on initSdk having run.
	 */
	private static FaceDetect mFaceDetect;
	private static IllumineDetect mIllumineDetect;
	/**
	 * Holds the face count from the last run of the deprecated guide check.
	 */
	private static int faceNum = 0;
	/**
	 * Number of consecutive good guide frames; any failing frame, reaching the threshold, or
	 * resetGuideCount sets it back to 0.
	 */
	private static int guidePassNum = 0;
	/**
	 * The caller's action order from initSdk; only the first entry is used in this class.
	 */
	private static int[] positions = new int[]{0, 1, 2};
	/**
	 * Action codes passed to garraDorSetMethod and initSdk; ACTION_IDLE closes the pass latch, and
	 * ACTION_GAZE enables the gazeSucceed shortcut.
	 */
	public final static int ACTION_GAZE = 0;
	public final static int ACTION_SHAKE = 1;
	public final static int ACTION_NOD = 2;
	public final static int ACTION_LEFT = 3;
	public final static int ACTION_RIGHT = 4;
	public final static int ACTION_3DDECT_IN_MOVE = 5;
	public final static int ACTION_IDLE = 6;
	public final static int ACTION_OPENMOUTH  = 7;
	public final static int ACTION_BLINK  = 9;


    public static int getFaceNum() {
	       return GarraDorHelper.faceNum;
    }

	private static final String TAG = GarraDorHelper.class.getSimpleName() ;
	
	public static int getCurActionIndex() {
		return curActionIndex;
	}

	public static void setCurActionIndex(int curActionIndex) {
		GarraDorHelper.curActionIndex = curActionIndex;
	}

	public static boolean isHasSetMethod() {
		return hasSetMethod;
	}

	public static void setHasSetMethod(boolean hasSetMethod) {
		GarraDorHelper.hasSetMethod = hasSetMethod;
	}

	public static FaceGarraDorWrapper getmFaceGarraDorWrapper() {
		return mFaceGarraDorWrapper;
	}

	public static void setmFaceGarraDorWrapper(
			FaceGarraDorWrapper mFaceGarraDorWrapper) {
		GarraDorHelper.mFaceGarraDorWrapper = mFaceGarraDorWrapper;
	}

	/**
	 * 初始化活检
	 * @param aContext application context
	 * @param actions initialized all the live detection actions 
	 * @return  the result code of garraDorInit
	 */
	public static int initSdk(Context aContext, int[] actions) {
		// Keeps the caller's array reference, so later changes the caller makes to that array show
		// up here; an empty array fails at positions[0].
		positions = actions;
		for (int i = 0; i < positions.length; i++) {
			LogUtil.i(TAG, "48 positions[" + i + "] = " + positions[i]);
		}
		// Fresh buffer objects are allocated on every call, replacing whatever liveDetecting
		// filled before.
		for(int i=0;i<point.length;i++){
			point[i] = new PointF();
		}
		for(int i=0;i<rect.length;i++){
			rect[i] = new FaceDetect.THIDFaceRect();
		}
		
		// The detectors are built and initialised only the first time; later initSdk calls reuse
		// them without re-running their init methods.
		if (mFaceDetect == null) {
			mFaceDetect = new FaceDetect();
			mFaceDetect.THIDInitFaceDetect();
			mIllumineDetect = new IllumineDetect();
			mIllumineDetect.THIDInitIllumineDetect();
		}

		if (mFaceGarraDorWrapper == null) {
			mFaceGarraDorWrapper = new FaceGarraDorWrapper();
		}
		
		FaceGarraDorWrapper.GarraDorParamStruct paramData = new FaceGarraDorWrapper.GarraDorParamStruct();

		// The wrapper is told to expect fixed 480 by 640 frames, the same bounds that
		// getFaceCutImage and the UVC overload use.
		paramData.imageWidth = 480;
		paramData.imageHeight = 640;
		paramData.ProcessMaxFrames = ValueUtils.getProcessMaxFrames();
		paramData.MaxEyeDis = ValueUtils.getMaxEyeDis();
		// The first action goes to garraDorInit through a one-element array, and params[0] is read
		// back from that array after the call.
		int[] methodIdx = new int[1];
		methodIdx[0] = positions[0];
		LogUtil.i(TAG, "GarraDorHelperNew---第一个动作--" +methodIdx[0]);
		// Re-arms the pass latch so the new session can report a pass.
		isActioned=false;
		int nRet = mFaceGarraDorWrapper.garraDorInit(aContext, paramData, methodIdx);
		// Parameter layout for the reset call: [0] is the action, [1] to [4] come from ValueUtils,
		// [5] is 10, and the rest stay 0. The method returns the init code, not the reset result.
		int[] params = new int[10];
		params[0] = methodIdx[0];
		params[1] = ValueUtils.getCurProcessMaxNum();
		params[2] = ValueUtils.getFrameScale();
		params[3] = ValueUtils.getActiveMovementScale();
		params[4] = ValueUtils.getUnActiveMovementScale();
		params[5] = 10;
		mFaceGarraDorWrapper.garraDorResetMethod(params);
		return nRet;
	}

	@Deprecated
	public static void unInitSdk() {
	}


	
	/**
	 * garraDor
	 *
	 */
	public static void startGarraDor(final byte[] data,final GarraDorHelperNewCallback callback) {
		// Analyses one camera frame and reports through the registered callbacks. The
		// GarraDorHelperNewCallback argument is never invoked.
		FaceGarraDorWrapper.RetValueFromAlgo result = new FaceGarraDorWrapper.RetValueFromAlgo();
		// Without a prior initSdk call every frame is dropped here, with only a debug log.
		if(mFaceGarraDorWrapper == null){
			Log.d(TAG , "startGarraDor(), mFaceGarraDorWrapper is null") ;
			return;
		}
		// Fills result together with the shared rect and point buffers.
		mFaceGarraDorWrapper.liveDetecting(data, result, rect, point);
		// The action index is read before dispatch, because a pass below overwrites it with 10.
		int curIndex = GarraDorHelper.getCurActionIndex();
		
		// Debounce: if getNoFaceNum returns 3, the first three no-face frames return silently, and
		// the fourth fires the callback and resets the counter, provided interruption is enabled.
		// With interruption disabled the counter keeps rising and nothing is reported.
		if(GarraDor.THIDMovementLiveState.NoFace == result.movementLiveState){
			noFaceNum++;
			if(noFaceNum <= ValueUtils.getNoFaceNum()){
				return;
			}
			if(!ValueUtils.isNoFaceInterrupted())
				return;
			Log.e("result", "活检不通过，无人脸");
			if(null != noFaceCallback){
				noFaceCallback.onNoFaceResult();
			}
			noFaceNum = 0;
			return;
		}
		
		// Same debounce for the multi-face state, using its own counter and thresholds.
		if(GarraDor.THIDMovementLiveState.NotSingleFace == result.movementLiveState){
			multiFaceNum++;
			if(multiFaceNum <= ValueUtils.getMultiFaceNum()){
				return;
			}
			
			if(!ValueUtils.isMultiFaceInterrupted())
				return;
			Log.e("result", "活检不通过，多人脸");
			if(null != notSingleFaceCallback){
				notSingleFaceCallback.onNotSingleFaceResult();
			}
			multiFaceNum = 0;
			return;
		}
		// Every remaining path needs exactly one face; other frames return without touching the
		// counters.
		if(1 != result.faceNum){
			return;
		}
		// Only a single-face frame clears both counters, so the no-face and multi-face thresholds
		// count frames since the last such frame.
		noFaceNum = 0;
		multiFaceNum = 0;
		// A pass comes either from the native IsLive state or from the gaze shortcut. The latch
		// lets the pass callback fire once, and latched frames still return here, so no failure
		// callbacks follow a pass.
		if(GarraDor.THIDMovementLiveState.IsLive == result.movementLiveState || (curIndex == ACTION_GAZE && gazeSucceed)){
			if(!isActioned){
				isActioned = true;
				Log.e("result", "活检通过");
				Log.e("gaze", "活检通过   gazeSucceed = "+gazeSucceed+" , ACTION_GAZE = "+ACTION_GAZE);
				fps = 0;
       		    // Storing 10 switches off the gaze shortcut for later frames until
       		    // garraDorSetMethod chooses a new action.
       		    GarraDorHelper.setCurActionIndex(10);
       		    FileUtils.setTmpIndex(0);
       		if(null != garraDorPassCallback){
       			garraDorPassCallback.onGarraDorPass();
       		}
			}
			return;
		}
		// Each failure state maps to one callback. FaceDetectError, BadMovementType and
		// GarraDorError share the bad-movement callback, and any other state reports nothing.
		if(GarraDor.THIDMovementLiveState.Bad3DStructure == result.movementLiveState){
			Log.e("result", "活检不通过，3d检测失败");
			if(null != bad3dStructureCallback){
				bad3dStructureCallback.onBad3DStructureResult();
			}
		}else if(GarraDor.THIDMovementLiveState.BadColor == result.movementLiveState){
			Log.e("result", "活检不通过，肤色检测失败");
			if(null != badColorCallback){
				badColorCallback.onBadColorResult();
			}
		}else if(GarraDor.THIDMovementLiveState.BadContinuity == result.movementLiveState){
			Log.e("result", "活检不通过，连续性检测失败");
			if(null != badContinuityCallback){
				badContinuityCallback.onBadContinuityResult();
			}
		}else if(GarraDor.THIDMovementLiveState.NotLive == result.movementLiveState){
			Log.e("result", "活检不通过，非活体");
			if(null != notLiveCallback){
				notLiveCallback.onNotLiveCallback();
			}
		}else if(GarraDor.THIDMovementLiveState.FaceDetectError == result.movementLiveState 
				|| GarraDor.THIDMovementLiveState.BadMovementType == result.movementLiveState
				|| GarraDor.THIDMovementLiveState.GarraDorError == result.movementLiveState){
			Log.e("result", "活检不通过，互斥动作 result.movementLiveState = " +result.movementLiveState.ordinal());
			if(null != badMovementCallback){
				badMovementCallback.onBadMovementTypeResult();
			}
		}
		
	}

	/**
	 * Returns the shared array itself, so its contents change with every liveDetecting call.
	 */
	public static FaceDetect.THIDFaceRect[] getRect() {
		return rect;
	}

	@Deprecated
	public static void qualityCheckForGuide(final byte[] data,FaceDetect.THIDFaceRect guideTHIDFaceRect, final QualityCheckCallback callback) {
		// The frame is saved through FileUtils as 0.jpg in the cache directory and decoded back.
		// If decoding fails the method returns without deleting that file.
		FileUtils.setmSaveBitmapIndex(0);
		FileUtils.savePicByBlur(data, mFileCallback);
		Bitmap bitmap=BitmapFactory.decodeFile(FileUtils.getCachePath()+File.separator+0+ ".jpg");
		if(null == bitmap){
            return;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        byte[] mGrayFrame = bitmapToGrayByteArray(bitmap, width, height);
        System.gc();
		// Detection covers the whole image, accepts faces from 40 px up to the image width, and
		// returns up to 20 faces; faceNum[0] is primed with that capacity.
		Rect detectROI = new Rect();
        detectROI.left = 0;
        detectROI.top = 0;
        detectROI.right = width;
        detectROI.bottom = height;
        int nMinFaceSize = 40;
        int nMaxFaceSize = width;
        int[] faceNum = new int[1];
        int maxFaceNum = 20;
        faceNum[0] = maxFaceNum;
        FaceDetect.THIDFaceRect[] FaceRect = new FaceDetect.THIDFaceRect[maxFaceNum];
        for (int i = 0; i < maxFaceNum; i++) {
            FaceRect[i] = new FaceDetect.THIDFaceRect();
        }
		int nRet  = mFaceDetect.THIDFaceDetectVer(1, mGrayFrame, width, height, detectROI, nMinFaceSize, nMaxFaceSize, FaceRect, faceNum);
		GarraDorHelper.faceNum = faceNum[0];
		LogUtil.i(TAG, "233 faceNum[0] = "+faceNum[0]);
		if(faceNum[0]>0){
			// The face box is mirrored horizontally before the containment test. For example, with
			// width 480 a face from 100 to 260 becomes 220 to 380, while top and bottom are
			// compared unmirrored.
			int left = width-FaceRect[0].right;
			int right= width-FaceRect[0].left;
			LogUtil.i(TAG,"198 left= "+left+" right =  "+right );
			if(!(guideTHIDFaceRect.left <= left && guideTHIDFaceRect.top <= FaceRect[0].top &&
					guideTHIDFaceRect.right >= right && guideTHIDFaceRect.bottom >= FaceRect[0].bottom)){
				guidePassNum =0;
				Log.e("result", "引导不通过，矩形框不在指定范围内");
				if(null != qualityCheckFailCallback)
					qualityCheckFailCallback.onQualityCheckFail();
			}else{
            // Lighting is measured on a face crop of the saved file; if no face is found there the
            // method returns early and the cache file stays.
            Bitmap bitmapLight=getCuttedBitmap(FileUtils.getCachePath()+File.separator+0+ ".jpg");
            if(bitmapLight==null){
                return;
            }
           
            int width1 = bitmapLight.getWidth();
            int height1 = bitmapLight.getHeight();
            byte[] grayFrameLight = bitmapToGrayByteArray(bitmapLight, width1, height1);
            System.gc();
            float[] brightMean = new float[1];// 平均
            float[] brightStd = new float[1];// 方差
            float[] overExposure = new float[1];// 过曝
            float[] underExposure = new float[1];// 欠曝
            mIllumineDetect.THIDIllumineDetect(grayFrameLight, width1,height1, brightMean, brightStd, overExposure, underExposure);
            LogUtil.i(TAG, "平均=" + brightMean[0] + " 方差=" + brightStd[0]+ " 过曝=" + overExposure[0] + " 欠曝=" + underExposure[0]);
            // On one specific device model string the under-exposure limits are looser: the
            // minimum mean drops by 10 and the under-exposure limit rises by 0.1. In both branches
            // under-exposure is checked before over-exposure.
            if(!Build.MODEL.equals("MX4")){
				
				if(brightMean[0] < ValueUtils.getThresholdBrightMeanMin() 
            			|| underExposure[0] > ValueUtils.getThresholdUnderExposure()){
            		guidePassNum =0;
            		if(null != underExposureCallback)
            			underExposureCallback.onUnderExposure();
            	}else if(brightMean[0] > ValueUtils.getThresholdBrightMeanMax() 
                		|| overExposure[0] > ValueUtils.getThresholdOverExposure()){
                		guidePassNum =0;
                		if(null != overExposureCallback)
                			overExposureCallback.onOverExposure();
                }else{
                	if(null != qualityCheckValidCallback)
                		qualityCheckValidCallback.onQualityCheckValid();
                	guidePassNum++;
                }
			}else{//特殊机型用的
				if((brightMean[0] < ValueUtils.getThresholdBrightMeanMin() - 10) 
            			|| underExposure[0] > ValueUtils.getThresholdUnderExposure()+0.1){
            		guidePassNum =0;
            		if(null != underExposureCallback)
            			underExposureCallback.onUnderExposure();
            	}else if(brightMean[0] > ValueUtils.getThresholdBrightMeanMax() 
                		|| overExposure[0] > ValueUtils.getThresholdOverExposure()){
                		guidePassNum =0;
                		if(null != overExposureCallback)
                			overExposureCallback.onOverExposure();
                }else{
                	if(null != qualityCheckValidCallback)
                		qualityCheckValidCallback.onQualityCheckValid();
                	guidePassNum++;
                }
			}
            
            // With a threshold of 3, the third consecutive valid frame fires success and the count
            // restarts at 0.
            if(guidePassNum >= ValueUtils.getThresholdFacesNum()){
            	guidePassNum=0;
            	Log.e("result", "引导通过");
            	if(null != qualityCheckSucessCallback)
            		qualityCheckSucessCallback.onQualityCheckSucess();
            }
			}
		}else{
			guidePassNum = 0;
			Log.e("result", "引导不通过，无人脸");
			if(null != qualityCheckFailCallback)
				qualityCheckFailCallback.onQualityCheckFail();
		}
		
		LogUtil.i(TAG,"198 rect[0].left = "+ FaceRect[0].left+" rect[0].top = "+ FaceRect[0].top+
				" rect[0].right = "+ FaceRect[0].right+" rect[0].bottom = "+FaceRect[0].bottom+"faceDetectSDK nRet="+nRet+" FaceNum="+faceNum[0] );
		// Frees the decoded frame and deletes the cache file so the next call starts clean.
		bitmap.recycle();
        bitmap=null;
        mGrayFrame=null;
        System.gc();
        
      //删除数据
		FileUtils.setmSaveBitmapIndex(0);
		FileUtils.deleteFile(FileUtils.getCachePath(), 0 + ".jpg");
		
		LogUtil.i(TAG,"198 guideTHIDFaceRect.left = "+ guideTHIDFaceRect.left+" guideTHIDFaceRect.top = "+ guideTHIDFaceRect.top+
				" guideTHIDFaceRect.right = "+ guideTHIDFaceRect.right+" guideTHIDFaceRect.bottom = "+guideTHIDFaceRect.bottom );
	}

	// for UVC camera
	public static FaceDetect.THIDFaceQualityScore qualityCheckForGuide(FaceDetect.THIDFaceRect guideTHIDFaceRect, byte[] mbyte, boolean doCallback) {

		// The UVC path assumes fixed 480 by 640 frames.
		int height = 640;
		int width = 480;
		byte[] bNV21 = null;

		// The frame is converted into a FileUtils-provided buffer only when the native UVC library
		// has been loaded.
		if(UvcInputAPI.isSoLoaded) {
			bNV21 = FileUtils.getByteForUVCYuvtoRgb();
			UvcInputAPI.UVCYuvtoRgb(width, height, mbyte, bNV21);
		}

		byte[] truncGrayFrame =  new byte[width*height];

		//UVC数据转灰度
		mFaceDetect.ARGBtoGray(bNV21, truncGrayFrame, width, height);

		//活检
		FaceGarraDorWrapper.RetValueFromAlgo result = new FaceGarraDorWrapper.RetValueFromAlgo();
		// Liveness runs on the raw frame; only its BadContinuity state is used below.
		mFaceGarraDorWrapper.liveDetecting(mbyte, result, rect, point);

		bNV21 = null;

		//人脸检测
		Rect detectROI = new Rect();
		detectROI.left = 0;
		detectROI.top = 0;
		detectROI.right = width;
		detectROI.bottom = height;
		int nMinFaceSize = 40;
		int nMaxFaceSize = width;
		int[] faceNum = new int[1];
		int maxFaceNum = 20;
		faceNum[0] = maxFaceNum;
		// Replaces the shared rect array, so getRect callers and later startGarraDor calls get
		// this twenty-element array.
		rect = new FaceDetect.THIDFaceRect[maxFaceNum];
		for (int i = 0; i < maxFaceNum; i++) {
			rect[i] = new FaceDetect.THIDFaceRect();
		}
		mFaceDetect.THIDFaceDetectVer(1, truncGrayFrame, width, height, detectROI, nMinFaceSize, nMaxFaceSize, rect, faceNum);

		//画质评分
		FaceDetect.THIDFaceQualityScore mTHIDFaceQualityScore = new FaceDetect.THIDFaceQualityScore();
		// The quality score uses the first rectangle even when detection found no face.
		int[] FaceRet = {rect[0].left, rect[0].top, rect[0].right, rect[0].bottom};
		mFaceDetect.THIDGetFaceQualityFast(truncGrayFrame, FaceRet, mTHIDFaceQualityScore,width,height);
		// With doCallback false the score comes back without touching guidePassNum or any
		// listener.
		if (!doCallback) {
			return mTHIDFaceQualityScore;
		}
		// No face or a BadContinuity state counts as a failed guide frame and returns null.
		if(faceNum[0] <= 0 || GarraDor.THIDMovementLiveState.BadContinuity == result.movementLiveState){
			guidePassNum = 0;
			Log.e("result", "引导不通过，无人脸");
			if(null != qualityCheckFailCallback)
				qualityCheckFailCallback.onQualityCheckFail();
			return null;
		}
		// Same mirrored containment test as the deprecated overload.
		int left = width - rect[0].right;
		int right = width - rect[0].left;
		if(guideTHIDFaceRect.left <= left && guideTHIDFaceRect.top <= rect[0].top &&
				guideTHIDFaceRect.right >= right && guideTHIDFaceRect.bottom >= rect[0].bottom){
			// Here lighting is judged only by a positive brightMean: a positive value counts as
			// valid, and anything else resets the count and reports under-exposure.
			if(mTHIDFaceQualityScore.brightMean > 0){
				if (null != qualityCheckValidCallback)
					qualityCheckValidCallback.onQualityCheckValid();
				guidePassNum++;
			} else {
				guidePassNum = 0;
				if (null != underExposureCallback)
					underExposureCallback.onUnderExposure();
			}
			if(guidePassNum >= ValueUtils.getThresholdFacesNum()){
				guidePassNum=0;
				Log.e("result", "引导通过");
				if(null != qualityCheckSucessCallback)
					qualityCheckSucessCallback.onQualityCheckSucess();
			}
			return mTHIDFaceQualityScore;
		}else{
			guidePassNum =0;
			Log.e("result", "引导不通过，矩形框不在指定范围内");
			if(null != qualityCheckFailCallback)
				qualityCheckFailCallback.onQualityCheckFail();
			return null;
		}
	}
	@Deprecated
	public static int qualityCheck( final QualityCheckCallback callback) {
		int nRet=0;
		// Loads the stored best picture; a missing file returns 0, and otherwise the detected face
		// count is returned.
		Bitmap bitmap=FileUtils.getBitmapByPathAndScale(FileUtils.getBestPicPathForSdcard(),1);
		if(bitmap==null){
			return 0;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		byte[] mGrayFrame = bitmapToGrayByteArray(bitmap,width,height);// 灰度图像
		System.gc();
		// 人脸检测
		Rect detectROI = new Rect();
        detectROI.left = 0;
        detectROI.top = 0;
        detectROI.right = width;
        detectROI.bottom = height;
        int nMinFaceSize = 40;
        int nMaxFaceSize = width;
        int[] faceNum = new int[1];
        int maxFaceNum = 20;
        faceNum[0] = maxFaceNum;
        FaceDetect.THIDFaceRect[] FaceRect = new FaceDetect.THIDFaceRect[maxFaceNum];
        for (int i = 0; i < maxFaceNum; i++) {
            FaceRect[i] = new FaceDetect.THIDFaceRect();
        }
		nRet  = mFaceDetect.THIDFaceDetectVer(1, mGrayFrame, width, height, detectROI, nMinFaceSize, nMaxFaceSize, FaceRect, faceNum);
		LogUtil.i(TAG, "197 faceDetectSDK nRet=" + nRet +"FaceNum="+faceNum+" rect[0].left = "+ FaceRect[0].left+" rect[0].top = "+ FaceRect[0].top+
				" rect[0].right = "+ FaceRect[0].right+" rect[0].bottom = "+FaceRect[0].bottom);
		if(faceNum[0]>0){
			float[] brightMean = new float[1];// 平均
			float[] brightStd = new float[1];// 方差
			float[] overExposure = new float[1];// 过曝
			float[] underExposure = new float[1];// 欠曝
			// 剪影
			Bitmap dealedBitmap = null;
			// ValueUtils decides whether lighting is measured on a face crop or on the whole
			// picture.
			if (ValueUtils.isCuttable()) {
				dealedBitmap = FileUtils.getCutImage(
						FileUtils.getBestPicPathForSdcard(), FaceRect[0]);
			} else {
				dealedBitmap = FileUtils.getBitmapByPathAndScale(
						FileUtils.getBestPicPathForSdcard(), 1);
			}
			int width1 = dealedBitmap.getWidth();
            int height1 = dealedBitmap.getHeight();
            mGrayFrame = bitmapToGrayByteArray(dealedBitmap, width1, height1);
            mIllumineDetect.THIDIllumineDetect(mGrayFrame, width1,height1, brightMean,
					brightStd, overExposure, underExposure);
			LogUtil.i(TAG, "平均=" + brightMean[0] + "方差=" + brightStd[0]
					+ "\n" + "过曝=" + overExposure[0] + " 欠曝=" + underExposure[0]);
			
			// 取出RGB数据（去掉alpha通道）
			ByteBuffer ByteBufferForSkin = ByteBuffer.allocate(width*height*4);
			bitmap.copyPixelsToBuffer(ByteBufferForSkin);
			byte[] truncRGBFrame = new byte[width*height*3];
			for (int j = 0; j < width*height; j++) {
				System.arraycopy(ByteBufferForSkin.array(), 4*j, truncRGBFrame, 3*j, 3);
			}
			float []SkinColorProbHist = new float[100];
			dealedBitmap.recycle();
			dealedBitmap = null;
		}
		
		//收尾
		bitmap.recycle();
		bitmap=null;
		mGrayFrame=null;
		System.gc();
		return faceNum[0];
	}
	/**
	 * detect an face from input bitmap ,do face cutting
	 * @param path path of the source image
	 * @return the cut face bitmap, or null if no face was found
	 */
	public static Bitmap getCuttedBitmap(String path) {
		// Returns null when the path cannot be decoded or when no face is found.
		Bitmap bmp = FileUtils.getBitmapByPath(path);
		if (bmp == null) {
			return null;
		}
		Bitmap dealedBitmap  = null;
		int width = bmp.getWidth();
		int height = bmp.getHeight();

		//bitmap转灰度图像
        byte[] grayFrame = bitmapToGrayByteArray(bmp, width, height);
        // In debug mode the gray frame is also written to a fixed sdcard path.
        if(ValueUtils.isDebug())
            FileUtils.saveImageByByteAndPath(grayFrame, "/sdcard/raw_pic");

        // 人脸检测
        Rect detectROI = new Rect();
        detectROI.left = 0;
        detectROI.top = 0;
        detectROI.right = width;
        detectROI.bottom = height;
        int nMinFaceSize = 40;
        int nMaxFaceSize = width;
        int[] faceNum = new int[1];
        int maxFaceNum = 20;
        faceNum[0] = maxFaceNum;
        FaceDetect.THIDFaceRect[] FaceRect = new FaceDetect.THIDFaceRect[maxFaceNum];
        for (int i = 0; i < maxFaceNum; i++) {
            FaceRect[i] = new FaceDetect.THIDFaceRect();
        }
        mFaceDetect.THIDFaceDetectVer(1, grayFrame, width, height, detectROI, nMinFaceSize, nMaxFaceSize, FaceRect, faceNum);
		
		// 扣脸 剪影
		if (faceNum[0] > 0) {
		    LogUtil.i(TAG," +++ 341 ++++ faceNum[0] = "+faceNum[0]);
			// The crop is built by FileUtils from the first detected rectangle, read again from
			// the file path.
			dealedBitmap= FileUtils.getCutImage(path, FaceRect[0]);
			if(ValueUtils.isDebug()){
				FileUtils.bitmapToJpeg(dealedBitmap, "/sdcard/Pictures/"	+ "1.jpg");
			}
		}
		// Frees the source bitmap; only the crop survives.
		bmp.recycle();
		bmp=null;
		grayFrame=null;
		FaceRect = null;
		return dealedBitmap;
	}
	/**
	 * run the live detection on the input bitmap
	 * @param bmp the input bitmap
	 * @return the live score, or 0 if the bitmap is null
	 */
	public static int garraDorForCheck(Bitmap bmp) {
		if (bmp == null) {
			return 0;
		}
		int width = bmp.getWidth();
		int height = bmp.getHeight();

		//bitmap转灰度图像
        byte[] grayFrame = bitmapToGrayByteArray(bmp, width, height);

        Rect detectROI = new Rect();
        detectROI.left = 0;
        detectROI.top = 0;
        detectROI.right = width;
        detectROI.bottom = height;
        int nMinFaceSize = 40;
        int nMaxFaceSize = width;
        int[] faceNum = new int[1];
        int maxFaceNum = 20;
        faceNum[0] = maxFaceNum;
        FaceDetect.THIDFaceRect[] FaceRect = new FaceDetect.THIDFaceRect[maxFaceNum];
        for (int i = 0; i < maxFaceNum; i++) {
            FaceRect[i] = new FaceDetect.THIDFaceRect();
        }
        
		int iLiveSrc = 1,iLiveRawType = 0, iLiveScoreRet = 0;

		// A 34-int in/out array: [0] and [1] are inputs set from the locals above, and [2]
		// receives the live score that is returned.
		int[] GarraDorResult = new int[34];  //用于存放返回结果	

		GarraDorResult[0] = iLiveSrc;  //[in]
		GarraDorResult[1] = iLiveRawType;   //[in]
		GarraDorResult[2] = iLiveScoreRet;	//[out] live score

		FaceGarraDor.jniGarraDorProcess(grayFrame, GarraDorResult);

        return GarraDorResult[2];
	}

	/**
	 * Assumes four bytes per pixel; copyPixelsToBuffer throws if the buffer is smaller than the
	 * bitmap's pixel data. The result has one byte per pixel and needs mFaceDetect from initSdk.
	 */
	private static byte[] bitmapToGrayByteArray(Bitmap mBitmap, int mWidth, int mHeight) {
		ByteBuffer tmpBuffer = ByteBuffer.allocate(mWidth * mHeight * 4);
		mBitmap.copyPixelsToBuffer(tmpBuffer);
        byte[] rgbData = tmpBuffer.array();
        byte[] grayFrame =  new byte[mWidth*mHeight];
        mFaceDetect.ARGBtoGray(rgbData, grayFrame, mWidth, mHeight);
        tmpBuffer = null;
        rgbData = null;
        System.gc();
		return grayFrame;
	}
	
	/**
	 * select what kind of action to be verified
	 */
	public static void garraDorSetMethod(int[] methodIndex) {
		// Only methodIndex[0] is read here, so a null or empty array throws.
		LogUtil.i(TAG, "328  methodIdx[0] = "+ methodIndex[0]);
		// ACTION_IDLE closes the pass latch so idle frames cannot report a pass; any other action
		// re-arms it.
		if(ACTION_IDLE == methodIndex[0]){
			isActioned = true;
		}else{
			isActioned = false;
		}
		// The index is stored even when the wrapper is null, so startGarraDor's gaze shortcut
		// follows it either way.
		setCurActionIndex(methodIndex[0]);
		if(mFaceGarraDorWrapper != null)
			mFaceGarraDorWrapper.garraDorSetMethod(methodIndex);
		else{
			LogUtil.i(TAG, "mFaceGarraDorWrapper is null");
		}
			
	}

	public static int getFps() {
		return fps;
	}

	public static void setFps(int fps) {
		GarraDorHelper.fps = fps;
	}

	/**
	 * Type of startGarraDor's last parameter.
	 */
	public interface GarraDorHelperNewCallback {

		void onResult(int resultCode, Object mError);

		void onResult(int resultCode);
	}

	/**
	 * Type of the parameter accepted by the deprecated quality checks.
	 */
	public interface QualityCheckCallback {

		void onResult();

		void onResult(int mFaceNum);
	}
	
	/**
	 * Each single-method listener interface below matches one static slot, which startGarraDor or
	 * the guide checks fire.
	 */
	public static interface NoFaceCallBack{
		public void onNoFaceResult();
	}
	
	public static interface NotSingleFaceCallback {
		public void onNotSingleFaceResult();
	}
	
	public static interface BadMovementCallback {
		public void onBadMovementTypeResult();
	}
	
	public static interface BadColorCallback {
		public void onBadColorResult();
	}
	
	public static interface Bad3DStructureCallback {
		public void onBad3DStructureResult();
	}
	
	public static interface BadContinuityCallback {
		public void onBadContinuityResult();
	}
	
	public static interface NotLiveCallback{
		public void onNotLiveCallback();
	}
	
	public static interface GarraDorPassCallback{
		public void onGarraDorPass();
	}

	public static interface QualityCheckValidCallback{
		public void onQualityCheckValid();
	}
	
	public static interface UnderExposureCallback{
		public void onUnderExposure();
	}
	
	public static interface OverExposureCallback{
		public void onOverExposure();
	}
	
	public static interface QualityCheckFailCallback{
		public void onQualityCheckFail();
	}
	
	public static interface QualityCheckSucessCallback{
		public void onQualityCheckSucess();
	}

	/**
	 * These setters are instance methods but write static slots, so any instance replaces the
	 * single listener for all callers; passing null mutes that result.
	 */
	public void setNoFaceCallback(NoFaceCallBack noFaceCallback) {
		GarraDorHelper.noFaceCallback = noFaceCallback;
	}

	public void setNotSingleFaceCallback(NotSingleFaceCallback notSingleFaceCallback) {
		GarraDorHelper.notSingleFaceCallback = notSingleFaceCallback;
	}

	public void setBadMovementCallback(BadMovementCallback badMovementCallback) {
		GarraDorHelper.badMovementCallback = badMovementCallback;
	}

	public void setBadColorCallback(BadColorCallback badColorCallback) {
		GarraDorHelper.badColorCallback = badColorCallback;
	}

	public void setBad3dStructureCallback(Bad3DStructureCallback bad3dStructureCallback) {
		GarraDorHelper.bad3dStructureCallback = bad3dStructureCallback;
	}

	public void setBadContinuityCallback(BadContinuityCallback badContinuityCallback) {
		GarraDorHelper.badContinuityCallback = badContinuityCallback;
	}

	public void setNotLiveCallback(NotLiveCallback notLiveCallback) {
		GarraDorHelper.notLiveCallback = notLiveCallback;
	}

	public void setGarraDorPassCallback(GarraDorPassCallback garraDorPassCallback) {
		GarraDorHelper.garraDorPassCallback = garraDorPassCallback;
	}
	
	public void setUnderExposureCallback(UnderExposureCallback underExposureCallback) {
		GarraDorHelper.underExposureCallback = underExposureCallback;
	}
	
	public void setOverExposureCallback(OverExposureCallback overExposureCallback) {
		GarraDorHelper.overExposureCallback = overExposureCallback;
	}
	
	public void setQualityCheckFailCallback(QualityCheckFailCallback qualityCheckFailCallback) {
		GarraDorHelper.qualityCheckFailCallback = qualityCheckFailCallback;
	}
	
	public void setQualityCheckSucessCallback(QualityCheckSucessCallback qualityCheckSucessCallback) {
		GarraDorHelper.qualityCheckSucessCallback = qualityCheckSucessCallback;
	}

	public void setQualityCheckValidCallback(QualityCheckValidCallback qualityCheckValidCallback) {
		GarraDorHelper.qualityCheckValidCallback = qualityCheckValidCallback;
	}
	/**
	 * No-op listener passed to FileUtils.savePicByBlur.
	 */
	static FileUtils.FileCallback mFileCallback = new FileUtils.FileCallback() {

        @Override
        public void onResult() {

        }
    };
    
    /**
     * 扣脸
     * @param inputFile 最原始的图片
     * @param faceRect 人脸扣的位置
     * @return 扣出的人脸图片，参数为空时返回null
     */
    private static Bitmap getFaceCutImage(Bitmap inputFile,FaceDetect.THIDFaceRect faceRect) {
        // Enlarges the face box to 1.2 times its width and 1.5 times its height, centred and
        // shifted up 10 px. For example, box 100,200,260,400 gives 192 by 300 with top 140, bottom
        // 440, left 84 and right 276.
        if ((inputFile == null) || (faceRect == null)) {
            return null;
        }
        int left = faceRect.left;
        int top = faceRect.top;
        int right = faceRect.right;
        int bottom = faceRect.bottom;
        LogUtil.i("info", "人脸特征框t="+top+"b="+bottom+"l="+left+"r="+right);
        int nFaceWidth = right - left;
        int nFaceHeight = bottom - top;
        int nEnlargeFaceWidth = (int) (nFaceWidth * 1.2);
        int nEnlargeFaceHeight = (int) (nFaceHeight * 1.5);
        int nEnlargeFaceTop = top - ((nEnlargeFaceHeight - nFaceHeight) / 2) - 10;
        int nEnlargeFaceBottom = bottom + ((nEnlargeFaceHeight - nFaceHeight) / 2) - 10;
        int nEnlargeFaceLeft = left - ((nEnlargeFaceWidth - nFaceWidth) / 2) ;
        int nEnlargeFaceRight = right + ((nEnlargeFaceWidth - nFaceWidth) / 2) ;
        // Boxes past an edge are shifted back inside the fixed 480 by 640 frame while keeping
        // their size where possible.
        if(nEnlargeFaceTop<0){
            nEnlargeFaceTop = 0;
            nEnlargeFaceBottom = nEnlargeFaceHeight;
        }
        if(nEnlargeFaceBottom>640){
        	nEnlargeFaceBottom = 640;
        	 nEnlargeFaceTop = nEnlargeFaceBottom - nEnlargeFaceHeight;
        	 if(nEnlargeFaceTop < 0)
     			nEnlargeFaceTop = 0;
        }
        if(nEnlargeFaceLeft<0){
            nEnlargeFaceLeft = 0;
            nEnlargeFaceRight = nEnlargeFaceWidth;
        }
        if(nEnlargeFaceRight>480){
        	nEnlargeFaceRight = 480;
        	nEnlargeFaceLeft = nEnlargeFaceRight - nEnlargeFaceWidth;
        	if(nEnlargeFaceLeft < 0)
    			nEnlargeFaceLeft = 0;
        }
        // Bitmap.createBitmap throws if the region extends past the source bitmap.
        Bitmap newbitmap = Bitmap.createBitmap(inputFile, nEnlargeFaceLeft,
                nEnlargeFaceTop, nEnlargeFaceRight - nEnlargeFaceLeft, nEnlargeFaceBottom
                        - nEnlargeFaceTop);
        return newbitmap;
    }

    /**
     * Detects faces on the given bitmap, crops the first one and saves it; it returns false when
     * the first rectangle is all zeros.
     */
    public static boolean faceClipping(Bitmap bitmap, String savePath){
        int nRet = 0;
        ByteBuffer tmpBuffer = ByteBuffer.allocate(bitmap.getWidth()*bitmap.getHeight()*4);
        bitmap.copyPixelsToBuffer(tmpBuffer);
        byte[] rgbData = tmpBuffer.array();
        byte[] truncGrayFrame =  new byte[bitmap.getWidth()*bitmap.getHeight()];
        nRet = mFaceDetect.ARGBtoGray(rgbData, truncGrayFrame, bitmap.getWidth(), bitmap.getHeight());
        tmpBuffer = null;
        rgbData = null;
        Rect detectROI = new Rect();
        detectROI.left = 0;
        detectROI.top = 0;
        detectROI.right = bitmap.getWidth();
        detectROI.bottom = bitmap.getHeight();
        int nMinFaceSize = 40;
        int nMaxFaceSize = bitmap.getWidth();
        int[] faceNum = new int[1];
        int MaxFaceNum = 20;
        faceNum[0]=MaxFaceNum;
        FaceDetect.THIDFaceRect[] FaceRect = new FaceDetect.THIDFaceRect[MaxFaceNum];
        for (int i = 0; i < MaxFaceNum; i++) {
            FaceRect[i] = new FaceDetect.THIDFaceRect();
        }
        nRet = mFaceDetect.THIDFaceDetectVer(1, truncGrayFrame, bitmap.getWidth(), bitmap.getHeight(), detectROI, nMinFaceSize, nMaxFaceSize, FaceRect, faceNum);
      
        int left=FaceRect[0].left;
        int top = FaceRect[0].top;
        int right = FaceRect[0].right;
        int bottom=FaceRect[0].bottom;
        if (left==0&&top==0&&right==0&&bottom==0) {
            return false;
        }
        Bitmap faceCutImage = getFaceCutImage(bitmap, FaceRect[0]);
         //扣脸保存
        FileUtils.savePicBySizeAndPath(faceCutImage, 6, savePath);
        truncGrayFrame = null;
        System.gc();
        return true;
    }
    

	/**
	 * Set from outside; startGarraDor reads it only while the current action is ACTION_GAZE.
	 */
	public static void setGazeSucceed(boolean gazeSucceed) {
		GarraDorHelper.gazeSucceed = gazeSucceed;
	}

	public static boolean isGazeSucceed() {
		return gazeSucceed;
	}

	/**
	 * Restarts the consecutive-good-frame count used by both guide checks.
	 */
	public static void resetGuideCount() {
		GarraDorHelper.guidePassNum = 0;
	}

}
