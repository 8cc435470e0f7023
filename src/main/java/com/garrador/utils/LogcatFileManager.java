/*
 * Runs a logcat process limited to this app's pid and copies its output into a file on a
 * background thread. getInstance hands out one lazily built instance. start first stops any
 * earlier capture. stop kills the process, and the copy thread closes the file once its read loop
 * ends or fails.
 */
package com.garrador.utils;

import android.os.Process;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies this app's logcat output into a file until stopped.
 */
public class LogcatFileManager {
	private static final String TAG = LogcatFileManager.class.getSimpleName();
	private static LogcatFileManager INSTANCE = null;
	private java.lang.Process mLogcat;
	private Thread mDumper;

	public static LogcatFileManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new LogcatFileManager();
		}
		return INSTANCE;
	}

	public synchronized void start(String filePath) {
		stop();
		final OutputStream out;
		try {
			// Opening with true appends, so text from earlier captures into the same file is kept.
			out = new FileOutputStream(filePath, true);
		} catch (IOException e) {
			LogUtil.e(TAG, "start(), " + e);
			return;
		}
		try {
			mLogcat = Runtime.getRuntime().exec(new String[] { "logcat", "-v", "time", "--pid=" + Process.myPid() });
		} catch (IOException e) {
			LogUtil.e(TAG, "start(), logcat not started: " + e);
			// The file is closed here because no copy thread exists yet to close it.
			close(out);
			return;
		}
		final InputStream in = mLogcat.getInputStream();
		mDumper = new Thread() {
			public void run() {
				byte[] buffer = new byte[1024];
				int len;
				try {
					// read returns -1 once logcat's output ends, which ends the loop.
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
				} catch (IOException e) {
					LogUtil.e(TAG, "log copy ended: " + e);
				}
				close(out);
			}
		};
		mDumper.start();
	}

	public synchronized void stop() {
		if (mLogcat != null) {
			mLogcat.destroy();
			mLogcat = null;
		}
		mDumper = null;
	}

	private static void close(OutputStream out) {
		try {
			out.close();
		} catch (IOException e) {
			LogUtil.e(TAG, "close(), " + e);
		}
	}
}
