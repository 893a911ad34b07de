/*
 * Bean describing a downloadable plugin, parsed from the "data" object of a JSON response.
 */
package com.dravidor.player.module;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * desc：组件信息bean类
 * <br/><br/>
 */
public class PluginInfo implements Serializable {

	public String packageName;

	public String md5;

	public String downloadUrl;
	
	public String themeCode;
	
	/**
	 * The APK file name is the theme code plus ".apk": themeCode "abc" gives "abc.apk".
	 */
	public String getApkName() {
		return themeCode + ".apk";
	}
	
	public static PluginInfo fromJson(String jsonStr) {
		
		try {
			JSONObject obj = new JSONObject(jsonStr);
			JSONObject data = obj.optJSONObject("data");
			// Returns null when there is no "data" object or when the JSON fails to parse. Missing
			// keys inside data become empty strings.
			if (null == data) return null;
			
			PluginInfo pluginInfo = new PluginInfo();
			pluginInfo.packageName = data.optString("packagename");
			pluginInfo.md5 = data.optString("md5");
			pluginInfo.downloadUrl = data.optString("download");
			pluginInfo.themeCode = data.optString("themeCode");
			
			return pluginInfo;
			
			
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
		return null;
		
	}
	
}
