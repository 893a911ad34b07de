/*
 * Prints to standard output or logs at info level, under a fixed tag or a caller's tag, which
 * falls back to the class name when null.
 */
package com.dravidor.rvi.util;

import android.util.Log;

public class LogUtils {
	public static final String TAG = LogUtils.class.getSimpleName();
	
	public static void print(String info){
		System.out.println(info);
	}
	
	public static void logInfo(String info){
		Log.i("com.dravidor", info);
	}
	public static void logInfoWithTag(String tag, String info){
		tag = null == tag ? TAG : tag;
		Log.i(tag,info);
	}

}
