/*
 * Shows a success, error or timeout tip with a background image and text, keeps it up for about
 * timeMax seconds, then closes it and calls friendlyTipDialogInterface.executeTask(). Both show()
 * overloads fill the view and queue a STATE_SHOW tick on mHandler. Each tick waits one second
 * until mCount reaches timeMax, and then STATE_DISMISS leads to dismiss().
 */
package com.garrador.view;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrador.utils.FileUtils;

public class FriendlyTipDialog {

	private Context mContext;
	private AlertDialog dialog;
	private View view;
	private ImageView tipbox_bg,tipbox_bg_icon;
	private TextView friendly_tip;
	
	public static final int STATE_SHOW = 11;
	public static final int STATE_DISMISS = 10;

	private int mCount = 0;
	/**
	 * Number of one-second ticks before the tip closes; each show() overwrites it, and it is 3
	 * until then.
	 */
	private int timeMax = 3;
	private int[] drawables = new int[3];
	private int[] strings = new int[3];
	public static final int SUCCESS_TIP = 0;
	public static final int ERROR_TIP = 1;
	public static final int TIMEOUT_TIP = 2;

	public FriendlyTipDialog(Context context) {
		super();
		this.mContext = context;
		dialog = new AlertDialog.Builder(context).create();
		LayoutInflater inflater = LayoutInflater.from(context);
		view = inflater.inflate(FileUtils.getResIdByTypeAndName("layout",
				"htjc_friendlytip_dialog"), null);

		tipbox_bg = (ImageView) view.findViewById(FileUtils
				.getResIdByTypeAndName("id", "tipbox_bg"));
		tipbox_bg_icon = (ImageView) view.findViewById(FileUtils
				.getResIdByTypeAndName("id", "tipbox_bgicon"));
		friendly_tip=(TextView) view.findViewById(FileUtils
				.getResIdByTypeAndName("id", "friendly_tip"));

		// Indexed by SUCCESS_TIP, ERROR_TIP and TIMEOUT_TIP (0, 1, 2); the error and timeout
		// entries name the same background.
		drawables = new int[] {
				FileUtils.getResIdByTypeAndName("drawable","htjc_img_succeed_bg_1"),
				FileUtils.getResIdByTypeAndName("drawable","htjc_img_error_bg_1"),
				FileUtils.getResIdByTypeAndName("drawable","htjc_img_error_bg_1") };
		strings = new int[] {
				FileUtils.getResIdByTypeAndName("string",
						"htjc_friendly_tip_1"),
				FileUtils.getResIdByTypeAndName("string",
						"htjc_friendly_tip_2"),
				FileUtils.getResIdByTypeAndName("string",
						"htjc_friendly_tip_3") };
	}
	

	public void setFriendlyTipDialogInterface(
			FriendlyTipDialogInterface friendlyTipDialogInterface) {
		this.friendlyTipDialogInterface = friendlyTipDialogInterface;
	}

	/**
	 * type indexes drawables directly, so any value outside 0 to 2 makes the array access throw.
	 * This overload leaves the visibility of the icon, text and background as a previous show()
	 * set it.
	 */
	public void show(int type, String txt,  int timeMax) {
		dialog.show();
		dialog.setContentView(view);
		tipbox_bg.setImageDrawable(mContext.getResources().getDrawable(
				drawables[type]));
		friendly_tip.setText(txt);
		mHandler.sendEmptyMessageDelayed(STATE_SHOW, 200);
		// Assigned after the first tick is queued; that tick reads it 200 ms later.
		this.timeMax = timeMax;
	}
	
	public void show(int type,int timeMax) {
		if(this.dialog == null){
			return;
		}
		dialog.show();
		dialog.setContentView(view);		
		// Each matching branch hides the icon, shows the text and background, and takes both image
		// and text from index type. Any other type shows the dialog with its previous content.
		if (type==ERROR_TIP) {
			tipbox_bg_icon.setVisibility(View.GONE);
			friendly_tip.setVisibility(View.VISIBLE);
			tipbox_bg.setVisibility(View.VISIBLE);
			tipbox_bg.setImageDrawable(mContext.getResources().getDrawable(
					drawables[type]));
			friendly_tip.setText(mContext.getResources().getString(strings[type]));
			
		}if (type==SUCCESS_TIP) {
			tipbox_bg_icon.setVisibility(View.GONE);
			friendly_tip.setVisibility(View.VISIBLE);
			tipbox_bg.setVisibility(View.VISIBLE);
			tipbox_bg.setImageDrawable(mContext.getResources().getDrawable(
					drawables[type]));
			friendly_tip.setText(mContext.getResources().getString(strings[type]));
			
		}if (type==TIMEOUT_TIP) {
			tipbox_bg_icon.setVisibility(View.GONE);
			friendly_tip.setVisibility(View.VISIBLE);
			tipbox_bg.setVisibility(View.VISIBLE);
			tipbox_bg.setImageDrawable(mContext.getResources().getDrawable(
					drawables[type]));
			friendly_tip.setText(mContext.getResources().getString(strings[type]));
			
		}
		// Example: show(SUCCESS_TIP, 3) ticks at 200, 1200 and 2200 ms, raising mCount to 3. The
		// tick at 3200 ms resets it, and the dialog closes at about 3400 ms.
		mHandler.sendEmptyMessageDelayed(STATE_SHOW, 200);
		this.timeMax = timeMax;
	}

	public void dismiss() {
		if(this.dialog != null){
			dialog.dismiss();
		}
		// Runs on every dismiss(), whether the timer or a caller triggered it.
		if(this.friendlyTipDialogInterface != null){
			friendlyTipDialogInterface.executeTask();
		}
		
	}

	/**
	 * Created with the no-argument constructor, so messages run on the looper of the thread that
	 * built this dialog.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case STATE_SHOW:
				// mCount starts again from 0 once the count is done, so a second show() counts its
				// full time.
				if (mCount < timeMax) {
					mHandler.sendEmptyMessageDelayed(STATE_SHOW, 1000);
					mCount++;
				} else {
					mCount = 0;
					mHandler.sendEmptyMessageDelayed(STATE_DISMISS, 200);
				}
				break;
			case STATE_DISMISS:
				dismiss();
				break;
			}

		};

	};

	public boolean isShowing() {
		if (dialog != null && dialog.isShowing()) {
			return true;
		}
		return false;
	}

	public interface FriendlyTipDialogInterface {
		void executeTask();
	}

	private FriendlyTipDialogInterface friendlyTipDialogInterface = null;

}
