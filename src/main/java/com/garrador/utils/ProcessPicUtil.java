/*
 * Turns captured YUV frames from shake, nod and front picture pools into JPEG files under a dated
 * DCIM folder and collects their bytes. processPic5ik first saves the shake and nod frames into
 * picByteMap. It then tries front-pool frames one by one through the GarraDorHelper live check and
 * doPgp. doPgp leaves its output in best_picbyte, which processPic5ik reads straight after the
 * call, so the two must run in that order on one instance. All results live on one lazily created
 * shared instance, so each run replaces the last, and getPicResult hands out the latest map.
 */
package com.garrador.utils;

import android.graphics.Bitmap;
import android.util.Log;

import com.dravelin.FaceSDK.CompareScoreInterface;
import com.dravelin.FaceSDK.QueuePicturePool;
import com.dravelin.FaceSDK.SortedPicturePool;
import com.dravelin.facelivedetection.api.GarraDorHelper;
import com.garrador.data.ValueUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class ProcessPicUtil
{

	private static final String TAG = ProcessPicUtil.class.getSimpleName();
	
	private SortedPicturePool frontPool = null;
	private QueuePicturePool shakePool = null;
	private QueuePicturePool nodPool = null;
	private static ProcessPicUtil instance = null;
	/**
	 * Keyed by the PIC_BYTE_* names; rebuilt on each processPic5ik run, and null until a run gets
	 * past folder creation.
	 */
	private Map<String, byte[]> picByteMap;
	private byte[] shake1_picbyte;
	private byte[] shake2_picbyte;
	private byte[] nod_picbyte;
	/** The final bytes of the last doPgp call: packed when packing is on, else the file's bytes. */
	private byte[] best_picbyte;
	public static final String PIC_BYTE_SHAKE_1 = "pic_result_shake1";
	public static final String PIC_BYTE_SHAKE_2 = "pic_result_shake2";
	public static final String PIC_BYTE_NOD = "pic_result_nod";
	
	
	private ProcessPicUtil()
	{
		
	}
	
	/**
	 * On first call creates the shared instance; the second null check inside the lock stops two
	 * threads that both saw null from each making one.
	 */
	public static ProcessPicUtil getInstance()
	{
		if (null  == instance)
		{
			synchronized (ProcessPicUtil.class)
			{
				if (instance == null)
				{
					instance = new ProcessPicUtil();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Saves shake and nod frames, then walks the front pool in TreeMap key order. It returns the
	 * bytes that doPgp made of the first frame that passes the live check and doPgp. It returns
	 * null if the folder cannot be created or no frame passes.
	 */
	public byte[] processPic5ik(SortedPicturePool frontPool, QueuePicturePool shakePool, QueuePicturePool nodPool, MediaScanner mMediaScanner)
	{
		byte[] result = null;
		// The folder name ends with TimeUtils.getDateFormat(2), so runs that yield the same value
		// write the same file names into one folder.
		String savePicPath = FileUtils.getSdcardPath() + "/DCIM/"+ TimeUtils.getDateFormat(2) + File.separator;
		TreeMap<CompareScoreInterface, byte[]> picturePool = frontPool.getPicturePool();
		Iterator<Map.Entry<CompareScoreInterface, byte[]>> iterator = picturePool.entrySet().iterator();

		File file = new File(savePicPath);
		if (!file.exists())
		{
			boolean isOk = file.mkdirs();
			if (!isOk)
			{
				Log.d(TAG, "file.mkdirs() = " + isOk);
				return null;
			}
		}
		
		picByteMap = new HashMap<>();
		String filePath = null;
		
		// With three or more shake frames the one at index 1 is dropped; for exactly three, frames
		// 0 and 2 remain as indexes 0 and 1.
		if (shakePool.getPicturePool().size() >= 3)//摇头提供3张图片，去除中间一张
		{
			shakePool.getPicturePool().remove(1);
			Log.d(TAG, "shakePool.getPicturePool().remove(1)");
		}

		// Walks down from the last index: index 1 fills the shake-2 slot and every other index the
		// shake-1 slot, so with three frames left, frame 2 is replaced in shake-1 by frame 0,
		// written last.
		for (int i = shakePool.getPicturePool().size() - 1; i >= 0; i--)
		{
			 filePath = savePicPath + "shake_" + i +".jpg";
			 FileUtils.savePicFromYuvData(shakePool.getPicturePool().get(i), filePath);
			 if (i == 1)
			 {
				 shake2_picbyte = FileUtils.imageToByte(filePath);
				 picByteMap.put(PIC_BYTE_SHAKE_2, shake2_picbyte);
			 }
			 else
			 {
				 shake1_picbyte = FileUtils.imageToByte(filePath);
				 picByteMap.put(PIC_BYTE_SHAKE_1, shake1_picbyte);
			 }
		}
		
		// Every nod frame is saved as a file, but each replaces the PIC_BYTE_NOD entry, so frame
		// 0, handled last, is the one kept.
		for (int i =  nodPool.getPicturePool().size() - 1; i >= 0; i--)
		{
			 filePath = savePicPath + "nod_" + i +".jpg";
			 FileUtils.savePicFromYuvData(nodPool.getPicturePool().get(i), filePath);
			 nod_picbyte = FileUtils.imageToByte(filePath);
			 picByteMap.put(PIC_BYTE_NOD,  nod_picbyte);
		}
		
		// Frames are tried in the TreeMap's key order, which the CompareScoreInterface keys
		// decide, and every try writes the same bestPic2.jpg.
		while (iterator.hasNext())
		{
			byte[] yuvPicture = iterator.next().getValue();
			// An empty frame is skipped before any file is written.
			if (yuvPicture.length <= 0)
			{
				continue;
			}
			
			filePath = savePicPath + "bestPic2" +".jpg";
			FileUtils.savePicFromYuvData(yuvPicture, filePath);//原始图片继续做活体检测
			
			
			Bitmap bmTmp = FileUtils.getBitmapByPath(filePath);
			// A frame whose file cannot be decoded cannot pass the live check and is skipped.
			if (null != bmTmp)
			{
				//活体检测
				int count = GarraDorHelper.garraDorForCheck(bmTmp);
				Log.d(TAG, "processPic5ik(), garraDorForCheck count  = " + count);
				// The bitmap is released once the count is read, since nothing else uses it.
				bmTmp.recycle();
				bmTmp = null;
				
				// Zero or a negative count moves on to the next frame.
				if (count > 0)//返回大于0表示检测通过
				{

				}
				else
				{
					continue;
				}
				
			}
			else
			{
				continue;
			}
			boolean succeed = doPgp(filePath, mMediaScanner);
			if (succeed)
			{
				// best_picbyte was just set by this doPgp call, so it holds this frame's bytes.
				result = best_picbyte;
				break;
			}
			else
			{
				Log.d(TAG, "byte[] processPic5ik() doPgp() fail, succeed = " + succeed);
			}
			
		}
		
		// When SD card saving is off the dated folder is handed to deleteFile after the run;
		// picByteMap and result already hold the bytes in memory.
		if (!ValueUtils.isSaveSdcard())//如果不保存图片到sd卡
		{
			FileUtils.deleteFile(savePicPath, null);
		}

		
		return result;
	}
	
	
	
	
	public Map<String, byte[]> getPicResult()
	{
		return picByteMap;
	}

	private void doWater(String filePath)
	{
		// Watermarks only when enabled and both the title and the position string pass
		// StringUtils.isNotNull; positions are parsed into ints by StringUtils.stringToInts.
		if (ValueUtils.isWaterable() && 
				StringUtils.isNotNull(ValueUtils.getWaterTitle()) && StringUtils.isNotNull(ValueUtils.getWaterPositions()))//如果需要添加水印
		{

				int[] waterPositions = StringUtils.stringToInts(ValueUtils.getWaterPositions());
				FileUtils.addWatermark(filePath, null, ValueUtils.getWaterTitle(), waterPositions);
				
		}// end of wether or not mark water
	}
	
	/**
	 * Reads the file at filePath; when ValueUtils.isAddRectable() is on and there are bytes, they
	 * go through PgpUtil.buildPGPFromStream and the output replaces them, otherwise the plain file
	 * bytes are kept. Either way the final array, even null or empty, is left in best_picbyte, and
	 * true means only that it has at least one byte.
	 */
	public boolean doPgp(String filePath, MediaScanner mMediaScanner)
	{
		boolean isOk = false;
		Log.d(TAG, "doPgp(), targetPath = " + filePath);
		byte[] picbyte = FileUtils.imageToByte(filePath);
		
		if (null != picbyte && picbyte.length > 0 && ValueUtils.isAddRectable()) //如果需要做pp加密，则用经过加密后的byte数组
		{
			ByteArrayInputStream mByteArrayInputStream = new ByteArrayInputStream(picbyte);
			ByteArrayOutputStream mByteArrayOutputStream = new ByteArrayOutputStream();
			PgpUtil.buildPGPFromStream(mByteArrayInputStream, mByteArrayOutputStream, picbyte.length, "JPG");
			picbyte = mByteArrayOutputStream.toByteArray();

			// With isPgpSaveSdcard on, the packed bytes overwrite the JPEG at filePath and the
			// media scanner is told of it; otherwise the file keeps the plain image.
			if (ValueUtils.isPgpSaveSdcard())//如果需要保存加密后的图片 到sd卡 
			{
				FileUtils.saveImageByByteAndPath(picbyte, filePath);
				mMediaScanner.scanFile(filePath,"image/*");
			}

			try
			{
				if (mByteArrayInputStream != null)
				{
					mByteArrayInputStream.close();
				}
				if (mByteArrayOutputStream != null)
				{
					mByteArrayOutputStream.close();
				}
			} 
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		best_picbyte = picbyte;
		if (null != picbyte && picbyte.length > 0)
		{
			isOk = true;
		}
		else
		{
			isOk = false;
		}
		return isOk;
	}
	
	/**
	 * Clears each of the three pool fields that is non-null; processPic5ik works on the pools
	 * passed to it, not on these fields.
	 */
	public void clearPicPool()
	{
		if (null != frontPool)
		{
			frontPool.clear();
		}
		if (null != shakePool)
		{
			shakePool.clear();
		}
		if (null != nodPool)
		{
			nodPool.clear();
		}
	}
	
	

}
