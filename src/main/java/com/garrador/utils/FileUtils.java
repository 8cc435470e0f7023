/*
 * Turns raw camera frames into JPEG files and keeps a small set of numbered frame files in an app
 * cache folder. Each saving method converts a YUV frame with UvcInputAPI into a 480x640 ARGB_8888
 * bitmap and compresses it under a size limit into cachePath/<slot>.jpg. Per-slot scores in
 * parallel arrays then drive which slots are kept or picked. init must run first: it stores the
 * Context and builds cachePath, sdkPath and the fixed output paths, so cachePath is unset before
 * it runs. The save, selection and getter methods share the mSaveBitmapIndex and tmpIndex counters
 * and the picPath list. Separate helpers copy bundled asset files into app storage, decode, crop
 * and watermark images, and convert between streams, byte arrays and bitmaps.
 */
package com.garrador.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.dravelin.facedetectv1small.FaceDetect;
import com.dravelin.facelivedetection.db.SharedPreferencesUtils;
import com.dravelin.matching.UvcInputAPI;
import com.garrador.data.ValueUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {
	/**
	 * Set by init or setmContext and read by getResIdByTypeAndName and copySdkFiles; it stays null
	 * until one of those setters runs.
	 */
	private static Context mContext;
	/**
	 * Computed once when the class loads and computed again in init.
	 */
	private static String sdcardPath = Environment.getExternalStorageDirectory().getPath();

	private static String sdkPath; //dravelin sdk 资源放置地址

	private static String cachePath;
	/**
	 * Paths of the most recent slot JPEGs in save order. savePicByRawAndIndex drops the oldest
	 * entry once the list reaches ValueUtils.getSavePicMax().
	 */
	private static List<String> picPath = new ArrayList<String>();

	private static String compressPicPath;
	private static String encryptPicPath;
	private static byte[] bestPicData;
	private static byte[] encryptBestPicData;
	/**
	 * Number of slots filled by savePicByPriority. It also bounds the loops in getBestBlurPicPath
	 * and selectPicByMouthAngle, so changing it through the setter changes which slots they look
	 * at.
	 */
	private static int mSaveBitmapIndex;
	/**
	 * Slot counter shared by savePicByBlur and saveActionPic. Nothing here wraps it, so callers
	 * reset it with setTmpIndex; savePicByPriority declares a local of the same name that hides
	 * it.
	 */
	private static int tmpIndex;
	/**
	 * These arrays are sized from ValueUtils.getSavePicMax() once, at class load, and are indexed
	 * by slot number; a later change to that maximum does not resize them.
	 */
	private static float[] priorityArray = new float[ValueUtils.getSavePicMax()];
	private static int[] mouthAngleArray = new int[ValueUtils.getSavePicMax()];
	/**
	 * Read by getBestBlurPicPath, which picks the slot with the highest value.
	 */
	private static float[] blurArray = new float[ValueUtils.getSavePicMax()];
	private static float[] faceNumArray = new float[ValueUtils.getSavePicMax()];

	private static String bestPicPathForSdcard;
	private static String bestPicPathForCache;
	private static String videoPathForCache;
	private static String bestPicPathForCacheSuo;
	private static String crashLogPath;
	private static FileCallback mFileCallback;

	private static Bitmap savedBitmap;

	private final static String TAG = FileUtils.class.getSimpleName();

	/**
	 * Callback passed to savePicByBlur and kept in mFileCallback.
	 */
	public interface FileCallback {
		public void onResult();
	}

	/**
	 * Reports used heap (total minus free) in KB and the change since the value stored under
	 * "memory_test", then stores the current value. The next call therefore measures from this
	 * one; the first call compares against 0. Example: used 20480 KB with 16384 KB stored reports
	 * 4096 KB added.
	 */
	public static String analyzeMemory(Context mContext) {
		Runtime mRuntime = Runtime.getRuntime();
		long usedMemory = mRuntime.totalMemory() - mRuntime.freeMemory();
		String result = "已经使用的内存 ：" + "\nUsedMemory:" + usedMemory / 1024 + "kbytes；\n"
				+ "---------------------------------\n";
		long previousMemory = (Long) SharedPreferencesUtils.get(mContext, "memory_test", 0l);
		result += "  增加的内存 ：" + (usedMemory - previousMemory) / 1024 + "kbytes；\n";
		SharedPreferencesUtils.put(mContext, "memory_test", usedMemory);
		return result;
	}

	public static byte[] convertUVCToJPG(byte[] data) {
		return null;
	}

	/**
	 * Must run before any path-based method, because every cache, SDK, log and best-picture path
	 * below is derived here from the Context.
	 */
	public static void init(Context context) {
		setmContext(context);
		sdcardPath = Environment.getExternalStorageDirectory().getPath();
		cachePath = context.getCacheDir().getPath() + "/dravelin/";
		sdkPath = context.getFilesDir().getAbsolutePath()+ File.separator + "sdkdata";
		bestPicPathForSdcard = sdcardPath + File.separator + "Best_pic.jpg";
		bestPicPathForCache = cachePath + File.separator + "bestPic.jpg";
		videoPathForCache = cachePath + File.separator + "record.avi";
		bestPicPathForCacheSuo = cachePath + File.separator + "bestPicsuo.jpg";
		crashLogPath = sdcardPath + File.separator + "facelivedetection" + File.separator + "Log" + File.separator;
	}

	/**
	 * createNewFile leaves an existing file in place, and an IOException is only printed. The File
	 * is returned either way, so callers cannot tell whether it exists.
	 */
	public static File createFile(String folderPath, String fileName) {
		File destDir = new File(folderPath + File.separator + fileName);
		try {
			destDir.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return destDir;
	}
	
	/** 
	 * 删除目录下的文件 
	 * */  
    public static void deleteFilesByDirectory(File directory) {  
        // Only direct children are deleted. File.delete fails on a non-empty subdirectory, so
        // nested folders and their contents remain.
        if (directory != null && directory.exists() && directory.isDirectory()) {  
            for (File item : directory.listFiles()) {  
                item.delete();  
            }  
        }  
    }  

	/**
	 * mkdirs also creates missing parent folders. Its result is ignored, so check exists() when
	 * failure matters.
	 */
	public static File createDir(String dirPath) {
		File destDir = new File(dirPath);
		if (!destDir.exists()) {
			destDir.mkdirs();
		}
		return destDir;
	}

	/**
	 * Returns true only if the path already is a directory or was just created with isCreate set.
	 * An existing regular file, a failed mkdirs or any exception all give false.
	 */
	public static boolean dirIsExists(String dirPath, boolean isCreate) {
		boolean isDir = false;
		try {
			File f = new File(dirPath);
			if (f.exists()) {
				isDir = f.isDirectory();
			} else {
				if (isCreate) {
					isDir = f.mkdirs();
				}
			}
		} catch (Exception e) {

		}
		return isDir;
	}

	/**
	 * When fileName fails StringUtils.isNotNull, FilePath itself is the target. A folder is
	 * emptied one level deep and then removed; if a child is itself a non-empty folder, that
	 * child's delete fails and so does the parent's.
	 */
	public static void deleteFile(String FilePath, String fileName) {
		if (StringUtils.isNotNull(FilePath)) {
			Log.i("dddddd", "--------------------------------");
			Log.i("dddddd", "delete+Filepath=" + FilePath + "fileName=" + fileName);
			File file = null;
			if (StringUtils.isNotNull(fileName)) {
				file = new File(FilePath + File.separator + fileName);
				Log.i("dddddd", "delete+Filepathfile=" + FilePath + "fileName=" + fileName);
			} else {
				file = new File(FilePath);
			}
			if (file.exists()) {
				if (file.isFile()) {
					file.delete();
				} else if (file.isDirectory()) {
					File[] childFiles = file.listFiles();
					int length = childFiles.length;
					if (length > 0) {
						for (int i = 0; i < length; i++) {
							Log.i("dddddd", "deleteFile+childFiles[" + i + "]=" + childFiles[i]);
							childFiles[i].delete();
						}
					}
					file.delete();
				}
			}
		}
	}

	/**
	 * Does nothing when the source is missing, and the boolean from File.renameTo is dropped.
	 * selectPicByMouthAngle deletes the destination first so the rename can succeed.
	 */
	public static void renameTo(String srcFilePath, String srcFileName, String desFilePath, String desFileName) {
		File srcFile = new File(srcFilePath + File.separator + srcFileName);
		File desFile = new File(desFilePath + File.separator + desFileName);
		if (srcFile.exists()) {
			srcFile.renameTo(desFile);
		}
	}

	/**
	 * The target is deleted first so the copy starts from an empty file. The data is then moved
	 * with one buffer sized by available(), one read call and one write; errors are only printed.
	 */
	public static void copyFile(String oldPath, String newPath) {
		try {
			File oldF = new File(oldPath);
			FileInputStream fileInputStream = new FileInputStream(oldF);
			File newF = new File(newPath);
			newF.delete();
			FileOutputStream fileOutputStream = new FileOutputStream(newF);
			int filesize = fileInputStream.available();
			byte[] buf = new byte[filesize];
			fileInputStream.read(buf);
			fileOutputStream.write(buf);// write to NewFile
			fileOutputStream.close();
			fileInputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null path returns false without building a File.
	 */
	public static boolean isFileExist(String path) {
		boolean isExist = false;
		if (path == null) {
			return isExist;
		}
		File file = new File(path);
		isExist = file.exists();
		return isExist;
	}

	/**
	 * 将一个InputStream里面的数据写入到指定目录的文件中
	 */
	public static File inputStream2File(String folderPath, String fileName, InputStream is) {
		OutputStream fos = null;

		int temp;
		File file = null;
		try {
			// The folder and file are created before the stream opens; FileOutputStream then
			// truncates any existing file, so old content is replaced rather than appended to.
			createDir(folderPath);
			file = createFile(folderPath, fileName);
			fos = new FileOutputStream(file);
			byte buf[] = new byte[4096];
			// Copies in 4 KB chunks until read signals end of stream with -1.
			while ((temp = is.read(buf)) != -1) {
				fos.write(buf, 0, temp);
			}
			fos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The caller's stream is closed here as well, so it cannot be reused after the call.
			try {
				fos.close();
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return file;
	}

	/**
	 * raw must hold width*height*4 RGBA bytes for copyPixelsFromBuffer; the result is written to
	 * cachePath/<index>.jpg under a cap of size KB. Saving the same index twice overwrites the
	 * file but adds the path to picPath again. Example with a maximum of 5: a sixth save removes
	 * entry 0 before appending.
	 */
	public static void savePicByRawAndIndex(byte[] raw, int width, int height, int index, int size) {
		ByteBuffer mBuffer = ByteBuffer.wrap(raw);
		Bitmap mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		mBitmap.copyPixelsFromBuffer(mBuffer);
		createDir(cachePath);
		String pathTmp = cachePath + File.separator + index + ".jpg";

		savePicBySizeAndPath(mBitmap, size, pathTmp);

		if (picPath.size() >= ValueUtils.getSavePicMax()) {
			picPath.remove(0);
		}
		picPath.add(pathTmp);
		LogUtil.i(TAG, " +++++ 344 +++++ " + "picPath.size =  " + picPath.size() + "picPath.last = " + pathTmp);
	}

	/**
	 * Reads the whole file, encodes it with Base64.DEFAULT (which inserts line breaks), writes
	 * that text to path2 and returns it. A missing source or a read error gives null. If path2
	 * cannot be opened, the string is still returned.
	 */
	public static String encodeBase64File(String path, String path2) {
		try {
			File file = new File(path);
			if (!file.exists()) {
				return null;
			}
			FileInputStream inputFile = new FileInputStream(file);
			byte[] buffer = new byte[(int) file.length()];
			inputFile.read(buffer);
			inputFile.close();
			String base64string = Base64.encodeToString(buffer, Base64.DEFAULT);

			File f = new File(path2);
			f.createNewFile();
			FileOutputStream fOut = null;

			try {
				fOut = new FileOutputStream(f);
				fOut.write(base64string.getBytes());
				fOut.flush();
				fOut.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			return base64string;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads the file in 1 KB chunks into memory. The result is null if the file is missing or a
	 * read fails.
	 */
	public static byte[] imageToByte(String path) {
		Log.e("result", "imageToByte  begin");

		byte[] data = null;
		FileInputStream input = null;
		try {
			input = new FileInputStream(new File(path));
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int numBytesRead = 0;
			while ((numBytesRead = input.read(buf)) != -1) {
				output.write(buf, 0, numBytesRead);
			}
			data = output.toByteArray();
			output.close();
			input.close();
		} catch (FileNotFoundException ex1) {
			ex1.printStackTrace();
		} catch (IOException ex1) {
			ex1.printStackTrace();
		}

		Log.e("result", "imageToByte  end ");
		return data;
	}

	/**
	 * Stores converted frames into slots until ValueUtils.getSavePicMax() is reached, then
	 * considers replacing the slot with the lowest priority. Every frame is given priority 180, so
	 * once all slots hold 180 the check 180 > 180 fails and new frames are dropped. Nothing is
	 * saved when the native library is not loaded.
	 */
	public static void savePicByPriority(byte[] rawData, float mouth) {
		byte[] mRawData;
		int tmpIndex = 0;
		int width = 480;
		int height = 640;
		if (UvcInputAPI.isSoLoaded) {
			// The buffer has room for one 480x640 ARGB frame, matching the fixed width and height
			// passed to the conversion and to savePicByRawAndIndex.
			mRawData = getByteForUVCYuvtoRgb();
			UvcInputAPI.UVCYuvtoRgb(width, height, rawData, mRawData);
		} else {
			return;
		}

		if (mSaveBitmapIndex >= ValueUtils.getSavePicMax()) {
			int tmpMouthAngle = 0;
			float tmpPriority = 180;
			// The scan starts from slot 0, and only a strictly smaller value moves the choice, so
			// ties keep the lowest slot index.
			float tmpMinPriority = priorityArray[0];

			// find the slot with the lowest priority
			for (int k = 1; k < ValueUtils.getSavePicMax(); k++) {
				if (tmpMinPriority > priorityArray[k]) {
					tmpMinPriority = priorityArray[k];
					tmpIndex = k;
					tmpMouthAngle = mouthAngleArray[k];
				}
			}

			if (tmpPriority > tmpMinPriority) {
				savePicByRawAndIndex(mRawData, width, height, tmpIndex, 80);
				priorityArray[tmpIndex] = tmpPriority;
				mouthAngleArray[tmpIndex] = tmpMouthAngle;
			}
			return;
		}

		// While free slots remain, each frame goes into the next slot and the counter advances.
		// The mouth value is truncated to int, for example 12.7 becomes 12.
		int tempPriority = 180;
		savePicByRawAndIndex(mRawData, width, height, mSaveBitmapIndex, 80);
		priorityArray[mSaveBitmapIndex] = tempPriority;
		mouthAngleArray[mSaveBitmapIndex] = (int) mouth;
		mSaveBitmapIndex++;
	}

	/**
	 * A null array or path is a no-op. Bytes are copied in 8019-byte chunks, errors are printed,
	 * and each stream is closed on its own so one failed close does not skip the other.
	 */
	public static void saveImageByByteAndPath(byte[] srcBytes, String pathSaved) {
		if (srcBytes == null || pathSaved == null) {
			return;
		}
		Log.i("ddddd", "imagePath=" + pathSaved);
		ByteArrayInputStream bais = null;
		FileOutputStream fos = null;
		byte[] buffer = new byte[8019];
		int len = -1;
		try {
			bais = new ByteArrayInputStream(srcBytes);
			fos = new FileOutputStream(pathSaved);
			while ((len = bais.read(buffer)) > 0) {
				fos.write(buffer, 0, len);
			}
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (bais != null) {
				try {
					bais.close();
				} catch (Exception e) {
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}

		}

	}
	
	/**
	 * Writes one converted frame to the given path under a 100 KB cap, without touching slots,
	 * counters or picPath. When the native library is absent it only logs.
	 */
	public synchronized static void savePicFromYuvData(byte[] rawData,
			String path) {
		byte[] mRawData;
		int width = 480;
		int height = 640;
		if (UvcInputAPI.isSoLoaded) {
			mRawData = getByteForUVCYuvtoRgb();
			UvcInputAPI.UVCYuvtoRgb(width, height, rawData, mRawData);
			ByteBuffer mBuffer = ByteBuffer.wrap(mRawData);
			Bitmap mBitmap = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
			mBitmap.copyPixelsFromBuffer(mBuffer);

			savePicBySizeAndPath(mBitmap, 100, path);
			
			mBuffer = null;
		} else {
			Log.d(TAG, "savePicFromYuvData(), UvcInputAPI.isSoLoaded = "
					+ UvcInputAPI.isSoLoaded);
		}

	}

	/**
	 * Stores the callback, writes the frame to slot tmpIndex under a 100 KB cap and advances
	 * tmpIndex. It and saveActionPic are static synchronized, so they share the class lock and
	 * their read-then-increment of tmpIndex does not interleave.
	 */
	public synchronized static void savePicByBlur(byte[] rawData, FileCallback callback) {
		byte[] mRawData;
		mFileCallback = callback;
		int width = 480;
		int height = 640;
		if (UvcInputAPI.isSoLoaded) {
			mRawData = getByteForUVCYuvtoRgb();
			UvcInputAPI.UVCYuvtoRgb(width, height, rawData, mRawData);
			savePicByRawAndIndex(mRawData, width, height, tmpIndex, 100);
			tmpIndex++;
		}
	}

	/**
	 * Uses the same tmpIndex as savePicByBlur, so action and blur frames are numbered in one
	 * shared sequence. The 20 KB cap forces heavier JPEG compression.
	 */
	public synchronized static void saveActionPic(byte[] rawData) {
		byte[] mRawData;
		int width = 480;
		int height = 640;
		if (UvcInputAPI.isSoLoaded) {
			mRawData = getByteForUVCYuvtoRgb();
			UvcInputAPI.UVCYuvtoRgb(width, height, rawData, mRawData);
			savePicByRawAndIndex(mRawData, width, height, tmpIndex, 20);
			tmpIndex++;
		}
	}

	/**
	 * Returns the path of the slot with the highest blurArray value among the first
	 * mSaveBitmapIndex slots; ties keep the earliest. Example: [0.2, 0.9, 0.9] gives slot 1. With
	 * no slots saved, slot 0's path is returned.
	 */
	public static String getBestBlurPicPath() {
		int tmpId = 0;
		float tmpPriority = blurArray[0];
		for (int i = 0; i < mSaveBitmapIndex; i++) {
			if (tmpPriority < blurArray[i]) {
				tmpPriority = blurArray[i];
				tmpId = i;
			}
		}

		return cachePath + File.separator + tmpId + ".jpg";
	}

	/**
	 * Keeps at most 10 slot files, preferring the smallest mouth angles. The first 10 angles are
	 * copied in as they are. Each later slot j is compared with the largest kept angle, and if
	 * smaller, j.jpg replaces that slot's file. Example: kept maximum 30 at slot 4 and slot 12
	 * with angle 8, so 12.jpg becomes 4.jpg and priArr[4] becomes 8.
	 */
	public static void selectPicByMouthAngle() {
		int[] priArr = new int[10];// 保存10张用
		int saveCount = 0;// 保存的照片数量

		for (int j = 0; j < mSaveBitmapIndex; j++) {
			if (j >= 10) {
				int tmpId = 0;
				int tmpPriority = priArr[0];
				for (int i = 0; i < 10; i++) {
					if (tmpPriority < priArr[i]) {
						tmpPriority = priArr[i];
						tmpId = i;
					}
				}
				if (mouthAngleArray[j] < tmpPriority) {
					priArr[tmpId] = mouthAngleArray[j];
					String tmpPicName = tmpId + ".jpg";
					deleteFile(cachePath, tmpPicName);
					renameTo(cachePath, j + ".jpg", cachePath, tmpPicName);
				}
			} else {
				priArr[j] = mouthAngleArray[j];
				saveCount++;
			}
		}
		// The count becomes the number of kept slots, at most 10, so savePicByPriority resumes
		// filling right after them.
		mSaveBitmapIndex = saveCount;
	}

	/**
	 * Copies each entry of the "sdkdataV72m" asset folder into sdkPath, skipping files that
	 * already exist there. A rerun therefore only fills gaps and does not refresh a file that
	 * keeps its name. init must have run so that sdkPath and the Context are set.
	 */
	public static void copySdkFiles() {
		String[] files = null;
		try {
			files = getmContext().getAssets().list("sdkdataV72m");
		} catch (IOException e1) {
		}

		if (files.length == 0) {
			return;
		} else if (dirIsExists(sdkPath, true)) {// 目录存在
			for (String file : files) {
				String nDesFile = sdkPath + File.separator + file;
				File f = new File(nDesFile);
				if (f.exists()) {
					continue;
				}
				// The source is an asset, so it is read through the AssetManager.
				try {
					inputStream2File(sdkPath, file, getmContext().getAssets().open("sdkdataV72m" + File.separator + file));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * @param bitmap
	 *            原图
	 * @param destPath
	 *            压缩后图片保存的路径
	 */
	public static void bitmapToJpeg(Bitmap bitmap, String destPath) {
		if (bitmap == null || destPath == null) {
			return;
		}
		File f = new File(destPath);
		if (f.exists()) {
			f.delete();
		}
		// The quality is fixed at 80 with no size cap, unlike savePicBySizeAndPath. A recycled
		// bitmap leaves an empty file at destPath.
		int quality = 80;
		OutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(f);
			if (!bitmap.isRecycled()) {
				if (bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)) {
					outputStream.flush();
					outputStream.close();
				}
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Closes again to cover the cases where compress returned false or the bitmap was
		// recycled. A second close on an already closed FileOutputStream does nothing.
		if (null != outputStream) {
			try {
				outputStream.close();
				outputStream = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Compresses at quality 100 and then lowers quality by 10 until the size, in whole KB, is at
	 * most maxSize. Integer division lets up to maxSize*1024+1023 bytes pass. The path is opened
	 * before compressing, so the file is created or truncated even if the loop later fails.
	 */
	public static void savePicBySizeAndPath(Bitmap mBitmap, int maxSize, String path) {
		try {
			FileOutputStream fos = new FileOutputStream(path);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int options = 100;
			mBitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
			// lower the JPEG quality until the output fits within maxSize KB
			while (baos.toByteArray().length / 1024 > maxSize) {
				baos.reset();
				options -= 10;
				mBitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
			}
			baos.writeTo(fos);
			baos.flush();
			baos.close();
			fos.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Decodes at full size as ARGB_8888. The result is null if the file is missing or decoding
	 * fails; closing the buffered stream also closes the file stream under it.
	 */
	public static Bitmap getBitmapByPath(String path) {
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		try {
			fis = new FileInputStream(path);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		bis = new BufferedInputStream(fis);
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap mBitmap = BitmapFactory.decodeStream(bis, null, bitmapOptions);
		try {
			bis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return mBitmap;
	}

	/**
	 * inSampleSize shrinks both dimensions: 2 gives half the width and half the height, and values
	 * of 1 or less decode at full size.
	 */
	public static Bitmap getBitmapByPathAndScale(String path, int nScale) {
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		Bitmap bitmap = null;
		try {

			fis = new FileInputStream(path);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		bis = new BufferedInputStream(fis);

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = nScale;
		options.inJustDecodeBounds = false;
		bitmap = BitmapFactory.decodeStream(bis, null, options);

		try {
			fis.close();
			bis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Same sampling as getBitmapByPathAndScale, applied to an in-memory encoded image.
	 */
	public static Bitmap getBitmapByBytesAndScale(byte[] bytes, int nScale) {

		Bitmap bitmap = null;
		InputStream ins = new ByteArrayInputStream(bytes);

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		options.inSampleSize = nScale;
		bitmap = BitmapFactory.decodeStream(ins, null, options);

		try {

			ins.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	/*
	 * 向图片中添加水印图片
	 */
	public static void addWatermark(String picSrcPath, String watermarkpicSrcPath, String title, int[] position) {
		Bitmap src = null;
		Bitmap watermark = null;
		if (StringUtils.isNotNull(picSrcPath)) {
			src = getBitmapByPath(picSrcPath);
		}
		if (StringUtils.isNotNull(watermarkpicSrcPath)) {
			watermark = getBitmapByPath(watermarkpicSrcPath);
		}
		LogUtil.i(TAG, " +++++ 922 +++++ ");
		// A missing or undecodable source leaves the file as it was.
		if (src == null) {
			return;
		} else {
			int w = src.getWidth();
			int h = src.getHeight();
			int titleLength = title != null ? title.length() : 0;

			Bitmap image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(image);
			canvas.drawBitmap(src, 0, 0, null);
			Paint paint = new Paint();
			if (watermark != null) {
				// Alpha 50 of 255 makes the watermark faint. The later setColor call replaces that
				// alpha, so the title is drawn in opaque red.
				paint.setAlpha(50);
				int ww = watermark.getWidth();
				int wh = watermark.getHeight();
				// 在src的右下角画入水印
				canvas.drawBitmap(watermark, w - ww - 5, h - wh - 5, paint);
			}
			if (title != null) {
				LogUtil.i(TAG, " +++++ 943 +++++ ");
				paint.setColor(Color.RED);
				paint.setTextSize(32f);
				// Position codes: 0 is top-left, 3 bottom-left, 1 top-right and 2 bottom-right.
				// They are checked in that order and the first match wins; with no match the title
				// goes in all four corners. The right-side x assumes 32 px per character, so w=480
				// with 5 characters gives 480-160-10=310.
				if (StringUtils.isArrayContainInteger(position, 0)) {
					canvas.drawText(title, 10, 32, paint);
				} else if (StringUtils.isArrayContainInteger(position, 3)) {
					canvas.drawText(title, 10, h - 10, paint);
				} else if (StringUtils.isArrayContainInteger(position, 1)) {
					canvas.drawText(title, w - 32 * titleLength - 10, 32, paint);
				} else if (StringUtils.isArrayContainInteger(position, 2)) {
					canvas.drawText(title, w - 32 * titleLength - 10, h - 10, paint);
				} else {
					canvas.drawText(title, 10, 32, paint);
					canvas.drawText(title, 10, h - 10, paint);
					canvas.drawText(title, w - 32 * titleLength - 10, 32, paint);
					canvas.drawText(title, w - 32 * titleLength - 10, h - 10, paint);
				}
			}
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			// The composed image overwrites picSrcPath as a quality-80 JPEG, so the original file
			// is replaced.
			src.recycle();
			src = null;
			LogUtil.i(TAG, " +++++ 965 +++++ ");
			bitmapToJpeg(image, picSrcPath);
		}
	}

	/**
	 * Needs the Context from init; getIdentifier returns 0 when no resource matches.
	 */
	public static int getResIdByTypeAndName(String defType, String name) {
		return mContext.getResources().getIdentifier(name, defType, mContext.getPackageName());
	}

	// size is 480*640
	public static Bitmap getCutImage(String imgPath, FaceDetect.THIDFaceRect faceRect) {
		// Widens the face box to 1.5 times its width and 2 times its height around the same
		// centre, then shifts it inside a 480x640 frame. Example: face (100,200)-(300,400) becomes
		// 300x400 at left 50, top 100. On success the source file is deleted.
		if (imgPath != null && faceRect != null) {
			int left = faceRect.left;
			int top = faceRect.top;
			int right = faceRect.right;
			int bottom = faceRect.bottom;
			LogUtil.i(TAG, "1004 left = " + left + " top = " + top + " right = " + right + " bottom = " + bottom);
			int nFaceWidth = right - left;
			int nFaceHeight = bottom - top;
			int enlargeWidth = (int) (nFaceWidth * 1.5);
			int enlargeHeight = nFaceHeight * 2;
			int enlargeTop = top - (enlargeHeight - nFaceHeight) / 2;
			int enlargeBottom = bottom + (enlargeHeight - nFaceHeight) / 2;
			int enlargeLeft = left - (enlargeWidth - nFaceWidth) / 2;
			int enlargeRight = right + (enlargeWidth - nFaceWidth) / 2;
			LogUtil.i(TAG,
					"895 enlargeWidth = " + enlargeWidth + " enlargeHeight = " + enlargeHeight + " enlargeTop = "
							+ enlargeTop + " enlargeBottom = " + enlargeBottom + " enlargeLeft = " + enlargeLeft
							+ " enlargeRight = " + enlargeRight);
			// A box past the top edge is moved down while its height is kept. Example: top 20 with
			// a 200-px face gives enlargeTop -80, so the crop becomes 0..400.
			if (enlargeTop < 0) {
				enlargeTop = 0;
				enlargeBottom = enlargeHeight;
			}
			// A box past the bottom is pulled up. If it is still taller than 640, the top is
			// clamped to 0 and the crop is shorter than enlargeHeight.
			if (enlargeBottom > 640) {
				enlargeBottom = 640;
				enlargeTop = enlargeBottom - enlargeHeight;
				if (enlargeTop < 0) {
					enlargeTop = 0;
				}
			}
			if (enlargeLeft < 0) {
				enlargeLeft = 0;
				enlargeRight = enlargeWidth;
			}
			if (enlargeRight > 480) {
				enlargeRight = 480;
				enlargeLeft = enlargeRight - enlargeWidth;
				if (enlargeLeft < 0) {
					enlargeLeft = 0;
				}
			}

			int width = enlargeRight - enlargeLeft;
			int height = enlargeBottom - enlargeTop;
			// 评估裁剪图片的长宽
			Bitmap inputBmp = getBitmapByPath(imgPath);
			Bitmap bmp = null;
			if (inputBmp != null) {
				LogUtil.i(TAG, "926 width = " + inputBmp.getWidth() + " height = " + inputBmp.getHeight()
						+ " |||||||  x+width = " + (width + enlargeLeft) + " y+height = " + (height + enlargeTop)
						+ "  width = " + width + "  enlargeLeft = " + enlargeLeft + " height = " + height
						+ " enlargeTop = " + enlargeTop);
				LogUtil.i(TAG, "941 width = " + inputBmp.getWidth() + " height = " + inputBmp.getHeight()
						+ " |||||||  x+width = " + (width + enlargeLeft) + " y+height = " + (height + enlargeTop)
						+ "  width = " + width + "  enlargeLeft = " + enlargeLeft + " height = " + height
						+ " enlargeTop = " + enlargeTop);
				bmp = Bitmap.createBitmap(inputBmp, enlargeLeft, enlargeTop, width, height);
				// The source image file is deleted once the crop exists, so callers must not read
				// imgPath again.
				deleteFile(imgPath, null);
				inputBmp.recycle();
				inputBmp = null;
				return bmp;
			}
		}
		return null;
	}

	/**
	 * Each row takes 1920 bytes, padded up to a multiple of 4 (1920 needs none). 1920*640 =
	 * 1,228,800 bytes, exactly one 480x640 ARGB_8888 frame for copyPixelsFromBuffer. A new array
	 * is allocated on every call.
	 */
	public static byte[] getByteForUVCYuvtoRgb() {
		int width = 1920;
		int compensation = 0;
		int remainder = width % 4;
		if (remainder != 0) {
			compensation = 4 - remainder;
		}
		return new byte[(width + compensation) * 640];
	}

	public static InputStream byte2Inputstream(byte[] bytes) {
		return new ByteArrayInputStream(bytes);
	}

	/**
	 * Reads in 100-byte chunks until read returns 0 or less, and leaves the stream open. On an
	 * IOException the bytes read so far are returned.
	 */
	public static byte[] inputstream2Byte(InputStream inStream) {
		ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
		byte[] buff = new byte[100];
		int rc = 0;
		try {
			while ((rc = inStream.read(buff, 0, 100)) > 0) {
				swapStream.write(buff, 0, rc);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return swapStream.toByteArray();
	}

	/**
	 * Encodes at JPEG quality 100 in memory, with no size cap.
	 */
	public static byte[] bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		return baos.toByteArray();
	}

	public static String getSdcardPath() {
		return sdcardPath;
	}

	public static void setSdcardPath(String sdcardPath) {
		FileUtils.sdcardPath = sdcardPath;
	}

	public static String getCachePath() {
		return cachePath;
	}

	/**
	 * Changing this moves where slot files are written, renamed and looked up by every slot
	 * method.
	 */
	public static void setCachePath(String cachePath) {
		FileUtils.cachePath = cachePath;
	}

	public static String getCompressPicPath() {
		return compressPicPath;
	}

	public static String getEncryptPicPath() {
		return encryptPicPath;
	}

	public static byte[] getBestPicData() {
		return bestPicData;
	}

	public static byte[] getEncryptBestPicData() {
		return encryptBestPicData;
	}

	/**
	 * Returns the live list, so changes made by a caller affect later trimming in
	 * savePicByRawAndIndex.
	 */
	public static List<String> getPicPath() {
		return picPath;
	}

	public static int getmSaveBitmapIndex() {
		return mSaveBitmapIndex;
	}

	/**
	 * Setting 0 makes savePicByPriority start filling again from slot 0 and empties the range read
	 * by the selection methods.
	 */
	public static void setmSaveBitmapIndex(int mSaveBitmapIndex) {
		FileUtils.mSaveBitmapIndex = mSaveBitmapIndex;
	}

	public static String getSdkPath() {
		return sdkPath;
	}

	public static String getBestPicPathForSdcard() {
		return bestPicPathForSdcard;
	}

	public static String getBestPicPathForCache() {
		return bestPicPathForCache;
	}

	public static String getVideoPathForCache() {
		return videoPathForCache;
	}

	public static String getBestPicPathForCacheSuo() {
		return bestPicPathForCacheSuo;
	}

	public static String getCrashLogPath() {
		return crashLogPath;
	}

	public static int getTmpIndex() {
		return tmpIndex;
	}

	/**
	 * Resetting to 0 makes savePicByBlur and saveActionPic overwrite slots from 0 onward.
	 */
	public static void setTmpIndex(int tmpIndex) {
		FileUtils.tmpIndex = tmpIndex;
	}

	public static void setmContext(Context mContext) {
		FileUtils.mContext = mContext;
	}

	public static Context getmContext() {
		return mContext;
	}

}
