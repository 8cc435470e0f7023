/*
 * Tests cover the picture path, from synthetic upright NV21 frames through JPEG files, capped sets
 * of saved pictures, watermarking, face cutting, Base64 and file copy, to the packed result of
 * processPic5ik. Each test starts from FileUtils initialised on the application, its cache folder
 * created, and the SDK freshly set up with one action position. Frames are built by frame(), with
 * or without a reddish face box at a known place, so pixel checks on the decoded bitmaps can tell
 * face from background. Pools hand frames with and without a face to ProcessPicUtil. This shows
 * that frames without a face are skipped and that the returned bytes are packed rather than a
 * plain JPEG.
 */
package com.garrador.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import com.dravelin.FaceSDK.FaceQualityScoreCompare;
import com.dravelin.FaceSDK.QueuePicturePool;
import com.dravelin.FaceSDK.SortedPicturePool;
import com.dravelin.facedetectv1small.FaceDetect;
import com.dravelin.facelivedetection.api.GarraDorHelper;
import com.dravelin.facelivedetection.db.SharedPreferencesUtils;
import com.garrador.data.ValueUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Frames become pictures, pictures are chosen, marked, cut, encoded and packed. */
@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
	/**
	 * Cache folder from FileUtils, ending in a separator because names are appended directly.
	 */
	private String dir;

	@Before
	public void setUp() {
		FileUtils.init(RuntimeEnvironment.getApplication());
		dir = FileUtils.getCachePath();
		new File(dir).mkdirs();
		// Clearing the wrapper first makes initSdk build a fresh engine for each test.
		GarraDorHelper.setmFaceGarraDorWrapper(null);
		GarraDorHelper.initSdk(RuntimeEnvironment.getApplication(), new int[] { 1 });
	}

	/** An upright 480x640 NV21 frame with a coloured face at 160,240 sized 160, or none. */
	static byte[] frame(boolean face) {
		// The luminance plane is 480x640 at 40, and the chroma plane is filled with neutral 128.
		byte[] nv21 = new byte[480 * 640 * 3 / 2];
		java.util.Arrays.fill(nv21, 0, 480 * 640, (byte) 40);
		java.util.Arrays.fill(nv21, 480 * 640, nv21.length, (byte) 128);
		// The face covers rows 240 to 399 and columns 160 to 319, for a luminance of 200.
		for (int y = 240; y < 400 && face; y++) {
			java.util.Arrays.fill(nv21, y * 480 + 160, y * 480 + 320, (byte) 200);
			// On each chroma row y/2, the interleaved V and U bytes over the face columns become
			// 150. The V value above neutral gives the red tint that the pixel checks look for.
			java.util.Arrays.fill(nv21, 480 * 640 + (y / 2) * 480 + 160, 480 * 640 + (y / 2) * 480 + 320, (byte) 150);
		}
		return nv21;
	}

	@Test
	public void frameBecomesAJpegOfTheUprightPicture() {
		String path = dir + "frame.jpg";
		FileUtils.savePicFromYuvData(frame(true), path);
		Bitmap bitmap = FileUtils.getBitmapByPath(path);
		assertEquals(480, bitmap.getWidth());
		assertEquals(640, bitmap.getHeight());
		// Pixel (240,320) lies inside the face and (20,20) in the background.
		assertTrue(Color.red(bitmap.getPixel(240, 320)) > 180);
		assertTrue(Color.red(bitmap.getPixel(20, 20)) < 60);
		// A scale of 2 halves the 480 px width to 240, whether the picture is decoded from a path
		// or from bytes.
		assertEquals(240, FileUtils.getBitmapByPathAndScale(path, 2).getWidth());
		assertEquals(240, FileUtils.getBitmapByBytesAndScale(FileUtils.imageToByte(path), 2).getWidth());
	}

	@Test
	public void savedFramesAreCappedAndChosen() {
		FileUtils.setmSaveBitmapIndex(0);
		FileUtils.getPicPath().clear();
		// Seven saves are capped at five, so the index stops at 5 and 4.jpg is the last file.
		for (int i = 0; i < 7; i++) {
			FileUtils.savePicByPriority(frame(true), i);
		}
		assertEquals(5, FileUtils.getmSaveBitmapIndex());
		assertEquals(5, FileUtils.getPicPath().size());
		assertTrue(new File(dir + File.separator + "4.jpg").exists());
		// With identical frames, 0.jpg is reported as the best by blur.
		assertEquals(dir + File.separator + "0.jpg", FileUtils.getBestBlurPicPath());
		FileUtils.selectPicByMouthAngle();
		assertEquals(5, FileUtils.getmSaveBitmapIndex());

		// Two saves from index 0 advance the temporary index to 2. The second file, 1.jpg, must
		// stay within 20 KB plus 1023 bytes.
		FileUtils.setTmpIndex(0);
		FileUtils.savePicByBlur(frame(true), null);
		FileUtils.saveActionPic(frame(true));
		assertEquals(2, FileUtils.getTmpIndex());
		assertTrue(new File(dir + File.separator + "1.jpg").length() <= 20 * 1024 + 1023);
	}

	@Test
	public void watermarkAndFaceCut() {
		String path = dir + "mark.jpg";
		FileUtils.savePicFromYuvData(frame(false), path);
		// This watermarks a faceless frame with a title and a one-element int array.
		FileUtils.addWatermark(path, null, "\u5185\u90e8\u4e13\u7528", new int[] { 3 });
		Bitmap marked = FileUtils.getBitmapByPath(path);
		int red = 0;
		// The red maximum is scanned over x 10-139 and y 600-629 to find the title near the bottom
		// left. The top-centre pixel must stay background-dark.
		for (int x = 10; x < 140; x++) {
			for (int y = 600; y < 630; y++) {
				red = Math.max(red, Color.red(marked.getPixel(x, y)));
			}
		}
		assertTrue("title drawn at the bottom left", red > 150);
		assertTrue(Color.red(marked.getPixel(240, 20)) < 60);

		FileUtils.savePicFromYuvData(frame(true), path);
		FaceDetect.THIDFaceRect rect = new FaceDetect.THIDFaceRect();
		// An 80x100 rect at the right edge yields a 120x200 cut, 1.5 times as wide and twice as
		// tall.
		rect.left = 400; rect.top = 0; rect.right = 480; rect.bottom = 100;
		Bitmap cut = FileUtils.getCutImage(path, rect);
		assertEquals(120, cut.getWidth());
		assertEquals(200, cut.getHeight());
		assertFalse("the source is removed", new File(path).exists());
		// The cut deletes its source file, so cutting the same path again returns null.
		assertNull(FileUtils.getCutImage(path, rect));
	}

	@Test
	public void base64CopyAndDelete() throws Exception {
		File src = new File(dir, "a.bin");
		Files.write(src.toPath(), new byte[] { 1, 2, 3, 4 });
		// The file's Base64 text is returned and also written to a.txt. A missing source gives
		// null.
		String text = FileUtils.encodeBase64File(src.getPath(), dir + "a.txt");
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, Base64.decode(text, Base64.DEFAULT));
		assertEquals(text, new String(Files.readAllBytes(new File(dir, "a.txt").toPath())));
		assertNull(FileUtils.encodeBase64File(dir + "missing", dir + "b.txt"));

		FileUtils.copyFile(src.getPath(), dir + "copy.bin");
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, FileUtils.imageToByte(dir + "copy.bin"));
		FileUtils.deleteFile(dir, "copy.bin");
		assertFalse(new File(dir, "copy.bin").exists());
		// An empty name removes the whole cache folder, so this step comes last.
		FileUtils.deleteFile(dir, "");
		assertFalse("an empty name deletes the folder itself", new File(dir).exists());
	}

	@Test
	public void memoryReportKeepsThePreviousFigure() {
		// The report contains "UsedMemory:" and stores a positive figure under memory_test. The
		// remaining lines show a put/get round trip and the default returned for an absent key.
		String report = FileUtils.analyzeMemory(RuntimeEnvironment.getApplication());
		assertTrue(report.contains("UsedMemory:"));
		long stored = (Long) SharedPreferencesUtils.get(RuntimeEnvironment.getApplication(), "memory_test", 0L);
		assertTrue(stored > 0);
		SharedPreferencesUtils.put(RuntimeEnvironment.getApplication(), "count", 3);
		assertEquals(3, SharedPreferencesUtils.get(RuntimeEnvironment.getApplication(), "count", 0));
		assertEquals("none", SharedPreferencesUtils.get(RuntimeEnvironment.getApplication(), "name", "none"));
	}

	@Test
	public void processPic5ikReturnsThePackedFaceAndSkipsFramesWithout() {
		MediaScanner scanner = new MediaScanner(RuntimeEnvironment.getApplication());
		// The front pool keeps up to 5 frames sorted by quality. The shake pool holds 3 and the
		// nod pool 1.
		SortedPicturePool front = new SortedPicturePool(5);
		QueuePicturePool shake = new QueuePicturePool(3), nod = new QueuePicturePool(1);
		FaceDetect.THIDFaceQualityScore low = new FaceDetect.THIDFaceQualityScore(), high = new FaceDetect.THIDFaceQualityScore();
		low.finalQualityScore = 1;
		high.finalQualityScore = 2;
		// The faceless frame gets the higher score, so a result can only come from skipping it and
		// using the frame that has a face.
		front.updatePicturePool(new FaceQualityScoreCompare(high), frame(false));
		front.updatePicturePool(new FaceQualityScoreCompare(low), frame(true));
		for (int i = 0; i < 3; i++) {
			shake.updatePicturePool(frame(true));
		}
		nod.updatePicturePool(frame(true));
		byte[] result = ProcessPicUtil.getInstance().processPic5ik(front, shake, nod, scanner);
		assertNotNull(result);
		// JPEG data begins with 0xFF, so any other first byte shows the bytes were packed.
		assertTrue("packed, so no longer a plain JPEG", (result[0] & 0xff) != 0xff);
		// After the call the shake pool holds 2 frames, and shake and nod pictures are stored in
		// the result map.
		assertEquals(2, shake.getPicturePool().size());
		assertNotNull(ProcessPicUtil.getInstance().getPicResult().get(ProcessPicUtil.PIC_BYTE_SHAKE_2));
		assertNotNull(ProcessPicUtil.getInstance().getPicResult().get(ProcessPicUtil.PIC_BYTE_NOD));
		// With saving the packed picture switched off, the result is still packed. The flag is
		// restored in finally.
		new ValueUtils().setPgpSaveSdcard(false);
		try {
			result = ProcessPicUtil.getInstance().processPic5ik(front, new QueuePicturePool(3), new QueuePicturePool(1), scanner);
			assertTrue("packed also when the packed picture is not saved", (result[0] & 0xff) != 0xff);
		} finally {
			new ValueUtils().setPgpSaveSdcard(true);
		}

		front.clear();
		front.updatePicturePool(new FaceQualityScoreCompare(high), frame(false));
		// With only a faceless front frame, no result is produced, and packing a missing file
		// reports false.
		assertNull(ProcessPicUtil.getInstance().processPic5ik(front, new QueuePicturePool(3), new QueuePicturePool(1), scanner));
		assertFalse(ProcessPicUtil.getInstance().doPgp(dir + "missing.jpg", scanner));
	}
}
