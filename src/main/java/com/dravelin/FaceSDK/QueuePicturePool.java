/*
 * Keeps the most recent pictures in arrival order, up to a fixed count. Adding past that count
 * drops the oldest, and callers read or empty the same live list.
 */
package com.dravelin.FaceSDK;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于实现先进先出图片池
 */

public class QueuePicturePool {

    private int poolSize;
    private List<byte[]> picturePool;

    /**
     * 构造函数
     * @param poolSize 图片池容量
     */
    public QueuePicturePool(int poolSize) {
        this.poolSize = poolSize;
        picturePool = new ArrayList<>();
    }

    /**
     * 将图片更新进图片池，容量达到设定值时删除最早进入图片池的图片
     * 可以在适当的时候调用clear方法自己释放
     * @param picture 字节形式的图片
     */
    public synchronized void updatePicturePool(byte[] picture) {
        picturePool.add(picture);
        // Size is checked after adding, so the pool never holds more than poolSize entries; with a
        // poolSize of 0 each new picture is removed straight away.
        if (picturePool.size() > poolSize) {
            picturePool.remove(0);
        }
    }

    /**
     * 获取图片池
     * @return 图片池
     */
    public List<byte[]> getPicturePool() {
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
