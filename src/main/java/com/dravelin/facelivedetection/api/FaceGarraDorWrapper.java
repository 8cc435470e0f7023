/*
 * Wraps the native FaceGarraDor liveness engine: garraDorInit sizes two frame buffers and
 * configures the engine, then liveDetecting is called once per camera frame. Each call joins the
 * workers from the previous call, copies the status they left in shared fields into the caller's
 * result, and starts new workers. A tracking worker (type 1) reads face rectangles from the new
 * frame, while a live-state worker (type 2) judges the frame before it, held in the other buffer,
 * so results lag one frame behind. garraDorUninit joins the workers before freeing the engine.
 */
package com.dravelin.facelivedetection.api;

import android.content.Context;
import android.graphics.PointF;
import android.os.Debug;
import android.util.Log;

import com.dravelin.FaceSDK.FaceGarraDor;
import com.dravelin.facedetectv1small.FaceDetect;
import com.dravelin.facedetectv1small.GarraDor;

import java.nio.ByteBuffer;

public class FaceGarraDorWrapper {
    private final String TAG = "FaceGarraDorSDK";
    private int prevLastWidth_ = 0;
    private int prevLastHeight_ = 0;
    /**
     * Two frame buffers used in turn by frame parity, each bufflen_ long plus four spare bytes;
     * index bufflen_ holds a frame tag.
     */
    private byte[] grayBuff_1 = null;
    private byte[] grayBuff_2 = null;
    private int bufflen_ = 0;
    /**
     * Set when liveDetecting starts workers and cleared by each worker at the end of run; while it
     * is set, new frames are dropped.
     */
    boolean isThreadWorking_ = false;
    private FaceDetectThread [] detectThread_ = new FaceDetectThread[2];
    /**
     * Frames handed to workers since init or the last method reset; its parity picks the buffer
     * the new frame is copied into.
     */
    private int ndetectCount = 0;
    /**
     * How many detectThread_ slots waitThreadDone joins; it stays 0 until the first frame, so an
     * uninit before any frame joins nothing.
     */
    int nThreadNum = 0;

    Context per_context;
    GarraDor garraDorSmall = new GarraDor();

    int nFaceNum = 0;
    GarraDor.THIDFaceTrackData[] faceTrackData = new GarraDor.THIDFaceTrackData[20];
    float[] fConfidence = new float[2];

    /**
     * Movement the user is asked to make, passed to native code on each worker call; shake and nod
     * also enable the 3D check.
     */
    GarraDor.THIDMovementType movementType = GarraDor.THIDMovementType.KeepStill;
    GarraDor.THIDMovementLiveState[] movementLiveStates = new GarraDor.THIDMovementLiveState[2];

    /**
     * The defaults give a 640x480 frame; the four values go into ThreshArray for the native init
     * in this order.
     */
    public static class GarraDorParamStruct {
        public int imageWidth = 640;
        public int imageHeight = 480;
        public int MaxEyeDis = 80;
        public int ProcessMaxFrames = 100;
    }

    /**
     * Filled by liveDetecting from the previous frame's worker results; left untouched on the
     * first frame after init or reset.
     */
    public static class RetValueFromAlgo {
        public boolean isLiveCheckPassed;
        public int statusSign;
        public GarraDor.THIDMovementLiveState movementLiveState;
        public int faceNum;
        public int statusSign3D;
        public int statusSkinColor;
    }

