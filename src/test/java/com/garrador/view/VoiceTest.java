package com.garrador.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;

import com.garrador.Screen;
import com.garrador.data.ValueUtils;
import com.garrador.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

	@Test
	public void soundOnPlaysPromptsOneAtATime() throws Exception {
		BaseSurfaceView view = view(true);
		view.play(BaseSurfaceView.AUDIO_NOD, 0);
		Thread second = new Thread(() -> view.play(BaseSurfaceView.AUDIO_SHAKE, 0));
		second.start();
		Screen.advance(1950);
		assertTrue(calls.isEmpty());
		second.join(200);
		assertTrue("the second prompt waits for the first", second.isAlive());
		Screen.advance(100);
		second.join(2000);
		assertEquals(List.of("action"), calls);
		Screen.advance(2000);
		assertEquals(List.of("action", "action"), calls);
		assertEquals(BaseSurfaceView.STATE_OVER, view.getStatus());
		assertEquals(2, players.size());
	}

	@Test
	public void soundOffKeepsTheShorterDelaysAndEndsAfterPassOrFail() {
		BaseSurfaceView view = view(false);
		view.play(BaseSurfaceView.AUDIO_FACE_IN, 0);
		Screen.advance(10);
		view.play(BaseSurfaceView.AUDIO_BLINK, 0);
		Screen.advance(990);
		assertEquals(List.of("facein"), calls);
		Screen.advance(20);
		view.play(BaseSurfaceView.AUDIO_NEXT_ONE, 0);
		Screen.advance(2500);
		view.play(BaseSurfaceView.AUDIO_PASS, 0);
		Screen.advance(10);
		view.play(BaseSurfaceView.AUDIO_NOD, 0);
		Screen.advance(1100);
		assertEquals(List.of("facein", "action", "nextone", "pass"), calls);
		assertTrue("no prompt is voiced with sound off", players.isEmpty());

		calls.clear();
		BaseSurfaceView failing = view(false);
		failing.play(BaseSurfaceView.AUDIO_FAIL, 0);
		Screen.advance(10);
		failing.play(BaseSurfaceView.AUDIO_NEXT_ONE, 0);
		Screen.advance(2600);
		assertEquals(List.of("fail"), calls);
	}
}
