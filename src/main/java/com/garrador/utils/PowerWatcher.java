/*
 * Calls a listener when the screen turns off, using a broadcast receiver that listens for
 * screen-off intents. Set the listener before startWatch. Call stopWatch only after startWatch,
 * since unregistering a receiver that is not registered throws.
 */
package com.garrador.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class PowerWatcher {

 private OnPowerPressedListener mOnPowerPressedListener;
 private Context mContext;
 private static final String TAG = PowerWatcher.class.getSimpleName();
 private InnerRecevier mInnerRecevier;
 private IntentFilter mIntentFilter;

 public PowerWatcher(Context context) {
  mContext = context;
  mIntentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
  mInnerRecevier = new InnerRecevier();
 }

 public void setOnPowerPressedListener(
   OnPowerPressedListener onPowerPressedListener) {
  mOnPowerPressedListener = onPowerPressedListener;
 }

 public void startWatch() {
  if (mInnerRecevier != null) {
   mContext.registerReceiver(mInnerRecevier, mIntentFilter);
  }
 }

 public void stopWatch() {
  if (mInnerRecevier != null) {
   mContext.unregisterReceiver(mInnerRecevier);
  }
 }
 class InnerRecevier extends BroadcastReceiver {

  // 系统对话框广播的原因键和取值
  final String SYSTEM_DIALOG_REASON_KEY = "reason";
  final String SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS = "globalactions";
  final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
  final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

  @Override
  public void onReceive(Context context, Intent intent) {
   String action = intent.getAction();
   if (Intent.ACTION_SCREEN_OFF.equals(action)) {
    // The listener is called without a null check, so it must be set before any broadcast arrives.
    mOnPowerPressedListener.onLockPressed();
   }
   // A "reason" extra equal to "lock" on a received intent also calls the listener. If a
   // screen-off intent carries that extra, the listener is called twice.
   String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
   if (reason != null && reason.equalsIgnoreCase("lock")) {
    mOnPowerPressedListener.onLockPressed();
   }
  }
 }

 public interface OnPowerPressedListener {
  public void onLockPressed();
 }

 public InnerRecevier getmRecevier() {
  return mInnerRecevier;
 }

 /**
  * Replace the receiver only before startWatch, or stopWatch will unregister a receiver that was
  * never registered.
  */
 public void setmRecevier(InnerRecevier mRecevier) {
  this.mInnerRecevier = mRecevier;
 }
}
