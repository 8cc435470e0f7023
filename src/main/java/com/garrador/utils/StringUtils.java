package com.garrador.utils;

public class StringUtils {

	/**
	 * False for null and for "".
	 */
	public static boolean isNotNull(String str) {
		return str != null && str.length() > 0;
	}

	/**
	 * Null-safe comparison: two nulls are equal.
	 */
	public static boolean isStrEqual(String str1, String str2) {
		return str1 == null ? str2 == null : str1.equals(str2);
	}

	/**
	 * A null array gives false.
	 */
	public static boolean isArrayContainInteger(int[] array, int value) {
		if (array == null) {
			return false;
		}
		for (int item : array) {
			if (item == value) {
				return true;
			}
		}
		return false;
	}

	/**
	 * One int per digit character, so "012" gives {0, 1, 2}.
	 */
	public static int[] stringToInts(String str) {
		// A null str throws here.
		int[] ints = new int[str.length()];
		for (int i = 0; i < str.length(); i++) {
			// Character.digit gives -1 for a non-digit, so "1a" gives {1, -1}.
			ints[i] = Character.digit(str.charAt(i), 10);
		}
		return ints;
	}
}
