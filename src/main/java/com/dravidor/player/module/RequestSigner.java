/*
 * Builds the signed parameter set sent with server requests. signParams fills in default fields
 * the caller left out and drops entries whose value is null. It then adds an uppercase hex MD5
 * signature that buildSignature computes over the sorted key=value pairs followed by
 * GlobalConfig.appSecret. The caller's map is changed in place and returned.
 */
package com.dravidor.player.module;

import android.os.Build;

import com.dravidor.rvi.util.GlobalConfig;
import com.dravidor.rvi.util.StringUtils;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

public class RequestSigner
{
    /**
     * Each default is added only when the key is absent, so a value supplied by the caller always
     * wins over the default.
     */
    private static HashMap<String, String> addDefaultParams(HashMap<String, String> reqMap) {
    		if(!reqMap.containsKey("osType"))
    		{
    			reqMap.put("osType", "ANDROID");
    		}
    		if(!reqMap.containsKey("osVersion"))
    		{
    			reqMap.put("osVersion", Build.VERSION.RELEASE);
    		}
    		if(!reqMap.containsKey("appName"))
    		{
    			reqMap.put("appName", GlobalConfig.packageName);
    		}
    		if(!reqMap.containsKey("deviceid"))
    		{
    			reqMap.put("deviceid", GlobalConfig.deviceId);
    		}
    		if(!reqMap.containsKey("mobileType"))
    		{
    			reqMap.put("mobileType", GlobalConfig.model);
    		}
    		if(!reqMap.containsKey("imei"))
    		{
    			reqMap.put("imei", GlobalConfig.imei);
    		}
    		if(!reqMap.containsKey("appkey"))
    		{
    			reqMap.put("appkey", GlobalConfig.appKey);
    		}
    		if(!reqMap.containsKey("v"))
    		{
    			reqMap.put("v", "1");
    		}
    		if(!reqMap.containsKey("v"))
    		{
    			reqMap.put("v", "1.0.0");
    		}
    		if(!reqMap.containsKey("appSource"))
    		{
    			reqMap.put("appSource", "AS01");
    		}
    		return reqMap;
    }
    
    public static HashMap<String, String> signParams(HashMap<String, String> reqMap) {
    		HashMap<String, String> params = addDefaultParams(reqMap);
    		String sign="";
    		
    		List<String> paramKeys = new ArrayList<String>();
    		List<String> removekeys = new ArrayList<String>();
    		// Null-valued keys are collected here and removed after the loop, because removing
    		// them while iterating entrySet would throw ConcurrentModificationException.
    		for(Map.Entry<String, String> param: params.entrySet()){
    			if(param.getValue() == null){
    				removekeys.add(param.getKey());
    			}
    			paramKeys.add( param.getKey());
    		}
    		for(int i=0;i<removekeys.size();i++){
    			params.remove(removekeys.get(i));
    			paramKeys.remove(removekeys.get(i));
    		}
    		
    		Collections.sort(paramKeys);
    		int paramsNum = paramKeys.size();
    		TreeMap<String, String> paramsForSign = new TreeMap<String, String>();
    		for(int i=0;i<paramsNum;i++)
    		{
    			paramsForSign.put(paramKeys.get(i), params.get(paramKeys.get(i)));
    		}
    		// If signing throws, the exception is dropped and sign keeps its initial value, so the
    		// request is still returned with a sign entry.
    		try {
				sign = buildSignature(paramsForSign, GlobalConfig.appSecret);
			} catch (Exception e) {
			}
    		
    		// sign and signmethod are added after the signature is computed, so they are not part
    		// of the signed text.
    		params.put("sign", sign);
    		params.put("signmethod", "MD5");
    		return params;
    }
    
    public static String buildSignature(Map<String, String> sortedParams, String secret) throws IOException {
        // Copying into a TreeMap puts the keys in ascending order whatever map is passed. For
        // example, {b=2, a=1} with secret S signs the text "a=1&b=2S".
        Set<Entry<String, String>> entrySet = (new TreeMap<String, String>(sortedParams)).entrySet();
        StringBuilder basestring = new StringBuilder();
        Entry<String, String> param;
        // The append sits in the loop's update clause, so it runs after each next(); every pair is
        // therefore followed by "&", including the last.
        for (Iterator<Entry<String, String>> iterator = entrySet.iterator(); iterator.hasNext(); basestring.append(param.getKey()).append("=")
        		.append(param.getValue()).append("&")) {
            param = iterator.next();
        }

        String params = basestring.toString();
        // The text before the last "&" is taken, so the loop's trailing separator is dropped
        // before the secret is appended.
        params = StringUtils.substringBeforeLast(params, "&") + secret;
        byte digest[] = getMd5Digest().digest(params.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digest.length; i++) {
            // Masking with 0xff treats the byte as unsigned, and single-digit values are padded
            // with "0". Each of the 16 digest bytes therefore gives exactly two characters, 32 in
            // all.
            String hex = Integer.toHexString(0xff & digest[i]);
            if (hex.length() == 1) {
                sb.append("0");
            }
            sb.append(hex.toUpperCase());
        }

        return sb.toString().toUpperCase();
    }
    
    private static MessageDigest getMd5Digest() throws IOException
    {
        MessageDigest md;
        try
        {
            // NoSuchAlgorithmException is turned into IOException, so callers deal with the single
            // checked exception that buildSignature declares.
            md = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException ex)
        {
            throw new IOException(ex.getMessage());
        }
        return md;
    }
}
