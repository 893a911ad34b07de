package com.dravidor.rvi.util;

/**
 * Values the SDK fills on init and sends with every signed request.
 */
public class GlobalConfig {

	/**
	 * The API server's URL; an app (or a test) may point it elsewhere before its first request.
	 */
	public static String serverUrl = "http://192.168.1.254/openapi2/router/rest2";

	public static String appId;
	public static String appKey;
	public static String appSecret;
	public static String model;
	public static String deviceInfo;
	public static String packageName;
	public static String deviceId;
	public static String imei;
}
