package com.dravelin.matching;

/**
 * Frame conversions of the engine library: turning, flipping and colour conversion of NV21
 * frames.
 */
public class UvcInputAPI {
	/**
	 * Set if either library loads.
	 */
	public static boolean isSoLoaded = false;

	static {
		// Throwable is caught so an UnsatisfiedLinkError does not stop the class loading. With
		// neither library loaded, each native call throws instead.
		try {
			System.loadLibrary("FaceDetect");
			isSoLoaded = true;
		} catch (Throwable e) {
		}

		// Tried even when the first load worked. isSoLoaded stays true if either load succeeds.
		try {
			System.loadLibrary("FaceGarraDor");
			isSoLoaded = true;
		} catch (Throwable e) {
		}
	}

	/**
	 * Turns a width x height NV21 frame by degrees and mirrors it when mirror is 1, in place.
	 */
	public static native void UVCYuvSPMirror(int width, int height, byte[] nv21, int degrees, int mirror);

	/** Turns a NV21 frame upside down, in place. */
	public static native void UVCYuvFlip(int width, int height, byte[] nv21);

	/** Converts a NV21 frame into 4 bytes a pixel, in the order that Bitmap.copyPixelsFromBuffer reads. */
	public static native void UVCYuvtoRgb(int width, int height, byte[] nv21, byte[] rgba);
}
