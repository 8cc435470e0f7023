/*
 * Shows a non-cancelable dialog that counts down 3, 2, 1, one image per second, then closes itself
 * and calls countDownDialogInterface.setResult(). show() starts a chain of delayed STATE_START
 * messages on mHandler. Three of them swap the image, and the fourth schedules STATE_STOP, which
 * calls dismiss(). release() cuts the chain and closes the dialog without reporting.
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

import com.garrador.utils.FileUtils;

public class CountDownDialog{
	
	private Context mContext;
	private AlertDialog dialog = null;
	private View view = null;
	private ImageView img_wait = null;
	private ImageView img_count = null;
	
	private Animation animation = null;
	
	private static final int STATE_START = 1;
	private static final int STATE_STOP = 2;
	
	private int mCount = 0;
	private int[] countArray = new int[3];
	
	public CountDownDialog(Context context) {
		super();
		this.mContext = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		
		view = inflater.inflate(FileUtils.getResIdByTypeAndName("layout", "htjc_countdown_dialog"), null);
		dialog = new AlertDialog.Builder(context).create();
		dialog.setCancelable(false);
		img_count = (ImageView) view.findViewById(FileUtils.getResIdByTypeAndName("id", "img_count"));
		animation = AnimationUtils.loadAnimation(context, FileUtils.getResIdByTypeAndName("drawable", "htjc_waiting_anim"));
		countArray = new int[]{
				FileUtils.getResIdByTypeAndName("drawable", "htjc_img_count_3"),
				FileUtils.getResIdByTypeAndName("drawable", "htjc_img_count_2"),
				FileUtils.getResIdByTypeAndName("drawable", "htjc_img_count_1")};
	}
	
	public void show(){
		isCallable = true;
		dialog.show();
		dialog.setContentView(view);
		// Example: ticks at 200, 1200 and 2200 ms show the images for 3, 2 and 1. The tick at 3200
		// ms finds mCount at 3 and queues STATE_STOP for about 3400 ms.
		mHandler.sendEmptyMessageDelayed(STATE_START, 200);
	}
	
	public void release(){
		// Clearing isCallable and the pending messages stops the countdown from dismissing and
		// calling setResult.
		isCallable = false;
		mHandler.removeCallbacksAndMessages(null);
		if(this.dialog != null && dialog.isShowing()){
			dialog.dismiss();
			dialog = null;
		}
	}
	
	public void dismiss(){
		if(this.dialog != null){
			dialog.dismiss();
		}
		if(countDownDialogInterface != null){
			// Reports on every call, including a direct one, not only at the end of the countdown.
			countDownDialogInterface.setResult();
		}
	}
	
	public AlertDialog getDialog() {
		return dialog;
	}


	/**
	 * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
	 * created this object.
	 */
	private Handler mHandler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case STATE_START:
				if(mCount < 3){
					mHandler.sendEmptyMessageDelayed(STATE_START, 1000);
					img_count.setImageDrawable(mContext.getResources().getDrawable(countArray[mCount]));
					mCount++;
				}else{
					if(isCallable){
						mHandler.sendEmptyMessageDelayed(STATE_STOP, 200);
					}
					
				}
				break;
			case STATE_STOP:
				dismiss();
				break;
			}
		}
		
	};
	
	
	
	public interface CountDownDialogInterface{
		void setResult();
	}
	
	public CountDownDialogInterface countDownDialogInterface = null;
	boolean isCallable;
}
