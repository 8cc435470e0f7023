/*
 * Exercises the engine bindings with hand-built inputs whose expected outputs can be worked out by
 * hand. Most tests build 480x640 gray pictures with bright boxes through gray, call a binding, and
 * compare what it fills in against values traced from those boxes. The outputs checked are face
 * rectangles, gray conversions, quality and lighting statistics, blur scores, eye points, skin
 * histograms, liveness states, encoding, channel parameters and NV21 frame conversions.
 */
package com.dravelin.facedetectv1small;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import com.dravelin.FaceSDK.FaceGarraDor;
import com.dravelin.matching.UvcInputAPI;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every engine binding reaches the stand-in and gets results computed from its input. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
	/**
	 * Frame size shared by gray and by most engine calls below.
	 */
	static final int W = 480, H = 640;

	/** A 480x640 gray picture, background 40, with bright boxes {left, top, width, height}. */
	static byte[] gray(int[]... boxes) {
		byte[] g = new byte[W * H];
		java.util.Arrays.fill(g, (byte) 40);
		for (int[] b : boxes) {
			// Pixels are row-major, so box {l, t, w, h} fills indices y*W+l up to y*W+l+w for each
			// row y from t to t+h-1.
			for (int y = b[1]; y < b[1] + b[3]; y++) {
				java.util.Arrays.fill(g, y * W + b[0], y * W + b[0] + b[2], (byte) 200);
			}
		}
		return g;
	}

	/**
	 * The detect calls fill rectangle objects that the caller supplies, so every slot must be
	 * allocated first.
	 */
	private static FaceDetect.THIDFaceRect[] rects(int n) {
		FaceDetect.THIDFaceRect[] r = new FaceDetect.THIDFaceRect[n];
		for (int i = 0; i < n; i++) {
			r[i] = new FaceDetect.THIDFaceRect();
		}
		return r;
	}

	@Test
	public void faceDetectFindsBrightRegionsWithinCapacityAndSize() {
		FaceDetect detect = new FaceDetect();
		assertEquals(0, detect.THIDInitFaceDetect());
		FaceDetect.THIDFaceRect[] r = rects(20);
		// num goes in as the number of free slots and comes back as the number of faces found.
		int[] num = { 20 };
		assertEquals(0, detect.THIDFaceDetectVer(1, gray(new int[] { 100, 120, 160, 180 }), W, H, new Rect(0, 0, W, H), 40, W, r, num));
		assertEquals(1, num[0]);
		// Box {100, 120, 160, 180} comes back with right 260 (100+160) and bottom 300 (120+180).
		assertEquals(100, r[0].left);
		assertEquals(120, r[0].top);
		assertEquals(260, r[0].right);
		assertEquals(300, r[0].bottom);
		assertEquals(1.0f, r[0].confidence, 0.001f);

		// The two 100x100 boxes count as faces and the 20x20 box does not, so 2 are expected.
		byte[] two = gray(new int[] { 10, 10, 100, 100 }, new int[] { 300, 400, 100, 100 }, new int[] { 200, 10, 20, 20 });
		num[0] = 20;
		detect.THIDFaceDetectEx(two, W, H, null, 40, W, r, num);
		assertEquals("regions under the minimum size are no faces", 2, num[0]);
		// With one slot and two faces present, the call returns 0 faces rather than a cut-down
		// list.
		num[0] = 1;
		detect.THIDFaceDetectVer(1, two, W, H, null, 40, W, r, num);
		assertEquals("more faces than the caller has room for are not taken", 0, num[0]);
		long[] version = new long[4];
		assertEquals(0, FaceDetect.THIDGetFaceDetectSDKVersion(version));
		assertEquals(1, version[0]);
	}

	@Test
	public void grayConversionAndQualityScores() throws Exception {
		FaceDetect detect = new FaceDetect();
		// Four RGBA pixels: pure red, pure green, pure blue and gray 10.
		byte[] rgba = { (byte) 255, 0, 0, (byte) 255, 0, (byte) 255, 0, (byte) 255, 0, 0, (byte) 255, (byte) 255, 10, 10, 10, (byte) 255 };
		byte[] out = new byte[4];
		assertEquals(0, detect.ARGBtoGray(rgba, out, 2, 2));
		// The expected grays match weights 77, 150 and 29 over 256 with truncation: 255*77>>8 =
		// 76, 255*150>>8 = 149, 255*29>>8 = 28, and gray 10 stays 10.
		assertArrayEquals(new byte[] { 76, (byte) 149, 28, 10 }, out);
		// Read little-endian, the two RGB565 pixels are 0xf800, pure red, and 0x07e0, pure green,
		// so the green pixel must come out brighter.
		byte[] rgb565 = { 0, (byte) 0xf8, (byte) 0xe0, 0x07 };
		byte[] out565 = new byte[2];
		assertEquals(0, detect.RGB565toGray(rgb565, out565, 2, 1));
		assertTrue((out565[1] & 0xff) > (out565[0] & 0xff));

		byte[] picture = gray(new int[] { 0, 0, 200, 200 });
		// The left half of the 200x200 box stays flat at 200. The right half gets every other row
		// set to 130, and those stripes must raise its sharpness.
		for (int y = 0; y < 200; y += 2) {
			for (int x = 100; x < 200; x++) {
				picture[y * W + x] = (byte) 130;
			}
		}
		FaceDetect.THIDFaceQualityScore flat = new FaceDetect.THIDFaceQualityScore();
		FaceDetect.THIDFaceQualityScore sharp = new FaceDetect.THIDFaceQualityScore();
		assertEquals(0, detect.THIDGetFaceQualityFast(picture, new int[] { 0, 0, 100, 200 }, flat, W, H));
		assertEquals(0, detect.THIDGetFaceQualityFast(picture, new int[] { 100, 0, 200, 200 }, sharp, W, H));
		// Every pixel of the flat half is 200, giving mean 200 and deviation 0.
		assertEquals(200, flat.brightMean, 0.01f);
		assertEquals(0, flat.brightStd, 0.01f);
		assertTrue(sharp.sharpness > flat.sharpness);
		assertTrue(sharp.finalQualityScore > flat.finalQualityScore);
		// An empty region is refused with -1.
		assertEquals(-1, detect.THIDGetFaceQualityFast(picture, new int[] { 0, 0, 0, 0 }, flat, W, H));
		// float2QualityScore is private, so the test reaches it by reflection.
		Method unpack = FaceDetect.class.getDeclaredMethod("float2QualityScore", float[].class, FaceDetect.THIDFaceQualityScore.class);
		unpack.setAccessible(true);
		float[] packed = new float[17];
		// Slot 10 carries raw int bits rather than a float value. The assert expects 200, the byte
		// 0xc8 within those bits read as unsigned.
		packed[10] = Float.intBitsToFloat(0x00c80000);
		unpack.invoke(detect, packed, flat);
		assertEquals("the packed gray range is unsigned", 200, flat.grayDynRange);
	}

	@Test
	public void illuminationBlurEyesAndSkin() {
		// The 240-wide strip covers the left half, so half the pixels are 200 and half are 40.
		byte[] picture = gray(new int[] { 0, 0, 240, 640 });
		IllumineDetect illumine = new IllumineDetect();
		assertEquals(0, illumine.THIDInitIllumineDetect());
		float[] mean = new float[1], std = new float[1], over = new float[1], under = new float[1];
		assertEquals(0, illumine.THIDIllumineDetect(picture, W, H, mean, std, over, under));
		// The mean is (200+40)/2 = 120 and the deviation 80. The dark half gives an under-exposed
		// share of 0.5, and no pixel counts as over-exposed.
		assertEquals(120, mean[0], 0.01f);
		assertEquals(80, std[0], 0.01f);
		assertEquals(0.5f, under[0], 0.001f);
		assertEquals(0, over[0], 0.001f);
		float[] score = new float[1], bias = new float[1];
		// 8 RGB pixels at 3 bytes each. The loop steps 6 bytes, so every other pixel is white.
		byte[] rgb = new byte[4 * 2 * 3];
		for (int i = 0; i < rgb.length; i += 6) {
			rgb[i] = rgb[i + 1] = rgb[i + 2] = (byte) 255;
		}
		assertEquals(0, illumine.THIDRGBPicIllumineDetect(rgb, 2, 4, 3, new IllumineDetect.THIDEyePoint(), new IllumineDetect.THIDMouthPoint(), score, bias));
		assertEquals(1.0f, score[0], 0.001f);
		assertEquals(0, bias[0], 0.001f);

		BlurDetect blur = new BlurDetect();
		float[] svm = new float[1], logi = new float[1];
		// A null eye point gives -99.
		assertEquals(-99, blur.THIDBlurDect(picture, W, H, null, svm, logi));
		assertEquals(0, blur.THIDBlurDect(picture, W, H, new EyeLocate.THIDEyePointF(), svm, logi));
		// The score for the striped picture, which has an edge, is kept so it can be compared with
		// the plain picture's score of 1.
		float edgy = svm[0];
		assertEquals(0, blur.THIDBlurDect(gray(), W, H, new EyeLocate.THIDEyePointF(), svm, logi));
		assertEquals(1.0f, svm[0], 0.001f);
		assertTrue(edgy < svm[0]);

		byte[] face = gray(new int[] { 100, 100, 200, 200 });
		// Two single dark pixels inside the face box, at (140,150) and (250,160), must come back
		// as the left and right eyes.
		face[150 * W + 140] = 10;
		face[160 * W + 250] = 20;
		EyeLocate.THIDEyePointF[] eyes = { new EyeLocate.THIDEyePointF() };
		FaceDetect.THIDFaceRect box = new FaceDetect.THIDFaceRect();
		box.left = 100; box.top = 100; box.right = 300; box.bottom = 300;
		assertEquals(0, new EyeLocate().THIDEyeLocateEx(face, W, H, box, eyes));
		assertEquals(140, eyes[0].xleft, 0.01f);
		assertEquals(150, eyes[0].yleft, 0.01f);
		assertEquals(250, eyes[0].xright, 0.01f);
		assertEquals(160, eyes[0].yright, 0.01f);

		SkinColorDetect skin = new SkinColorDetect();
		assertEquals(0, skin.THIDInitSkinColorDectSDK("model"));
		float[] hist = new float[100];
		FaceDetect.THIDFaceRect whole = new FaceDetect.THIDFaceRect();
		// The box covers the whole 2x1 picture.
		whole.right = 2; whole.bottom = 1;
		byte[] skinRgb = { (byte) 224, (byte) 172, (byte) 140, (byte) 224, (byte) 172, (byte) 140 };
		assertEquals(0, skin.THIDSkinColorDetect(skinRgb, whole, 2, 1, SkinColorDetect.IMAGE_FORMAT_RGB, hist));
		// Two pixels of the same skin tone put all histogram mass in bins 90 to 99.
		assertEquals(1.0f, mass(hist, 90, 100), 0.001f);
		byte[] grayRgb = { 100, 100, 100, 100, 100, 100 };
		skin.THIDSkinColorDetect(grayRgb, whole, 2, 1, SkinColorDetect.IMAGE_FORMAT_RGB, hist);
		// Two gray pixels put all the mass below bin 50.
		assertEquals(1.0f, mass(hist, 0, 50), 0.001f);
	}

	/**
	 * Sums bins from `from`, inclusive, to `to`, exclusive.
	 */
	private static float mass(float[] hist, int from, int to) {
		float sum = 0;
		for (int i = from; i < to; i++) {
			sum += hist[i];
		}
		return sum;
	}

	@Test
	public void olderLivenessApiTracksAndJudgesATurn() {
		GarraDor garraDor = new GarraDor();
		assertEquals(0, garraDor.THIDInitGarraDorSDK(W, H));
		// Tracking fills slots the caller creates. Five are allocated, though each frame holds one
		// face.
		GarraDor.THIDFaceTrackData[] track = new GarraDor.THIDFaceTrackData[5];
		for (int i = 0; i < track.length; i++) {
			track[i] = new GarraDor.THIDFaceTrackData();
		}
		int[] num = new int[1];
		GarraDor.THIDMovementLiveState[] state = new GarraDor.THIDMovementLiveState[1];
		// left climbs from 150 to 180, falls to 120 and ends at 130. The width 140 + (left-150)/2
		// follows it, from 125 at 120 to 155 at 180, so the box both moves and changes width as in
		// a head turn.
		int[] lefts = { 150, 160, 170, 180, 170, 160, 150, 140, 130, 120, 130 };
		int passes = 0;
		for (int left : lefts) {
			byte[] picture = gray(new int[] { left, 200, 140 + (left - 150) / 2, 160 });
			assertEquals(0, garraDor.THIDSelectFaceTracking(picture, track, num));
			assertEquals(1, num[0]);
			assertEquals(left, track[0].left);
			garraDor.THIDGarraDorProcess(picture, track, num[0], GarraDor.THIDMovementType.ShakeHead, new float[2], state);
			// Counts the frames judged live. The whole swing must give exactly one.
			passes += state[0] == GarraDor.THIDMovementLiveState.IsLive ? 1 : 0;
		}
		assertEquals("the turn passes once", 1, passes);
		// After the passed turn, the 3D step on one tracked face reports IsLive.
		garraDor.THIDLive3DDetectProcess(new byte[W * H * 3], track, 1, GarraDor.THIDMovementType.ShakeHead, new float[2], state);
		assertEquals(GarraDor.THIDMovementLiveState.IsLive, state[0]);
		// Passing zero faces sets NoFace.
		garraDor.THIDGarraDorProcess(gray(), track, 0, GarraDor.THIDMovementType.ShakeHead, new float[2], state);
		assertEquals(GarraDor.THIDMovementLiveState.NoFace, state[0]);
		// The skin step on an all-black colour picture reports BadColor.
		garraDor.THIDSkinColorDetectProcess(new byte[W * H * 3], track, 1, new float[2], state);
		assertEquals(GarraDor.THIDMovementLiveState.BadColor, state[0]);
		assertEquals(0, garraDor.THIDUnInitGarraDorSDK());
	}

	@Test
	public void engineServicesAnswerFromTheirInput() {
		byte[] source = "photo bytes".getBytes();
		byte[] enc = new byte[source.length + 16];
		// EncData returns the number of bytes written, here the input length, and the first byte
		// must change.
		assertEquals(source.length, FaceGarraDor.EncData(source, source.length, "JPG".getBytes(), enc));
		assertTrue(enc[0] != source[0]);
		byte[] back = new byte[source.length];
		// Running EncData again with the same key restores the original bytes.
		FaceGarraDor.EncData(java.util.Arrays.copyOf(enc, source.length), source.length, "JPG".getBytes(), back);
		assertArrayEquals(source, back);
		// An empty key makes it return 0.
		assertEquals(0, FaceGarraDor.EncData(source, source.length, new byte[0], enc));
		assertNotNull(FaceGarraDor.THIDGetHardwardInfo());
		assertNotNull(FaceGarraDor.GetSDKVersionInfo(new long[1]));
		// A 2x2 RGB input, white and then three black pixels. The first luma byte is 255 and the
		// second 0.
		byte[] yuv = FaceGarraDor.RGBtoYUV(new byte[] { (byte) 255, (byte) 255, (byte) 255, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, 2, 2);
		assertEquals(255, yuv[0] & 0xff);
		assertEquals(0, yuv[1]);

		// Channel 3 opens with {7, 8}. Get reads them back, set overwrites from the first slot,
		// and after uninit the channel answers -1.
		assertEquals(0, FaceGarraDor.THIDInitGarraDorChannel(3, new int[] { 7, 8 }));
		FaceGarraDor engine = new FaceGarraDor();
		int[] params = new int[2];
		assertEquals(0, engine.THIDGetLiveParam(3, params));
		assertArrayEquals(new int[] { 7, 8 }, params);
		assertEquals(0, engine.THIDSetLiveParam(3, new int[] { 9 }));
		engine.THIDGetLiveParam(3, params);
		assertEquals(9, params[0]);
		assertEquals(0, FaceGarraDor.THIDSetNextObjPositionEx(3, 100, -100));
		assertEquals(0, FaceGarraDor.THIDUninitGarraDorChannel(3));
		assertEquals(-1, engine.THIDGetLiveParam(3, params));
		// Channel 16 with null parameters is refused with -1.
		assertEquals(-1, FaceGarraDor.THIDInitGarraDorChannel(16, null));
	}

	@Test
	public void frameConversionsTurnFlipAndColour() {
		// A 4x2 NV21 frame: 8 luma bytes, then one 4-byte row of interleaved chroma.
		byte[] frame = new byte[4 * 2 * 3 / 2];
		for (int i = 0; i < 8; i++) {
			frame[i] = (byte) i;
		}
		frame[8] = 1;
		frame[9] = 2;
		frame[10] = 3;
		frame[11] = 4;
		UvcInputAPI.UVCYuvSPMirror(4, 2, frame, 90, 1);
		// Turning 4x2 by 90 with mirroring gives a 2x4 frame whose rows are the source columns,
		// 0,4 / 1,5 / 2,6 / 3,7. The chroma row stays 1,2,3,4.
		assertArrayEquals(new byte[] { 0, 4, 1, 5, 2, 6, 3, 7, 1, 2, 3, 4 }, frame);
		UvcInputAPI.UVCYuvFlip(2, 4, frame);
		// The luma bytes come out reversed end to end, and the two chroma pairs swap places.
		assertArrayEquals(new byte[] { 7, 3, 6, 2, 5, 1, 4, 0, 3, 4, 1, 2 }, frame);

		// A 2x2 NV21 frame with luma 200 and neutral chroma 128 must give RGBA 200,200,200 with
		// alpha 255.
		byte[] nv21 = { (byte) 200, (byte) 200, (byte) 200, (byte) 200, (byte) 128, (byte) 128 };
		byte[] rgba = new byte[16];
		UvcInputAPI.UVCYuvtoRgb(2, 2, nv21, rgba);
		assertArrayEquals(new byte[] { (byte) 200, (byte) 200, (byte) 200, (byte) 255 }, java.util.Arrays.copyOf(rgba, 4));
	}
}
