/*
 * Computes the MD5 digest of a file and compares it, ignoring case, with an expected hex string.
 */
package com.dravidor.player.module;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {


	private static final char[] HEX_CHARS = {'0', '1', '2', '3', '4', '5', '6',
        '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

	public static String toHex(byte[] buffer) {
	
	    StringBuilder sb = new StringBuilder(buffer.length * 2);
	    int len = buffer.length;
	    for (int n = 0; n < len; n++) {
	        // The mask removes sign extension from the signed byte before the shift. Each byte
	        // becomes two upper-case digits, high nibble first: 0x3C yields "3C", so a 16-byte
	        // digest gives 32 characters.
	        sb.append(HEX_CHARS[(buffer[n] & 0xf0) >>> 4]).append(
	            HEX_CHARS[(buffer[n] & 0x0f)]);
	    }
	
	    return sb.toString();
	}
	
	/**
	 * Reads the file in 1 KB chunks into the digest. Any failure, such as a missing file, is
	 * printed and reported as false instead of being thrown.
	 */
	public static boolean checkMd5(String path, String checkMD5) {
		byte[] buffer = new byte[1024];
		int numRead = 0;
		try {

			InputStream is = new FileInputStream(path);
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			while ((numRead = is.read(buffer)) > 0) {
				md5.update(buffer, 0, numRead);
			}
			is.close();

			buffer = md5.digest();
			String currentMD5 = toHex(buffer);

			// Ignoring case lets a lower-case expected hash match the upper-case output of toHex.
			return currentMD5.equalsIgnoreCase(checkMD5);
		} catch (Exception e) {

			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Same check as the path variant, but I/O and algorithm errors propagate to the caller.
	 */
	public static boolean checkMd5(File file, String checkMD5) throws IOException, NoSuchAlgorithmException {
		byte[] buffer = new byte[1024];
		int numRead = 0;
		
		InputStream is = new FileInputStream(file);
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		while ((numRead = is.read(buffer)) > 0) {
			md5.update(buffer, 0, numRead);
		}
		is.close();

		buffer = md5.digest();
		String currentMD5 = toHex(buffer);

		return currentMD5.equalsIgnoreCase(checkMD5);
	}
}
