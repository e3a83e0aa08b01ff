package com.norvaro.pica.util;

import android.util.Base64;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES text encryption shared with the server (DES/ECB/PKCS5Padding, the key's first 8 UTF-8
 * bytes, Base64 out), and the local file-name scheme.
 */
public class EncDecDes {
	private static EncDecDes sInstance;
	private final SecretKeySpec mKey;

	public EncDecDes(String key) {
		mKey = new SecretKeySpec(Arrays.copyOf(key.getBytes(java.nio.charset.StandardCharsets.UTF_8), 8), "DES");
	}

	public static synchronized EncDecDes getInstance() {
		if (sInstance == null) {
			sInstance = new EncDecDes("");
		}
		return sInstance;
	}

	public String encrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, mKey);
		return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
	}

	/** The stored name of a local file: the MD5 of its plain name, in hex. */
	public String generateFileName(String name) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(name.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			return name;
		}
	}
}
