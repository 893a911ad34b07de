/*
 * Static entry points of the SDK. init stores the app credentials and device details in
 * GlobalConfig and uploads recorded statistics, and report records or uploads events through
 * AubeDatabaseHelper. The callback-based load asks ModuleManager for the plugin matching a theme
 * code; the other load reads a fixed APK from the files directory. Both create the layout through
 * a PluginContext, add it to the container at full size, pass data to fillData and return it as
 * the player callback.
 */
package com.dravidor.rvi;

import android.content.Context;
import android.view.ViewGroup;

import com.dravidor.player.module.DLLayout;
import com.dravidor.player.module.ModuleManager;
import com.dravidor.player.module.PluginManager;
import com.dravidor.player.module.PluginPackage;
import com.dravidor.rvi.statistic.AubeDatabaseHelper;
import com.dravidor.rvi.util.CacheDirUtils;
import com.dravidor.rvi.util.DeviceInfoUtils;
import com.dravidor.rvi.util.GlobalConfig;

public class AubeAgent {

    /**
     * sdk版本号
     */
    public static final String SDK_VERSION = "v0.1.0";
    
    /**
     * 初始化
     *
     * @param context
     * @param appId   应用ID
     * @param appKey  应用key
     */
    public static void init(Context context, String appId, String appKey) {
        CacheDirUtils.initCacheDir(context);
        GlobalConfig.appId = appId;
        GlobalConfig.appKey = appKey;
        AubeDatabaseHelper.getInstance(context).upload();  //上传统计信息
        initAppArgs(context);
    }
    
    public static void report(Context context) {
        AubeDatabaseHelper.getInstance(context).upload();
    }
    
    public static void report(Context context, String actionId, String actionType) {
        AubeDatabaseHelper.getInstance(context).report(actionId, actionType);
    }
    
    private static void initAppArgs(Context context) {
        try {
            // All device fields are set inside one try. If one of them fails, the fields after it
            // stay unset, while the ones before it keep their values.
            GlobalConfig.model = android.os.Build.MODEL;
            GlobalConfig.deviceInfo = DeviceInfoUtils.getDeviceInfo(context);
            GlobalConfig.packageName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
            GlobalConfig.deviceId = DeviceInfoUtils.getDeviceId(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 组件加载
     *
     * @param context
     * @param container
     * @param themeCode
     * @param onAubePreparedListener
     */
    public static void load(final Context context,
                            final ViewGroup container,
                            final String themeCode,
                            final OnAubePreparedListener onAubePreparedListener) {
    	
    	ModuleManager.getInstance(context).requestTheme(themeCode, new PluginLoadListener() {

			@Override
			public void onLoaded(PluginPackage pluginPackage, String packageName) {
				try {
					
			        if (onAubePreparedListener != null) {
			        	
			            // The theme code is passed as the data argument, so the layout's fillData
			            // receives it. Building inside the try delivers any creation or fill error
			            // to onError.
			            onAubePreparedListener.onPrepared(load(context, container, themeCode, pluginPackage, packageName));
			        }
				} catch (Exception e) {
					
					e.printStackTrace();
					
					if (onAubePreparedListener != null) {
						
						onAubePreparedListener.onError(e);
					}
					
				}
			}

			@Override
			public void onFailed() {
				
				// A failed request reaches the listener as a generic exception. With no listener,
				// both success and failure are dropped.
				if (onAubePreparedListener != null) {
					
	            	/* 组件下载失败 */
	            	onAubePreparedListener.onError(new Exception("module download fail"));
	            }
				
			}
    		
    	});
    	
    }
    
    private static OnVideoPlayerListener load(Context context, 
    										  ViewGroup container, 
    										  String data, 
    										  PluginPackage pluginPackage, 
    										  String packageName) {
    	
    	// The class name is derived from the plugin's package: package com.x gives
    	// com.x.AubeInteractionLayout, so each plugin must provide a class with that simple name.
    	DLLayout interactionLayout = ModuleManager.getInstance(context)
        		.createLayout(new PluginContext(context, pluginPackage),
        					  pluginPackage,
    						  packageName + ".AubeInteractionLayout");
        
        // The layout is attached before fillData, so it already has a parent when its data
        // arrives.
        container.addView(interactionLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        interactionLayout.fillData(data);

        return interactionLayout;
    	
    }
    
    public static OnVideoPlayerListener load(Context context,
            final ViewGroup container,
            String data) {
    	
    	// When the APK is missing or unreadable, this returns null and leaves the container
    	// untouched.
    	PluginPackage pluginPackage = installPluginFromFilesDir(context);
    	if (pluginPackage == null) {
    		return null;
    	}
		// Unlike the callback variant, the layout class name here is fixed instead of being
		// derived from the package name.
		DLLayout interactionLayout = ModuleManager.getInstance(context)
		.createLayout(new PluginContext(context, pluginPackage),
					  pluginPackage,
					  "com.dravidor.interact.AubeInteractionLayout");

		container.addView(interactionLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		interactionLayout.fillData(data);

		return interactionLayout;
    	
    }
    
    
    private static PluginPackage installPluginFromFilesDir(Context context) {
    	
		// The app's private files dir: on shared storage any app could plant the code run here.
		String filesDir = context.getFilesDir().getPath();
		// The theme code is always "theme", so in PluginManager's cache this APK maps to the key
		// of its package name plus "_theme".
		return PluginManager.getInstance(context).loadPlugin(
				filesDir + "/plugin_test.apk","theme");
	}
}
