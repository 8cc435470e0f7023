package com.garrador;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.dravelin.facelivedetection.api.GarraDorHelper;
import com.garrador.data.ValueUtils;
import com.garrador.data.XmlParserHelper;
import com.garrador.utils.CameraUtils;
import com.garrador.utils.FileUtils;
import com.garrador.utils.MediaScanner;
import com.garrador.view.BaseSurfaceView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

/**
 * Drives GarraDorActivity behind the expiry check: it runs the steps that onCreate and
 * initForCreate run after the check, then hands it camera frames through Robolectric's camera
 * shadow. Frames are drawn in the upright 480x640 picture and turned back into the camera's
 * 640x480 NV21 layout, which onPreviewFrame turns upright again.
 */
public class Screen {
	/**
	 * Luma values for the face and the background. The gap between them is what makes a box stand
	 * out from the background.
	 */
	static final int FACE_Y = 200, BACKGROUND_Y = 40;
	final ActivityController<GarraDorActivity> controller;
	final GarraDorActivity activity;

	/**
	 * Robolectric reports no camera until the feature is set and a camera info is registered. Id 0
	 * is registered as front-facing.
	 */
	static void registerFrontCamera() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, front);
	}

	/** Configures the actions (no shuffle), then sets the screen up as onCreate does after the check. */
	Screen(String actions, boolean sound) {
		registerFrontCamera();
		// The camera is held statically in CameraUtils, so one left open by a previous test is
		// stopped first.
		CameraUtils.stopCamera();
		// The activity is built without create(), so onCreate and its expiry check never run. The
		// steps after the check are replayed below by reflection.
		controller = Robolectric.buildActivity(GarraDorActivity.class, new Intent());
		activity = controller.get();
		set("dirPicSave", activity.getCacheDir().getPath() + "/dravelin/");
		set("mHandler", new Handler(activity));
		FileUtils.init(activity);
		XmlParserHelper.getInstance().getConfigData(activity, null);
		ValueUtils values = new ValueUtils();
		values.setActions(actions);
		values.setRandomable(false);
		ValueUtils.setSelectActionsNum("-1");
		ValueUtils.setOpenSound(sound);
		// A long action time keeps actions from timing out while frames are fed in. FailureTest
		// sets 1 to force a timeout.
		ValueUtils.setSingleActionDectTime(50);
		GarraDorHelper.setmFaceGarraDorWrapper(null);
		call("initPositions");
		int[] positions = (int[]) get("positions");
		// initSdk is required to return 0. The first position becomes the current action.
		assertEquals(0, GarraDorHelper.initSdk(activity, positions));
		set("currentAction", positions[0]);
		call("initView");
		GarraDorHelper.setGazeSucceed(false);
		set("mMediaScanner", new MediaScanner(activity.getApplicationContext()));
		set("mBaseSurfaceView", new BaseSurfaceView(activity, null));
		call("initBaseSurfaceView");
		set("hasXmlParsed", true);
		call("initLiveDectCallback");
		// what onResume's delayed runnable does
		activity.backgroundAnim = (AnimationDrawable) activity.findViewById(R.id.iv_guider).getBackground();
	}

	/** The surface callbacks open the front camera and start its preview. */
	void openCamera() {
		activity.surfaceCreated(null);
		// The surface is sized 480x640, the upright picture.
		activity.surfaceChanged(null, 0, 480, 640);
	}

	/** Hands one frame to the preview callback and waits for the engine's workers. */
	void frame(byte[] nv21) {
		// invokePreviewCallback delivers the frame on this thread. Joining the engine's workers
		// afterwards makes the frame's effects visible before the next call.
		shadowOf((Camera) getStatic(CameraUtils.class, "mCamera")).invokePreviewCallback(nv21);
		waitEngine();
	}

	/** Advances the clock in steps, running the main looper and the voice prompt thread. */
	public static void advance(long ms) {
		// Time moves in 50 ms steps so timers and the prompt thread interleave. The last step is
		// shorter: 110 ms runs as 50, 50 and 10. Each other live looper is idled, then the main
		// looper again to handle whatever those loopers posted.
		for (long done = 0; done < ms; done += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, ms - done)));
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
					shadowOf(looper).idle();
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Passes the guide phase with a still face in the guide box, before the guide prompt starts. */
	void passGuide() {
		openCamera();
		// 1100 ms is past the point where the guide accepts frames but before the guide prompt,
		// which GuideTest shows has started by 2100 ms.
		advance(1100);
		// Six still frames in the box pass the guide. GuideTest shows that four do not.
		for (int i = 0; i < 6; i++) {
			frame(face(160, 240, 160, 160));
		}
		assertEquals(true, get("isGuidePassed"));
		// Runs what passing the guide posted to the loopers.
		advance(10);
	}

	/** Waits out the first prompt, so that frames reach the engine. */
	void waitPrompt() {
		advance(2600);
	}

	Bundle result() {
		Intent data = shadowOf(activity).getResultIntent();
		return data == null ? null : data.getBundleExtra("result");
	}

	// ---------------------------------------------------------------- frames

	static byte[] empty() {
		// NV21 layout: 640*480 = 307200 luma bytes, followed by 153600 interleaved chroma bytes.
		// 128 is neutral chroma.
		byte[] nv21 = new byte[640 * 480 * 3 / 2];
		java.util.Arrays.fill(nv21, 0, 640 * 480, (byte) BACKGROUND_Y);
		java.util.Arrays.fill(nv21, 640 * 480, nv21.length, (byte) 128);
		return nv21;
	}

	/** One coloured face box in the upright picture: left, top, width, height. */
	static byte[] face(int left, int top, int width, int height) {
		byte[] nv21 = empty();
		box(nv21, left, top, width, height, FACE_Y, 110, 150);
		return nv21;
	}

	/**
	 * Paints a box into the camera frame. The upright picture's (x, y) is the camera frame's
	 * (column y, row x): onPreviewFrame turns by 90 degrees and mirrors.
	 */
	static void box(byte[] nv21, int left, int top, int width, int height, int y, int u, int v) {
		// Upright (x, y) maps to camera row x, column y, so (160, 240) lands at 160*640 + 240 =
		// 102640.
		for (int x = left; x < left + width; x++) {
			for (int row = top; row < top + height; row++) {
				nv21[x * 640 + row] = (byte) y;
			}
		}
		// Chroma is at half resolution in both directions. Each pair holds V before U, as NV21
		// orders them.
		for (int x = left / 2; x < (left + width) / 2; x++) {
			for (int row = top / 2; row < (top + height) / 2; row++) {
				nv21[640 * 480 + x * 640 + row * 2] = (byte) v;
				nv21[640 * 480 + x * 640 + row * 2 + 1] = (byte) u;
			}
		}
	}

	// ---------------------------------------------------------------- reflection

	static void waitEngine() {
		Object wrapper = GarraDorHelper.getmFaceGarraDorWrapper();
		// With no engine there are no workers to wait for.
		if (wrapper == null) {
			return;
		}
		// detectThread_ holds the engine's worker threads. Joining each non-null slot waits until
		// the frame has been processed.
		for (Object thread : (Object[]) field(wrapper.getClass(), "detectThread_", wrapper)) {
			if (thread != null) {
				try {
					((Thread) thread).join();
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
		}
	}

	Object get(String name) {
		return field(GarraDorActivity.class, name, activity);
	}

	void set(String name, Object value) {
		try {
			Field f = GarraDorActivity.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(activity, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	Object call(String name) {
		try {
			Method m = GarraDorActivity.class.getDeclaredMethod(name);
			m.setAccessible(true);
			return m.invoke(activity);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static Object getStatic(Class<?> cls, String name) {
		return field(cls, name, null);
	}

	static Object field(Class<?> cls, String name, Object target) {
		try {
			Field f = cls.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(target);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
