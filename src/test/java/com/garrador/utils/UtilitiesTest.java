/*
 * Checks, under Robolectric, the camera helpers, the screen-off watcher, the log writers, the
 * version strings and the serialisable data holder. Each test builds its own state: the camera
 * test registers camera infos with ShadowCamera before opening, the watcher test sends broadcasts
 * and drains the main looper, and the log test mounts external storage before writing. CameraUtils
 * keeps its camera in a static field that the test reads by reflection, and stopCamera runs before
 * the first open and again at the end.
 */
package com.garrador.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

/** Camera, device, power, log, version and serialisation utilities. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

	/**
	 * Registers a camera under an id equal to its facing constant, so the later check of the last
	 * opened id can compare it with CAMERA_FACING_FRONT directly.
	 */
	private static void camera(int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo(facing, info);
	}

	@Test
	public void cameraOpensTheFrontCameraAndPicksThePreviewSize() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Robolectric reports no camera feature until the package manager shadow declares it.
		assertFalse(CameraUtils.checkCameraHardware(activity));
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		assertTrue(CameraUtils.checkCameraHardware(activity));

		// Clears any camera left in the static field before the no-camera case.
		CameraUtils.stopCamera();
		// With no camera info registered yet, openCamera returns false.
		assertFalse("no camera at all", CameraUtils.openCamera(activity, null));
		camera(Camera.CameraInfo.CAMERA_FACING_BACK);
		assertFalse(ToolUtils.hasFrontFacingCamera());
		assertTrue(ToolUtils.hasBackFacingCamera());
		// Adding the front camera second makes two cameras available; the open below picks the
		// front one.
		camera(Camera.CameraInfo.CAMERA_FACING_FRONT);
		assertTrue(ToolUtils.hasFrontFacingCamera());

		assertTrue(CameraUtils.openCamera(activity, new android.view.SurfaceView(activity).getHolder()));
		assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
		// The opened camera is only reachable through the static mCamera field, read here by
		// reflection.
		Field field = CameraUtils.class.getDeclaredField("mCamera");
		field.setAccessible(true);
		Camera camera = (Camera) field.get(null);
		Camera.Parameters parameters = camera.getParameters();
		// Seeds the supported size lists so startPreView has a choice: of the three preview sizes
		// it settles on 640x480, and of the two picture sizes on 700x400.
		parameters.set("preview-size-values", "1280x720,640x360,640x480");
		parameters.set("picture-size-values", "2000x1500,700x400");
		camera.setParameters(parameters);
		// The preview callback does nothing; only the parameters and preview state that
		// startPreView leaves behind are checked.
		CameraUtils.startPreView((data, cam) -> { }, null, new Handler(Looper.getMainLooper()));
		assertEquals(640, camera.getParameters().getPreviewSize().width);
		assertEquals(480, camera.getParameters().getPreviewSize().height);
		assertEquals(700, camera.getParameters().getPictureSize().width);
		assertTrue(shadowOf(camera).isPreviewing());
		// Stopping releases the same Camera object read earlier, which its shadow records.
		CameraUtils.stopCamera();
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void powerWatcherReportsTheScreenGoingOff() {
		// A one-element array lets the lambda count presses, since a lambda cannot assign a
		// captured local.
		int[] presses = { 0 };
		PowerWatcher watcher = new PowerWatcher(RuntimeEnvironment.getApplication());
		watcher.setOnPowerPressedListener(() -> presses[0]++);
		watcher.startWatch();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// Broadcasts are delivered on the main looper, so it must be drained before the count is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, presses[0]);
		watcher.stopWatch();
		// After stopWatch the receiver no longer hears the broadcast, so a second screen-off
		// leaves the count at one.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, presses[0]);
	}

	@Test
	public void logsGoToTheirFiles() throws Exception {
		// Marks external storage mounted before the log writer uses it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With filter "keep", the message containing it is written to info.txt and the other is
		// not; the filter is reset to null at once so it does not carry into later calls.
		SysLogService.setFilter("keep");
		SysLogService.insertAllInfo("keep this");
		SysLogService.insertAllInfo("drop this");
		SysLogService.setFilter(null);
		File info = new File(Environment.getExternalStorageDirectory(), "facelivedetection/Log/info.txt");
		String text = new String(Files.readAllBytes(info.toPath()));
		assertTrue(text.contains("keep this"));
		assertFalse(text.contains("drop this"));
		// The returned text includes the cause's message, not only the top exception's.
		assertTrue(SysLogService.getExceptionInfo(new Exception("top", new RuntimeException("cause"))).contains("cause"));

		File log = new File(RuntimeEnvironment.getApplication().getCacheDir(), "log.txt");
		// Starting the logcat manager creates the target file straight away.
		LogcatFileManager.getInstance().start(log.getPath());
		assertTrue(log.exists());
		LogcatFileManager.getInstance().stop();
	}

	@Test
	public void versionsAndSerialisedData() throws Exception {
		// The application has no version name under Robolectric, so the prefixed string ends in
		// Vnull.
		assertEquals("\u5e94\u7528\u7248\u672c\u53f7\uff1aVnull", VersionUtils.getApplicationVersion(RuntimeEnvironment.getApplication()));
		assertEquals("\u7b97\u6cd5\u7248\u672c\u53f7\uff1aS1.0.0.0", VersionUtils.getFaceDetectSDKVersion());

		// Round-trips the holder through Java serialisation to show the field survives, while a
		// fresh holder starts with null.
		SerializableObjectForData data = new SerializableObjectForData();
		data.sethisign("sign");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(data);
		Object back = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals("sign", ((SerializableObjectForData) back).gethisign());
		assertNull(new SerializableObjectForData().gethisign());
	}
}
