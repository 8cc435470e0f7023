package com.garrador.view;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A Handler that holds its owner weakly and passes each message on while the owner lives.
 */
public abstract class WeakReferenceHandler<T> extends Handler {
	private WeakReference<T> mReference;

	public WeakReferenceHandler(Looper looper, T reference) {
		super(looper);
		// Held weakly so queued or delayed messages do not keep the owner from being collected.
		mReference = new WeakReference<T>(reference);
	}

	@Override
	public void handleMessage(Message msg) {
		T reference = mReference.get();
		// Messages that arrive after the owner is collected are dropped without notice.
		if (reference != null) {
			handleMessage(reference, msg);
		}
	}

	protected abstract void handleMessage(T reference, Message msg);
}