    /**
     * Must run before liveDetecting. Returns 0 on success or the first non-zero native code, in
     * which case the later steps are skipped. method_idx must be non-empty.
     */
    public int garraDorInit(Context context, GarraDorParamStruct GarraDorParam, int[] method_idx) {
        per_context = context;
        prevLastWidth_ = GarraDorParam.imageWidth;
        prevLastHeight_ = GarraDorParam.imageHeight;
        // Size of a 4:2:0 frame, full luma plane plus half again for chroma: 640x480 gives 460800
        // bytes; liveDetecting copies exactly this many bytes, so each incoming frame must be at
        // least this long.
        bufflen_ = prevLastWidth_ * prevLastHeight_ * 3 / 2;
        grayBuff_1 = new byte[bufflen_ + 4];
        grayBuff_2 = new byte[bufflen_ + 4];
		int nGroupNum = 0;
		int ThreshArray[]= new int[]{640,480,80,100};
        ThreshArray[0] = GarraDorParam.imageWidth;
        ThreshArray[1] = GarraDorParam.imageHeight;
        ThreshArray[2] = GarraDorParam.MaxEyeDis;
        ThreshArray[3] = GarraDorParam.ProcessMaxFrames;
        for(int i=0;i<faceTrackData.length;i++){
            faceTrackData[i] = new GarraDor.THIDFaceTrackData();
        }

        int nRet = FaceGarraDor.THIDInitGarraDor(1,80, ThreshArray);
        if(nRet != 0)
            return nRet;
        /* testing *******/
		for (int i= 0; i < 0; i++) {
			garraDorUninit();
			nRet = FaceGarraDor.THIDInitGarraDor(1,80, ThreshArray);
			Log.e(TAG, "garraDorInit Change" + i + " Width=" + GarraDorParam.imageWidth + " Height=" + GarraDorParam.imageHeight);
			Log.i(TAG, "NativeHeapSizeTotal:" + Debug.getNativeHeapSize() + "bytes");
			Log.i(TAG, "NativeAllocatedHeapSize:" + Debug.getNativeHeapAllocatedSize() + "bytes");
			Log.i(TAG, "NativeAllocatedFree:" + Debug.getNativeHeapFreeSize() + "bytes");
		}
		/* end testing **********/
        nRet = FaceGarraDor.THIDInitGarraDorChannel(nGroupNum,ThreshArray);
        if(nRet != 0)
            return nRet;
        Log.i("testnew", method_idx[0] + "");
        for(int i=0;i<method_idx.length;i++)
        {
            Log.i("testnew", "methodIdx[" + i +"]" + method_idx[i] + "");
        }
        // Indexing values() throws ArrayIndexOutOfBoundsException unless method_idx[0] is a valid
        // THIDMovementType ordinal.
        movementType = GarraDor.THIDMovementType.values()[method_idx[0]];

        nRet = FaceGarraDor.THIDSetMethod(nGroupNum,method_idx, method_idx.length);
        return nRet;
    }

    /**
     * This only changes the movement type used by later frames. Unlike garraDorResetMethod, it
     * does not pass the methods to native code or restart the frame count.
     */
    public int garraDorSetMethod(int[] method_idx)
    {
        movementType = GarraDor.THIDMovementType.values()[method_idx[0]];
        return 0;
    }

    public int garraDorResetMethod(int[] method_idx)
    {
        int nGroupNum = 0;
        int nRet = FaceGarraDor.THIDSetMethod(nGroupNum,method_idx, method_idx.length);
        movementType = GarraDor.THIDMovementType.values()[method_idx[0]];
        // Resetting the count makes the next frame count as a first frame again. Only the tracking
        // thread starts, and no stale result is copied out. A pass of the earlier check is cleared.
        ndetectCount = 0;
        mIsLiveCheckPassed = false;
        return nRet;
    }

    public int garraDorUninit() {
        // The workers of the last frame finish before the native engine is freed.
        waitThreadDone();
        return FaceGarraDor.THIDUninitGarraDor();
    }

    public final static String[] noteInfos_CN =
            {
                    "请靠近",		//0
                    "请远离",		//1
                    "检测通过",		//2
                    "检测未通过",		//3
                    "检测异常",			//4
                    "无人脸",			//5
                    "无眼睛",			//6
                    "请点头",			//7
                    "多人脸",			//8
                    "请摇头",			//9
                    "请凝视屏幕",		//10
                    "3D检测通过",	//11
                    "3D检测异常",	//12
            };

    /**
     * nStatusSign indexes noteInfos_CN, so it must be 0 to 12; the workers set 2 for a pass, 4 for
     * an error and 11 for a 3D pass.
     */
    public String showStatusTextInfo(int nStatusSign) {
        return noteInfos_CN[nStatusSign];
    }

