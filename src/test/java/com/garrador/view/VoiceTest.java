package com.garrador.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.garrador.data.ValueUtils;
import com.garrador.utils.FileUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** J10: voice prompts play one at a time and call back after each prompt's delay. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
	private final List<String> calls = new ArrayList<>();
	private final List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp() {
		FileUtils.init(RuntimeEnvironment.getApplication());
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, -1));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	private BaseSurfaceView view(boolean sound) {
		ValueUtils.setOpenSound(sound);
		BaseSurfaceView view = new BaseSurfaceView(RuntimeEnvironment.getApplication(), null);
		view.setActionCompletionCallback(() -> calls.add("action"));
		view.setFaceInCompletionCallback(() -> calls.add("facein"));
		view.setNextOneCompletionCallback(() -> calls.add("nextone"));
		view.setPassCompletionCallback(() -> calls.add("pass"));
		view.setFailCompletionCallback(() -> calls.add("fail"));
		return view;
	}

	private static void advance(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
				shadowOf(looper).idle();
			}
		}
	}

	@Test
	public void soundOnPlaysPromptsOneAtATime() throws Exception {
		BaseSurfaceView view = view(true);
		view.play(BaseSurfaceView.AUDIO_NOD, 0);
		Thread second = new Thread(() -> view.play(BaseSurfaceView.AUDIO_SHAKE, 0));
		second.start();
		advance(1950);
		assertTrue(calls.isEmpty());
		second.join(200);
		assertTrue("the second prompt waits for the first", second.isAlive());
		advance(100);
		second.join(2000);
		assertEquals(List.of("action"), calls);
		advance(2000);
		assertEquals(List.of("action", "action"), calls);
		assertEquals(BaseSurfaceView.STATE_OVER, view.getStatus());
		assertEquals(2, players.size());
	}

	@Test
	public void soundOffKeepsTheShorterDelaysAndEndsAfterPassOrFail() {
		BaseSurfaceView view = view(false);
		view.play(BaseSurfaceView.AUDIO_FACE_IN, 0);
		advance(10);
		view.play(BaseSurfaceView.AUDIO_BLINK, 0);
		advance(990);
		assertEquals(List.of("facein"), calls);
		advance(20);
		view.play(BaseSurfaceView.AUDIO_NEXT_ONE, 0);
		advance(2500);
		view.play(BaseSurfaceView.AUDIO_PASS, 0);
		advance(10);
		view.play(BaseSurfaceView.AUDIO_NOD, 0);
		advance(1100);
		assertEquals(List.of("facein", "action", "nextone", "pass"), calls);
		assertTrue("no prompt is voiced with sound off", players.isEmpty());

		calls.clear();
		BaseSurfaceView failing = view(false);
		failing.play(BaseSurfaceView.AUDIO_FAIL, 0);
		advance(10);
		failing.play(BaseSurfaceView.AUDIO_NEXT_ONE, 0);
		advance(2600);
		assertEquals(List.of("fail"), calls);
	}
}
