/*
 * Drives GarraDorHelper and FaceGarraDorWrapper with NV21 frames holding one coloured square face.
 * It checks which actions pass, how the pass flag behaves across a reset, and the picture checks
 * on bitmaps with and without a face. setUp initialises the SDK with action 3 and registers
 * callbacks that count passes and bad movements. Frames go in through the helper or straight to
 * the wrapper, and every feed joins the wrapper's worker threads so results are in place before
 * the asserts.
 */
package com.dravelin.facelivedetection.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import com.dravelin.facedetectv1small.GarraDor;
import com.garrador.utils.FileUtils;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The helper API, with the engine's action rules behind startGarraDor. */
@RunWith(RobolectricTestRunner.class)
public class HelperTest {
	/**
	 * The callbacks from setUp bump these counters. They are not reset between actions within a
	 * test, so the asserts use running totals.
	 */
	private int passes, badMovements;

	@Before
	public void setUp() {
		FileUtils.init(RuntimeEnvironment.getApplication());
		// Drops any wrapper left over from an earlier test before initSdk runs.
		GarraDorHelper.setmFaceGarraDorWrapper(null);
		assertEquals(0, GarraDorHelper.initSdk(RuntimeEnvironment.getApplication(), new int[] { 3 }));
		GarraDorHelper helper = new GarraDorHelper();
		helper.setGarraDorPassCallback(() -> passes++);
		helper.setBadMovementCallback(() -> badMovements++);
	}

	/** An upright 480x640 NV21 frame with one coloured face; the upper and lower halves have their own luma. */
	private static byte[] frame(int left, int top, int upper, int lower) {
		// A 480x640 NV21 frame: a 480*640 luma plane, then a half-height plane of interleaved
		// chroma, filled with neutral 128 at first.
		byte[] nv21 = new byte[480 * 640 * 3 / 2];
		java.util.Arrays.fill(nv21, 0, 480 * 640, (byte) 40);
		java.util.Arrays.fill(nv21, 480 * 640, nv21.length, (byte) 128);
		// The 160x160 face's top 80 rows take upper luma and the rest take lower. The tests darken
		// the upper half for a blink and the lower half for an open mouth.
		for (int y = top; y < top + 160; y++) {
			java.util.Arrays.fill(nv21, y * 480 + left, y * 480 + left + 160, (byte) (y < top + 80 ? upper : lower));
			// Chroma is written on even rows only, one byte pair per two pixels, because each
			// chroma row covers two luma rows. The pair 150,110 gives the face its colour.
			for (int x = left / 2; x < (left + 160) / 2 && y % 2 == 0; x++) {
				nv21[480 * 640 + (y / 2) * 480 + x * 2] = (byte) 150;
				nv21[480 * 640 + (y / 2) * 480 + x * 2 + 1] = (byte) 110;
			}
		}
		return nv21;
	}

	/** Hands a frame to the helper and waits for the wrapper's workers. */
	private static void feed(byte[] nv21) throws Exception {
		GarraDorHelper.startGarraDor(nv21, null);
		waitWorkers();
	}

	/** Hands a frame straight to the wrapper and waits for its workers. */
	private static void live(FaceGarraDorWrapper.RetValueFromAlgo result, byte[] nv21) throws Exception {
		GarraDorHelper.getmFaceGarraDorWrapper().liveDetecting(nv21, result, GarraDorHelper.getRect(), new PointF[10]);
		waitWorkers();
	}

	private static void waitWorkers() throws Exception {
		// detectThread_ is private, so it is read by reflection. Joining each non-null worker
		// ensures the frame has been handled before the test goes on.
		Field workers = FaceGarraDorWrapper.class.getDeclaredField("detectThread_");
		workers.setAccessible(true);
		for (Thread worker : (Thread[]) workers.get(GarraDorHelper.getmFaceGarraDorWrapper())) {
			if (worker != null) {
				worker.join();
			}
		}
	}

	/**
	 * Sets a single action, feeds its frames, then feeds the last frame three more times.
	 */
	private void action(int method, int[][] frames) throws Exception {
		GarraDorHelper.garraDorSetMethod(new int[] { method });
		for (int[] f : frames) {
			feed(frame(f[0], f[1], f[2], f[3]));
		}
		for (int i = 0; i < 3; i++) {
			int[] last = frames[frames.length - 1];
			feed(frame(last[0], last[1], last[2], last[3]));
		}
	}

