/*
 * Plays short voice prompts for face-action steps and, after a fixed delay per prompt type, tells
 * registered listeners that the step is over. play() records the type and, when sound is on, sends
 * it to a dedicated HandlerThread, where handlePlay builds a MediaPlayer from the raw resource
 * that initRes mapped to that type. A one-permit semaphore makes a new sound-on play() wait until
 * the completion runnable of the previous prompt, posted on the same looper, releases it. That
 * runnable stops the player and calls the callback matching the prompt type. curIndex is shared by
 * both threads; once it holds PASS or FAIL, play() ignores every later call.
 */
package com.garrador.view;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.garrador.data.ValueUtils;
import com.garrador.utils.FileUtils;
import com.garrador.utils.StringUtils;

import java.util.HashMap;
import java.util.concurrent.Semaphore;

public class BaseSurfaceView implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
	/**
	 * 播放器当前所处状态
	 * status -1 初始创建 未进行任何操作
	 * status 0 PREPARED
	 * status 1 开始播放（播放中）状态
	 * status 2 PAUSE状态
	 * status 3 正在缓冲/挂起/XXX 缓冲待续
	 * status 5 停止状态（stop出现后需要重新prepare 才能进行播放）
	 * status 6 播放完毕状态值
	 * status 4 处于错误状态
	 ****************************************
	 * */
	public static final int STATE_INIT = -1;
	public static final int STATE_PREPARED = 0;
	public static final int STATE_PLAY = 1;
	public static final int STATE_PAUSE = 2;
	public static final int STATE_BUFFER = 3;
	public static final int STATE_ERROR = 4;
	public static final int STATE_STOP = 5;
	public static final int STATE_OVER = 6;

	/**
	 * 播放线程的开始播放消息
	 * */
	private static final int PLAYER_MSG_START = 100;
	/**
	 * 播放线程的停止消息
	 * */
	private static final int PLAYER_MSG_STOP = 101;

	/**
	 * Prompt type ids, which together use each integer from 0 to 12 once. They key map, select the
	 * delay in processEvent and pick the callback in processSoundCompletion.
	 */
	public static final int AUDIO_SHAKE = 0;
	public static final int AUDIO_NOD = 1;
	public static final int AUDIO_GAZE = 2;
	public static final int AUDIO_PASS = 3;
	public static final int AUDIO_FAIL = 4;
	public static final int AUDIO_TIME_OUT = 5;
	public static final int AUDIO_LEFT = 6;
	public static final int AUDIO_RIGHT = 12;
	public static final int AUDIO_READY = 8;
	public static final int AUDIO_NEXT_ONE = 11;
	public static final int AUDIO_FACE_IN = 10;
	public static final int AUDIO_BLINK = 9;
	public static final int AUDIO_OPENMOUTH = 7;
	/**
	 * Last recorded prompt type, written through processEvent on the caller thread and by
	 * handlePlay and processSoundCompletion on the player thread. It starts at 0, the value of
	 * AUDIO_SHAKE.
	 */
	private int curIndex;


	private MediaPlayer mMediaPlayer = null;
	private Context mContext = null;
	int mSeekPlayPosition = 0;
	int currentPosition = 0;

	int mBufferCount = 0;
	static final int ISERR = 100;
	static final int ISSTOP = 101;
	static final int ISCOMPLETE = 102;

	private Thread mThread;
	private PlayerHandler mPlayerHandler;

	/**
	 * Every message runs on the "dravelin-mediaplayer" looper, so MediaPlayer create, release and
	 * stop are serialized on one thread away from the caller.
	 */
	private class PlayerHandler extends WeakReferenceHandler<BaseSurfaceView> {
		public PlayerHandler(Looper looper, BaseSurfaceView reference) {
			super(looper, reference);
		}

		@Override
		protected void handleMessage(BaseSurfaceView reference, Message msg) {
			// Locks the handler, not the BaseSurfaceView, so it never contends with the monitor
			// that play() and stop() hold.
			synchronized (this) {
				switch (msg.what) {
				case PLAYER_MSG_START: {
					Log.e("result", "PLAYER_MSG_START curIndex = " + curIndex);
					Log.e("cccc", "PLAYER_MSG_START curIndex = " + curIndex);
					reference.handlePlay((Integer) msg.obj);
					break;
				}
				case PLAYER_MSG_STOP: {
					reference.handleStop();
					break;
				}
				}
			}
		}
	}

	private final String TAG = BaseSurfaceView.class.getSimpleName();
	/**
	 * The five completion callbacks below are optional and checked for null before use. They are
	 * invoked from processSoundCompletion on the player thread, not on the thread that called
	 * play().
	 */
	private ActionCompletionCallback actionCompletionCallback = null;

	public interface ActionCompletionCallback {
		void onActionCompletion();
	}

	public void setActionCompletionCallback(
			ActionCompletionCallback actionCompletionCallback) {
		this.actionCompletionCallback = actionCompletionCallback;
	}

	private FaceInCompletionCallback faceInCompletionCallback = null;

	public interface FaceInCompletionCallback {
		void onFaceInCompletion();
	}

	public void setFaceInCompletionCallback(
			FaceInCompletionCallback faceInCompletionCallback) {
		this.faceInCompletionCallback = faceInCompletionCallback;
	}

	private FailCompletionCallback failCompletionCallback = null;

	public interface FailCompletionCallback {
		void onFailCompletionCallback();
	}

	public void setFailCompletionCallback(
			FailCompletionCallback failCompletionCallback) {
		this.failCompletionCallback = failCompletionCallback;
	}

	private NextOneCompletionCallback nextOneCompletionCallback = null;

	public interface NextOneCompletionCallback {
		void onNextOneCompletion();
	}

	public void setNextOneCompletionCallback(
			NextOneCompletionCallback nextOneCompletionCallback) {
		this.nextOneCompletionCallback = nextOneCompletionCallback;
	}

	private PassCompletionCallback passCompletionCallback = null;

	public interface PassCompletionCallback {
		void onPassCompletionCallback();
	}

	public void setPassCompletionCallback(
			PassCompletionCallback passCompletionCallback) {
		this.passCompletionCallback = passCompletionCallback;
	}

	public interface BaseSurfaceViewCallback {
		/**
		 * 
		 * 根据播放状态返回相应的码值
		 * 
		 * @param result
		 * status -1 初始创建 未进行任何操作
		 * status 0 PREPARED
		 * status 1 开始播放（播放中）状态
		 * status 2 PAUSE状态
		 * status 3 正在缓冲/挂起/XXX 缓冲待续
		 * status 5 停止状态（stop出现后需要重新prepare 才能进行播放）
		 * status 6 播放完毕状态值
		 * status 4 处于错误状态
		 ****************************************
		 * */
		public void onResult(int result);
	}

	/**
	 * 初始化语音的资源
	 * */
	private void initRes() {
		// The map is filled only if sound is on when the object is built; each name is resolved to
		// a raw resource id at runtime through FileUtils.
		if (ValueUtils.isOpenSound()) {
			map.put(AUDIO_SHAKE,
					FileUtils.getResIdByTypeAndName("raw", "htjc_shake"));
			map.put(AUDIO_NOD,
					FileUtils.getResIdByTypeAndName("raw", "htjc_nod"));
			map.put(AUDIO_GAZE,
					FileUtils.getResIdByTypeAndName("raw", "htjc_gaze"));
			map.put(AUDIO_PASS,
					FileUtils.getResIdByTypeAndName("raw", "htjc_pass"));
			map.put(AUDIO_FAIL,
					FileUtils.getResIdByTypeAndName("raw", "htjc_fail"));
			map.put(AUDIO_TIME_OUT,
					FileUtils.getResIdByTypeAndName("raw", "htjc_timeout"));
			map.put(AUDIO_LEFT,
					FileUtils.getResIdByTypeAndName("raw", "htjc_left"));
			map.put(AUDIO_OPENMOUTH,
					FileUtils.getResIdByTypeAndName("raw", "htjc_openmouth"));
			map.put(AUDIO_READY,
					FileUtils.getResIdByTypeAndName("raw", "htjc_ready"));
			map.put(AUDIO_BLINK,
					FileUtils.getResIdByTypeAndName("raw", "htjc_blink"));
			map.put(AUDIO_FACE_IN,
					FileUtils.getResIdByTypeAndName("raw", "htjc_facein"));
			map.put(AUDIO_RIGHT,
					FileUtils.getResIdByTypeAndName("raw", "htjc_right"));
			map.put(AUDIO_NEXT_ONE,
					FileUtils.getResIdByTypeAndName("raw", "htjc_nextone"));
		}
	}

	/**
	 * 当前为通过/失败语音时不再处理；
	 * 开启声音时，除通过/失败外的语音交给播放线程播放
	 * */
	public synchronized void play(int type, int protoType) {
		Log.e(TAG, "ValueUtils.OPEN_SOUND = " + ValueUtils.isOpenSound() + " , index = " + type + "i=" + protoType);
		Log.e("cccc", "ValueUtils.OPEN_SOUND = " + ValueUtils.isOpenSound() + " , index = " + type + "i=" + protoType);
		// Once curIndex holds PASS or FAIL, every later call is dropped, including another PASS or
		// FAIL.
		if ((curIndex != AUDIO_FAIL) && curIndex != AUDIO_PASS) {
			if (ValueUtils.isOpenSound()) {
				// PASS and FAIL are never sent to the player thread and take no permit; they only
				// reach processEvent, whose completion still calls releaseSemp.
				if (type != AUDIO_PASS && type != AUDIO_FAIL) {
					// Waits, while holding this object's monitor, until the previous prompt's
					// completion releases the permit. Example: play(AUDIO_NOD) takes the permit; a
					// play(AUDIO_SHAKE) 500 ms later blocks about 1500 ms, until NOD's 2000 ms
					// completion runs.
					acquireSemp();
					mPlayerHandler.obtainMessage(PLAYER_MSG_START, type).sendToTarget();
					Log.e("cccc", "ValueUtils.OPEN_SOUND" + "Ccccc= " + ValueUtils.isOpenSound() + " , index = " + type);
				}
			}
			// Runs even with sound off, so callbacks still fire, on the sound-off delays.
			processEvent(type);
		}
	}

	/**
	 * 获取信号量
	 */
	private void acquireSemp() {
		// If the wait is interrupted, the trace is printed and play() still goes on to send its
		// message.
		try {
			Log.e("result", "获取信号量前");
			semp.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void processEvent(final int type) {
		Log.e(TAG, "processEvent index = " + type);
		// Overwrites curIndex immediately, before the player thread handles the message.
		curIndex = type;
		// The delay, not the end of playback, decides when completion runs; a type with no case
		// keeps 0 ms.
		long delayed = 0;
		if (ValueUtils.isOpenSound()) {
			switch (type) {
			case AUDIO_OPENMOUTH:
				delayed =  2000;
				break;
			case AUDIO_LEFT:
				delayed = 2000;
				break;
			case AUDIO_RIGHT:
				delayed = 2000;
				break;
			case AUDIO_GAZE:
				delayed = 2000;
				break;
			case AUDIO_NOD:
				delayed = 2000;
				break;
			case AUDIO_SHAKE:
				delayed =  2000;
				break;
			case AUDIO_READY:
				delayed = 2000;
				break;
			case AUDIO_FACE_IN:
				delayed =  3500;
				break;
			case AUDIO_PASS:
				delayed = 0;
				break;
			case AUDIO_FAIL:
				delayed = 0;
				break;
			case AUDIO_NEXT_ONE:
				delayed = 2500;
				break;
			case AUDIO_TIME_OUT:
				delayed =  1500;
				break;
			case AUDIO_BLINK:
				delayed =2000;
				break;
				
			}
		}else{
			// With sound off, OPENMOUTH, LEFT, RIGHT, GAZE, NOD, SHAKE and BLINK wait 1000 ms and
			// NEXT_ONE waits 2500 ms. READY, FACE_IN, TIME_OUT, PASS and FAIL complete at once.
			switch (type) {
			case AUDIO_OPENMOUTH:
				delayed =  1000;
				break;
			case AUDIO_LEFT:
				delayed = 1000;
				break;
			case AUDIO_RIGHT:
				delayed = 1000;
				break;
			case AUDIO_GAZE:
				delayed = 1000;
				break;
			case AUDIO_NOD:
				delayed = 1000;
				break;
			case AUDIO_SHAKE:
				delayed =  1000;
				break;
			case AUDIO_READY:
				delayed = 0;
				break;
			case AUDIO_FACE_IN:
				delayed =  0;
				break;
			case AUDIO_PASS:
				delayed = 0;
				break;
			case AUDIO_FAIL:
				delayed = 0;
				break;
			case AUDIO_NEXT_ONE:
				delayed = 2500;
				break;
			case AUDIO_TIME_OUT:
				delayed =  0;
				break;
			case AUDIO_BLINK:
				delayed = 1000;
				break;	
			}
		}
		// Posted to the player looper, so completion runs on the same thread as handlePlay and
		// handleStop. It completes this prompt's own type.
		mPlayerHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				processSoundCompletion(type);
			}
		}, delayed);
	}

	/**
	 * 执行播放器播放
	 * 
	 * @param currentIndex
	 */
	private void handlePlay(int currentIndex) {
		// Not synchronized: play() holds the lock while it waits for the permit that this
		// thread's completion releases. The previous player is discarded before each prompt, so
		// only one MediaPlayer exists at a time. A PASS or FAIL recorded since is kept.
		if (curIndex != AUDIO_PASS && curIndex != AUDIO_FAIL) {
			curIndex = currentIndex;
		}
		if (mMediaPlayer != null) {
			try {
				mMediaPlayer.reset();
				mMediaPlayer.release();
				mMediaPlayer = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			try {
				// A type missing from map makes the unboxing of null throw, and a null from create
				// makes the next line throw. Either is caught below, so no new player is set up
				// and playState is left unchanged.
				mMediaPlayer = MediaPlayer.create(mContext, map.get(currentIndex));
				mMediaPlayer.setOnPreparedListener(this);
				mMediaPlayer.setOnErrorListener(this);
				mMediaPlayer.setOnCompletionListener(this);
				// INIT is in stopAbleArray, so a stop or completion can release this player even
				// before it is prepared.
				playState = STATE_INIT;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "play()  end ");

	}

	/**
	 * 提供给上层调用停止功能(通过消息传递结合WeakReferenceHandler)
	 * */
	public synchronized void stop() {
		// Returns at once; the release happens later on the player thread, after any START already
		// queued. Pending completion runnables are not removed, so their callbacks still fire.
		mPlayerHandler.obtainMessage(PLAYER_MSG_STOP).sendToTarget();
	}

	/**
	 * 执行播放器停止
	 */
	private void handleStop() {
		Log.e(TAG, "stop() start ");
		releaseResource();
		Log.e(TAG, "stop() end ");
	}

	public int getStatus() {
		Log.d(TAG, "getStatus start ");
		// 66 is returned only if playState holds none of the eight state values. playState starts
		// at 0, the value of STATE_PREPARED, until handlePlay or releaseResource first sets it.
		int status = 66;
		if (playState == STATE_INIT) {
			status = STATE_INIT;
		} else if (playState == STATE_STOP) {
			status = STATE_STOP;
		} else if (playState == STATE_PREPARED) {
			status = STATE_PREPARED;
		} else if (playState == STATE_PLAY) {
			status = STATE_PLAY;
		} else if (playState == STATE_PAUSE) {
			status = STATE_PAUSE;
		} else if (playState == STATE_BUFFER) {
			status = STATE_BUFFER;
		} else if (playState == STATE_OVER) {
			status = STATE_OVER;
		} else if (playState == STATE_ERROR) {
			status = STATE_ERROR;
		} else {
			Log.d(TAG, "getStatus error ");
		}
		Log.d(TAG, "getStatus end   status=" + status);
		return status;
	}

	/** 根据当前播放状态判断播放器是否可执行start / stop */
	private int[] playAbleArray = new int[] { STATE_PREPARED, STATE_PLAY,
			STATE_PAUSE, STATE_BUFFER };

	/**
	 * States in which releaseResource stops and frees the player. In STOP or ERROR it leaves the
	 * object alone, and the next handlePlay frees it instead.
	 */
	private int[] stopAbleArray = new int[] { STATE_INIT, STATE_PREPARED,
			STATE_PLAY, STATE_BUFFER, STATE_PAUSE, STATE_OVER };

	/**
	 * Prompt types reported through actionCompletionCallback; PASS and FAIL are taken by earlier
	 * branches of processSoundCompletion first.
	 */
	private int[] actionArray = new int[] { AUDIO_SHAKE, AUDIO_NOD, AUDIO_GAZE,
			AUDIO_PASS, AUDIO_FAIL, AUDIO_LEFT, AUDIO_OPENMOUTH, AUDIO_BLINK };

	private void releaseResource() {
		Log.e(TAG, "releaseResource start currentAction = " + curIndex);
		// Each MediaPlayer call has its own try, so a throw in stop() or reset() does not skip
		// release().
		if (mMediaPlayer != null && StringUtils.isArrayContainInteger(stopAbleArray, playState)) {	
			try {
				mMediaPlayer.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				mMediaPlayer.reset();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				mMediaPlayer.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mMediaPlayer = null;
		}
		// Set even when there was no player to free, so getStatus reports STOP after any stop().
		playState = STATE_STOP;
		Log.d(TAG, "releaseResource end ");
	}


	/**
	 * 播放结束由 processSoundCompletion 按延时统一处理，此处不做处理
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
	}
	
	/**
	 * 信号量
	 */
	private Semaphore semp;

	/**
	 * 语音播放结束后的处理，根据该语音索引回调上层
	 */
	private void processSoundCompletion(int index) {
		Log.e("result", "释放信号量");
		// A play() blocked on the permit resumes now, but its START message queues behind this
		// runnable. handlePlay for the next prompt therefore runs only after this method returns.
		releaseSemp();
		hasCompleted = true;
		isPlayCompleted = true;
		releaseResource();
		playState = STATE_OVER;
		Log.e("result", "processSoundCompletion currentIndex  = " + index);
		// Example: a NEXT_ONE completion before any PASS or FAIL completion sets curIndex to -1
		// and calls onNextOneCompletion. After PASS or FAIL has completed, NEXT_ONE matches no
		// later branch and gets no callback.
		if (AUDIO_NEXT_ONE == index && !hasFinished) {
			curIndex = -1;
			if (nextOneCompletionCallback != null) {
				nextOneCompletionCallback.onNextOneCompletion();
			}
		} 
		else if (AUDIO_PASS == index) {
			hasFinished = true;
			if (passCompletionCallback != null) {
				passCompletionCallback.onPassCompletionCallback();
			}
		} 
		else if (AUDIO_FAIL == index) {
			hasFinished = true;
			if (failCompletionCallback != null) {
				failCompletionCallback.onFailCompletionCallback();
			}
		} 
		else if (AUDIO_FACE_IN == index) {
			if (faceInCompletionCallback != null) {
				faceInCompletionCallback.onFaceInCompletion();
			}
		} 
		else if (StringUtils.isArrayContainInteger(actionArray, index)) {
			if (actionCompletionCallback != null) {
				actionCompletionCallback.onActionCompletion();
			}
		}

	}
	
	/**
	 * 释放信号量
	 */
	private void releaseSemp() {
		semp.release();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true tells MediaPlayer the error was handled, so it does not go on to call
		// onCompletion.
		playState = STATE_ERROR;
		return true;
	}

	AudioManager mAudioManager;
	boolean hasFinished,hasCompleted;

	/**
	 * 处理播放准备好，开始播放 根据当前播放状态判断是否可执行start
	 * */
	private void handlePrepared() {
		// onPrepared has just set PREPARED, which is in playAbleArray, so start() is attempted and
		// playState becomes PLAY even if start() throws.
		if (StringUtils.isArrayContainInteger(playAbleArray, playState)) {
			try {
				mMediaPlayer.start();
				isPlayCompleted = false;
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			playState = STATE_PLAY;
		}
	}

	public BaseSurfaceView(Context context,
			BaseSurfaceViewCallback mBaseSurfaceViewCallback) {
		super();
		this.mContext = context;
		initRes();
		if (null != mThread && mThread.isAlive()) {
			try {
				mThread.interrupt();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mThread = null;
		}
		// Each instance starts its own HandlerThread; handlePlay, handleStop and every completion
		// runnable run on its looper.
		mThread = new HandlerThread("dravelin-mediaplayer");
		mThread.start();
		if (null != mPlayerHandler) {
			mPlayerHandler.removeCallbacksAndMessages(this);
			mPlayerHandler = null;
		}
		mPlayerHandler = new PlayerHandler(((HandlerThread) mThread).getLooper(), this);
		semp = new Semaphore(1);
		mAudioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
	}

	/** 播放完成标志 */
	boolean isPlayCompleted = true;

	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.d(TAG, "OnPreparedListener  mp==" + mp);
		playState = STATE_PREPARED;
		handlePrepared();
	}

	/**
	 * Field initialisers run before the constructor body, so the map already exists when the
	 * constructor calls initRes. It maps a prompt type to a raw resource id.
	 */
	HashMap<Integer, Integer> map = new HashMap<>();

	/** 播放状态值 **/
	private int playState;


}
