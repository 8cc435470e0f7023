package com.garrador.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

	/**
	 * Today's date and time as text, read from the wall clock. Type 2 is a timestamp fit for a
	 * folder name; type 4 starts with yyyyMM.
	 */
	public static String getDateFormat(int type) {
		String pattern;
		// Any type other than 2 or 4 gets the default pattern.
		switch (type) {
		case 2:
			pattern = "yyyy-MM-dd-HH-mm-ss";
			break;
		case 4:
			pattern = "yyyyMMddHHmmss";
			break;
		default:
			pattern = "yyyy-MM-dd HH:mm:ss";
			break;
		}
		// Locale.US keeps the digits ASCII on any device locale. A new formatter on each call
		// means no instance is shared.
		return new SimpleDateFormat(pattern, Locale.US).format(new Date());
	}
}
