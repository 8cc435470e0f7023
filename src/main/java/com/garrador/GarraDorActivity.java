/*
 * Runs a face liveness check: camera preview frames first go through a guide phase, where the face
 * must pass a quality check, and then through a series of configured actions that may be shuffled.
 * Each frame goes to GarraDorHelper, whose callbacks set shared flags and a reason code that
 * processGarraDorResult acts on with the next frame. The ends of BaseSurfaceView audio prompts
 * move the flow from one action to the next. A progress thread per action and a 60-second guide
 * countdown fail the check on timeout. On success the first qualifying frontal frame is saved,
 * action pictures are embedded into it, and the result is returned.
 */
package com.garrador;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravelin.FaceSDK.CompareScoreInterface;
import com.dravelin.FaceSDK.FaceQualityScoreCompare;
import com.dravelin.FaceSDK.QueuePicturePool;
import com.dravelin.FaceSDK.SortedPicturePool;
import com.dravelin.facedetectv1small.FaceDetect;
import com.dravelin.facelivedetection.anim.Rotate3dAnimation;
import com.dravelin.facelivedetection.api.GarraDorHelper;
import com.dravelin.facelivedetection.debug.DrawRectRange;
import com.dravelin.matching.UvcInputAPI;
import com.garrador.data.ValueUtils;
import com.garrador.data.XmlParserHelper;
import com.garrador.utils.CameraUtils;
import com.garrador.utils.DensityUtils;
import com.garrador.utils.FileUtils;
import com.garrador.utils.LogUtil;
import com.garrador.utils.LogcatFileManager;
import com.garrador.utils.MediaScanner;
import com.garrador.utils.PgpUtil;
import com.garrador.utils.ProcessPicUtil;
import com.garrador.utils.SdUtils;
import com.garrador.utils.StringUtils;
import com.garrador.utils.TimeUtils;
import com.garrador.utils.ToolUtils;
import com.garrador.view.BaseSurfaceView;
import com.garrador.view.RoundProgressBar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

/**
 * Live detection screen: guides the user into the frame, asks for a sequence of actions
 * and returns the best picture on success.
 */
