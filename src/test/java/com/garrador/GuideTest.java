/*
 * Tests cover the guide phase that comes before any action: passing it, staying in it, its voice
 * prompt, its exposure hints, its countdown, and the ways of leaving the screen. Most tests build
 * a Screen and feed it synthetic frames, then read private activity flags such as isGuidePassed
 * through reflection. Frames count toward passing only while the face box sits in the guide area
 * for enough consecutive frames, and not while the guide prompt is playing. The exposure test
 * calls the quality check directly on a frame whose background luminance is rewritten. It also
 * lowers the brightness threshold temporarily and restores it in finally.
 */
package com.garrador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dravelin.facelivedetection.api.GarraDorHelper;
import com.dravelin.facelivedetection.debug.DrawRectRange;
import com.dravelin.matching.UvcInputAPI;
import com.garrador.data.ValueUtils;
import com.garrador.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/** The guide phase, its timeout, leaving, and a camera that will not open. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {

	/**
	 * Reads a TextView's current text by view id, for comparing the on-screen prompts.
	 */
	private static String text(Screen screen, int id) {
		return ((TextView) screen.activity.findViewById(id)).getText().toString();
	}

	@Test
	public void stillFaceInTheBoxStartsTheFirstAction() {
		Screen screen = new Screen("2", true);
		screen.passGuide();
		// After the guide, the guide animation is hidden and the layout for action "2" is shown.
		// The message line then shows that action's prompt text.
		assertEquals(View.GONE, screen.activity.findViewById(R.id.iv_guider).getVisibility());
		assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.ll_nod).getVisibility());
		assertEquals("\u8bf7\u7f13\u6162\u70b9\u5934", text(screen, R.id.txt_message));
	}

	@Test
	public void faceOutsideTheBoxOrAloneForTooFewFramesKeepsTheGuide() {
		Screen screen = new Screen("1", true);
		screen.openCamera();
		// 1100 ms matches passGuide: enough for frames to count, but before the guide prompt
		// starts.
		screen.advance(1100);
		for (int i = 0; i < 6; i++) {
			screen.frame(Screen.face(0, 0, 160, 160));
		}
		// Six frames outside the box, then four inside, do not pass. The empty frame then restarts
		// the run, so one further in-box frame is not enough either.
		for (int i = 0; i < 4; i++) {
			screen.frame(Screen.face(160, 240, 160, 160));
		}
		screen.frame(Screen.empty());
		screen.frame(Screen.face(160, 240, 160, 160));
		assertFalse((Boolean) screen.get("isGuidePassed"));
	}

	@Test
	public void guidePromptPlaysAndGuidePassesAfterIt() {
		Screen screen = new Screen("1", true);
		screen.openCamera();
		// By 2100 ms the guide prompt is playing, and frames taken during it do not pass the
		// guide. The following 3600 ms lets the prompt finish, after which six in-box frames pass.
		screen.advance(2100);
		assertTrue((Boolean) screen.get("isGuideVoiceStart"));
		for (int i = 0; i < 6; i++) {
			screen.frame(Screen.face(160, 240, 160, 160));
		}
		assertFalse("no pass while the prompt plays", (Boolean) screen.get("isGuidePassed"));
		screen.advance(3600);
		assertTrue((Boolean) screen.get("isGuideVoiceOver"));
		for (int i = 0; i < 6; i++) {
			screen.frame(Screen.face(160, 240, 160, 160));
		}
		assertTrue((Boolean) screen.get("isGuidePassed"));
	}

	/** The picture-based guide check grades the exposure of the cut-out face. */
	private static void guideCheck(int background) {
		// This builds a camera-layout frame with the face in the guide box, then rewrites every
		// background luminance byte to the given level.
		byte[] frame = Screen.face(160, 240, 160, 160);
		for (int i = 0; i < 640 * 480; i++) {
			if (frame[i] == Screen.BACKGROUND_Y) {
				frame[i] = (byte) background;
			}
		}
		// The frame is turned upright, as the preview path does, before the guide check sees it.
		UvcInputAPI.UVCYuvSPMirror(640, 480, frame, 90, 1);
		// This resets the picture index so that the check's saved picture starts from zero.
		FileUtils.setTmpIndex(0);
		GarraDorHelper.qualityCheckForGuide(frame, new DrawRectRange(null).getGuidRect(), null);
	}

	@Test
	public void poorExposureShowsTheHint() {
		Screen screen = new Screen("1", true);
		// A background of 40 makes the mean too dark, so the dark hint is shown in the tip view.
		guideCheck(Screen.BACKGROUND_Y);
		assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.rl_tip).getVisibility());
		assertEquals(screen.activity.getString(R.string.htjc_guide_remind_dark), text(screen, R.id.tv_tip));

		// With the bright-mean ceiling lowered to 100, a background of 100 counts as too bright.
		// The ceiling goes back to 200 in finally.
		ValueUtils.setThresholdBrightMeanMax(100);
		try {
			guideCheck(100);
		} finally {
			ValueUtils.setThresholdBrightMeanMax(200);
		}
		assertEquals(screen.activity.getString(R.string.htjc_guide_remind_bright), text(screen, R.id.tv_tip));
	}

	@Test
	public void guideCountdownEndsWithReason14() throws Exception {
		Screen screen = new Screen("1", true);
		// A 2000 ms countdown ticking every 1000 ms replaces the activity's own. The loop then
		// waits for real time and drains the main looper, for at most 60 rounds of 100 ms, until
		// the activity finishes.
		GarraDorActivity.MyTimeCount count = screen.activity.new MyTimeCount(2000, 1000);
		screen.set("mMyTimeCount", count);
		count.start();
		for (int i = 0; i < 60 && !screen.activity.isFinishing(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("14", screen.result().getString("mRezion"));
	}

	@Test
	public void pauseDuringDetectionDeliversTheResultAtOnce() {
		Screen screen = new Screen("1", true);
		screen.passGuide();
		screen.waitPrompt();
		// Pausing during detection finishes the activity at once, with reason "0" and move "s".
		screen.activity.onPause();
		Bundle result = screen.result();
		assertTrue(screen.activity.isFinishing());
		assertFalse(result.getBoolean("check_pass"));
		assertEquals("0", result.getString("mRezion"));
		assertEquals("s", result.getString("mMove"));
	}

	@Test
	public void returnButtonFinishes() {
		Screen screen = new Screen("1", true);
		screen.activity.findViewById(R.id.iv_return).performClick();
		assertTrue(screen.activity.isFinishing());
	}

	@Test
	public void cameraThatWillNotOpenToastsAndFinishes() {
		Screen screen = new Screen("1", true);
		// Removing the front camera that the Screen constructor registered makes the surface
		// callbacks fail to open it.
		ShadowCamera.clearCameraInfo();
		screen.openCamera();
		assertEquals(screen.activity.getString(R.string.htjc_camera_not_start), ShadowToast.getTextOfLatestToast());
		assertTrue(screen.activity.isFinishing());
	}
}
