package com.dravelin.facelivedetection.debug;

import android.content.Context;

import com.dravelin.facedetectv1small.FaceDetect;

/**
 * The guide box of the 480x640 frame: the square that SurfaceDraw draws, 128 px each way from the
 * frame's centre. The mirrored face box must lie within it during the guide phase.
 */
public class DrawRectRange {
	/**
	 * The frame size the face box is measured in.
	 */
	private static final int FRAME_WIDTH = 480;
	private static final int FRAME_HEIGHT = 640;
	private static final int HALF_SIDE = 128;

	private Context mContext;

	public DrawRectRange(Context context) {
		mContext = context;
	}

	public FaceDetect.THIDFaceRect getGuidRect() {
		FaceDetect.THIDFaceRect rect = new FaceDetect.THIDFaceRect();
		// 240 - 128 = 112 left, 320 - 128 = 192 top, 368 right, 448 bottom: a 256 px square.
		rect.left = FRAME_WIDTH / 2 - HALF_SIDE;
		rect.top = FRAME_HEIGHT / 2 - HALF_SIDE;
		rect.right = FRAME_WIDTH / 2 + HALF_SIDE;
		rect.bottom = FRAME_HEIGHT / 2 + HALF_SIDE;
		return rect;
	}
}
