/*
 * Checks both picture pools. SortedPicturePool keeps at most its capacity of pictures, ordered by
 * descending quality score. QueuePicturePool keeps the latest pictures up to its capacity. Each
 * test fills a pool past its capacity, checks which pictures remain and in what order, then checks
 * that clear empties it.
 */
package com.dravelin.FaceSDK;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dravelin.facedetectv1small.FaceDetect;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The picture pools keep the best frames, or the latest ones. */
@RunWith(RobolectricTestRunner.class)
public class PoolsTest {

	/**
	 * Wraps a bare final quality score as the comparable key that orders the sorted pool.
	 */
	private static FaceQualityScoreCompare score(float value) {
		FaceDetect.THIDFaceQualityScore score = new FaceDetect.THIDFaceQualityScore();
		score.finalQualityScore = value;
		return new FaceQualityScoreCompare(score);
	}

	@Test
	public void sortedPoolKeepsTheHighestScoresFirst() {
		SortedPicturePool pool = new SortedPicturePool(2);
		pool.updatePicturePool(score(5), new byte[] { 5 });
		pool.updatePicturePool(score(9), new byte[] { 9 });
		pool.updatePicturePool(score(1), new byte[] { 1 });
		pool.updatePicturePool(score(7), new byte[] { 7 });
		// Scores 5, 9, 1 and 7 go into room for two. 1 never gets in and 7 pushes out 5, leaving 9
		// then 7.
		List<byte[]> kept = new ArrayList<>(pool.getPicturePool().values());
		assertEquals(2, kept.size());
		assertArrayEquals(new byte[] { 9 }, kept.get(0));
		assertArrayEquals(new byte[] { 7 }, kept.get(1));
		pool.updatePicturePool(score(9), new byte[] { 10 });
		assertArrayEquals("an equal score replaces the picture", new byte[] { 10 }, pool.getPicturePool().firstEntry().getValue());
		pool.clear();
		assertEquals(0, pool.getPicturePool().size());
	}

	@Test
	public void queuePoolDropsTheOldest() {
		QueuePicturePool pool = new QueuePicturePool(2);
		pool.updatePicturePool(new byte[] { 1 });
		pool.updatePicturePool(new byte[] { 2 });
		// The third picture pushes out the first, leaving pictures 2 then 3 in arrival order.
		pool.updatePicturePool(new byte[] { 3 });
		assertEquals(2, pool.getPicturePool().size());
		assertArrayEquals(new byte[] { 2 }, pool.getPicturePool().get(0));
		assertArrayEquals(new byte[] { 3 }, pool.getPicturePool().get(1));
		pool.clear();
		assertEquals(0, pool.getPicturePool().size());
	}
}
