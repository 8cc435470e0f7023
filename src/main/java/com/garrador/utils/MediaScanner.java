/*
 * Asks the system media scanner to index one file of a given MIME type, with no completion
 * callback.
 */
package com.garrador.utils;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Has Android's media scanner index a saved file.
 */
public class MediaScanner {
	private Context mContext;

	public MediaScanner(Context context) {
		mContext = context;
	}

	public void scanFile(String path, String mimeType) {
		MediaScannerConnection.scanFile(mContext, new String[] { path }, new String[] { mimeType }, null);
	}
}
