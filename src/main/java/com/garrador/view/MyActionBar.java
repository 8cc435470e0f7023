/*
 * Makes the activity's status bar translucent on Android 4.4 and later, so content is drawn under
 * it. A given view then serves as a spacer as tall as the status bar, and the title bar's
 * background is set from a resource id returned by FileUtils.getResIdByTypeAndName.
 */
package com.garrador.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.garrador.utils.FileUtils;

@SuppressLint("InlinedApi")
public class MyActionBar {
	
	private Activity mActivity;

	public MyActionBar(Activity activity){
		this.mActivity = activity;
	}
	public void setImmerseLayout(View view,RelativeLayout rl_title){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window window = mActivity.getWindow();
			window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			if (null != rl_title && null != view) {
				view.setVisibility(View.VISIBLE);
				// Sizing the spacer to the status bar height moves the title content below the
				// area the translucent bar now covers.
				int statusBarHeight = getHeightTop();
				LayoutParams params = view.getLayoutParams();
				params.height = statusBarHeight;
				rl_title.setBackgroundResource(FileUtils.getResIdByTypeAndName("color","htjc_title_bg"));
			}
		}
	}
	
	private int getHeightTop() {
		// Stays -1 when the platform dimension is not found; as a layout height, -1 equals
		// MATCH_PARENT.
		int result = -1;
		int resourceId = mActivity.getResources().getIdentifier(
				"status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = mActivity.getResources().getDimensionPixelOffset(
					resourceId);
		}
		return result;
	}
}
