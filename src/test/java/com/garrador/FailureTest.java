/*
 * Each test drives the activity through Screen into one failure path and checks the result bundle
 * that the activity sets before it finishes. The detecting helper sets up a screen for the given
 * actions, passes the guide and waits out the first prompt, so that later frames reach the engine.
 * The assertFailed helper runs the clock forward, then checks that the activity is finishing, that
 * check_pass is false, and that mRezion and mMove hold the expected codes.
 */
package com.garrador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.garrador.data.ValueUtils;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each failure plays its prompt, then returns its reason and the action that failed. */
@RunWith(RobolectricTestRunner.class)
public class FailureTest {

	private static Screen detecting(String actions) {
		Screen screen = new Screen(actions, true);
		screen.passGuide();
		screen.waitPrompt();
		return screen;
	}

	private static void assertFailed(Screen screen, String reason, String move) {
		// This moves the main looper and prompt thread on by 200 ms before the result is read.
		screen.advance(200);
		Bundle result = screen.result();
		assertTrue(screen.activity.isFinishing());
		assertFalse(result.getBoolean("check_pass"));
		assertEquals(reason, result.getString("mRezion"));
		assertEquals(move, result.getString("mMove"));
	}

	private static void distinguishReasons(boolean on) {
		try {
			// distinguishReason is a private static field, so it is set with a null target. It is
			// shared by every later test in the JVM, which is why callers reset it in a finally
			// block.
			Field f = ValueUtils.class.getDeclaredField("distinguishReason");
			f.setAccessible(true);
			f.set(null, on);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void noFaceForMoreThanTheToleratedFrames() {
		Screen screen = detecting("1");
		// Ten empty frames in a row still leave no result, and four more (fourteen in all) end the
		// check. The limit therefore lies between 10 and 14 frames.
		for (int i = 0; i < 10; i++) {
			screen.frame(Screen.empty());
		}
		assertTrue("ten frames are tolerated", screen.result() == null);
		for (int i = 0; i < 4; i++) {
			screen.frame(Screen.empty());
		}
		assertFailed(screen, "1", "s");
	}

	@Test
	public void severalFaces() {
		Screen screen = detecting("2");
		for (int i = 0; i < 6; i++) {
			// Each frame has two face-coloured boxes, at (40,40) and at (300,400), with the same
			// luminance and chroma.
			byte[] frame = Screen.face(40, 40, 120, 120);
			Screen.box(frame, 300, 400, 120, 120, Screen.FACE_Y, 110, 150);
			screen.frame(frame);
		}
		assertFailed(screen, "2", "n");
	}

	@Test
	public void noPassWithinTheFrameLimitIsNotLive() {
		Screen screen = detecting("1");
		// A still face for 64 frames never completes action "1", and the check ends with reason
		// "3".
		for (int i = 0; i < 64; i++) {
			screen.frame(Screen.face(160, 240, 160, 160));
		}
		assertFailed(screen, "3", "s");
	}

	@Test
	public void movingAlongTheWrongAxis() {
		Screen screen = detecting("1");
		// Action "1" is configured, but the helper moves the face as its nod motion does.
		ActionFlowTest.nod(screen, false);
		assertFailed(screen, "4", "s");
	}

	@Test
	public void actionTimesOut() throws Exception {
		Screen screen = new Screen("1", true);
		// This shortens the per-action time from Screen's 50 to 1. The loop then sleeps for real
		// and advances the looper clock by 50 ms each round, for at most 100 rounds, and stops as
		// soon as a result exists.
		ValueUtils.setSingleActionDectTime(1);
		screen.passGuide();
		for (int i = 0; i < 100 && screen.result() == null; i++) {
			Thread.sleep(50);
			screen.advance(50);
		}
		assertFailed(screen, "5", "s");
	}

	@Test
	public void passWithoutAnyFrontalPictureHasNoPicture() {
		Screen screen = new Screen("1", true);
		// With the guide switched off, the first frame after the camera opens goes straight to
		// detection. The setting is put back in finally so that later screens still show the
		// guide.
		new ValueUtils().setNeedGuide(false);
		try {
			screen.openCamera();
			screen.frame(Screen.face(160, 240, 160, 160));
		} finally {
			new ValueUtils().setNeedGuide(true);
		}
		screen.waitPrompt();
		// The shake passes, yet no frontal picture was kept, so the result is reason "6".
		ActionFlowTest.shake(screen, true);
		assertFailed(screen, "6", "s");
	}

	@Test
	public void grayFaceHasBadColour() {
		Screen screen = detecting("1");
		for (int i = 0; i < 4; i++) {
			byte[] frame = Screen.empty();
			// U and V of 128 are neutral chroma, so the box has face luminance but no colour.
			Screen.box(frame, 160, 240, 160, 160, Screen.FACE_Y, 128, 128);
			screen.frame(frame);
		}
		assertFailed(screen, "-1", "s");
	}

	@Test
	public void jumpBreaksContinuityAndIsNamedWhenReasonsAreDistinguished() {
		Screen screen = detecting("1");
		distinguishReasons(true);
		try {
			screen.frame(Screen.face(160, 240, 160, 160));
			for (int i = 0; i < 4; i++) {
				// The face jumps 300 px left and right on alternate frames after one frame at 160.
				screen.frame(Screen.face(i % 2 == 0 ? 0 : 300, 240, 160, 160));
			}
			assertFailed(screen, "9", "s");
		} finally {
			distinguishReasons(false);
		}
	}
}
