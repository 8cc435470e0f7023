/*
 * Drives the custom views and dialogs under Robolectric, advancing the paused main looper by fixed
 * spans to step through their timed behaviour. The progress ring is checked for clamping and for a
 * draw loop tied to its surface, the overlay by reading pixels it paints into a bitmap-backed
 * holder, and the count-down, timer, tip and progress dialogs by the callbacks recorded in calls
 * and by their showing state. setUp builds a fresh activity and initialises FileUtils with it
 * before each test.
 */
package com.garrador.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravelin.facedetectv1small.FaceDetect;
import com.garrador.R;
import com.garrador.utils.FileUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The progress ring, the overlay drawing and the dialogs. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
	private Activity activity;
	/**
	 * Ordered record of callbacks; each test compares it with the exact sequence expected, and
	 * JUnit's new instance per test gives each test an empty list.
	 */
	private final List<String> calls = new ArrayList<>();

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		FileUtils.init(activity);
	}

	/**
	 * Runs the main-looper tasks due within the next ms milliseconds while moving the shadow clock
	 * forward; the dialogs' timers fire only through this.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void progressRingClampsItsProgress() {
		RoundProgressBar bar = new RoundProgressBar(activity);
		// The default ring width is four density-independent pixels, so at density 1.5 it would be
		// 6.
		assertEquals(4 * activity.getResources().getDisplayMetrics().density, bar.getRoundWidth(), 0.001f);
		assertEquals(activity.getColor(R.color.htjc_round_color), bar.getCircleColor());
		bar.setMax(1000);
		// Progress above max is clamped: 1200 with max 1000 reads back as 1000.
		bar.setProgress(1200);
		assertEquals(1000, bar.getProgress());
		// Negative progress throws and leaves the previous value in place.
		try {
			bar.setProgress(-1);
			throw new AssertionError("negative progress must be refused");
		} catch (IllegalArgumentException expected) {
			assertEquals(1000, bar.getProgress());
		}
		// The surface callbacks are invoked directly; the running flag follows the surface's
		// lifetime.
		bar.surfaceCreated(bar.getHolder());
		assertTrue(bar.isProgressRunnable());
		bar.surfaceDestroyed(bar.getHolder());
		assertFalse("the draw loop ends with its surface", bar.isProgressRunnable());
	}

	/** A holder whose canvas draws into a bitmap, so that the overlay's drawing can be read. */
	private static SurfaceHolder holder(final Bitmap bitmap) {
		// Only lockCanvas and getSurfaceFrame do real work; the other methods are empty stubs.
		return new SurfaceHolder() {
			public void addCallback(Callback callback) {}
			public void removeCallback(Callback callback) {}
			public boolean isCreating() { return false; }
			public void setType(int type) {}
			public void setFixedSize(int width, int height) {}
			public void setSizeFromLayout() {}
			public void setFormat(int format) {}
			public void setKeepScreenOn(boolean screenOn) {}
			// Each lock returns a new Canvas over the same bitmap, so every draw lands in it and
			// nothing is posted.
			public Canvas lockCanvas() { return new Canvas(bitmap); }
			public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
			public void unlockCanvasAndPost(Canvas canvas) {}
			public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
			public Surface getSurface() { return null; }
		};
	}

	@Test
	public void overlayDrawsTheGuideAndTheFaces() {
		Bitmap bitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
		SurfaceDraw draw = new SurfaceDraw(activity, null);
		// Replacing the public holder field routes the overlay's drawing into the bitmap.
		draw.surfacehldr_ = holder(bitmap);
		FaceDetect.THIDFaceRect face = new FaceDetect.THIDFaceRect();
		face.left = 100; face.top = 100; face.right = 200; face.bottom = 200;
		// One face box from 100 to 200 on each side in a 480x640 frame at scale 1: its top edge at
		// (150, 100) is green, its middle at (150, 150) stays transparent, and a 0xff33ff33 pixel
		// appears at (122, 192).
		draw.drawRectSurfaceView(null, new FaceDetect.THIDFaceRect[] { face }, 1, 480, 640, 1f);
		assertEquals(0xff33ff33, bitmap.getPixel(112 + 10, 192));
		assertEquals(Color.GREEN, bitmap.getPixel(150, 100));
		assertEquals(Color.TRANSPARENT, bitmap.getPixel(150, 150));

		// With the last four arguments 50, 50, 300, 300, a red pixel appears at (175, 50), and the
		// face's bottom edge at y 200 is green.
		draw.drawSurfaceView(new FaceDetect.THIDFaceRect[] { face }, 1, null, 480, 640, 1f, null, 0, 0, 0, 0, 0, 50, 50, 300, 300);
		assertEquals(0xffff0000, bitmap.getPixel(175, 50));
		assertEquals(0xff00ff00, bitmap.getPixel(150, 200));

		// The two-argument form leaves (175, 50) transparent and draws the face's bottom edge red
		// instead.
		draw.drawSurfaceView(null, face);
		assertEquals(0xffff0000, bitmap.getPixel(150, 200));
		assertEquals(Color.TRANSPARENT, bitmap.getPixel(175, 50));
	}

	@Test
	public void countDownShowsThreeTwoOneThenCloses() {
		CountDownDialog dialog = new CountDownDialog(activity);
		// The interface has one method, so a lambda records when the count ends.
		dialog.countDownDialogInterface = () -> calls.add("done");
		dialog.show();
		ImageView count = dialog.getDialog().findViewById(R.id.img_count);
		// After 200 ms the image shows 3 and after another second it shows 2; by 3.6 s in all the
		// dialog has closed and called back once.
		idle(200);
		assertEquals(R.drawable.htjc_img_count_3, shadowOf(count.getDrawable()).getCreatedFromResId());
		idle(1000);
		assertEquals(R.drawable.htjc_img_count_2, shadowOf(count.getDrawable()).getCreatedFromResId());
		idle(2400);
		assertEquals(List.of("done"), calls);
		assertFalse(dialog.getDialog().isShowing());
	}

	@Test
	public void timerDialogCountsDownAndPressesItsButton() {
		TimerDialog dialog = new TimerDialog(activity);
		TimerDialog.BtnListener listener = new TimerDialog.BtnListener() {
			public void setPositiveButton() { calls.add("positive"); }
			public void setNegativeButton() { calls.add("negative"); }
		};
		dialog.setBtnListener(listener);
		dialog.setTitle("title");
		dialog.show();
		// isShowing is called on the class, not on this instance.
		assertTrue(TimerDialog.isShowing());
		// Arms the positive button with a two-second count shown in its label: at 200 ms it reads
		// one second left, and by 2.2 s it has pressed itself once.
		dialog.setPositiveButton("OK", 0);
		dialog.setButtonType(DialogInterface.BUTTON_POSITIVE, 2, true);
		idle(200);
		// The button and the title view are looked up by raw numeric ids in the latest dialog.
		Button positive = ShadowDialog.getLatestDialog().findViewById(0x7f0b0003);
		assertEquals("OK(1s)", positive.getText().toString());
		assertEquals("title", ((TextView) ShadowDialog.getLatestDialog().findViewById(0x7f0b002f)).getText().toString());
		idle(2000);
		assertEquals(List.of("positive"), calls);
		dialog.dismiss();
		assertFalse(TimerDialog.isShowing());

		TimerDialog dismissed = new TimerDialog(activity);
		dismissed.setBtnListener(listener);
		dismissed.show();
		dismissed.setNegativeButton("No", 0);
		dismissed.setButtonType(DialogInterface.BUTTON_NEGATIVE, 1, true);
		// Dismissing before the one-second count runs out cancels the automatic press, so the
		// negative listener never fires.
		dismissed.dismiss();
		idle(1500);
		assertEquals("a dismissed dialog presses no button", List.of("positive"), calls);
	}

	@Test
	public void friendlyTipShowsItsTextThenRunsItsTask() {
		FriendlyTipDialog dialog = new FriendlyTipDialog(activity);
		dialog.setFriendlyTipDialogInterface(() -> calls.add("task"));
		// ERROR_TIP shows the htjc_friendly_tip_2 text; with the argument 1 the display has ended
		// by 1.6 s, when the task runs and the dialog closes.
		dialog.show(FriendlyTipDialog.ERROR_TIP, 1);
		assertTrue(dialog.isShowing());
		idle(100);
		assertEquals(activity.getString(R.string.htjc_friendly_tip_2), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.friendly_tip)).getText().toString());
		idle(1500);
		assertEquals(List.of("task"), calls);
		assertFalse(dialog.isShowing());
		// Showing again restarts the timer: at 600 ms it is still up, and only by 1.6 s does the
		// task run a second time.
		dialog.show(FriendlyTipDialog.ERROR_TIP, 1);
		idle(600);
		assertTrue("a second display counts its full time", dialog.isShowing());
		idle(1000);
		assertEquals(List.of("task", "task"), calls);
	}

	@Test
	public void progressDialogSpinsUntilStopped() {
		MyProgressDialog dialog = new MyProgressDialog(activity);
		dialog.setMyProgressDialogInterface(() -> calls.add("task"));
		dialog.show();
		assertTrue(dialog.isShowing());
		// The waiting image has an animation as soon as the dialog shows.
		assertTrue(dialog.getView().findViewById(R.id.img_wait).getAnimation() != null);
		idle(500);
		assertTrue(dialog.isShowing());
		// The dialog stays up until told to stop; STATE_STOP closes it within 200 ms and runs the
		// task once.
		dialog.setControlDialog(MyProgressDialog.STATE_STOP);
		idle(200);
		assertFalse(dialog.isShowing());
		assertEquals(List.of("task"), calls);
	}

	@Test
	public void actionBarMakesRoomForTheStatusBar() {
		View spacer = new View(activity);
		// The spacer starts hidden with zero height; setImmerseLayout sets the translucent status
		// flag, shows it and gives it the platform status_bar_height dimension.
		spacer.setLayoutParams(new RelativeLayout.LayoutParams(10, 0));
		spacer.setVisibility(View.GONE);
		RelativeLayout title = new RelativeLayout(activity);
		new MyActionBar(activity).setImmerseLayout(spacer, title);
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0);
		assertEquals(View.VISIBLE, spacer.getVisibility());
		int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		assertEquals(activity.getResources().getDimensionPixelOffset(id), spacer.getLayoutParams().height);
	}
}
