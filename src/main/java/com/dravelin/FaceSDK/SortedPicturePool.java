/*
 * Holds pictures keyed by score objects in a TreeMap ordered from highest score to lowest, keeping
 * only the best poolSize entries. Each insertion places the picture by its score, evicts the
 * lowest-scored entry once the size goes over the limit, then logs every remaining entry. Callers
 * get the live map back and can empty it with clear.
 */
package com.dravelin.FaceSDK;

import android.util.Log;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * 用于实现能够实现根据分数自动排序的图片池
 */

public class SortedPicturePool {
    /**
     * 图片池容量
     */
    private int poolSize;
    /**
     * 分数和图片是一一对应的，分数变化能自动调整图片
     */
    private TreeMap<CompareScoreInterface, byte[]> picturePool;

    /**
     * 构造函数
     *
     * @param poolSize 图片池容量
     */
    public SortedPicturePool(int poolSize) {
        this.poolSize = poolSize;
        // Compares score arrays element by element, and the first differing element decides; a
        // higher score sorts first, so {0.9} against {0.7} gives -1 and lastKey is the lowest
        // score. Arrays of different lengths throw.
        Comparator<CompareScoreInterface> comparator = new Comparator<CompareScoreInterface>() {
            @Override
            public int compare(CompareScoreInterface lhs, CompareScoreInterface rhs) {
                float[] compareScore1 = lhs.getCompareScore();
                float[] compareScore2 = rhs.getCompareScore();
                if (compareScore1.length != compareScore2.length) {
                    throw new RuntimeException("图片池比较器的两个key的比较项的数目应该相等");
                }
                for (int i = 0; i < compareScore1.length; i++) {
                    if (compareScore1[i] > compareScore2[i]) {
                        return -1;
                    } else if (compareScore1[i] < compareScore2[i]) {
                        return 1;
                    }
                }
                // Keys whose arrays match in every element count as the same key, so a second
                // picture with an equal score replaces the stored picture under the existing key
                // instead of adding an entry.
                return 0;
            }
        };
        picturePool = new TreeMap<>(comparator);
    }

    /**
     * 将图片更新进图片池，图片池中的图片会按照分数大小由大到小排序
     * 容量达到设定值时删除尾部的图片
     * 可以在适当的时候调用clear方法自己释放
     * @param compareScore 可比较的对象如果想存入SortedPicturePool中必须实现CompareScoreInterface接口
     * @param picture        字节形式的图片
     */
    public synchronized void updatePicturePool(CompareScoreInterface compareScore, byte[] picture) {
        picturePool.put(compareScore, picture);
        // One removal is enough because each put grows the map by at most one entry.
        if (picturePool.size() > poolSize) {
            Log.e("综合分数2", "lastKey: " + picturePool.lastKey().getCompareScore()[0]);
            picturePool.remove(picturePool.lastKey());
        }
        Iterator<Map.Entry<CompareScoreInterface, byte[]>> iterator = picturePool.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<CompareScoreInterface, byte[]> e = iterator.next();
            Log.e("综合分数2", "Key: " + e.getKey().getCompareScore()[0] + "--Value: " + e.getValue());
        }
        Log.i("ttt", "rrrrrrrrrrrrrr");
    }

    /**
     * 获取图片池，CompareScoreInterface和字节形式的图片是一一对应的
     * 可以将他们进行打包分发也可以单独的分别提取出来
     * @return 有排序功能的图片池
     */
    public TreeMap<CompareScoreInterface, byte[]> getPicturePool() {
        return picturePool;
    }

    /**
     * 释放图片池空间，这次生成图片的任务已经完成了，请调用此方法
     * 为下一次生成图片池做准备
     */
    public void clear() {
        if (picturePool != null) {
            picturePool.clear();
        }
    }
}
