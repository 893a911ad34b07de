/*
 * Null, empty, whitespace-only and the text "null" in any letter case all count as blank.
 */
package com.dravidor.rvi.util;

public class StringUtils {
	public static boolean isBlank(final String str) {
		int strLen = 0;
		if (str == null || (strLen = str.length()) == 0 || "null".equalsIgnoreCase(str)) {
			return true;
		}
		for (int i = 0; i < strLen; i++) {
			if (!Character.isWhitespace(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}
	
	public static boolean isNotBlank(final String str) {
		return !isBlank(str);
	}
	
	public static String substringBeforeLast(final String str, final String separator) {
		// A blank string or separator, or a separator that is absent, returns the input unchanged.
		if (isBlank(str) || isBlank(separator)) {
	        return str;
	    }
		int pos = str.lastIndexOf(separator);
		if (pos == -1) {
			return str;
		}
		// For example, "a.b.c" with "." gives "a.b".
		return str.substring(0, pos);
	}
}
