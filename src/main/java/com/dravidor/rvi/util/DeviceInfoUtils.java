package com.dravidor.rvi.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class DeviceInfoUtils {

	/**
	 * e.g. "Google Pixel 8 Android 15".
	 */
	public static String getDeviceInfo(Context context) {
		return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
	}

	/**
	 * The device's ANDROID_ID.
	 */
	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
