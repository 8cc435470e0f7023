/*
 * Wraps a face quality result so a sorted picture pool can rank pictures by one value, the final
 * quality score, read from the wrapped object on every comparison.
 */
package com.dravelin.FaceSDK;

import android.util.Log;

import com.dravelin.facedetectv1small.FaceDetect;

/**
 * 该类用于封装图片质量分数
 */

public class FaceQualityScoreCompare implements CompareScoreInterface {

    private FaceDetect.THIDFaceQualityScore qualityScore;

    public FaceQualityScoreCompare(FaceDetect.THIDFaceQualityScore qualityScore) {
        this.qualityScore = qualityScore;
        Log.e("综合分数1",qualityScore.finalQualityScore+"");
    }

    @Override
    public float[] getCompareScore() {
        float[] score = new float[1];
        score[0] = qualityScore.finalQualityScore;
        return score;
    }
}
