/*
 * Chooses the path stored in cacheDir: an "aube" folder on external storage, created if missing,
 * when storage is mounted or not removable and sdkLevel is below M; otherwise the app's internal
 * cache directory.
 */
package com.dravidor.rvi.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

public class CacheDirUtils {
	
	/**
	 * An M build whose codename starts with 'N' counts as N, so it also takes the internal cache
	 * path.
	 */
	public static final int sdkLevel = 
			Build.VERSION.SDK_INT == Build.VERSION_CODES.M && Build.VERSION.CODENAME.charAt(0) == 'N'
			? Build.VERSION_CODES.N
			: Build.VERSION.SDK_INT;
	
	/**
	 * Stays null until initCacheDir runs.
	 */
	public static String cacheDir;

	public static final void initCacheDir(Context context) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
				!Environment.isExternalStorageRemovable()) {
			File externalStorageDirectory = Environment.getExternalStorageDirectory();
			if (externalStorageDirectory.exists() && sdkLevel < Build.VERSION_CODES.M) {
				createAubeDir(externalStorageDirectory);
				cacheDir = externalStorageDirectory.getPath() + "/aube";
				return;
			}
		}
		cacheDir = context.getCacheDir().getPath();
	}
	
	private static void createAubeDir(File externalStorageDirectory) {
		File aubeDir = new File(externalStorageDirectory + "/aube");
		if(!aubeDir.exists()){
			aubeDir.mkdirs();
		}
	}
	
	
}
