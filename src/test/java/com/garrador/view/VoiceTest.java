/*
 * Exercises BaseSurfaceView's voice prompts with sound on, with sound off, and with a pass queued
 * before the player thread runs. Each callback appends its name to calls, and every MediaPlayer
 * created is added to players, with each source given a 300 ms duration. Prompts are played on the
 * view's HandlerThread, so tests block it with a latch to line up requests, poll with await for
 * effects on other threads, and move time with Screen.advance to fire the delayed completions. The
 * sound flag is set through ValueUtils before each view is built.
 */
package com.garrador.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;

import com.garrador.Screen;
import com.garrador.data.ValueUtils;
import com.garrador.utils.FileUtils;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Voice prompts play one at a time and call back after each prompt's delay. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
	/**
	 * Copy-on-write lists so entries added from the player thread can be read from the test
	 * thread.
	 */
	private final List<String> calls = new CopyOnWriteArrayList<>();
	private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();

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

	/** Keeps the view's player thread busy until the returned latch is counted down. */
	private static CountDownLatch busy(BaseSurfaceView view) throws Exception {
		// The player thread is private and reached by reflection; a task posted to its looper that
		// waits on the latch holds back every task queued after it.
		Field thread = BaseSurfaceView.class.getDeclaredField("mThread");
		thread.setAccessible(true);
		CountDownLatch latch = new CountDownLatch(1);
		new Handler(((HandlerThread) thread.get(view)).getLooper()).post(() -> {
			try {
				latch.await();
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		});
		return latch;
	}

	/**
	 * Polls every 10 ms for about two seconds at most and returns without failing if the condition
	 * never holds, so callers recheck where it matters.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
	}

	@Test
	public void soundOnPlaysPromptsOneAtATime() throws Exception {
		BaseSurfaceView view = view(true);
		CountDownLatch busy = busy(view);
		// The first play returns while its work is queued behind the blocked thread; the second,
		// on its own thread, is expected to block, seen as WAITING.
		view.play(BaseSurfaceView.AUDIO_NOD, 0);
		Thread second = new Thread(() -> view.play(BaseSurfaceView.AUDIO_SHAKE, 0));
		second.start();
		await(() -> second.getState() == Thread.State.WAITING);
		// Releasing the latch lets the first prompt create its player while the second caller is
		// still blocked.
		busy.countDown();
		await(() -> !players.isEmpty());
		if (players.isEmpty()) {
			second.interrupt();
			throw new AssertionError("the first prompt must play while the second caller waits");
		}
		// At 1950 ms the first completion has not fired; 100 ms more passes its delay, so it calls
		// back and releases the second caller.
		Screen.advance(1950);
		assertTrue(calls.isEmpty());
		assertEquals("the created player has started", BaseSurfaceView.STATE_PLAY, view.getStatus());
		second.join(200);
		assertTrue("the second prompt waits for the first", second.isAlive());
		Screen.advance(100);
		second.join(2000);
		assertEquals(List.of("action"), calls);
		// The second prompt completes after its own delay, ending in STATE_OVER with two players
		// created in total.
		Screen.advance(2000);
		assertEquals(List.of("action", "action"), calls);
		assertEquals(BaseSurfaceView.STATE_OVER, view.getStatus());
		assertEquals(2, players.size());
	}

	@Test
	public void soundOffKeepsTheShorterDelaysAndEndsAfterPassOrFail() {
		BaseSurfaceView view = view(false);
		// With sound off no player is created and only Screen.advance times the delays: FACE_IN
		// calls back by 1000 ms while BLINK, started 10 ms later, has not yet.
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
		// PASS calls back within 1100 ms and the NOD requested after it never does.
		Screen.advance(1100);
		assertEquals(List.of("facein", "action", "nextone", "pass"), calls);
		assertTrue("no prompt is voiced with sound off", players.isEmpty());

		calls.clear();
		// NOD starts first and FACE_IN 10 ms later, yet FACE_IN calls back first, and each prompt
		// reports through its own callback.
		BaseSurfaceView overlapping = view(false);
		overlapping.play(BaseSurfaceView.AUDIO_NOD, 0);
		Screen.advance(10);
		overlapping.play(BaseSurfaceView.AUDIO_FACE_IN, 0);
		Screen.advance(1000);
		assertEquals("each completion calls back its own prompt", List.of("facein", "action"), calls);

		calls.clear();
		BaseSurfaceView failing = view(false);
		// After FAIL, the NEXT_ONE requested later never calls back.
		failing.play(BaseSurfaceView.AUDIO_FAIL, 0);
		Screen.advance(10);
		failing.play(BaseSurfaceView.AUDIO_NEXT_ONE, 0);
		Screen.advance(2600);
		assertEquals(List.of("fail"), calls);
	}

	@Test
	public void passRequestedBeforeThePlayerThreadRunsStaysFinal() throws Exception {
		BaseSurfaceView passing = view(true);
		CountDownLatch busy = busy(passing);
		// Both requests queue while the thread is blocked; once released PASS calls back first,
		// then only one action follows within 2100 ms and a single player is made, so SHAKE,
		// requested after PASS, produces nothing.
		passing.play(BaseSurfaceView.AUDIO_NOD, 0);
		passing.play(BaseSurfaceView.AUDIO_PASS, 0);
		busy.countDown();
		await(() -> calls.contains("pass"));
		passing.play(BaseSurfaceView.AUDIO_SHAKE, 0);
		Screen.advance(2100);
		assertEquals("the recorded PASS drops later prompts", List.of("pass", "action"), calls);
		assertEquals(1, players.size());
	}
}
