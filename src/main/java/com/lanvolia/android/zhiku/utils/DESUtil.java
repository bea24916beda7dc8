/*
 * Encrypts text with DES and returns the cipher bytes as Base64 without line breaks. The key is
 * built once in the constructor and reused by every encrypt call.
 */
package com.lanvolia.android.zhiku.utils;

import android.util.Base64;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES加密，DES/ECB/PKCS5Padding，密钥取key的UTF-8字节的前8位，结果为Base64
 */
public class DESUtil {

	private Key mKey;

	public DESUtil(String key) throws Exception {
		// DESKeySpec throws InvalidKeyException when the key has fewer than 8 UTF-8 bytes.
		DESKeySpec keySpec = new DESKeySpec(key.getBytes("UTF-8"));
		mKey = SecretKeyFactory.getInstance("DES").generateSecret(keySpec);
	}

	public String encrypt(String str) throws Exception {
		// A new Cipher is created on each call, so calls share no cipher state.
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, mKey);
		byte[] bytes = cipher.doFinal(str.getBytes("UTF-8"));
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}
}