    /**
     * 访问人脸识别算法接口
     **/
    public void liveDetecting(byte[] _data, RetValueFromAlgo result_out, FaceDetect.THIDFaceRect[] faceRect, PointF[] eyePoint) {
        // The tracking worker writes into these caller arrays, so they need non-null entries for
        // every reported face; they are stored even if this frame is then dropped.
        faceDetectRect = faceRect;
        eyePoints = eyePoint;

        // Workers are still running: this frame is dropped and result_out is left as it was.
        if (isThreadWorking_) return;
        byte [][] grayBuff_tmp = new byte[][]{grayBuff_1, grayBuff_2};

        isThreadWorking_ = true;
        ByteBuffer bbuffer = ByteBuffer.wrap(_data);
        // Joining first makes the shared status fields read below belong to finished workers.
        waitThreadDone();
        if (ndetectCount > 0) {
            result_out.isLiveCheckPassed = mIsLiveCheckPassed;
            result_out.statusSign = nStatusSign;
            result_out.movementLiveState = GarraDor.THIDMovementLiveState.values()[nStatusMoveMent];
            result_out.faceNum = nRealfaceNum[0];  //返回真实人脸个数
            result_out.statusSign3D = szStatusSign3D.ordinal();
            result_out.statusSkinColor = nStatusColor;
        }

        // Frame n goes to buffer n%2 while buffer (n+1)%2 still holds frame n-1; the extra byte
        // tags it with n%100, so frame 103 goes to buffer 1 with tag 3.
        bbuffer.get(grayBuff_tmp[ndetectCount % 2], 0, bufflen_);
		grayBuff_tmp[ndetectCount % 2][bufflen_] = (byte) (ndetectCount % 100);
		nThreadNum = 2;
		// Worker 0 gets type 1 on the new frame and worker 1 gets type 2 on the previous one: for
		// n=3, tracking reads buffer 1 and live-state reads buffer 0, which holds frame 2.
		for (int i = 0; i < nThreadNum; i++) {
			detectThread_[i] = new FaceDetectThread();
			detectThread_[i].setBuffer(grayBuff_tmp[(i + ndetectCount) % 2], nThreadNum - 1 + i);
			detectThread_[i].start();
			// With no previous frame, only the tracking worker starts.
			if (ndetectCount == 0) {
				break;
			}
        }

        ndetectCount++;
    }

