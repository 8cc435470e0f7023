/*
 * Writes log text to info.txt in a Log folder under external storage and formats exceptions with
 * their cause chains. insertAllInfo adds each message that passes the optional filter to a running
 * buffer and rewrites the whole buffer to the file, so after each such call the file holds every
 * message accepted since the class was loaded.
 */
package com.garrador.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class SysLogService{
	static String TAG ="SysLogService";
	static String allContent = "";
	public static void insertSysLog(String content) {
		saveCrashInfo2File(content);
	}
	/**
	 * Does nothing when external storage is not mounted; any failure, such as the folder not being
	 * made, is caught and logged, not thrown.
	 */
	private synchronized static void saveCrashInfo2File(String content) {
        try {
            String fileName = "info.txt";
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            	String rootPath = Environment.getExternalStorageDirectory().getPath() + "/facelivedetection";
                String path = rootPath + "/Log/";

                File dir = new File(path);
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                // The stream opens without append, so each call replaces the file's whole content.
                try (FileOutputStream fos = new FileOutputStream(path + fileName)) {
                    fos.write(content.getBytes());
                }
            }
		} catch (Exception e) {
			Log.e(TAG, SysLogService.class.getName() + "_" + "saveCrashInfo2File()" + ": " + getExceptionInfo(e));
		}
    }
	
	/**
	 * 获取错误的信息
	 * 
	 * @param e
	 * @return
	 */
	public static String getExceptionInfo(Exception  e ) {
		Writer writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		e.printStackTrace(printWriter);
		Throwable cause = e.getCause();
		// Appends the trace of each cause down the chain after the main trace, stopping at the
		// first null cause.
		while (cause != null) {
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}
		printWriter.close();
		return writer.toString();
	}
	
	private static String allInfo = "";
	public static void insertAllInfo(String newInfo){
		// A null filter accepts every message; otherwise only messages containing the filter text
		// are kept, e.g. filter "cam" keeps "open cam" and drops "ok".
		if(null == filter||newInfo.contains(filter)){
			allInfo += newInfo+"   "+"****  \n";
			insertSysLog(allInfo);
		}
	}
	
	private static String filter = null;
	public static void setFilter(String filter) {
		SysLogService.filter = filter;
	}

	public static String getFilter() {
		return filter;
	}
}
