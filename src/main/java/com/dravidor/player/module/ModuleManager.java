/*
 * Fetches theme plugins packaged as APK files and installs them. requestTheme asks the server for
 * a PluginInfo for a video. loadPlugin then picks a source in this order: a cached file whose MD5
 * matches, a copy bundled in assets, or a download through CommonDataLoader whose callback checks
 * the MD5 again. Every successful path ends in installPlugin, which loads the package through
 * PluginManager, stores it in loadedPlugins under its themeCode and calls listener.onLoaded. The
 * failure paths end in listener.onFailed. createLayout later builds a layout object from a loaded
 * package's class loader.
 */
package com.dravidor.player.module;

import android.content.Context;

import com.dravidor.rvi.CommonDataLoader;
import com.dravidor.rvi.PluginLoadListener;
import com.dravidor.rvi.net.AubeError;
import com.dravidor.rvi.net.BasicNetwork;
import com.dravidor.rvi.net.DownloadRequest;
import com.dravidor.rvi.net.ResponseListener;
import com.dravidor.rvi.net.StringRequest;
import com.dravidor.rvi.util.GlobalConfig;
import com.dravidor.rvi.util.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.HashMap;

public class ModuleManager {
	/**
	 * Process-wide singleton; the context given on the first getInstance call is kept, and
	 * contexts passed on later calls are ignored.
	 */
	private static ModuleManager instance = null;
	private Context context;
	/**
	 * Keyed by themeCode, so a second install with the same code replaces the earlier entry; it is
	 * written only inside the synchronized installPlugin.
	 */
	private HashMap<String, PluginPackage> loadedPlugins = new HashMap<String, PluginPackage>();
	private ModuleManager(Context ctx){
		this.context = ctx;
	}
	public static ModuleManager getInstance(Context context){
		if(instance == null){
			// The application context is stored rather than the caller's context, so the
			// long-lived singleton does not hold on to a shorter-lived one such as an Activity.
			instance = new ModuleManager(context.getApplicationContext());
		}
		return instance;
	}
	public void downloadPlugin(String url, String name, ResponseListener<String> listener){
		DownloadRequest request = new DownloadRequest(url, listener);
		// The cache name is the package name with dots turned into underscores, then "_" and the
		// normalized APK name; for example package a.b and name skin.zip give a_b_skin.apk.
		// loadPlugin builds the same name, which lets it find this download on a later run.
		request.setFileName(context.getPackageName().replace(".", "_") + "_" +getApkFileName(name));
		CommonDataLoader.getInstance(context).startHttpLoader(request);
	}
	public void requestTheme(String videoId, final PluginLoadListener listener){
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("method", "com.dravidor.video.theme");
		param.put("videoid", videoId);
		
		// The StringRequest constructor adds format=json and signs the parameters, so the map must
		// be complete before this call.
		StringRequest request = new StringRequest(GlobalConfig.serverUrl, param, new ResponseListener<String>(){
			
		    public void onResponse (String response)
		    {
		    	// If PluginInfo.fromJson yields null, the request is reported through onFailed and
		    	// no load is attempted.
		    	PluginInfo info = PluginInfo.fromJson(response); 
		    	if(info != null){
		    		loadPlugin(info, listener);
		    	}else{
		    		listener.onFailed();
		    	}
		    }
		
		    public void onErrorResponse (AubeError error)
		    {
		    	listener.onFailed();
		    }
		
		    public void onStart ()
		    {
		    }
		});
		CommonDataLoader.getInstance(context).startHttpLoader(request);
	}
	/**
	 * Forces an .apk name: "theme.apk" is kept, "theme.zip" becomes "theme.apk", and "theme"
	 * becomes "theme.apk". The check is contains(), so "x.apk.bak" is also kept unchanged.
	 */
	private String getApkFileName(String name){
		String fileName;
		if(name.contains(".apk")){
			fileName = name;
		}else if (name.contains(".")){
			fileName = name.substring(0, name.lastIndexOf("."))+".apk";
		}else{
			fileName = name+".apk";
		}
		return fileName;
	}
	private void loadPlugin(PluginInfo info, PluginLoadListener listener) {
		
		try {
			final String cacheName = context.getPackageName().replace(".", "_") + "_" +getApkFileName(info.getApkName());
			LogUtils.logInfoWithTag("ModuleManager", "load plugin..." + cacheName);
			//检查本地是否有插件缓存，有则加载，无则先从assets目录拷贝
			File target = BasicNetwork.getCacheFile(cacheName);
			LogUtils.print( "-----target file..." + target.getPath());
			if(target.exists()){
				LogUtils.print( "-----check file..." + info.getApkName());
				if(Md5Utils.checkMd5(target,info.md5)){
					LogUtils.print( "-----verify..." + cacheName);
					installPlugin(info, target.getPath(),listener);
				}else{
					target.delete();
					LogUtils.print( "-----delete and start to download..." + cacheName);
					downloadThenLoad(info, listener);
				}
			}else{
				// copyFromAssets returns false when the asset cannot be opened or copying throws,
				// and the plugin is then fetched from the network.
				if(!copyFromAssets(info,listener)){
					LogUtils.logInfoWithTag("ModuleManager", "load plugin..." + cacheName+"___from network");
					downloadThenLoad(info,listener);
				}else{
					LogUtils.print( "-----copy from assets success..." + cacheName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if(listener != null){
				listener.onFailed();
			}
		}
	}
	private boolean copyFromAssets(PluginInfo info,PluginLoadListener listener) {
		InputStream is = null;
		boolean copySuccess=false;
		try {
			// This name uses getApkName as it stands, without the getApkFileName normalization
			// applied in loadPlugin.
			final String cacheName = context.getPackageName().replace(".", "_") + "_" +info.getApkName();
			is = context.getAssets().open(info.getApkName());
			if(is == null){
			     return copySuccess;
			}
			File target = BasicNetwork.getCacheFile(cacheName);
			FileOutputStream fileOutputStream = new FileOutputStream(target);
		    byte[] buffer = new byte[1024];
		    int byteCount=0;
		    while((byteCount=is.read(buffer))!=-1) {
		    	fileOutputStream.write(buffer, 0, byteCount);
		    }
		    is.close();
		    fileOutputStream.close();
		    // installPlugin runs before copySuccess is set. If the install throws, the method
		    // returns false and loadPlugin falls back to downloading.
		    installPlugin(info, target.getPath(),listener);
		    copySuccess=true;
		    LogUtils.logInfoWithTag("ModuleManager", "load plugin..." + cacheName+"_from assets success");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return copySuccess;
	}
	
	private void downloadThenLoad(final PluginInfo info, final PluginLoadListener listener) {
		downloadPlugin(info.downloadUrl, info.getApkName(), new ResponseListener<String>(){
			
		    public void onResponse (String response)
		    {
		    	// The response string is the downloaded file's path, and that path is both
		    	// MD5-checked and handed to installPlugin.
		    	boolean md5Verify = Md5Utils.checkMd5(response,info.md5);
		    	if(md5Verify){
		    		installPlugin(info, response, listener);
		    	}else{
		    		listener.onFailed();
		    	}
		    	LogUtils.logInfoWithTag("ModuleManager","plugin.."+info.packageName+ " download success at:" + response+", verify " + (md5Verify ? "success" : "fail"));
		    }
		
		    public void onErrorResponse (AubeError error)
		    {
		    	listener.onFailed();
		    }
		
		    public void onStart ()
		    {
		    }
		});
	}
	/**
	 * Synchronized so that installs finishing on different paths do not interleave their updates
	 * to loadedPlugins.
	 */
	private synchronized void installPlugin(PluginInfo info, String pluginPath, PluginLoadListener listener) {
		LogUtils.print( "install......."+info.themeCode);
		PluginPackage plugin = PluginManager.getInstance(context).loadPlugin(pluginPath,info.themeCode);
		loadedPlugins.put(info.themeCode, plugin);
		listener.onLoaded(plugin, info.packageName);
	}
	
	public DLLayout createLayout(Context context, PluginPackage pluginPackage, String fullName )
    {
        DLLayout ret = null;
        try {
            System.out.println("---------------------classloader:" + pluginPackage.classLoader);
            // The named class must be loadable by the plugin's class loader, have a public
            // constructor taking a Context, and be a DLLayout; any failure returns null.
            Class<?> layoutClass = pluginPackage.classLoader.loadClass(fullName);
            Constructor<?> constructor = layoutClass.getConstructor(Context.class);
            ret = (DLLayout) constructor.newInstance(context);
            ret.injectPluginPackage(pluginPackage);
        } catch (Exception e) {
        		e.printStackTrace();
        		return null;
        }
        return ret;
    }
}
