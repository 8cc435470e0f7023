package com.dravelin.FaceSDK;

/**
 * 该接口提供比较分数，SortedPicturePool类利用它对图片池内的图片进行排序
 */

public interface CompareScoreInterface {
    /**
     *获取一组按优先顺序排列的分数，返回长度相等的两组分数可以进行比较
     * @return 按优先顺序排列的分数
     */
    public float[] getCompareScore();
}
