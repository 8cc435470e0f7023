/*
 * Runs the whole liveness activity through Screen. Each test passes the guide, waits for a prompt,
 * feeds frames of a moving face and advances the clock. It then checks the views, the prompt text,
 * private fields and the result bundle. The action string given to Screen picks the actions asked
 * for. The last test has ValueUtils shuffle and cut them, and restores its settings afterwards.
 */
package com.garrador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dravelin.facelivedetection.api.GarraDorHelper;
import com.garrador.data.ValueUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The prompts come in order, the actions pass one by one and the picture comes back. */
@RunWith(RobolectricTestRunner.class)
public class ActionFlowTest {
	/**
	 * Offsets swing out to +32, back through 0 to -32, return to 0, and then hold at 0 for four
	 * frames.
	 */
	private static final int[] SWING = { 0, 8, 16, 24, 32, 24, 16, 8, 0, -8, -16, -24, -32, -24, -16, -8, 0, 0, 0, 0 };

	/** A head turning side to side; when it turns for real the box narrows as it goes. */
	static void shake(Screen screen, boolean turn) {
		for (int d : SWING) {
			// A real turn narrows the box by half the offset. At 32 the width is 144, and the left
			// edge shifts by (160-144)/2 = 8, keeping the centre at 240+d.
			int width = turn ? 160 - Math.abs(d) / 2 : 160;
			screen.frame(Screen.face(160 + d + (160 - width) / 2, 240, width, 160));
		}
	}

	/** A head nodding up and down. */
	static void nod(Screen screen, boolean turn) {
		for (int d : SWING) {
			int width = turn ? 160 - Math.abs(d) / 2 : 160;
			// As in shake, but the offset moves the top edge, so the face goes up and down while a
			// real turn narrows it.
			screen.frame(Screen.face(160 + (160 - width) / 2, 240 + d, width, 160));
		}
	}

	@Test
	public void oneShakePassesAndReturnsThePicture() {
		Screen screen = new Screen("1", true);
		screen.passGuide();
		screen.waitPrompt();
		shake(screen, true);
		screen.advance(500);
		Bundle result = screen.result();
		assertTrue(screen.activity.isFinishing());
		assertTrue(result.getBoolean("check_pass"));
		assertTrue(result.getByteArray("pic_result").length > 0);
		assertTrue("packed result stays under 100 KB", result.getByteArray("pic_result").length < 100 * 1024);
	}

	@Test
	public void secondPromptFollowsTheTurnAnimationAndPasses() {
		Screen screen = new Screen("12", true);
		screen.passGuide();
		assertEquals("s", screen.get("mMove"));
		screen.waitPrompt();
		shake(screen, true);
		assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.iv_succeed).getVisibility());
		screen.advance(2600);
		assertEquals(View.GONE, screen.activity.findViewById(R.id.ll_shake).getVisibility());
		assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.ll_nod).getVisibility());
		assertEquals("n", screen.get("mMove"));
		assertEquals("\u8bf7\u7f13\u6162\u70b9\u5934", ((TextView) screen.activity.findViewById(R.id.txt_message)).getText().toString());
		screen.advance(2100);
		nod(screen, true);
		screen.advance(500);
		assertTrue(screen.result().getBoolean("check_pass"));
	}

	@Test
	public void flatSecondTurnFailsTheThreeDCheck() {
		Screen screen = new Screen("12", true);
		screen.passGuide();
		screen.waitPrompt();
		shake(screen, true);
		screen.advance(4700);
		// The shake is real but the nod keeps the width fixed, so the second action fails and
		// mRezion reports -1.
		nod(screen, false);
		screen.advance(500);
		assertFalse(screen.result().getBoolean("check_pass"));
		assertEquals("-1", screen.result().getString("mRezion"));
	}

	@Test
	public void gazeSamplesFramesAndPassesAfterItsDelay() {
		Screen screen = new Screen("0", true);
		screen.passGuide();
		screen.waitPrompt();
		int fps = GarraDorHelper.getFps();
		for (int i = 0; i < 4; i++) {
			screen.frame(Screen.face(160, 240, 160, 160));
		}
		// Each gaze frame adds one to the helper's frame counter.
		assertEquals(fps + 4, GarraDorHelper.getFps());
		assertTrue(screen.result() == null);
		screen.advance(1500);
		for (int i = 0; i < 3; i++) {
			screen.frame(Screen.face(160, 240, 160, 160));
		}
		screen.advance(500);
		assertTrue(screen.result().getBoolean("check_pass"));
	}

	@Test
	public void actionsAreShuffledAndCut() {
		Screen screen = new Screen("129", true);
		new ValueUtils().setRandomable(true);
		ValueUtils.setSelectActionsNum("2");
		try {
			screen.call("initPositions");
			int[] positions = (int[]) screen.get("positions");
			assertEquals(2, positions.length);
			assertTrue(positions[0] != positions[1]);
			// '0'+position is the digit's character, so each chosen position must be one of 1, 2
			// or 9.
			assertTrue("129".indexOf('0' + positions[0]) >= 0 && "129".indexOf('0' + positions[1]) >= 0);

			ValueUtils.setSelectActionsNum("4");
			screen.call("initPositions");
			assertEquals(3, ((int[]) screen.get("positions")).length);
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith("selectActionsNum"));
		} finally {
			new ValueUtils().setRandomable(false);
			ValueUtils.setSelectActionsNum("-1");
		}
	}
}
