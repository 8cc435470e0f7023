/*
 * Shows a modal dialog with an animated image and runs a callback once it closes. show() starts a
 * handler loop that checks controlDialog repeatedly. When a caller sets it to STATE_STOP through
 * setControlDialog, the loop posts a stop message that dismisses the dialog about 100 ms later.
 * dismiss() then calls executeTask on the registered interface, if any.
 */
package com.garrador.view;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

public class MyProgressDialog {
	public static final int STATE_STOP = 0; // 停止显示
	public static final int STATE_START = 1; // 开始显示
	private int controlDialog = STATE_START;
	private AlertDialog dialog;
	private ImageView img_wait;
	private View view;
	private Animation animation;
	
	private MyProgressDialogInterface myProgressDialogInterface = null;
	public void setMyProgressDialogInterface(MyProgressDialogInterface myProgressDialogInterface) {
		this.myProgressDialogInterface = myProgressDialogInterface;
	}
	
	public interface MyProgressDialogInterface {
		public void executeTask();
	}
	
	public MyProgressDialog(Context context) {
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		setView(layoutInflater.inflate(R.layout.view_round_progress, null));
		img_wait = (ImageView) getView().findViewById(R.id.img_wait);
		getView().findViewById(R.id.tv_wait).setVisibility(View.GONE);
		dialog = new AlertDialog.Builder(context).create();
		animation = AnimationUtils.loadAnimation(context, 2130837584);
	}
	
	public void show() {
		controlDialog = STATE_START;
		if (controlDialog == STATE_START) {
			dialog.show();
			// The content view is set after show(), because the AlertDialog's own content is
			// installed during its first show and would otherwise replace this layout.
			dialog.setContentView(getView());
			img_wait.startAnimation(animation);
			// The first check runs 100 ms after showing; while controlDialog stays STATE_START,
			// later checks follow every 20 ms.
			mHandler.sendEmptyMessageDelayed(STATE_START, 100);
		}
	}
	
	public void dismiss() {
		img_wait.clearAnimation();
		dialog.dismiss();
		if (null != myProgressDialogInterface) {
			// Runs on every dismissal, whether it comes from the stop message or from a direct
			// call, after the dialog has already closed.
			myProgressDialogInterface.executeTask();
		}
	}
	
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case STATE_STOP:
				// 停止
				dismiss();
				break;
			case STATE_START:
				if (controlDialog == STATE_START) {
					mHandler.sendEmptyMessageDelayed(STATE_START, 20);
				} else {
					// Once stopped, no further START message is posted, so polling ends and
					// dismissal follows 100 ms later.
					mHandler.sendEmptyMessageDelayed(STATE_STOP, 100);
				}
			default:
				break;
			}
		}
	};

	public int getControlDialog() {
		return controlDialog;
	}

	public void setControlDialog(int controlDialog) {
		this.controlDialog = controlDialog;
	}

	public void setView(View view) {
		this.view = view;
	}
	
	public View getView() {
		return view;
	}
	
	public boolean isShowing() {
		if (null != dialog) {
			return dialog.isShowing();
		}  else {
			return false;
		}
		
	}
}
