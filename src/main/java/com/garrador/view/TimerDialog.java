/*
 * Wraps an AlertDialog whose content is a custom view with a title and two buttons, either of
 * which can run a countdown shown in its label. Button clicks go to a BtnListener and mark the
 * dialog as user-clicked. setButtonType starts a countdown through mHandler, which rewrites the
 * label each second and, once the count runs out with no click, clicks or enables that button. The
 * listener should be set before any click or countdown end, because both click handlers call it
 * directly.
 */
package com.garrador.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class TimerDialog {
	
	private Context mContext = null;
	
	private static final int TYPE_POSITIVE = 1;
	private static final int TYPE_NEGATIVE = 2;
	
	private int mPositiveCount = 0;
	private int mNegativeCount = 0;
	
	/**
	 * Static, so it is shared by every instance and reflects whichever show or dismiss ran last.
	 */
	private static boolean isShowing = false;
	
	private TextView dialog_title;
	private Button positive_btn;
	private Button negative_btn;
	private View view;
	private AlertDialog mDialog = null;
	public static boolean isShowing() {
		return isShowing;
	}
	private BtnListener btnListener = null;
	
	/**
	 * A click on either button sets this, so one click stops the automatic action of both
	 * countdowns.
	 */
	private boolean isUserClick = false;
	public void setBtnListener(BtnListener btnListener) {
		this.btnListener = btnListener;
	}

	public interface BtnListener{
		public void setPositiveButton();
		public void setNegativeButton();
	}
	
	public TimerDialog(Context ctx) {
		mContext = ctx;
		mDialog = new AlertDialog.Builder(mContext).create();
		LayoutInflater inflater = LayoutInflater.from(ctx);
		view = inflater.inflate(2130903046, null);
		dialog_title = (TextView) view.findViewById(2131427375);
		positive_btn = (Button) view.findViewById(2131427331);
		negative_btn = (Button) view.findViewById(2131427376);
		positive_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isUserClick = true;
				btnListener.setPositiveButton();
			}
		});
		
		negative_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isUserClick = true;
				btnListener.setNegativeButton();
			}
		});
	}
	
	public void setMessage(String msg) {
		mDialog.setMessage(msg);
	}
	
	public void setTitle(int resId){
		dialog_title.setText(mContext.getResources().getString(resId));
	}
	
	public void setTitle(String title){
		dialog_title.setText(title);
	}
	
	/**
	 * The content view is set only after show(), once the AlertDialog has built its own layout, so
	 * the custom view is what appears.
	 */
	public void show() {
		isShowing = true;
		mDialog.show();
		mDialog.setContentView(view);
	}
	
	public void dismiss() {
		isShowing = false;
		// A pending countdown ends with the dialog and clicks no button.
		mHandler.removeCallbacksAndMessages(null);
		mDialog.dismiss();
	}
	
	public void setPositiveButton(String text, int count) {
		text = getTimeText(text, count);
		positive_btn.setText(text);
	}
	
	public void setPositiveButtonText(String text){
		positive_btn.setText(text);
	}
	
	public void setNegativeButton(String text, int count) {
		text = getTimeText(text, count);
		negative_btn.setText(text);
	}
	
	public void setNegativeButtonText(String text){
		negative_btn.setText(text);
	}
	
	/**
	 * A count of zero or less does nothing, and a type other than BUTTON_POSITIVE or
	 * BUTTON_NEGATIVE is ignored. isDisable goes straight to setEnabled, so false keeps the button
	 * disabled until the countdown ends. The first tick comes after 200 ms and already decrements:
	 * with count 3, the ticks at 0.2, 1.2 and 2.2 s bring it to 0, and the tick at 3.2 s clicks or
	 * enables the button.
	 */
	public void setButtonType(int type, int count, boolean isDisable) {
		if(count <= 0) {
			return;
		}
		
		if(type == DialogInterface.BUTTON_POSITIVE) {
			positive_btn.setEnabled(isDisable);
			mPositiveCount = count;
			mHandler.sendEmptyMessageDelayed(TYPE_POSITIVE, 200);
		} else if(type == DialogInterface.BUTTON_NEGATIVE) {
			negative_btn.setEnabled(isDisable);
			mNegativeCount = count;
			mHandler.sendEmptyMessageDelayed(TYPE_NEGATIVE, 200);
		}
		
	}
	
	// Counts the button down once per second; when it reaches zero without a user click, the button is clicked or re-enabled
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case TYPE_POSITIVE:
				if(mPositiveCount > 0) {
					mPositiveCount--;
					if(positive_btn != null) {
						String text = (String) positive_btn.getText();
						positive_btn.setText(getTimeText(text, mPositiveCount));
					}
					// Rescheduling also happens when the count has just reached zero, so the next
					// tick takes the else branch.
					mHandler.sendEmptyMessageDelayed(TYPE_POSITIVE, 1000);
				} else {
				    if(!isUserClick) {
				    	if(positive_btn != null) {
				    		if(positive_btn.isEnabled()) {
				    			// performClick runs the click listener set in the constructor,
				    			// which also sets isUserClick.
				    			positive_btn.performClick();
				    		} else {
				    			positive_btn.setEnabled(true);
				    		}
				    	}
				    }
				}
				break;
			case TYPE_NEGATIVE:
				if(mNegativeCount > 0) {
					mNegativeCount--;
					if(negative_btn != null) {
						String text = (String) negative_btn.getText();
						negative_btn.setText(getTimeText(text, mNegativeCount));
					}
					mHandler.sendEmptyMessageDelayed(TYPE_NEGATIVE, 1000);
				} else {
					if(!isUserClick) {
						if(negative_btn != null) {
							if(negative_btn.isEnabled()) {
								negative_btn.performClick();
							} else {
								negative_btn.setEnabled(true);
							}
						}
					}
				}
				break;
			}
		}
	};
	
	/**
	 * Cuts the text at a '(' found after the first character and appends "(Ns)", so "OK(2s)" with
	 * count 1 becomes "OK(1s)" and "OK" with count 3 becomes "OK(3s)". Null or empty text, or a
	 * count of zero or less, is returned unchanged.
	 */
	private String getTimeText(String text, int count) {
		if(text != null && text.length() > 0 && count > 0) {
			int index = text.indexOf("(");
			if(index > 0) {
				text = text.substring(0, index);
				return text + "(" + count + "s" + ")";
			} else {
				return text + "(" + count + "s" + ")";
			}
		}
		return text;
	}
}