	@Test
	public void eachActionPassesOnceByItsOwnMovement() throws Exception {
		// A left turn moves the face from x 160 to 130 in steps of 10.
		action(GarraDorHelper.ACTION_LEFT, new int[][] { { 160, 240, 200, 200 }, { 150, 240, 200, 200 }, { 140, 240, 200, 200 }, { 130, 240, 200, 200 } });
		assertEquals(1, passes);
		action(GarraDorHelper.ACTION_RIGHT, new int[][] { { 130, 240, 200, 200 }, { 145, 240, 200, 200 }, { 160, 240, 200, 200 } });
		assertEquals(2, passes);
		// A blink darkens the upper half from 220 to 150. Opening the mouth in the next action
		// darkens the lower half instead.
		action(GarraDorHelper.ACTION_BLINK, new int[][] { { 160, 240, 220, 220 }, { 160, 240, 150, 220 } });
		assertEquals(3, passes);
		action(GarraDorHelper.ACTION_OPENMOUTH, new int[][] { { 160, 240, 220, 220 }, { 160, 240, 220, 150 } });
		assertEquals(4, passes);
		// Even with a move and a mouth change, idle adds no pass.
		action(GarraDorHelper.ACTION_IDLE, new int[][] { { 160, 240, 220, 220 }, { 130, 240, 220, 150 }, { 160, 240, 220, 220 } });
		assertEquals("idle never passes", 4, passes);
		// The face moves 30 left but no half darkens, so no pass is added. Across the test at
		// least one bad movement must have been counted.
		action(GarraDorHelper.ACTION_BLINK, new int[][] { { 160, 240, 220, 220 }, { 130, 240, 220, 220 } });
		assertEquals("a blink must not move", 4, passes);
		assertTrue(badMovements > 0);
	}

	/** The pass flag: a left turn sets it, a reset clears it, and a shake needs the 3D check too. */
	@Test
	public void passFlagWaitsForTheThreeDCheckAndIsClearedByReset() throws Exception {
		FaceGarraDorWrapper.RetValueFromAlgo result = new FaceGarraDorWrapper.RetValueFromAlgo();
		// A left turn from 160 to 130, then held, sets isLiveCheckPassed on the shared result
		// object.
		for (int left : new int[] { 160, 150, 140, 130, 130, 130 }) {
			live(result, frame(left, 240, 200, 200));
		}
		assertTrue(result.isLiveCheckPassed);

		GarraDorHelper.getmFaceGarraDorWrapper().garraDorResetMethod(new int[] { GarraDorHelper.ACTION_SHAKE });
		result = new FaceGarraDorWrapper.RetValueFromAlgo();
		boolean shakePassed = false;
		// The face swings 30 right, back, 30 left and back. The state must reach IsLive at some
		// frame while the flag stays false throughout.
		for (int d : new int[] { 0, 0, 30, 0, -30, 0, 0, 0 }) {
			live(result, frame(160 + d, 240, 200, 200));
			shakePassed |= result.movementLiveState == GarraDor.THIDMovementLiveState.IsLive;
			assertFalse("cleared by the reset, and a first shake pass comes before its 3D check", result.isLiveCheckPassed);
		}
		assertTrue(shakePassed);
	}

	private static Bitmap picture(boolean withFace) {
		// A dark 480x640 bitmap with an optional 160x160 skin-coloured square at (160,240).
		Bitmap bitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.rgb(40, 40, 40));
		if (withFace) {
			Paint paint = new Paint();
			paint.setColor(Color.rgb(230, 190, 170));
			canvas.drawRect(160, 240, 320, 400, paint);
		}
		return bitmap;
	}

	@Test
	public void pictureChecksFindTheFace() {
		String path = FileUtils.getCachePath() + "face.jpg";
		new File(FileUtils.getCachePath()).mkdirs();
		assertTrue(GarraDorHelper.faceClipping(picture(true), path));
		Bitmap clip = FileUtils.getBitmapByPath(path);
		// The saved clip is 192x240, 1.2 times the 160-pixel face in width and 1.5 times it in
		// height.
		assertEquals(192, clip.getWidth());
		assertEquals(240, clip.getHeight());
		assertFalse(GarraDorHelper.faceClipping(picture(false), path));

		FileUtils.bitmapToJpeg(picture(true), path);
		Bitmap cut = GarraDorHelper.getCuttedBitmap(path);
		// The cut is 240x320, half the source in each direction, and null when no face is found.
		assertEquals(240, cut.getWidth());
		assertEquals(320, cut.getHeight());
		FileUtils.bitmapToJpeg(picture(false), path);
		assertNull(GarraDorHelper.getCuttedBitmap(path));

		// garraDorForCheck gives a positive value with a face, and 0 without one or for null.
		assertTrue(GarraDorHelper.garraDorForCheck(picture(true)) > 0);
		assertEquals(0, GarraDorHelper.garraDorForCheck(picture(false)));
		assertEquals(0, GarraDorHelper.garraDorForCheck(null));

		new File(FileUtils.getBestPicPathForSdcard()).getParentFile().mkdirs();
		FileUtils.bitmapToJpeg(picture(true), FileUtils.getBestPicPathForSdcard());
		// qualityCheck(null) gives 1 while a picture sits at the best-picture path, and 0 once it
		// is deleted.
		assertEquals(1, GarraDorHelper.qualityCheck(null));
		new File(FileUtils.getBestPicPathForSdcard()).delete();
		assertEquals(0, GarraDorHelper.qualityCheck(null));
	}
}
