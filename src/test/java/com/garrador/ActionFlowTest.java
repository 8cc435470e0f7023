package com.garrador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J3 and J4: the actions pass one by one and the picture comes back. */
@RunWith(RobolectricTestRunner.class)
public class ActionFlowTest {

	/** A head turning side to side: the box moves 32 px each way and narrows as it turns. */
	static void shake(Screen screen) {
		int[] offsets = { 0, 8, 16, 24, 32, 24, 16, 8, 0, -8, -16, -24, -32, -24, -16, -8, 0, 0, 0, 0 };
		for (int dx : offsets) {
			int width = 160 - Math.abs(dx) / 2;
			screen.frame(Screen.face(160 + dx + (160 - width) / 2, 240, width, 160));
		}
	}

	@Test
	public void oneShakePassesAndReturnsThePicture() {
		Screen screen = new Screen("1", true);
		screen.passGuide();
		screen.waitPrompt();
		shake(screen);
		screen.advance(500);
		Bundle result = screen.result();
		assertTrue(screen.activity.isFinishing());
		assertTrue(result.getBoolean("check_pass"));
		assertTrue(result.getByteArray("pic_result").length > 0);
	}
}
