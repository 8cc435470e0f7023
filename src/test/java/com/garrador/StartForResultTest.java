/*
 * One test plays a calling app: a plain activity starts GarraDorActivity for a result, and the
 * intent it records is used to create the screen. Whether onCreate's expiry check finishes the
 * screen at once is predicted from the current year and month as TimeUtils formats them. If it
 * finishes, the result is handed back to the caller and must carry reason "11" with check_pass
 * false. Otherwise the screen is started, resumed and made visible, and must have its preview
 * view.
 */
package com.garrador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;

import com.garrador.utils.TimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

/** A calling app starts the screen for a result, as the README shows. */
@RunWith(RobolectricTestRunner.class)
public class StartForResultTest {

	@Test
	public void startForResultGivesTheBundle() {
		// These steps register the camera feature and one front camera, as
		// Screen.registerFrontCamera does.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, front);

		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		caller.startActivityForResult(new Intent(caller, GarraDorActivity.class), 1);
		// The shadow records the started intent instead of launching it, so the same intent
		// creates the screen.
		Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;

		// Only create runs first, because the expiry check in onCreate may already finish the
		// screen.
		ActivityController<GarraDorActivity> controller = Robolectric.buildActivity(GarraDorActivity.class, started).create();
		GarraDorActivity activity = controller.get();
		String now = TimeUtils.getDateFormat(4);
		// Format 4 is read as year digits 0-4 and month digits 4-6. The prediction is "expired"
		// when the year is at least 2017 and the month is above 6, exactly as written here.
		boolean expired = Integer.parseInt(now.substring(0, 4)) >= 2017 && Integer.parseInt(now.substring(4, 6)) > 6;
		if (!activity.isFinishing()) {
			controller.start().resume().visible();
		}
		System.out.println("finishing: " + activity.isFinishing());
		assertEquals(expired, activity.isFinishing());
		if (expired) {
			Intent data = shadowOf(activity).getResultIntent();
			// This delivers the result code and intent back to the caller, as the system would.
			shadowOf(caller).receiveResult(started, shadowOf(activity).getResultCode(), data);
			Bundle result = data.getBundleExtra("result");
			System.out.println("result: pic_result=" + result.getByteArray("pic_result") + " check_pass="
					+ result.getBoolean("check_pass") + " mMove=" + result.getString("mMove") + " mRezion="
					+ result.getString("mRezion"));
			assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
			assertEquals("11", result.getString("mRezion"));
			assertFalse(result.getBoolean("check_pass"));
		} else {
			assertTrue(activity.findViewById(R.id.sfv_preview) != null);
		}
	}
}