public class GarraDorActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback,
		Camera.AutoFocusCallback, Handler.Callback, View.OnClickListener {

	private final String TAG = GarraDorActivity.class.getSimpleName();
	/**
	 * Main-thread handler that uses this activity as its callback; the code only posts runnables
	 * to it, and handleMessage returns false.
	 */
	private Handler mHandler;

	/**
	 * Screen size read in initView; only the width is used, to size the preview.
	 */
	private int widthPixels, heightPixels;
	private SurfaceHolder mSurfaceHolder;

	/**
	 * Set by releaseForCommon when the screen pauses. Frames, prompts and audio completion
	 * callbacks check it and stop working, which is why dealResult has to deliver any pending
	 * result itself.
	 */
	private boolean isPause;
	/** guide phase finished, action detection running */
	private boolean isGuidePassed;
	/** all actions passed */
	private boolean isLivePassed;
	/**
	 * Works with isGuideVoiceStart to track the guide voice prompt. Start is set when
	 * startFaceInRunnable plays the prompt, and over is set when its completion callback fires.
	 * The quality-success callback ends the guide only when the prompt is not playing.
	 */
	private boolean isGuideVoiceOver = false;
	/**
	 * Set when the camera opens and when the guide prompt ends. onPreviewFrame turns it into
	 * isPlayOver once the surface view reports STATE_OVER, and action frames reach the detector
	 * only after that.
	 */
	private boolean isFirstPlay;
	private boolean isPlayOver;
	/**
	 * True while the current action's progress bar may still time out. showProgressbar sets it; a
	 * pass or a no-face or multi-face failure clears it, so the bar running out does not add a
	 * timeout on top.
	 */
	private boolean isProgressOver = true;
	/** guards the success path so it runs only once */
	private boolean isOnly = true;
	/** guards the failure path so it runs only once */
	private boolean isFailOnly = true;
	/**
	 * Raised by the failure callbacks, and by onGarraDorPass when no frontal picture exists. The
	 * next action frame sees it in processGarraDorResult, clears it and starts the result path.
	 */
	private boolean isFinished;
	/**
	 * While false, action-phase frames are dropped before they reach the detector. It is cleared
	 * on surface change, failure and timeout, and set again when an action is armed.
	 */
	private boolean isLiveDetectstart = true;
	private boolean isProgressRun;
	/**
	 * Set once the first action prompt starts. Only after that does a finished check, a timeout or
	 * a pause produce a result instead of just closing.
	 */
	private boolean notSkipBack;
	/**
	 * Marks that the screen is already heading to a result or closing. It blocks the return
	 * button, the end of the guide and the result in releaseForCommon from running again.
	 */
	private boolean hasFinishStart;
	/**
	 * Tells dealResult whether the pass or fail prompt was still playing when the screen paused.
	 * The result can then be delivered without the completion callback, which isPause suppresses.
	 */
	private boolean isSuccessPlaying;
	private boolean isFailPlaying;
	/**
	 * Limits the camera error toast to one per failure. releaseForCommon closes at once when this
	 * flag is set and the configuration has been parsed.
	 */
	private boolean hasToastShowed;
	/** set once the configuration has been parsed */
	private boolean hasXmlParsed;
	/**
	 * True from an action pass until the next-one prompt starts. If the pass arrived while a
	 * prompt was still playing, this flag lets the action-completion callback play the next-one
	 * prompt.
	 */
	private boolean hasActionSuccess;

	/**
	 * Action codes in the order they are asked for; ntimes indexes into this array.
	 */
	private int[] positions;
	/**
	 * Number of actions passed so far; when it reaches positions.length, the whole check has
	 * passed.
	 */
	private int nSuccessCnt;
	/**
	 * Index of the action being prompted. Each next-one prompt completion advances it, so it lags
	 * nSuccessCnt until that prompt ends.
	 */
	private int ntimes = 0;
	/**
	 * Milliseconds per step of the progress thread. A value of zero makes the bar run out without
	 * a timeout failure.
	 */
	private int sleepTime;
	/**
	 * Progress steps taken for the current action, running from 0 to 1001.
	 */
	private int mCount;
	/**
	 * Bytes of the result picture. processPic, waterAndPgpV1_2 and addedByPgpV1_2 rewrite it, and
	 * toSuccess sends it.
	 */
	private byte[] picbyte;
	/**
	 * Letter of the last prompted action, set in showPromptMessage and put into every failure
	 * bundle.
	 */
	private String mMove = "o";
	/** failure reason code returned to the caller */
	private String mReason = "0";

	private ImageView imgShake;
	private ImageView imgNod;
	private ImageView imgleft;
	private ImageView imgright;
	private ImageView imgblink;
	private ImageView imgOpenMouth;
	private ImageView ivFaceRect;
	private ImageView ivGuider;
	private ImageView ivStart;
	private ImageView ivReturn;
	private TextView tvGaze;
	private TextView txtMessage;
	private TextView tvTip;
	private LinearLayout llStart;
	private LinearLayout llShake;
	private LinearLayout llGaze;
	private LinearLayout llLeft;
	private LinearLayout llRight;
	private LinearLayout llNod;
	private LinearLayout ll_Blink;
	private LinearLayout ll_Openmouth;
	private RelativeLayout rlForTip;
	/**
	 * Frame animations taken from the action icons' backgrounds in initView. showPromptMessage
	 * starts them, and stopAnimation stops the one for the current action.
	 */
	private AnimationDrawable adShake;
	private AnimationDrawable adLeft;
	private AnimationDrawable adRight;
	private AnimationDrawable adNod;
	private AnimationDrawable adBlink;
	private AnimationDrawable adOpenMouth;

	private SurfaceView mSurfaceView;
	private BaseSurfaceView mBaseSurfaceView;

	private RoundProgressBar mRoundProgressBar;
	/**
	 * Guide rectangle from DrawRectRange; every quality check, in both the guide and gaze phases,
	 * is made against it.
	 */
	private FaceDetect.THIDFaceRect guideTHIDFaceRect;
	/**
	 * Current progress thread. releaseThreadForProgress stops it by clearing isProgressRun and
	 * drops the reference.
	 */
	private Thread threadForProgress;
	private MediaScanner mMediaScanner;

	/** frontal frames sorted by quality score */
	private SortedPicturePool frontPool = new SortedPicturePool(ValueUtils.getMaxImgNum());

	/**
	 * Raw preview frames captured while each action was being detected: three for shake and one
	 * for each other action. processPic tries them from the last index down.
	 */
	private QueuePicturePool shakePool = new QueuePicturePool(3);

	private QueuePicturePool nodPool = new QueuePicturePool(1);

	private QueuePicturePool blinkPool = new QueuePicturePool(1);

	private QueuePicturePool openMouthPool = new QueuePicturePool(1);

	private QueuePicturePool gazePool = new QueuePicturePool(1);
	/** action currently being detected */
	private int currentAction;
	/**
	 * Chooses between external storage and the app cache for dirPicSave. It is false here, so
	 * onCreate and processPic always set the cache folder.
	 */
	private boolean isSaveSd = false;
	/**
	 * Static output folder. processPic appends a time-named subfolder for one run and then resets
	 * it, so every write in between lands in that subfolder.
	 */
	private static String dirPicSave = FileUtils.getSdcardPath() + "/DCIM/";
	private static String dirPicSave1 = FileUtils.getSdcardPath() + "/DCIM/pic/pic1.jpg";
	private static String dirPicSave2 = FileUtils.getSdcardPath() + "/DCIM/pic/pic2.jpg";
	private static String dirPicSave3 = FileUtils.getSdcardPath() + "/DCIM/pic/pic3.jpg";
	/**
	 * File names inside dirPicSave: bestPic is the saved frontal frame, bestPic1 holds one
	 * embedded action picture and bestPic2 holds two.
	 */
	private static String bestPicPath = "bestPic.jpg";
	private static String bestPicPath1 = "bestPic1.jpg";
	private static String bestPicPath2 = "bestPic2.jpg";
	private static String shakePath = "shakePic.jpg";
	private static String nodPath = "nodPic.jpg";
	private static String GazePath = "gazePic.jpg";
	private static String blinkPath = "blinkPic.jpg";
	private static String openMouthPath = "openMouthPic.jpg";

	/**
	 * Set when the guide prompt starts; after that, a failed quality check starts the guide
	 * background animation.
	 */
	private boolean flickerable = false;
	private ImageView imgGuider;
	/**
	 * Assigned in the delayed task of onResume; the quality-check callbacks start and stop it.
	 */
	AnimationDrawable backgroundAnim = null;
	private ImageView imgSucceed;
	AnimationDrawable succeedAnim = null;
	private LogcatFileManager log;
	private String currTime;
	/** continuity failures are ignored right after the camera opens */
	private boolean ignoreBadContinuity = true;
	private boolean isGuideVoiceStart = false;
	/**
	 * Lets startLiveDectAfterGuide run its body only once.
	 */
	private boolean firstActionPlayCount = true;
	/**
	 * Set by the under-exposure callback and cleared by quality results. startFaceInRunnable keeps
	 * retrying while it is true.
	 */
	private boolean isUnderExposure = false;

	private String actionHint;

	/**
	 * Model strings with spaces removed; they are used only for the frame-flip decision in
	 * onCreate.
	 */
	String mNexus6 = "";
	String mHuaWei = "";
	String oppoModel = "";
	String phoneModel = "";

	String oppoN2 = "";
	/** camera frames must be flipped on these devices */
	private boolean mUpsideDown4 = false;

	/**
	 * Second flip flag, set for one model prefix. Either flag makes onPreviewFrame flip every
	 * frame.
	 */
	private boolean mUpsideDown2 = false;

	/**
	 * Sets up storage, configuration and the SDK, then chooses the frame flip and starts the guide
	 * countdown.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ValueUtils.setDebug(true);
		// Clears the app cache folder so that pictures from an earlier run cannot be picked up.
		FileUtils.deleteFile(getCacheDir().getPath(), null);
		if (!isSaveSd) {
			// When isSaveSd is false, pictures go to the app cache under "dravelin/" rather than
			// external storage.
			dirPicSave = getCacheDir().getPath() + "/dravelin/";
		}
		mHandler = new Handler(this);
		FileUtils.init(this);

		hasXmlParsed = false;
		// Loads the configuration; everything in initForCreate, including the action list, depends
		// on values read here.
		XmlParserHelper.getInstance().getConfigData(this, null);

		// The action number is a string in the configuration; null keeps the ToolUtils default.
		if (null != ValueUtils.getActionNumber()) {
			ToolUtils.getInstance().setActionNum(Integer.parseInt(ValueUtils.getActionNumber()));
		}
		initForCreate();
		// surfaceCreated's failure branches act only while this flag is true, and they clear it so
		// they run once.
		hasXmlParsed = true;

		initLiveDectCallback();

		mNexus6 = Build.MODEL.replaceAll(" ", "");
		oppoModel = Build.MODEL.replaceAll(" ", "");
		phoneModel = Build.MODEL.replaceAll(" ", "");
		// The three-character model prefix is taken only for one manufacturer and only for models
		// longer than three characters.
		if (Build.MODEL.length() > 3 && Build.MANUFACTURER.equalsIgnoreCase("huawei"))
			mHuaWei = Build.MODEL.substring(0, 3);
		// A fixed list of models gets its frames flipped; some are matched exactly, others after
		// removing spaces and ignoring case.
		if (mNexus6.equalsIgnoreCase("Nexus6") ||
				Build.MODEL.equals("ATH-TL00") ||
				Build.MODEL.equals("ATH-UL00") ||
				Build.MODEL.equals("ATH-AL00") || Build.MODEL.equals("ATH AL00") || Build.MODEL.equals("N1T")
				|| mHuaWei.equals("ATH") || Build.MODEL.equals("20151129Q")
				|| oppoModel.equalsIgnoreCase("OPPON3") || oppoModel.equalsIgnoreCase("OPPON5117")
				|| oppoModel.equalsIgnoreCase("OPPON5209") || oppoModel.equalsIgnoreCase("OPPON5207")
				|| oppoModel.equalsIgnoreCase("oppon1")) {
			mUpsideDown4 = true;
		} else {
			mUpsideDown4 = false;
		}

		// Requires at least eight characters, though only the first seven are compared.
		if (phoneModel.length() >= 8) {
			mUpsideDown2 = (phoneModel.substring(0, 7).equalsIgnoreCase("x98plus"));
		}
		// A device with only a back camera gets flipped frames too, whatever the model list says.
		if (!ToolUtils.hasFrontFacingCamera() && ToolUtils.hasBackFacingCamera()) {
			mUpsideDown4 = true;
		}

		// The field initializer has already built the countdown, so this normally just starts it:
		// 60 one-second ticks, after which the guide phase fails with reason 14.
		if (null != mMyTimeCount) {
			mMyTimeCount.start();
		} else {
			mMyTimeCount = new MyTimeCount(60 * 1000, 1000);
			mMyTimeCount.start();
		}
	}

	/**
	 * Starts a logcat capture into log.txt inside a new folder under the crash log path, named by
	 * the current formatted time.
	 */
	private void openLog() {
		log = LogcatFileManager.getInstance();
		if (null != log) {
			currTime = TimeUtils.getDateFormat(2);
			File mfile = new File(FileUtils.getCrashLogPath() + currTime + "/");
			if (!mfile.exists()) {
				mfile.mkdirs();
			}
			log.start(mfile.getAbsolutePath() + "/" + "log.txt");
		}
	}

	/**
	 * Registers the result callbacks of the detection engine.
	 */
	private void initLiveDectCallback() {
		// Each setter registers a handler for one detector outcome. Most failure handlers act only
		// after the guide phase and return once a success or failure has begun (isOnly or
		// isFailOnly cleared). They set isFinished and a reason and leave the result to
		// processGarraDorResult on the next frame.
		GarraDorHelper liveDectHelper = new GarraDorHelper();

		liveDectHelper.setBad3dStructureCallback(new GarraDorHelper.Bad3DStructureCallback() {
			@Override
			public void onBad3DStructureResult() {
				if (isGuidePassed) {
					if ((!isOnly || !isFailOnly)) {
						return;
					}
					isFinished = true;
					stopProgressBar(false);
					// When distinguishing is off, 3D, color and continuity failures all report -1
					// instead of 7, 8 or 9.
					if (ValueUtils.isDistinguishReason()) {
						mReason = "7";
					} else {
						mReason = "-1";
					}

					LogUtil.i(TAG, "243 mReason = " + mReason);
				}
			}
		});
		liveDectHelper.setBadColorCallback(new GarraDorHelper.BadColorCallback() {
			@Override
			public void onBadColorResult() {
				if (isGuidePassed) {
					if ((!isOnly || !isFailOnly)) {
						return;
					}
					isFinished = true;
					stopProgressBar(false);
					if (ValueUtils.isDistinguishReason()) {
						mReason = "8";
					} else {
						mReason = "-1";
					}
					LogUtil.i(TAG, "onBadColorResult(), mReason = " + mReason);
				}
			}
		});
		liveDectHelper.setBadContinuityCallback(new GarraDorHelper.BadContinuityCallback() {
			@Override
			public void onBadContinuityResult() {
				// During the guide phase, continuity failures are ignored until one second after
				// the camera opened.
				if (!isGuidePassed && ignoreBadContinuity) {
					return;
				}
				// A continuity failure while the guide prompt plays restarts the guide, clearing
				// the collected frontal frames, instead of failing.
				if (!isGuidePassed && isGuideVoiceStart && !isGuideVoiceOver) {
					resetGuide();
					return;
				}

				if ((!isOnly || !isFailOnly)) {
					return;
				}
				// Before the guide passes, a continuity failure that reaches this point has no
				// effect.
				if (isGuidePassed) {
					isFinished = true;
					stopProgressBar(false);

					if (ValueUtils.isDistinguishReason()) {
						mReason = "9";
					} else {
						mReason = "-1";
					}
					LogUtil.i(TAG, "onBadContinuityResult(), mReason = " + mReason);
				}
			}
		});
		liveDectHelper.setBadMovementCallback(new GarraDorHelper.BadMovementCallback() {

			@Override
			public void onBadMovementTypeResult() {
				if (isGuidePassed) {
					if ((!isOnly || !isFailOnly)) {
						return;
					}
					isFinished = true;
					stopProgressBar(false);
					mReason = "4";
					LogUtil.i(TAG, "onBadMovementTypeResult(), mReason = " + mReason);
				}
			}
		});
		liveDectHelper.setNoFaceCallback(new GarraDorHelper.NoFaceCallBack() {

			@Override
			public void onNoFaceResult() {
				// No-face and multi-face failures go straight through sendFailMsg instead of
				// waiting for the next frame, but only while no reason has been set yet.
				if (isGuidePassed && StringUtils.isStrEqual(mReason, "0")) {
					isLiveDetectstart = false;
					stopProgressBar(false);
					isFinished = true;
					mReason = "1";
					sendFailMsg(false);
					// Clearing isProgressOver keeps the progress thread from adding a timeout
					// failure on top.
					isProgressOver = false;
				}
			}
		});
		liveDectHelper.setNotLiveCallback(new GarraDorHelper.NotLiveCallback() {
			@Override
			public void onNotLiveCallback() {
				if (isGuidePassed) {
					if ((!isOnly || !isFailOnly)) {
						return;
					}
					isFinished = true;
					stopProgressBar(false);
					mReason = "3";
					LogUtil.i(TAG, "onNotLiveCallback(), mReason = " + mReason);
				}
			}
		});
		liveDectHelper.setNotSingleFaceCallback(new GarraDorHelper.NotSingleFaceCallback() {
			@Override
			public void onNotSingleFaceResult() {
				if (isGuidePassed && StringUtils.isStrEqual(mReason, "0")) {
					isLiveDetectstart = false;
					stopProgressBar(false);
					isFinished = true;
					mReason = "2";
					sendFailMsg(false);
					isProgressOver = false;
				}
			}
		});
		liveDectHelper.setGarraDorPassCallback(new GarraDorHelper.GarraDorPassCallback() {
			@Override
			public void onGarraDorPass() {
				if ((!isOnly || !isFailOnly)) {
					return;
				}
				// Counts a passed action. With three actions, passes one and two leave nSuccessCnt
				// below 3, stop the bar and switch the detector to idle. Pass three takes the else
				// branch and marks the check passed if any frontal frame was collected.
				hasActionSuccess = true;
				isFinished = false;
				nSuccessCnt++;
				isProgressOver = false;
				LogUtil.i(TAG, "onGarraDorPass(), nSuccessCnt = " + positions.length + "----" + nSuccessCnt);
				Log.d("cccc", "onGarraDorPass(), nSuccessCnt = " + positions.length + "----" + nSuccessCnt);
				if (positions.length > nSuccessCnt) {
					stopProgressBar(true);
					// If no prompt is playing, the next-one prompt plays now and hasActionSuccess
					// is cleared. Otherwise the flag stays set, and onActionCompletion plays that
					// prompt when the current one ends.
					if (mBaseSurfaceView.getStatus() == BaseSurfaceView.STATE_OVER) {
						hasActionSuccess = false;
						mBaseSurfaceView.play(BaseSurfaceView.AUDIO_NEXT_ONE, 1);
						startSucceedAnim();
						LogUtil.i("cccc","startSucceedAnim,\u6d3b\u68c0\u52a8\u4f5c\u7ed3\u675f\u540e\uff0c\u95f2\u7f6e\u52a8\u4f5c\u4e4b\u524d\uff0cnextone \u8bed\u97f3\u4e4b\u540e");
					} else {
						LogUtil.i("cccc","nextone \u8bed\u97f3\u672a\u7ed3\u675f");
					}
					// idle until the next action is set
					int[] position = { GarraDorHelper.ACTION_IDLE };
					GarraDorHelper.garraDorSetMethod(position);
					currentAction = GarraDorHelper.ACTION_IDLE;

				} else {
					hasActionSuccess = false;
					// Without any frontal frame there is nothing to return, so the pass turns into
					// failure reason 6.
					if (frontPool.getPicturePool().size() > 0) {
						isLivePassed = true;
						LogUtil.i("cccc", "\u6d3b\u68c0\u901a\u8fc7" +  isLivePassed);
					} else {
						mReason = "6";
						hasFinishStart = true;
						isFinished = true;
					}
				}
			}
		});
		liveDectHelper.setUnderExposureCallback(new GarraDorHelper.UnderExposureCallback() {
			@Override
			public void onUnderExposure() {
				// Under exposure also holds back the guide voice prompt, which startFaceInRunnable
				// retries until this flag clears.
				isUnderExposure = true;
				updateUIOnUnderExposure();
			}
		});
		liveDectHelper.setOverExposureCallback(new GarraDorHelper.OverExposureCallback() {
			@Override
			public void onOverExposure() {
				updateUIOnOverExposure();
			}
		});
		liveDectHelper.setQualityCheckFailCallback(new GarraDorHelper.QualityCheckFailCallback() {
			@Override
			public void onQualityCheckFail() {
				// The background animation flickers only after the guide prompt has started.
				if (flickerable) {
					backgroundAnim.start();
				}
				updateUIOnQualityCheckFail();
			}
		});
		liveDectHelper.setQualityCheckSucessCallback(new GarraDorHelper.QualityCheckSucessCallback() {
			@Override
			public void onQualityCheckSucess() {
				Log.e(TAG, "\u5f15\u5bfc\u8fc7\u7a0b\u4e2d\u7684\u8d28\u68c0\u5df2\u7ecf\u6210\u529f     !isGuidePassed = " + !isGuidePassed + " !hasFinishStart = "
						+ !hasFinishStart + "  isGuideVoiceStart = " + isGuideVoiceStart + " isGuideVoiceOver ="
						+ isGuideVoiceOver);
				// The guide ends on a quality pass only before action detection, before any
				// closing, and when the guide prompt is not partway through.
				if (!isGuidePassed && !hasFinishStart && (!isGuideVoiceStart || isGuideVoiceOver)) {
					LogUtil.i(TAG, "\u5f15\u5bfc\u8fc7\u7a0b\u7ed3\u675f\uff0c\u5f00\u59cb\u52a8\u4f5c\u68c0\u6d4b");
					startLiveDectAfterGuide();
				}
			}
		});

		liveDectHelper.setQualityCheckValidCallback(new GarraDorHelper.QualityCheckValidCallback() {
			@Override
			public void onQualityCheckValid() {
				backgroundAnim.stop();
				if (rlForTip != null) {
					isUnderExposure = false;
					rlForTip.setVisibility(View.INVISIBLE);
				}
			}
		});

	}

	@Override
	protected void onPause() {
		// Stops everything tied to this run: the progress bar, detector method, camera, frame
		// pools, log capture and guide countdown. releaseForCommon runs first, so any pending
		// result is built from the pools before they are cleared here.
		super.onPause();

		mRoundProgressBar.setProgressRunnable(false);
		releaseForCommon();

		try {
			CameraUtils.stopCamera();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(GarraDorActivity.this, "\u6444\u50cf\u5934\u5173\u95ed\u5931\u8d25\uff01", Toast.LENGTH_LONG).show();
		}

		GarraDorHelper.setGazeSucceed(false);
		mCount = 0;
		// With the wrapper cleared, a pending delayed arm from showPromptMessage does nothing.
		GarraDorHelper.setmFaceGarraDorWrapper(null);
		frontPool.clear();
		shakePool.clear();
		nodPool.clear();
		blinkPool.clear();
		openMouthPool.clear();
		gazePool.clear();
		if (log != null) {
			log.stop();
		}
		if (null != mMyTimeCount) {
			mMyTimeCount.stopTimer();
			mMyTimeCount = null;
		}

		FileUtils.setmContext(null);
		System.gc();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (null != mMyTimeCount) {
			mMyTimeCount.stopTimer();
			mMyTimeCount = null;
		}
		// Deletes cached pictures and drops the references to views, pools and helpers.
		clearrecommend();

		System.gc();

	}

	@Override
	public void onPreviewFrame(byte[] dataArrayIn, Camera camera) {
		if (isPause) {
			return;
		}
		// Frames are handled as 640x480 YUV and processed in place, so the detector and all pools
		// see the processed frame.
		UvcInputAPI.UVCYuvSPMirror(640, 480, dataArrayIn, 90, 1);

		if (mUpsideDown2 || mUpsideDown4) {
			UvcInputAPI.UVCYuvFlip(640, 480, dataArrayIn);
		}

		try {
			if (isGuidePassed) {
				// Once the guide has passed, the countdown is no longer needed.
				if (null != mMyTimeCount) {
					mMyTimeCount.stopTimer();
					mMyTimeCount = null;
				}
				if (!isLiveDetectstart) {
					return;
				}
				// Detection waits until the surface view reports status 6 after the first prompt.
				// Until then, frames only reach processGarraDorResult.
				if (isFirstPlay)
					if (mBaseSurfaceView.getStatus() == BaseSurfaceView.STATE_OVER) {
						isFirstPlay = false;
						isPlayOver = true;
					}
				if (!isLivePassed && isPlayOver && !isFinished) {
					// fps is a frame counter kept in GarraDorHelper. For gaze, only frames with an
					// even count get a quality check, which halves that work.
					int fps = GarraDorHelper.getFps();
					{
						GarraDorHelper.startGarraDor(dataArrayIn, null);
						// collect frames for the action currently being detected
						if (currentAction == GarraDorHelper.ACTION_GAZE && fps % 2 == 0) {
							FaceDetect.THIDFaceQualityScore hidFaceQualityScore = GarraDorHelper.qualityCheckForGuide(guideTHIDFaceRect,
									dataArrayIn, false);
							if (hidFaceQualityScore != null) {
								frontPool.updatePicturePool(new FaceQualityScoreCompare(hidFaceQualityScore), dataArrayIn);
							}
						}
						// Each action pool keeps only the frames taken while its own action was
						// active.
						if (currentAction == GarraDorHelper.ACTION_SHAKE) {
							shakePool.updatePicturePool(dataArrayIn);
						}
						if (currentAction == GarraDorHelper.ACTION_NOD) {
							nodPool.updatePicturePool(dataArrayIn);
						}
						if (currentAction == GarraDorHelper.ACTION_BLINK) {
							blinkPool.updatePicturePool(dataArrayIn);
						}
						if (currentAction == GarraDorHelper.ACTION_OPENMOUTH) {
							openMouthPool.updatePicturePool(dataArrayIn);
						}
						if (currentAction == GarraDorHelper.ACTION_GAZE) {
							gazePool.updatePicturePool(dataArrayIn);
						}
					}

					GarraDorHelper.setFps(++fps);
				}
				// Runs on every action-phase frame that gets this far, so a failure flagged by a
				// callback is seen within one frame.
				processGarraDorResult();

			} else {
				// Without a guide, the first frame starts the actions; liveStart sets
				// isGuidePassed, so this branch runs once.
				if (!ValueUtils.isNeedGuide()) {
					if (!isPause) {
						liveStart();
					}
				} else {
					int[] position = { GarraDorHelper.ACTION_IDLE };
					GarraDorHelper.garraDorSetMethod(position);
					currentAction = GarraDorHelper.ACTION_IDLE;
					FaceDetect.THIDFaceQualityScore hidFaceQualityScore = null;
					GarraDorHelper.startGarraDor(dataArrayIn, null);
					// Guide frames count toward the frontal pool only after the one-second
					// continuity grace period.
					if (!ignoreBadContinuity) {
						hidFaceQualityScore = GarraDorHelper.qualityCheckForGuide(guideTHIDFaceRect, dataArrayIn, true);
						if (hidFaceQualityScore != null) {
							frontPool.updatePicturePool(new FaceQualityScoreCompare(hidFaceQualityScore), dataArrayIn);
						}
					}
				}
			}
		} catch (OutOfMemoryError e) {
			Toast.makeText(this, "\u5185\u5b58\u4e0d\u8db3", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			isFinished = true;
			return;
		}

	}

	/** Starts the guide voice prompt once the exposure is acceptable. */
	private Runnable startFaceInRunnable = new Runnable() {
		// Posted two seconds after the camera opens. While the picture is too dark, it re-posts
		// itself with no delay and retries on each pass of the main queue. Once exposure is fine,
		// it plays the guide prompt once.
		public void run() {
			if (!isGuidePassed && !isPause) {
				if (isGuideVoiceStart) {
					return;
				} else if (!isUnderExposure) {
					flickerable = true;
					isGuideVoiceStart = true;
					isGuideVoiceOver = false;
					mBaseSurfaceView.play(BaseSurfaceView.AUDIO_FACE_IN, 2);
					Log.e("\u5f15\u5bfc\u8fc7\u7a0b", "\u5f15\u5bfc\u8fc7\u7a0b\u4e2d\u7684\u58f0\u97f3\u63d0\u793a\u5df2\u542f\u52a8");
				} else {
					mHandler.post(startFaceInRunnable);
					return;
				}
			} else {
				return;
			}

		}
	};

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
		isLiveDetectstart = false;
		FileUtils.setmSaveBitmapIndex(0);
		FileUtils.setTmpIndex(0);

		try {
			CameraUtils.startPreView(this, this, mHandler);
		} catch (Exception e) {
			e.printStackTrace();

			CameraUtils.setHasForbidden(true);
			if (!hasToastShowed) {
				hasToastShowed = true;
				showToast(getResources().getString(FileUtils.getResIdByTypeAndName("string", "htjc_camera_not_start")));
			}

			GarraDorActivity.this.finish();
		}

	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		try {
			LogUtil.i(TAG, "openCameranew before");
			if (CameraUtils.openCamera(this, mSurfaceHolder)) {
				mSurfaceHolder.setKeepScreenOn(true);
				CameraUtils.setHasForbidden(false);
				hasToastShowed = false;

				isFirstPlay = true;
				// stop ignoring continuity failures after one second
				mHandler.postDelayed(new Runnable() {
					public void run() {
						ignoreBadContinuity = false;
						Log.e("\u5f15\u5bfc\u8fc7\u7a0b", "\u4e0d\u5728\u5ffd\u7565\u8fde\u7eed\u6027\u5931\u8d25");
					}
				}, 1000);
				mHandler.postDelayed(startFaceInRunnable, 2000);

				LogUtil.i(TAG, "openCameranew after");
			} else {
				if (hasXmlParsed) {
					hasXmlParsed = false;
					CameraUtils.setHasForbidden(true);
					if (!hasToastShowed) {
						hasToastShowed = true;
						showToast(getResources()
								.getString(FileUtils.getResIdByTypeAndName("string", "htjc_camera_not_start")));
					}

					hasFinishStart = true;
					finish();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();

			if (hasXmlParsed) {
				hasXmlParsed = false;
				CameraUtils.setHasForbidden(true);
				if (!hasToastShowed) {
					hasToastShowed = true;
					showToast(getResources()
							.getString(FileUtils.getResIdByTypeAndName("string", "htjc_camera_not_start")));
				}

				GarraDorActivity.this.finish();
			}

		}

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

		if (null != mSurfaceHolder) {
			// Releases the screen-on flag and this callback before the camera stops, so no further
			// surface events arrive here.
			mSurfaceHolder.setKeepScreenOn(false);
			mSurfaceHolder.removeCallback(this);
		}

		try {
			CameraUtils.stopCamera();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(GarraDorActivity.this, "\u6444\u50cf\u5934\u5173\u95ed\u5931\u8d25\uff01", Toast.LENGTH_LONG).show();
			CameraUtils.setHasForbidden(true);
			if (!hasToastShowed) {
				hasToastShowed = true;
				showToast(getResources().getString(FileUtils.getResIdByTypeAndName("string", "htjc_camera_not_start")));
			}

			GarraDorActivity.this.finish();
		}

		Log.d(TAG, "surfaceDestroyed() , stopCameranew");
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {

	}

	@SuppressLint("NewApi")
	@Override
	public boolean handleMessage(Message arg0) {
		return false;
	}

	private void updateUIOnQualityCheckFail() {
		if (rlForTip != null) {
			isUnderExposure = false;
			rlForTip.setVisibility(View.GONE);
		}

	}

	/**
	 * Called once, from startLiveDectAfterGuide, to hide the tip and reset the start icon.
	 */
	private void updateUIOnQualityCheckSucess() {
		if (rlForTip != null) {
			rlForTip.setVisibility(View.GONE);
		}
		if (ivStart != null) {
			ivStart.setBackgroundResource(FileUtils.getResIdByTypeAndName("drawable", "htjc_normal"));
		}
	}

	private void updateUIOnOverExposure() {
		if (rlForTip != null) {
			rlForTip.setVisibility(View.VISIBLE);
		}

		if (tvTip != null) {
			tvTip.setText(getResources().getString(FileUtils.getResIdByTypeAndName("string", "htjc_guide_remind_bright")));
		}

	}

	private void updateUIOnUnderExposure() {
		if (rlForTip != null) {
			rlForTip.setVisibility(View.VISIBLE);
		}

		if (tvTip != null) {
			tvTip.setText(getResources().getString(FileUtils.getResIdByTypeAndName("string", "htjc_guide_remind_dark")));
		}

	}

	// ******************************************************* inner methods

	/** Handles the detection outcome once it has finished or passed. */
	private void processGarraDorResult() {
		// Runs on each action frame. Both branches set hasFinishStart and call
		// setExtraForIntentV1_2 only after the first prompt (notSkipBack). Because of isOnly, a
		// result is built at most once. On a pass with ValueUtils.isNeedCheck() true, no result is
		// built here.
		if (isFinished || isLivePassed) {
			hasFinishStart = true;

			if (isFinished) {
				// Clearing isFinished means a failure flag is acted on only once.
				isFinished = false;
				if (notSkipBack) {
					setExtraForIntentV1_2(false);
				}
			}
			if (isLivePassed) {
				Log.d("result", "\u7b97\u6cd5\u6d3b\u68c0\u6210\u529f\u4e0e\u6700\u540e\u7684\u58f0\u97f3\u63d0\u793a\u4e4b\u95f4\u6709\u8f83\u957f\u7684\u7b49\u5f85\uff0c\u7b49\u5f85\u4e2d3");
				if (!ValueUtils.isNeedCheck()) {
					if (notSkipBack) {
						setExtraForIntentV1_2(false);
					}

				}
			}
		}
	}

	private void stopProgressBar(boolean isGarraDorSuccess) {
		// On success only sleepTime is zeroed, so the running thread races through its remaining
		// steps and skips the timeout branch. On failure the thread is also told to stop.
		if (isGarraDorSuccess) {
			sleepTime = 0;
		} else {
			releaseThreadForProgress();
			sleepTime = 0;
		}
	}

	// ************************************************* UI methods
	@Override
	public void onClick(View v) {
		// The return button closes the screen only when no result is on its way; initView hides
		// the button.
		if (v.getId() == FileUtils.getResIdByTypeAndName("id", "iv_return")) {
			if (!hasFinishStart) {
				hasFinishStart = true;
				finish();
			}
		}
	}

	/** Initializes the SDK and the views; returns a failure result if the SDK cannot start. */
	private void initForCreate() {

		// Reads the actions and starts the SDK with them. An SDK code of -10 returns reason 11,
		// and any other non-zero code returns reason 10. Both come back as RESULT_OK with no
		// picture, and the screen closes before any view is built.
		initPositions();
		int nRet = GarraDorHelper.initSdk(this, positions);
		currentAction = positions[0];
		Intent intent = null;
		Bundle bundle = new Bundle();
		bundle.putByteArray("pic_result", null);
		bundle.putBoolean("check_pass", false);
		bundle.putString("mMove", mMove);
		if (nRet == -10) {
			bundle.putString("mRezion", "11");
			intent = new Intent();
			intent.putExtra("result", bundle);
			setResult(RESULT_OK, intent);
			finish();
			return;
		} else if (nRet != 0) {
			bundle.putString("mRezion", "10");
			intent = new Intent();
			intent.putExtra("result", bundle);
			setResult(RESULT_OK, intent);
			finish();
			return;
		}

		String mTimeNow = TimeUtils.getDateFormat(4);
		float mTime = Float.valueOf(mTimeNow.substring(0, 4)).floatValue();
		float mTimeMonch = Float.valueOf(mTimeNow.substring(4, 6)).floatValue();
		if (mTime >= 2017 && mTimeMonch > 6) {
			bundle.putString("mRezion", "11");
			intent = new Intent();
			intent.putExtra("result", bundle);
			setResult(-1, intent);

			finish();
			return;
		}

		initView();
		GarraDorHelper.setGazeSucceed(false);
		// A device without camera hardware gets the error toast and closes.
		if (!CameraUtils.checkCameraHardware(this)) {

			CameraUtils.setHasForbidden(true);
			if (!hasToastShowed) {
				hasToastShowed = true;
				showToast(getResources().getString(FileUtils.getResIdByTypeAndName("string", "htjc_camera_not_start")));
			}

			GarraDorActivity.this.finish();
		}
		if (!SdUtils.isSDCardEnable() && isSaveSd) {
			Toast.makeText(this, "sdcard\u65e0\u6cd5\u6253\u5f00", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		mMediaScanner = new MediaScanner(getApplicationContext());
		mBaseSurfaceView = new BaseSurfaceView(this, null);
		initBaseSurfaceView();
	}

	/**
	 * Reads the configured actions, optionally shuffles them and keeps the selected number.
	 */
	private void initPositions() {
		positions = StringUtils.stringToInts(ValueUtils.getActions());
		if (ValueUtils.isRandomable()) {
			changePosition();
		}
		String selectActionsNum = ValueUtils.getSelectActionsNum();
		// A count of -1 keeps all actions; otherwise the first N of the possibly shuffled list are
		// kept. For example, four actions with count 2 keep positions[0] and positions[1]. A count
		// larger than the number of actions shows a toast and keeps them all.
		if (!selectActionsNum.equals("-1")) {
			int actionNum = Integer.parseInt(selectActionsNum);
			int[] selectActions = new int[actionNum];
			if (selectActions.length <= positions.length) {
				for (int i = 0; i < selectActions.length; i++) {
					selectActions[i] = positions[i];
				}
				positions = selectActions;
			} else {
				Toast.makeText(getApplicationContext(), "selectActionsNum\u4e0d\u5e94\u5927\u4e8eactions,\u4f7f\u7528\u9ed8\u8ba4\u503c-1", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Shuffles the action order.
	 */
	private void changePosition() {
		// Fisher–Yates shuffle: for each i from the end down, swap with a random index in 0..i.
		// For three actions, i=2 swaps with one of 0..2, i=1 with one of 0..1, and i=0 with
		// itself.
		Random random = new Random();
		for (int i = positions.length - 1; i >= 0; i--) {
			exchange(random.nextInt(i + 1), i);
		}
	}

	/**
	 * Swaps two actions.
	 */
	private void exchange(int i, int j) {
		int exchange = positions[i];
		positions[i] = positions[j];
		positions[j] = exchange;
	}

	/**
	 * Hooks the ends of the audio prompts, which move the flow along. The guide prompt ending
	 * allows the guide to finish. The next-one prompt ending advances ntimes and plays the exit
	 * animation. The pass or fail prompt ending delivers the result. Apart from hiding the success
	 * animation, these callbacks do nothing once isPause is set.
	 */
	private void initBaseSurfaceView() {
		mBaseSurfaceView.setActionCompletionCallback(new BaseSurfaceView.ActionCompletionCallback() {
			@Override
			public void onActionCompletion() {
				if (isPause) {
					return;
				}
				// After an action succeeds, its prompt has to finish before the next prompt
				// starts. This is the other half of the status-6 check in onGarraDorPass.
				if (hasActionSuccess) {
					mBaseSurfaceView.play(BaseSurfaceView.AUDIO_NEXT_ONE, 3);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							startSucceedAnim();
							LogUtil.e("cccc","hasActionSuccess--------------\u52a8\u4f5c\u58f0\u97f3\u7ed3\u675f,  nextone\u58f0\u97f3\u7ed3\u675f");
						}
					});
				}
			}
		});

		mBaseSurfaceView.setFaceInCompletionCallback(new BaseSurfaceView.FaceInCompletionCallback() {
			@Override
			public void onFaceInCompletion() {
				if (isPause) {
					return;
				}
				Log.e(TAG, "\u5f15\u5bfc\u8fc7\u7a0b\u4e2d\u7684\u6d3b\u68c0\u5df2\u7ed3\u675f");
				Log.e("cccc", "\u5f15\u5bfc\u8fc7\u7a0b\u4e2d\u7684\u6d3b\u68c0\u5df2\u7ed3\u675f");
				isGuideVoiceStart = false;
				isGuideVoiceOver = true;
				isFirstPlay = true;
			}
		});

		mBaseSurfaceView.setFailCompletionCallback(new BaseSurfaceView.FailCompletionCallback() {
			@Override
			public void onFailCompletionCallback() {
				if (isPause) {
					return;
				}

				if (mHandler != null) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							failResult();
						}
					});

				}

			}
		});

		mBaseSurfaceView.setNextOneCompletionCallback(new BaseSurfaceView.NextOneCompletionCallback() {
			@Override
			public void onNextOneCompletion() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						stopSucceedAnim();
					}
				});
				if (isPause) {
					return;
				}
				ntimes += 1;
				// Only completions that bring ntimes to a value from 1 to 7 advance. For ntimes of
				// 1, the exit animation plays for positions[0], and its end prompts positions[1].
				if (1 == ntimes || 2 == ntimes || 3 == ntimes || 4 == ntimes || 5 == ntimes || 6 == ntimes
						|| 7 == ntimes) {
					hasActionSuccess = false;
					releaseThreadForProgress();
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							showPromptMessageForOut(ntimes - 1);
							Log.i("cccc","ntimes=" + ntimes);
						}
					});
					LogUtil.i(TAG, "+++++++ 1281 ++++++++");
				}
			}
		});

		mBaseSurfaceView.setPassCompletionCallback(new BaseSurfaceView.PassCompletionCallback() {
			@Override
			public void onPassCompletionCallback() {

				mHandler.post(new Runnable() {
					@Override
					public void run() {
						stopSucceedAnim();
					}
				});

				if (isPause) {
					return;
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						toSuccess();
					}
				});
				// Setting hasFinishStart and clearing isSuccessPlaying keep dealResult and the
				// return button from delivering the result a second time.
				hasFinishStart = true;

				isSuccessPlaying = false;
			}
		});
	}

	private void initView() {
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		widthPixels = metric.widthPixels;
		heightPixels = metric.heightPixels;

		setContentView(FileUtils.getResIdByTypeAndName("layout", "htjc_activity_garrador"));
		mSurfaceView = (SurfaceView) findViewById(FileUtils.getResIdByTypeAndName("id", "sfv_preview"));

		// full-width preview with a 4:3 aspect ratio
		ViewGroup.LayoutParams lp = mSurfaceView.getLayoutParams();
		lp.width = widthPixels;
		// Height is width*640/480; for example, a 1080-pixel-wide screen gives a 1440-pixel-tall
		// preview.
		lp.height = (lp.width * 640) / 480;
		if (lp.width > widthPixels) {
			lp.width = widthPixels;
		}
		mSurfaceView.setLayoutParams(lp);
		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.addCallback(this);

		DrawRectRange drawRectRange = new DrawRectRange(this);
		guideTHIDFaceRect = drawRectRange.getGuidRect();

		ivFaceRect = (ImageView) findViewById(FileUtils.getResIdByTypeAndName("id", "iv_facerect"));
		ivGuider = (ImageView) findViewById(FileUtils.getResIdByTypeAndName("id", "iv_guider"));
		mRoundProgressBar = (RoundProgressBar) findViewById(FileUtils.getResIdByTypeAndName("id", "roundProgressBar"));
		llStart = (LinearLayout) findViewById(FileUtils.getResIdByTypeAndName("id", "ll_start"));
		ivStart = (ImageView) findViewById(FileUtils.getResIdByTypeAndName("id", "iv_start"));
		ivReturn = (ImageView) findViewById(FileUtils.getResIdByTypeAndName("id", "iv_return"));
		ivReturn.setOnClickListener(this);
		ivReturn.setVisibility(View.GONE);
		txtMessage = (TextView) findViewById(FileUtils.getResIdByTypeAndName("id", "txt_message"));
		tvGaze = (TextView) findViewById(FileUtils.getResIdByTypeAndName("id", "tv_gaze"));
		rlForTip = (RelativeLayout) findViewById(FileUtils.getResIdByTypeAndName("id", "rl_tip"));
		tvTip = (TextView) findViewById(FileUtils.getResIdByTypeAndName("id", "tv_tip"));
		imgShake = (ImageView) findViewById(FileUtils.getResIdByTypeAndName("id", "img_shake"));
		imgNod = (ImageView) findViewById(FileUtils.getResIdByTypeAndName("id", "img_nod"));
		imgleft = (ImageView) findViewById(FileUtils.getResIdByTypeAndName("id", "img_left"));
		imgright = (ImageView) findViewById(FileUtils.getResIdByTypeAndName("id", "img_right"));
		imgblink = (ImageView) findViewById(FileUtils.getResIdByTypeAndName("id", "img_blink"));
		imgOpenMouth = (ImageView) findViewById(FileUtils.getResIdByTypeAndName("id", "img_openmouth"));
		llShake = (LinearLayout) findViewById(FileUtils.getResIdByTypeAndName("id", "ll_shake"));
		llNod = (LinearLayout) findViewById(FileUtils.getResIdByTypeAndName("id", "ll_nod"));
		ll_Blink = (LinearLayout) findViewById(FileUtils.getResIdByTypeAndName("id", "ll_blink"));
		ll_Openmouth = (LinearLayout) findViewById(FileUtils.getResIdByTypeAndName("id", "ll_openmouth"));
		llGaze = (LinearLayout) findViewById(FileUtils.getResIdByTypeAndName("id", "ll_gaze3"));
		llLeft = (LinearLayout) findViewById(FileUtils.getResIdByTypeAndName("id", "ll_left"));
		llRight = (LinearLayout) findViewById(FileUtils.getResIdByTypeAndName("id", "ll_right"));

		imgGuider = (ImageView) findViewById(FileUtils.getResIdByTypeAndName("id", "iv_guider"));
		imgSucceed = (ImageView) findViewById(FileUtils.getResIdByTypeAndName("id", "iv_succeed"));

		// Each icon's background must be an AnimationDrawable, or the cast fails.
		adShake = (AnimationDrawable) imgShake.getBackground();
		adNod = (AnimationDrawable) imgNod.getBackground();
		adLeft = (AnimationDrawable) imgleft.getBackground();
		adRight = (AnimationDrawable) imgright.getBackground();
		adBlink = (AnimationDrawable) imgblink.getBackground();
		adOpenMouth = (AnimationDrawable) imgOpenMouth.getBackground();

		initAnim();
	}

	private Animation animationForR2LOut;

	private void initAnim() {
		int mWidth = DensityUtils.dp2px(this, 140f);
		int mHeight = DensityUtils.dp2px(this, 140f);
		// One shared 300 ms rotation from 0 to 180 degrees around the centre of a 140 dp square;
		// showPromptMessageForOut swaps its listener for each action.
		animationForR2LOut = new Rotate3dAnimation(0, 180, mWidth / 2f, mHeight / 2, 0, false);
		animationForR2LOut.setDuration(300);
		animationForR2LOut.setFillAfter(false);
		animationForR2LOut.setInterpolator(new AccelerateInterpolator());
	}

	/** Builds the result once; falls back to the failure path if no picture qualifies. */
	private void setExtraForIntentV1_2(boolean noPlay) {
		if (isOnly) {
			isOnly = false;
			isLiveDetectstart = false;
			if (!GarraDorActivity.this.isFinishing())
				stopAnimation(ntimes);

			// processPic returns true once a picture passes and the pass prompt is playing. The
			// result then comes from the pass completion callback, or from dealResult on pause.
			boolean processPic = processPic(noPlay);

			if (processPic) {
				return;
			}
			// A pass that produced no usable picture is reported as reason 6.
			if (isLivePassed) {
				mReason = "6";
			}
			sendFailMsg(noPlay);
		}
	}



	private boolean processPic(boolean noPlay) {
		// Builds the success picture. It first picks one picture per action pool. Then, only if
		// the check passed, it walks the frontal pool in its sorted order and stops at the first
		// frame whose saved JPEG is complete and whose packed result is under 100 KB.
		TreeMap<CompareScoreInterface, byte[]> picturePool = frontPool.getPicturePool();

		Iterator<Map.Entry<CompareScoreInterface, byte[]>> iterator = picturePool.entrySet().iterator();
		List<String> picPaths = FileUtils.getPicPath();

		int shakePoolSize = shakePool.getPicturePool().size();
		// newest shake frame with a usable face
		FileInputStream shakeIS = null;
		// Walks from the newest frame down. Each frame is saved, read back and face-clipped, and
		// the first one that clips opens a stream to its file. If none clips, the stream stays
		// null and that action has no picture.
		for (int index = shakePoolSize - 1; index >= 0; index--) {
			// Empties the shared path list so that index 0 after the save is the file just
			// written; the code relies on the save call adding its path to this list.
			picPaths.removeAll(picPaths);
			FileUtils.saveActionPic(shakePool.getPicturePool().get(index));
			byte[] imageToByte = FileUtils.imageToByte(picPaths.get(0));

			if (!GarraDorHelper.faceClipping(BitmapFactory.decodeByteArray(imageToByte, 0, imageToByte.length),
					picPaths.get(0))) {
				continue;
			}
			try {
				Log.d("cccc","shakeIS");
				shakeIS = new FileInputStream(picPaths.get(0));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			break;
		}

		// Same selection as for shake; the nod, blink, open-mouth and gaze pools each hold a
		// single frame.
		int nodPoolSize = nodPool.getPicturePool().size();
		FileInputStream nodIS = null;
		for (int index = nodPoolSize - 1; index >= 0; index--) {
			picPaths.removeAll(picPaths);
			FileUtils.saveActionPic(nodPool.getPicturePool().get(index));
			byte[] imageToByte = FileUtils.imageToByte(picPaths.get(0));
			if (!GarraDorHelper.faceClipping(BitmapFactory.decodeByteArray(imageToByte, 0, imageToByte.length),
					picPaths.get(0))) {
				continue;
			}
			try {
				Log.d("cccc","nodIS");
				nodIS = new FileInputStream(picPaths.get(0));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			break;
		}

		int blinkPoolSize = blinkPool.getPicturePool().size();
		FileInputStream blinkIS = null;
		for (int index = blinkPoolSize - 1; index >= 0; index--) {
			picPaths.removeAll(picPaths);
			FileUtils.saveActionPic(blinkPool.getPicturePool().get(index));
			byte[] imageToByte = FileUtils.imageToByte(picPaths.get(0));
			if (!GarraDorHelper.faceClipping(BitmapFactory.decodeByteArray(imageToByte, 0, imageToByte.length),
					picPaths.get(0))) {
				continue;
			}
			try {
				blinkIS = new FileInputStream(picPaths.get(0));
				Log.d("cccc","blinkIS");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			break;
		}
		
		int openMouthPoolSize = openMouthPool.getPicturePool().size();
		FileInputStream openMouthIS = null;
		for (int index = openMouthPoolSize - 1; index >= 0; index--) {
			picPaths.removeAll(picPaths);
			FileUtils.saveActionPic(openMouthPool.getPicturePool().get(index));
			byte[] imageToByte = FileUtils.imageToByte(picPaths.get(0));
			if (!GarraDorHelper.faceClipping(BitmapFactory.decodeByteArray(imageToByte, 0, imageToByte.length),
					picPaths.get(0))) {
				continue;
			}
			try {
				openMouthIS = new FileInputStream(picPaths.get(0));
				Log.d("cccc","openMouthIS");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			break;
		}
		
		int gazePoolSize = gazePool.getPicturePool().size();
		FileInputStream gazeIS = null;
		for (int index = gazePoolSize - 1; index >= 0; index--) {
			picPaths.removeAll(picPaths);
			FileUtils.saveActionPic(gazePool.getPicturePool().get(index));
			byte[] imageToByte = FileUtils.imageToByte(picPaths.get(0));
			if (!GarraDorHelper.faceClipping(BitmapFactory.decodeByteArray(imageToByte, 0, imageToByte.length),
					picPaths.get(0))) {
				continue;
			}

			try {
				gazeIS = new FileInputStream(picPaths.get(0));
				Log.d("cccc","gazePool");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			break;
		}



		if (isLivePassed) {
			// Results go into a fresh subfolder named by the formatted time; dirPicSave is reset
			// at the end of both the success and failure paths.
			dirPicSave = dirPicSave + TimeUtils.getDateFormat(2) + "/";
			File fileDirs = new File(dirPicSave);
			if (!fileDirs.exists()) {
				boolean isOk = fileDirs.mkdirs();
				Log.d(TAG, "file.mkdirs() = " + isOk);
			}
			
			
			
			while (iterator.hasNext()) {
				Map.Entry<CompareScoreInterface, byte[]> recommendEntry = iterator.next();

				byte[] yuvPicture = recommendEntry.getValue();
				if (isLivePassed) {
					if (yuvPicture.length > 0) {
						picPaths.removeAll(picPaths);

						// Saves the frame as a blurred JPEG; as with the action saves, its path is
						// read back from index 0.
						FileUtils.savePicByBlur(yuvPicture, null);
				
						picbyte = FileUtils.imageToByte(picPaths.get(0));

						Bitmap bmTmp = FileUtils.getBitmapByPath(picPaths.get(0));
						if (null != bmTmp) {

							GarraDorHelper.garraDorForCheck(bmTmp);
							bmTmp.recycle();
							bmTmp = null;
						}

						if (picbyte != null && picbyte.length > 0) {
							// JPEG start (FF D8) and end (FF D9) markers
							if ((picbyte[0] & 0xFF) == 255 && (picbyte[1] & 0xFF) == 216
									&& (picbyte[picbyte.length - 2] & 0xFF) == 255
									&& (picbyte[picbyte.length - 1] & 0xFF) == 217) {
								Log.i("test1", "ok");
								FileUtils.saveImageByByteAndPath(picbyte, dirPicSave + bestPicPath);


								// The watermark is drawn only when it is enabled and both its
								// title and positions are set.
								if (ValueUtils.isWaterable()
										&& StringUtils.isNotNull(ValueUtils.getWaterTitle())
										&& StringUtils.isNotNull(ValueUtils.getWaterPositions())) {
									int[] waterPositions = StringUtils
											.stringToInts(ValueUtils.getWaterPositions());
									FileUtils.addWatermark(dirPicSave + bestPicPath, null,
											ValueUtils.getWaterTitle(), waterPositions);
								}

								String addInfoAndWaterMarkPath = null;

								// embed up to two action pictures into the best picture
								try (InputStream bestPicIS = new FileInputStream(dirPicSave + bestPicPath)) {
									// Action codes passed along are gaze 0, shake 1, nod 2, open
									// mouth 7 and blink 9. With two or more action pictures, a
									// branch picks two for getSavePicPath. For example, with only
									// gaze and shake, shake goes first with code 1 and gaze second
									// with code 0, giving bestPic2. A single picture goes through
									// addActionPicInfo into bestPic1, and with none the plain
									// best-picture path is used.
									if (gazeIS != null && nodIS != null && shakeIS != null && blinkIS == null && openMouthIS == null) {
										addInfoAndWaterMarkPath = getSavePicPath(shakeIS, bestPicIS, (byte) 1, shakePath, nodIS, new byte[]{2}, nodPath);
									} else if (gazeIS != null && nodIS != null && openMouthIS != null && shakeIS == null && blinkIS == null){
										addInfoAndWaterMarkPath = getSavePicPath(gazeIS, bestPicIS, (byte) 0, GazePath, nodIS, new byte[]{2}, nodPath);				
									}else if (gazeIS != null && nodIS != null && blinkIS != null && shakeIS == null && openMouthIS == null) {
										addInfoAndWaterMarkPath = getSavePicPath(blinkIS, bestPicIS, (byte) 9, blinkPath, nodIS, new byte[]{2}, nodPath);
									} else if (gazeIS != null && shakeIS != null && openMouthIS != null && nodIS == null && blinkIS == null) {
										addInfoAndWaterMarkPath = getSavePicPath(shakeIS, bestPicIS, (byte) 1, shakePath, gazeIS, new byte[]{0}, GazePath);
									}else if (gazeIS != null && shakeIS != null && blinkIS != null && nodIS == null&& openMouthIS == null) {
										addInfoAndWaterMarkPath = getSavePicPath(shakeIS, bestPicIS, (byte) 1, shakePath, blinkIS, new byte[]{9}, blinkPath);
									} else if (gazeIS != null && openMouthIS != null && blinkIS != null && nodIS == null && shakeIS == null) {
										addInfoAndWaterMarkPath = getSavePicPath(gazeIS, bestPicIS, (byte) 0, GazePath, blinkIS, new byte[]{9}, blinkPath);
									}else if (nodIS != null && shakeIS != null && openMouthIS != null && blinkIS == null && gazeIS == null) {
										addInfoAndWaterMarkPath = getSavePicPath(shakeIS, bestPicIS, (byte) 1, shakePath, nodIS, new byte[]{2}, nodPath);						
									} else if (nodIS != null && shakeIS != null && blinkIS != null && gazeIS == null && openMouthIS == null) {
										addInfoAndWaterMarkPath = getSavePicPath(shakeIS, bestPicIS, (byte) 1, shakePath, nodIS, new byte[]{2}, nodPath);
									} else if (nodIS != null && openMouthIS != null && blinkIS != null && gazeIS == null && shakeIS == null) {
										addInfoAndWaterMarkPath = getSavePicPath(blinkIS, bestPicIS, (byte) 9, blinkPath, nodIS, new byte[]{2}, nodPath);
									}else if (shakeIS != null && openMouthIS != null && blinkIS != null && nodIS == null && gazeIS == null) {
										addInfoAndWaterMarkPath = getSavePicPath(shakeIS, bestPicIS, (byte) 1, shakePath, blinkIS, new byte[]{9}, blinkPath);
									} else if (gazeIS != null && shakeIS != null && nodIS == null && openMouthIS == null && blinkIS == null) {
										addInfoAndWaterMarkPath = getSavePicPath(shakeIS, bestPicIS, (byte) 1, shakePath, gazeIS, new byte[]{0}, GazePath);
									} else if (gazeIS != null && shakeIS == null && nodIS != null && openMouthIS == null && blinkIS == null) {
										addInfoAndWaterMarkPath = getSavePicPath(nodIS, bestPicIS, (byte) 2, nodPath, gazeIS, new byte[]{0}, GazePath);
									} else if (gazeIS != null && shakeIS == null && nodIS == null && openMouthIS != null && blinkIS == null) {
										addInfoAndWaterMarkPath = getSavePicPath(openMouthIS, bestPicIS, (byte) 7, openMouthPath, gazeIS, new byte[]{0}, GazePath);
									} else if (gazeIS != null && shakeIS == null && nodIS == null && openMouthIS == null && blinkIS != null) {
										addInfoAndWaterMarkPath = getSavePicPath(blinkIS, bestPicIS, (byte) 9, blinkPath, gazeIS, new byte[]{0}, GazePath);
									} else if (gazeIS == null && shakeIS != null && nodIS != null && openMouthIS == null && blinkIS == null) {
										addInfoAndWaterMarkPath = getSavePicPath(shakeIS, bestPicIS, (byte) 1, shakePath, nodIS, new byte[]{2}, nodPath);
									} else if (gazeIS == null && shakeIS != null && nodIS == null && openMouthIS != null && blinkIS == null) {
										addInfoAndWaterMarkPath = getSavePicPath(openMouthIS, bestPicIS, (byte) 7, openMouthPath, shakeIS, new byte[]{1}, shakePath);
									} else if (gazeIS == null && shakeIS != null && nodIS == null && openMouthIS == null && blinkIS != null) {
										addInfoAndWaterMarkPath = getSavePicPath(shakeIS, bestPicIS, (byte) 1, shakePath, blinkIS, new byte[]{9}, blinkPath);
									} else if (gazeIS == null && shakeIS == null && nodIS != null && openMouthIS != null && blinkIS == null) {
										addInfoAndWaterMarkPath = getSavePicPath(openMouthIS, bestPicIS, (byte) 7, openMouthPath, nodIS, new byte[]{2}, nodPath);
									} else if (gazeIS == null && shakeIS == null && nodIS != null && openMouthIS == null && blinkIS != null) {
										addInfoAndWaterMarkPath = getSavePicPath(blinkIS, bestPicIS, (byte) 9, blinkPath, nodIS, new byte[]{2}, nodPath);
									} else if (gazeIS == null && shakeIS == null && nodIS == null && openMouthIS != null && blinkIS != null) {
										addInfoAndWaterMarkPath = getSavePicPath(openMouthIS, bestPicIS, (byte) 7, openMouthPath, blinkIS, new byte[]{9}, blinkPath);
									} else if (gazeIS != null && shakeIS != null && nodIS != null && openMouthIS != null && blinkIS == null) {
										addInfoAndWaterMarkPath = getSavePicPath(shakeIS, bestPicIS, (byte) 1, shakePath, nodIS, new byte[]{2}, nodPath);
									} else if (gazeIS == null && shakeIS != null && nodIS != null && openMouthIS != null && blinkIS != null) {
										addInfoAndWaterMarkPath = getSavePicPath(shakeIS, bestPicIS, (byte) 1, shakePath, nodIS, new byte[]{2}, nodPath);
									} else if (gazeIS != null && shakeIS == null && nodIS != null && openMouthIS != null && blinkIS != null) {
										addInfoAndWaterMarkPath = getSavePicPath(nodIS, bestPicIS, (byte) 2, nodPath, blinkIS, new byte[]{9}, blinkPath);
									} else if (gazeIS != null && shakeIS != null && nodIS == null && openMouthIS != null && blinkIS != null) {
										addInfoAndWaterMarkPath = getSavePicPath(shakeIS, bestPicIS, (byte) 1, shakePath, blinkIS, new byte[]{9}, blinkPath);
									} else if (gazeIS != null && shakeIS != null && nodIS != null && openMouthIS == null && blinkIS != null) {
										addInfoAndWaterMarkPath = getSavePicPath(shakeIS, bestPicIS, (byte) 1, shakePath, nodIS, new byte[]{2}, nodPath);
									}else if (gazeIS != null && shakeIS != null && nodIS != null && openMouthIS != null && blinkIS != null) {
										addInfoAndWaterMarkPath = getSavePicPath(shakeIS, bestPicIS, (byte) 1, shakePath, nodIS, new byte[]{2}, nodPath);
									}

									else if (nodIS != null && gazeIS == null && openMouthIS == null && shakeIS == null && blinkIS == null) {
										addInfoAndWaterMarkPath = addActionPicInfo(nodIS, bestPicIS, (byte) 2, nodPath);
									} else if (nodIS == null && gazeIS != null && openMouthIS == null && shakeIS == null && blinkIS == null) {
										addInfoAndWaterMarkPath = addActionPicInfo(gazeIS, bestPicIS, (byte) 0, GazePath);
									} else if (nodIS == null && gazeIS == null && openMouthIS != null && shakeIS == null && blinkIS == null) {
										addInfoAndWaterMarkPath = addActionPicInfo(openMouthIS, bestPicIS, (byte) 7, openMouthPath);
									} else if (nodIS == null && gazeIS == null && openMouthIS == null && shakeIS != null && blinkIS == null) {
										addInfoAndWaterMarkPath = addActionPicInfo(shakeIS, bestPicIS, (byte) 1, shakePath);
									}else if (nodIS == null && gazeIS == null && openMouthIS == null && shakeIS == null && blinkIS != null) {
										addInfoAndWaterMarkPath = addActionPicInfo(blinkIS, bestPicIS, (byte) 9, blinkPath);
									}else if(gazeIS == null && shakeIS == null && nodIS == null && openMouthIS == null && blinkIS == null){
										addInfoAndWaterMarkPath = dirPicSave+bestPicPath;
									}
								} catch (Exception e) {
									e.printStackTrace();
								}

								// A false result sends the loop on to the next frontal frame.
								boolean succeed = waterAndPgpV1_2(addInfoAndWaterMarkPath, noPlay);

								if (succeed) {
									isSuccessPlaying = true;
									stopProgressBar(true);
									updateTxtMessage();
									mBaseSurfaceView.play(BaseSurfaceView.AUDIO_PASS, 4);

									// Writes picbyte again as bestPic in the time-named folder,
									// before dirPicSave is reset.
									saveSucessPic();

									if (isSaveSd) {
										dirPicSave = FileUtils.getSdcardPath() + "/DCIM/";
									} else {
										dirPicSave = getCacheDir().getPath() + "/dravelin/";
									}

									try {
										Thread.sleep(500);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									Log.i("test1", "\u7b26\u5408");
									return true;
								}
							} else {
								Log.i("test1", "no");
							}

						}
					}

				}

			}
		}
		if (isSaveSd) {
			dirPicSave = FileUtils.getSdcardPath() + "/DCIM/";
		} else {
			dirPicSave = getCacheDir().getPath() + "/dravelin/";
		}

		return false;
	}

	/**
	 * Saves the successful picture into the picture directory.
	 **/
	private void saveSucessPic() {
		File file = new File(dirPicSave);
		if (!file.exists()) {
			file.mkdirs();
		}
		FileUtils.saveImageByByteAndPath(picbyte, dirPicSave + bestPicPath);

	}

	/**
	 * Same steps as addActionPicInfo, with the code fixed to 2 and the nod file name.
	 */
	private String addNodPicInfo(FileInputStream nodIS, InputStream bestPicIS) throws IOException {
		PgpUtil.encPhotoInfo(nodIS, new byte[] { 0x02 }, dirPicSave + nodPath);
		nodIS.close();
		nodIS = null;
		byte[] imageToByte = FileUtils.imageToByte(dirPicSave + nodPath);
		PgpUtil.encPhotoInfo(bestPicIS, imageToByte, dirPicSave + bestPicPath1);
		bestPicIS.close();
		bestPicIS = null;
		return dirPicSave + bestPicPath1;
	}

	/**
	 * Same steps as addActionPicInfo, with the code fixed to 1 and the shake file name.
	 */
	private String addShakePicInfo(FileInputStream shakeIS, InputStream bestPicIS) throws IOException {
		PgpUtil.encPhotoInfo(shakeIS, new byte[] { 0x01 }, dirPicSave + shakePath);
		shakeIS.close();
		shakeIS = null;
		byte[] imageToByte = FileUtils.imageToByte(dirPicSave + shakePath);
		PgpUtil.encPhotoInfo(bestPicIS, imageToByte, dirPicSave + bestPicPath1);
		bestPicIS.close();
		bestPicIS = null;
		return dirPicSave + bestPicPath1;
	}

	/**
	 * Encodes one action picture tagged with its action code and embeds it into the best picture.
	 *
	 * @return path of the combined picture
	 */
	private String addActionPicInfo(FileInputStream actionIS, InputStream bestPicIS, byte action, String name)
			throws IOException {
		// The tagged action picture is written to dirPicSave plus name, read back, and embedded
		// into the best picture as bestPic1. Both streams are closed here, so the caller's streams
		// are spent afterwards.
		PgpUtil.encPhotoInfo(actionIS, new byte[] { action }, dirPicSave + name);
		actionIS.close();
		actionIS = null;
		byte[] imageToByte = FileUtils.imageToByte(dirPicSave + name);
		PgpUtil.encPhotoInfo(bestPicIS, imageToByte, dirPicSave + bestPicPath1);
		bestPicIS.close();
		bestPicIS = null;
		return dirPicSave + bestPicPath1;
	}

	private boolean processPic5ik(boolean noPlay) {

		// Alternative success path in which ProcessPicUtil builds the picture from the frontal,
		// shake and nod pools; on success it plays the pass prompt as processPic does.
		if (isLivePassed) {
			picbyte = ProcessPicUtil.getInstance().processPic5ik(frontPool, shakePool, nodPool, mMediaScanner);
			if (picbyte != null && picbyte.length > 0) {
				isSuccessPlaying = true;
				stopProgressBar(true);
				updateTxtMessage();
				mBaseSurfaceView.play(BaseSurfaceView.AUDIO_PASS, 5);
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return true;
			}
		} else {
			Log.d(TAG, "processPic5ik(), isLivePassed is false");
		}

		return false;
	}

	private void updateTxtMessage() {
		if (txtMessage != null) {
			txtMessage.setText("");
		}

	}

	/**
	 * Reports the failure once, either directly or after the failure prompt has played.
	 */
	private void sendFailMsg(boolean noPlay) {
		// With noPlay, the reason is reset to 0 and the failure is delivered at once. Otherwise
		// the fail prompt plays, and its completion callback, or dealResult on pause, delivers the
		// failure.
		if (isFailOnly) {
			isFailOnly = false;
			stopProgressBar(false);
			if (noPlay) {
				LogUtil.i(TAG, " +++++ 752 LIVE_CALLBACK_12 ++++");
				mReason = "0";
				failResult();
			} else {
				isFailPlaying = true;
				LogUtil.i(TAG, " +++++ 760 LIVE_CALLBACK_12 ++++");
				mBaseSurfaceView.play(BaseSurfaceView.AUDIO_FAIL, 6);
			}
		}
	}

	private void failResult() {
		toFail();
		hasFinishStart = true;
		isFailPlaying = false;

	}

	/**
	 * Loads the final picture and packs it; succeeds only for a non-empty result under 100 KB.
	 */
	private boolean waterAndPgpV1_2(String picFilePath, boolean noPlay) {

		Log.e("result", "\u7b97\u6cd5\u6d3b\u68c0\u6210\u529f\u4e0e\u6700\u540e\u7684\u58f0\u97f3\u63d0\u793a\u4e4b\u95f4\u6709\u8f83\u957f\u7684\u7b49\u5f85\uff0c\u7b49\u5f85\u4e2d1");
		picbyte = FileUtils.imageToByte(picFilePath);

		if (picbyte != null && picbyte.length > 0) {

			addedByPgpV1_2(picbyte, picFilePath);
		}
		// The limit uses whole kilobytes: 102399 bytes is 99 KB and passes, while 102400 bytes is
		// 100 KB and fails. It applies to picbyte after addedByPgpV1_2, so a wrapped picture is
		// measured together with its wrapping.
		if (picbyte == null || picbyte.length <= 0 || (picbyte.length / 1024) >= 100) {
			return false;
		}

		return true;

	}

	/**
	 * Plays the exit animation of the given action; its end shows the next prompt.
	 */
	private void showPromptMessageForOut(int index) {
		LogUtil.i(TAG, " 535 positions[index] = " + positions[index]);
		Log.i("cccc"," 535 positions[index] = " + positions[index]);
		// The gaze listener also hides the gaze label. A code not listed here starts no animation,
		// so no further prompt follows.
		switch (positions[index]) {
		case GarraDorHelper.ACTION_GAZE:
			animationForR2LOut.setAnimationListener(animationListenerGaze);
			llGaze.startAnimation(animationForR2LOut);
			break;
		case GarraDorHelper.ACTION_SHAKE:
			animationForR2LOut.setAnimationListener(animationListenerShake);
			llShake.startAnimation(animationForR2LOut);
			break;
		case GarraDorHelper.ACTION_NOD:
			animationForR2LOut.setAnimationListener(animationListenerNod);
			llNod.startAnimation(animationForR2LOut);
			break;
		case GarraDorHelper.ACTION_LEFT:
			animationForR2LOut.setAnimationListener(animationListenerLeft);
			llLeft.startAnimation(animationForR2LOut);
			break;
		case GarraDorHelper.ACTION_RIGHT:
			animationForR2LOut.setAnimationListener(animationListenerRight);
			llRight.startAnimation(animationForR2LOut);
			break;
		case GarraDorHelper.ACTION_BLINK:
			animationForR2LOut.setAnimationListener(animationListenerBlink);
			ll_Blink.startAnimation(animationForR2LOut);
			break;
		case GarraDorHelper.ACTION_OPENMOUTH:
			animationForR2LOut.setAnimationListener(animationListenerOpenMouth);
			ll_Openmouth.startAnimation(animationForR2LOut);
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the prompt for the given action and starts detecting it after a short delay.
	 */
	private void showPromptMessage(final int index) {
		Log.d(TAG, "showPromptMessage() , index(ntimes) = " + index + ", positions[index] = " + positions[index]);
		Log.d("cccc","showPromptMessage() , index(ntimes) = " + index + ", positions[index] = " + positions[index]);
		if (isPause) {
			return;
		}
		actionHint = null;

		switch (positions[index]) {
		case GarraDorHelper.ACTION_GAZE:
			llGaze.setVisibility(View.VISIBLE);
			actionHint = "\u8bf7\u6ce8\u89c6\u5c4f\u5e55";
			Log.e("gaze", "\u51dd\u89c6\u8bed\u97f3\u548c\u5b57\u6bcd\u5f00\u59cb");
			mBaseSurfaceView.play(BaseSurfaceView.AUDIO_GAZE, 7);
			mMove = "g";
			break;

		case GarraDorHelper.ACTION_SHAKE:
			llShake.setVisibility(View.VISIBLE);
			adShake.start();
			actionHint = "\u8bf7\u7f13\u6162\u6447\u5934";
			mBaseSurfaceView.play(BaseSurfaceView.AUDIO_SHAKE, 8);
			mMove = "s";
			break;
		case GarraDorHelper.ACTION_NOD:
			llNod.setVisibility(View.VISIBLE);
			adNod.start();
			actionHint = "\u8bf7\u7f13\u6162\u70b9\u5934";
			mBaseSurfaceView.play(BaseSurfaceView.AUDIO_NOD, 9);
			mMove = "n";
			break;
		case GarraDorHelper.ACTION_LEFT:
			llLeft.setVisibility(View.VISIBLE);
			adLeft.start();
			actionHint = "\u8bf7\u5de6\u8f6c\u5934\u6446\u6b63";
			mBaseSurfaceView.play(BaseSurfaceView.AUDIO_LEFT, 10);
			mMove = "l";
			break;
		case GarraDorHelper.ACTION_RIGHT:
			llRight.setVisibility(View.VISIBLE);
			adRight.start();
			actionHint = "\u8bf7\u53f3\u8f6c\u5934\u6446\u6b63";
			mBaseSurfaceView.play(BaseSurfaceView.AUDIO_RIGHT, 11);
			mMove = "r";
			break;
		case GarraDorHelper.ACTION_BLINK:
			ll_Blink.setVisibility(View.VISIBLE);
			adBlink.start();
			actionHint = "\u8bf7\u7728\u4e0b\u773c";
			mBaseSurfaceView.play(BaseSurfaceView.AUDIO_BLINK, 12);
			mMove = "b";
			break;
		case GarraDorHelper.ACTION_OPENMOUTH:
			ll_Openmouth.setVisibility(View.VISIBLE);
			adOpenMouth.start();
			actionHint = "\u8bf7\u5f20\u4e0b\u5634";
			mBaseSurfaceView.play(BaseSurfaceView.AUDIO_OPENMOUTH, 13);
			mMove = "o";
			break;
		}
		// The text changes only when no fail prompt is playing and no result is under way.
		if (!isFailPlaying && !hasFinishStart) {
			txtMessage.setText(actionHint);
			txtMessage.invalidate();
			Log.d(TAG, "\u66f4\u65b0\u52a8\u4f5c\u63d0\u793a");
		}
		showProgressbar();

		// After one second the detector is armed with positions[ntimes], read at that moment, and
		// frames start to count. Nothing is armed if onPause has cleared the wrapper.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {

				if (GarraDorHelper.getmFaceGarraDorWrapper() != null) {
					int[] position = { positions[ntimes] };
					GarraDorHelper.garraDorSetMethod(position);
					currentAction = positions[ntimes];
					Log.d("cccc","\u52a8\u4f5c=" + currentAction);
					postDelayGazeSucceed();
					isLiveDetectstart = true;

				}
			}
		}, 1000l);

	}

	private void postDelayGazeSucceed() {
		// Three seconds after gaze is armed, the helper is told that gaze succeeded.
		if (currentAction == GarraDorHelper.ACTION_GAZE) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					GarraDorHelper.setGazeSucceed(true);
					Log.e("gaze", "\u51dd\u89c6\u52a8\u4f5c\uff08\u5b9a\u65f6\u63d0\u9192\uff09\uff0c\u5e94\u8be5\u6bd4\u52a8\u4f5c\u68c0\u6d4b\u61622.5\u79d2");
				}
			}, 3000);
		}
	}

	private void stopAnimation(final int index) {
		// Gaze has no frame animation, so it has no case here.
		switch (positions[index]) {
		case GarraDorHelper.ACTION_SHAKE:
			adShake.stop();
			break;
		case GarraDorHelper.ACTION_NOD:
			adNod.stop();
			break;
		case GarraDorHelper.ACTION_LEFT:
			adLeft.stop();
			break;
		case GarraDorHelper.ACTION_RIGHT:
			adRight.stop();
			break;
		case GarraDorHelper.ACTION_BLINK:
			adBlink.stop();
			break;
		case GarraDorHelper.ACTION_OPENMOUTH:
			adOpenMouth.stop();
			break;
		}
	}

	/**
	 * Runs the round progress bar for the current action; when it runs out the detection times out.
	 */
	private void showProgressbar() {

		// The bar runs from 0 to 1000 over 1001 steps of sleepTime ms each; for example, a
		// sleepTime of 10 gives about ten seconds.
		isProgressOver = true;
		mCount = 0;
		sleepTime = getSleepTime();
		mRoundProgressBar.setMax(1000);
		mRoundProgressBar.setProgress(0);

		threadForProgress = new Thread() {
			public void run() {
				while (isProgressRun) {
					if (mCount > 1000) {
						continue;
					}
					mCount++;

					if (mRoundProgressBar != null) {
						mRoundProgressBar.setProgress(mCount);
					}
					if (threadForProgress != null) {
						try {
							Thread.sleep(sleepTime);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// After the last step, a timeout counts only if sleepTime is still non-zero
					// and isProgressOver is still set, meaning nothing stopped the bar. It then
					// records reason 5 and, once actions have begun, sets isFailOnly back to true
					// so sendFailMsg acts even after an earlier failure.
					if (mCount == 1001) {
						if (sleepTime != 0 && isProgressOver) {
							isLiveDetectstart = false;
							mReason = "5";
							LogUtil.i(TAG, "showProgressbar(), mReason = " + mReason);
							hasFinishStart = true;

							if (notSkipBack) {
								isFailOnly = true;
								sendFailMsg(false);
							}
						}
						releaseThreadForProgress();
						return;
					}
				}
			}
		};

		isProgressRun = true;
		threadForProgress.start();
	}

	private void releaseThreadForProgress() {
		// The thread is not interrupted; it stops when it next checks isProgressRun, after its
		// current sleep.
		if (threadForProgress != null) {
			isProgressRun = false;
			threadForProgress = null;
		}

	}

	/**
	 * Leaves the guide phase and shows the first action.
	 */
	private void liveStart() {

		// Setting isGuidePassed switches onPreviewFrame to the action branch.
		isGuidePassed = true;
		ivFaceRect.setVisibility(View.VISIBLE);
		ivGuider.setVisibility(View.GONE);
		llStart.setVisibility(View.GONE);
		if (positions[0] == GarraDorHelper.ACTION_GAZE) {
			llGaze.setVisibility(View.VISIBLE);
		} else if (GarraDorHelper.ACTION_SHAKE == positions[0]) {
			llShake.setVisibility(View.VISIBLE);
		} else if (GarraDorHelper.ACTION_NOD == positions[0]) {
			llNod.setVisibility(View.VISIBLE);
		} else if (GarraDorHelper.ACTION_LEFT == positions[0]) {
			llLeft.setVisibility(View.VISIBLE);
		} else if (GarraDorHelper.ACTION_RIGHT == positions[0]) {
			llRight.setVisibility(View.VISIBLE);
		} else if (GarraDorHelper.ACTION_OPENMOUTH == positions[0]) {
			ll_Openmouth.setVisibility(View.VISIBLE);
		} else if (GarraDorHelper.ACTION_BLINK == positions[0]) {
			ll_Blink.setVisibility(View.VISIBLE);

		}
		// Posting moves the first prompt to a later pass of the main queue.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				preGarraDorStart();
			}
		}, 1);
	}

	// ************************************** life restart methods
	/** Stops detection and delivers a pending result when the screen goes away. */
	private void releaseForCommon() {
		// When a camera error toast has been shown after setup, the screen just closes.
		if (hasToastShowed && hasXmlParsed) {
			finish();
			return;
		}
		LogUtil.i(TAG, " +++++ 706 releaseForCommon ++++ notSkipBack = " + notSkipBack + " hasFinishStart = "
				+ hasFinishStart);

		isPause = true;
		releaseThreadForProgress();
		FileUtils.deleteFile(FileUtils.getCachePath(), null);
		FileUtils.deleteFile(getCacheDir().getPath() + "/dravelin/", null);
		FileUtils.setmSaveBitmapIndex(0);
		FileUtils.setTmpIndex(0);
		GarraDorHelper.setHasSetMethod(false);
		if (mBaseSurfaceView != null) {
			mBaseSurfaceView.stop();
		}
		// If the actions had begun and no result is on its way, a result is built now without
		// prompts (noPlay), and it either succeeds silently or fails at once. If the actions had
		// not begun, the screen just closes.
		if (!hasFinishStart) {

			if (notSkipBack) {
				notSkipBack = false;
				LogUtil.i(TAG, "+++++ 1033 LIVE_CALLBACK_12 ++++");
				setExtraForIntentV1_2(true);
			} else {
				finish();
			}
		}
		dealResult();
	}

	private void dealResult() {
		// Delivers a result whose prompt was cut short by the pause.
		if (isFailPlaying) {
			toFail();
		}
		if (isSuccessPlaying) {
			toSuccess();
		}
	}

	/** Opens the success screen if present, otherwise returns the result. */
	private void toSuccess() {
		Intent intent = null;
		Bundle bundle = new Bundle();
		bundle.putByteArray("pic_result", picbyte);
		// check_pass is true whenever picbyte is non-null; unlike toFail, this bundle carries no
		// reason or action letter.
		if (null != picbyte) {
			bundle.putBoolean("check_pass", true);
		} else {
			bundle.putBoolean("check_pass", false);
		}

		// If SuccessActivity cannot be loaded, the bundle goes back to the caller as the activity
		// result instead.
		ClassLoader classLoader = GarraDorActivity.class.getClassLoader();
		Class<?> SuccessActivity;
		try {
			SuccessActivity = classLoader.loadClass("com.garrador.SuccessActivity");
			intent = new Intent(this, SuccessActivity);
			intent.putExtra("result", bundle);
			startActivity(intent);
			LogUtil.i(TAG, "toSuccess() mReason = "+mReason);
		} catch (ClassNotFoundException e) {
			intent = new Intent();
			intent.putExtra("result", bundle);
			setResult(RESULT_OK, intent);
			LogUtil.i(TAG, "toSuccess()_RESULT_OK mReason = "+mReason);
		}
		finish();
	}

	/** Opens the failure screen if present, otherwise returns the result. */
	private void toFail() {
		Intent intent = null;
		Bundle bundle = new Bundle();
		bundle.putByteArray("pic_result", null);
		bundle.putBoolean("check_pass", false);
		bundle.putString("mMove", mMove);
		// The reason goes under the key mRezion, as in every failure bundle here.
		bundle.putString("mRezion", mReason);
		ClassLoader classLoader = GarraDorActivity.class.getClassLoader();
		Class<?> FailActivity;
		try {
			FailActivity = classLoader.loadClass("com.garrador.FailActivity");
			intent = new Intent(this, FailActivity);
			intent.putExtra("result", bundle);
			startActivity(intent);
			LogUtil.i(TAG, "toFail() mReason = "+mReason);
		} catch (ClassNotFoundException e) {
			intent = new Intent();
			intent.putExtra("result", bundle);
			setResult(RESULT_OK, intent);
			LogUtil.i(TAG, "toFail()_RESULT_OK mReason = "+mReason);
		}
		finish();
	}

	/**
	 * Wraps the picture with PGP when enabled and optionally saves it to the target path.
	 */
	private synchronized void addedByPgpV1_2(byte[] array, String targetPath) {

		// Without this setting, the bytes stay unwrapped. With it, picbyte is replaced by the
		// wrapped bytes, which are saved and scanned only when the save setting is also on.
		if (ValueUtils.isAddRectable()) {

			ByteArrayInputStream mByteArrayInputStream = new ByteArrayInputStream(array);
			ByteArrayOutputStream mByteArrayOutputStream = new ByteArrayOutputStream();

			PgpUtil.buildPGPFromStream(mByteArrayInputStream, mByteArrayOutputStream, array.length, "JPG");

			picbyte = mByteArrayOutputStream.toByteArray();

			if (ValueUtils.isPgpSaveSdcard()) {
				FileUtils.saveImageByByteAndPath(picbyte, targetPath);
				mMediaScanner.scanFile(targetPath, "image/*");
			}
			if (null != mByteArrayInputStream) {
				try {
					mByteArrayInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (null != mByteArrayOutputStream) {
				try {
					mByteArrayOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}

	}

	// ************************** Toast methods
	private void showToast(CharSequence sequence) {
		// One Toast instance is reused, so a new message replaces the text instead of queuing
		// another toast.
		if (null == mToast) {
			mToast = Toast.makeText(GarraDorActivity.this, sequence, Toast.LENGTH_LONG);
			mToast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 200);
		} else {
			mToast.setText(sequence);
		}
		mToast.show();
	}

	private void hideToast() {
		if (null != mToast) {
			mToast.cancel();
		}
	}

	private Toast mToast;

	// Exit animation listeners: hide the finished action and show the next prompt.
	private Animation.AnimationListener animationListenerGaze = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			llGaze.setVisibility(View.GONE);
			tvGaze.setVisibility(View.GONE);
			// ntimes was advanced before the exit animation, so this prompts the next action.
			showPromptMessage(ntimes);
		}
	};



	// nod
	private Animation.AnimationListener animationListenerNod = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			llNod.setVisibility(View.GONE);
			showPromptMessage(ntimes);
		}
	};
	// shake
	private Animation.AnimationListener animationListenerShake = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			llShake.setVisibility(View.GONE);
			showPromptMessage(ntimes);
		}
	};
	// left
	private Animation.AnimationListener animationListenerLeft = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			llLeft.setVisibility(View.GONE);
			showPromptMessage(ntimes);
		}
	};
	// right
	private Animation.AnimationListener animationListenerRight = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			llRight.setVisibility(View.GONE);
			showPromptMessage(ntimes);
		}
	};

	// blink
	private Animation.AnimationListener animationListenerBlink = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			ll_Blink.setVisibility(View.GONE);
			showPromptMessage(ntimes);
		}
	};
	// open mouth

		private Animation.AnimationListener animationListenerOpenMouth = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				ll_Openmouth.setVisibility(View.GONE);
				showPromptMessage(ntimes);
			}
		};

	@Override
	protected void onResume() {
		super.onResume();
		// After 50 ms, the progress bar is shown and backgroundAnim is taken from the guider icon
		// and stopped; the quality callbacks use it from then on.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mRoundProgressBar.setVisibility(View.VISIBLE);
				backgroundAnim = (AnimationDrawable) imgGuider.getBackground();
				backgroundAnim.stop();
			}
		}, 50);

	}

	private int getSleepTime() {
		return ValueUtils.getSingleActionDectTime();
	}

	private void startSucceedAnim() {
		imgSucceed.setVisibility(View.VISIBLE);
		succeedAnim = (AnimationDrawable) imgSucceed.getBackground();
		succeedAnim.start();
	}

	protected void stopSucceedAnim() {
		imgSucceed.setVisibility(View.GONE);
	}

	private void preGarraDorStart() {
		if (isPause) {
			return;
		}
		// The counters restart at zero so that positions[0] is prompted first; notSkipBack makes
		// later endings produce a result.
		nSuccessCnt = 0;
		ntimes = 0;
		showPromptMessage(ntimes);
		notSkipBack = true;

	}

	/**
	 * Starts action detection once after the guide phase has passed.
	 */
	private void startLiveDectAfterGuide() {

		if (firstActionPlayCount) {
			firstActionPlayCount = false;
			updateUIOnQualityCheckSucess();
			isLiveDetectstart = true;
			notSkipBack = true;
			liveStart();
			Log.e(TAG, "\u5f15\u5bfc\u8fc7\u7a0b\u7ed3\u675f\uff0c\u542f\u52a8\u52a8\u4f5c\u68c0\u6d4b ");
		}
	}

	private void resetGuide() {

		// Drops the frontal frames from a guide that broke continuity and restarts the helper's
		// guide count.
		frontPool.clear();

		GarraDorHelper.resetGuideCount();

		Log.e(TAG, "\u5f15\u5bfc\u8fc7\u7a0b\u5728\u58f0\u97f3\u63d0\u793a\u65f6\u51fa\u73b0\u8fde\u7eed\u6027\u5f02\u5e38");
	}

	/**
	 * Built during field initialization, so onCreate finds it already set; onPause and onDestroy
	 * stop it and set it to null.
	 */
	private MyTimeCount mMyTimeCount = new MyTimeCount(60 * 1000, 1000);

	/** Countdown that fails the detection with reason "14" when the guide phase takes too long. */
	class MyTimeCount {

		private int timeSize = 10 * 1000;
		private int time = 1000;
		public int unFinished = 0;

		private Timer mTimer = null;
		private TimerTask mTimerTask = null;

		public MyTimeCount(int timeSize, int time) {
			this.timeSize = timeSize;
			this.time = time;
			// Seconds remaining; 60*1000 ms gives 60.
			unFinished = timeSize / 1000;
		}

		public void startTimer() {

			// Any earlier timer is cancelled first, so calling start twice does not run two
			// timers.
			stopTimer();

			if (mTimer == null) {
				mTimer = new Timer();
			}

			if (mTimerTask == null) {
				mTimerTask = new TimerTask() {
					@Override
					public void run() {
						if (isPause) {
							stopTimer();
						} else {
							// Each tick removes time/1000 seconds; with time 1000 that is one
							// second, so 60 ticks reach zero. The zero check runs on the main
							// thread through the handler.
							if (unFinished > 0) {
								unFinished -= time / 1000;

								LogUtil.i("info", "\u5012\u8ba1\u65f6---" + unFinished);
								// switch to the main thread
								mHandler.post(new Runnable() {
									@Override
									public void run() {

										// Builds the same failure bundle as toFail, but with the
										// fixed reason 14.
										if (unFinished == 0) {
											Log.i("unFinished", "unFinished=" + unFinished);
											Intent intent = null;
											Bundle bundle = new Bundle();
											bundle.putByteArray("pic_result", null);
											bundle.putBoolean("check_pass", false);
											bundle.putString("mMove", mMove);
											bundle.putString("mRezion", "14");
											ClassLoader classLoader = GarraDorActivity.class.getClassLoader();
											Class<?> FailActivity;
											try {
												FailActivity = classLoader
														.loadClass("com.garrador.FailActivity");
												intent = new Intent(GarraDorActivity.this, FailActivity);
												intent.putExtra("result", bundle);
												startActivity(intent);
												LogUtil.i(TAG, "toFail() mReason = " + mReason);
											} catch (ClassNotFoundException e) {
												intent = new Intent();
												intent.putExtra("result", bundle);
												setResult(RESULT_OK, intent);
												LogUtil.i(TAG, "toFail()_RESULT_OK mReason = " + mReason);
											}
											stopTimer();
											finish();
											return;
										}

									}
								});
							} else {
								stopTimer();
							}

						}
					}
				};
			}

			// The first tick comes after one period, then one every period.
			if (mTimer != null && mTimerTask != null)
				mTimer.schedule(mTimerTask, time, time);

		}

		public void stopTimer() {
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
			if (mTimerTask != null) {
				mTimerTask.cancel();
				mTimerTask = null;
			}
		}

		public void cancel() {
			stopTimer();
		}

		public void start() {
			startTimer();
		}

	}

	void clearrecommend() {
		// Deletes the cached pictures and drops the references to pools, views, animations and
		// helpers; after this the activity cannot process frames.
		FileUtils.deleteFile(FileUtils.getCachePath(), null);
		FileUtils.deleteFile(getCacheDir().getPath() + "/dravelin/", null);

		if (frontPool != null) {
			frontPool = null;
		}
		if (shakePool != null) {
			shakePool = null;
		}
		if (nodPool != null) {
			nodPool = null;
		}
		if (blinkPool != null) {
			blinkPool = null;
		}
		if (openMouthPool != null) {
			openMouthPool = null;
		}
		if (gazePool != null) {
			gazePool = null;
		}
		if (imgShake != null) {
			imgShake = null;
		}
		if (imgNod != null) {
			imgNod = null;
		}
		if (imgleft != null) {
			imgleft = null;
		}
		if (imgright != null) {
			imgright = null;
		}
		if (imgblink != null) {
			imgblink = null;
		}
		if (imgOpenMouth != null) {
			imgOpenMouth = null;
		}
		if (ivFaceRect != null) {
			ivFaceRect = null;
		}
		if (ivGuider != null) {
			ivGuider = null;
		}
		if (ivStart != null) {
			ivStart = null;
		}
		if (ivReturn != null) {
			ivReturn = null;
		}
		if (tvGaze != null) {
			tvGaze = null;
		}
		if (txtMessage != null) {
			txtMessage = null;
		}
		if (tvTip != null) {
			tvTip = null;
		}
		if (llStart != null) {
			llStart = null;
		}
		if (llShake != null) {
			llShake = null;
		}
		if (llGaze != null) {
			llGaze = null;
		}
		if (llLeft != null) {
			llLeft = null;
		}
		if (llRight != null) {
			llRight = null;
		}
		if (llNod != null) {
			llNod = null;
		}
		if (ll_Blink != null) {
			ll_Blink = null;
		}
		if (ll_Openmouth != null) {
			ll_Openmouth = null;
		}
		if (rlForTip != null) {
			rlForTip = null;
		}
		if (animationForR2LOut != null) {
			animationForR2LOut = null;
		}
		if (adShake != null) {
			adShake = null;
		}
		if (adLeft != null) {
			adLeft = null;
		}
		if (adRight != null) {
			adRight = null;
		}
		if (adNod != null) {
			adNod = null;
		}
		if (adBlink != null) {
			adBlink = null;
		}
		if (adOpenMouth != null) {
			adOpenMouth = null;
		}
		if (mSurfaceView != null) {
			mSurfaceView = null;
		}
		if (mBaseSurfaceView != null) {
			mBaseSurfaceView = null;
		}
		if (mRoundProgressBar != null) {
			mRoundProgressBar = null;
		}
		if (guideTHIDFaceRect != null) {
			guideTHIDFaceRect = null;
		}
		if (threadForProgress != null) {
			threadForProgress = null;
		}
		if (mMediaScanner != null) {
			mMediaScanner = null;
		}
		if (mSurfaceHolder != null) {
			mSurfaceHolder = null;
		}
	}

	public String getSavePicPath(FileInputStream actionPicFIS, InputStream bestPicIS,
			byte actionCode, String namePath, InputStream secondActionIS, byte[] infoBytes, String secondNamepath) throws IOException {
		// Embeds two action pictures in a chain. The first goes into the best picture as bestPic1
		// through addActionPicInfo. The second is written tagged with infoBytes, read back, and
		// embedded into bestPic1 to give bestPic2, whose path is returned. All three input streams
		// end up closed.
		String firstEmbeddedPath = addActionPicInfo(actionPicFIS, bestPicIS, actionCode,
				namePath);
		PgpUtil.encPhotoInfo(secondActionIS, infoBytes, dirPicSave + secondNamepath);
		secondActionIS.close();
		secondActionIS = null;
		byte[] secondEncryptPic = FileUtils.imageToByte(dirPicSave + secondNamepath);
		FileInputStream firstEmbeddedIS = new FileInputStream(firstEmbeddedPath);
		PgpUtil.encPhotoInfo(firstEmbeddedIS, secondEncryptPic, dirPicSave + bestPicPath2);
		firstEmbeddedIS.close();
		firstEmbeddedIS = null;
		return dirPicSave + bestPicPath2;

	}

	

}
