/*
 * Computes MD5 digests of strings through their UTF-8 bytes. It returns null instead of throwing
 * when the input is null or empty, or when the algorithm or charset is unavailable.
 */
package com.dalvolin.husubao.utils;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	private static byte[] digest(final byte[] input) {
		byte[] digest = null;
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			digest = messageDigest.digest(input);
		} catch (final NoSuchAlgorithmException e) {
		}
		return digest;
	}
	
	public static byte[] digest(final String text) {
		byte[] digest = null;
		// Empty input yields null, not the digest of zero bytes.
		if(!TextUtils.isEmpty(text)){
			try {
				byte[] inputBytes = text.getBytes("UTF-8");
				digest = MD5.digest(inputBytes);
			} catch (UnsupportedEncodingException e) {
			}
			
		}
		return digest;
	}
	
}