    /**
     * Joins each running worker and clears its slot; a worker that has already ended keeps its
     * slot until replaced. An interrupt leaves that worker running and moves on.
     */
    private void waitThreadDone() {
        for (int i = 0; i < nThreadNum; i++) {
            if (detectThread_[i]!= null && detectThread_[i].isAlive()) {
                try {
                    detectThread_[i].join();
					detectThread_[i] = null;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * One-element array so the tracking worker can write the face count through a parameter;
     * liveDetecting reports it as faceNum.
     */
    private int [] nRealfaceNum = new int[1];
    float lastGazeSign = -1; //视线点
    int lastStatus = 0;
    int nFlashToGazeObject = 0;
    int nStatusColor = 0;
	int nStatusMoveMent = 0;
    int nStatusSign = 0;
	private GarraDor.THIDMovementLiveState szStatusSign3D = GarraDor.THIDMovementLiveState.NoError;
	private int MAX_FACE=10;//最大10个人脸
	private PointF eyePoints[]=new PointF[MAX_FACE];
    private FaceDetect.THIDFaceRect[] faceDetectRect = new FaceDetect.THIDFaceRect[MAX_FACE];
	private boolean mIsLiveCheckPassed=false;
	private int eyeMoveHint = 0;
    /**
     * Counts status-2 frames during a shake or nod; the 3D pass runs on every second one and
     * resets the count to 0.
     */
    private int nNeed3DPrepareCnt = 0;  //3D检测前至少等待2张正常图像

    class FaceDetectThread extends Thread {
        private int procType = 0;	// 0: 1 and 2; 1: 1 ; 2: 2
		private byte[] mYuv420spBuff_ = null;
        /**
         * In-out array for the native call: the first three ints carry the process type, a mode (3
         * for the normal pass, 6 for 3D) and the movement ordinal in, and the results come back in
         * place.
         */
        int[] LD_result = new int[34];
		public void setBuffer(byte[] graybuff, int type) {
			mYuv420spBuff_ = graybuff;
			procType = type;
		}

        /***JNI人脸跟踪***/
        int FaceCheckfromSDK(byte[] imageData, int width, int height, int MaxFaceNum, int nRealfaceNum[], FaceDetect.THIDFaceRect[] faceRect, PointF[] eyePoints) {
            int nRet = 0;
            LD_result[0] = procType;  //0: 1 and 2; 1: 1 ; 2: 2
            LD_result[1] = 3;
            LD_result[2] = movementType.ordinal();
            nRet = FaceGarraDor.THIDGarraDorProcess(imageData, LD_result);
            if (nRet != 0) {
                Log.e(TAG, "JniGarraDorProcess Error! nRet=" + nRet);
                return nRet;
            } else {
                if ((procType == 0) || (1 == procType)) {
                    // Tracking result: the face count is at index 2, then six ints per face from
                    // index 3, so the 34 ints hold the indexes of at most five faces.
                    nRealfaceNum[0] = LD_result[2];
                    for (int i = 0; i < nRealfaceNum[0]; i++) {
                        if (faceRect != null) {
                            // x values are flipped across the frame width and swapped: with width
                            // 640, native x values of 100 and 300 give left 340 and right 540.
                            faceRect[i].left = prevLastWidth_ - LD_result[i * 6 + 5];
                            faceRect[i].top = LD_result[i * 6 + 4];
                            faceRect[i].right = prevLastWidth_ - LD_result[i * 6 + 3];
                            faceRect[i].bottom = LD_result[i * 6 + 6];
                        }
                    }
                }
                if ((procType == 0) || (2 == procType)) {
                    // Live-state result: status, skin-colour state and movement state at indexes 0
                    // to 2.
                    nStatusSign = LD_result[0];
                    nStatusColor = LD_result[1];
                    nStatusMoveMent = LD_result[2];
                    szStatusSign3D = GarraDor.THIDMovementLiveState.NotLive;
                    // A bad skin colour overrides the status with error 4 and reports the colour
                    // state as the movement state.
                    if(nStatusColor == GarraDor.THIDMovementLiveState.BadColor.ordinal()) {
                        Log.d(TAG, "SkinColor肤色异常--"+4);
                        nStatusSign = 4;
                        nStatusMoveMent = nStatusColor;
                    }
                    if ((nStatusSign == 2) && ((movementType == GarraDor.THIDMovementType.ShakeHead) || (movementType
                            == GarraDor.THIDMovementType.NodHead))) {  //3D检测测试
                        nNeed3DPrepareCnt++;
                        // The first status-2 frame only raises the count to 1, leaving 3D at
                        // NotLive so run() does not pass; the second frame runs the 3D pass.
                        if(nNeed3DPrepareCnt >= 2) {  //至少等待2张正常睁眼图再进行3D检测
                            nNeed3DPrepareCnt = 0;
                            // The loop runs once, and the 3D state is read from index 3.
                            for (int nT = 0; nT < 1; nT++) {
                                LD_result[0] = procType;
                                LD_result[1] = 6;
                                LD_result[2] = movementType.ordinal();
                                nRet = FaceGarraDor.THIDGarraDorProcess(imageData, LD_result);
                                szStatusSign3D = GarraDor.THIDMovementLiveState.values()[LD_result[3]];
                                if (szStatusSign3D == GarraDor.THIDMovementLiveState.Bad3DStructure) {
                                    Log.e("result", "3DDetect 3D校验异常--" + 4);
                                    nStatusSign = 4;
                                    nStatusMoveMent = GarraDor.THIDMovementLiveState.Bad3DStructure.ordinal();
                                    break;
                                } else if (szStatusSign3D == GarraDor.THIDMovementLiveState.IsLive) {
                                    Log.e("result", "13DDetect 3D校验通过");
                                    break;//通过则跳出重复
                                } else {
                                    Log.e("result", "3DDetect 3D进行中");
                                    szStatusSign3D = GarraDor.THIDMovementLiveState.NoError;//还没得出结果，重置为NoError
                                }
                                // Reached only when no 3D decision was made; the worker sleeps
                                // half a second before ending, and liveDetecting's join waits for
                                // it.
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }//end for
                            // A 3D pass with no decision is reported as error 4 with
                            // Bad3DStructure.
                            if (GarraDor.THIDMovementLiveState.NoError == szStatusSign3D) {
                                nStatusSign = 4;
                                Log.e(TAG, "3DDetect 3D未完成--" + nStatusSign);
                                nStatusMoveMent = GarraDor.THIDMovementLiveState.Bad3DStructure.ordinal();
                            }
                        }
                    }
                }
                // Returns the 3D call's code when the 3D pass ran, otherwise the first call's 0.
                return nRet;
            }
        }

        @Override
        public void run() {
            int width = prevLastWidth_;
            int height = prevLastHeight_;

            int nRet = -1;
            if (mYuv420spBuff_ != null){
                nRet = FaceCheckfromSDK(mYuv420spBuff_, width, height, MAX_FACE, nRealfaceNum, faceDetectRect, eyePoints);
                // Skin-colour state scaled by 1000.
                eyeMoveHint = nStatusColor * 1000;
                // Status 2 is a pass and status 11 is a 3D pass. Only the live-state worker judges
                // it, from the status it has just stored; during a shake or nod a pass counts only
                // once the 3D check has passed. garraDorResetMethod clears the flag.
                boolean needs3D = (movementType == GarraDor.THIDMovementType.ShakeHead)
                        || (movementType == GarraDor.THIDMovementType.NodHead);
                if (procType != 1 && (((2 == nStatusSign) && (!needs3D
                        || szStatusSign3D == GarraDor.THIDMovementLiveState.IsLive)) || (11 == nStatusSign))) {
                    mIsLiveCheckPassed = true;//返回通过
                }
            }
            // Each worker clears the flag when it ends, so it drops as soon as either worker
            // finishes.
            isThreadWorking_ = false;
        }
    }
}
