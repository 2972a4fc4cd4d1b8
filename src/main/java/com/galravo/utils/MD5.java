/*
 * Computes a file's MD5 digest as a 32-character lowercase hex string and compares it, ignoring
 * case, with another file's digest or with a given hex string. Missing files or an unavailable
 * digest yield false, while a read error inside calculateMD5 propagates as a RuntimeException.
 */
package com.galravo.utils;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
	/**
	 * Compares the MD5 digests of the two files.
	 */
	public static boolean checkMD5(File md5File, File fileToTest) {
		if (!(fileToTest != null && md5File != null && md5File.exists() && fileToTest
				.exists())) {
			return false;
		}
		// The first file is hashed as well, not read as text, so this returns true when both files
		// hash to the same digest.
		String md5 = calculateMD5(md5File);

		if (TextUtils.isEmpty(md5)) {
			return false;
		}

		String calculatedDigest = calculateMD5(fileToTest);
		if (calculatedDigest == null) {
			return false;
		}

		return calculatedDigest.equalsIgnoreCase(md5);
	}

	public static boolean checkMD5(String md5ToTest, File fileToTest) {
		if (TextUtils.isEmpty(md5ToTest) || fileToTest == null) {
			return false;
		}

		// There is no exists() check here; a missing file makes calculateMD5 return null, so the
		// result is false.
		String calculatedDigest = calculateMD5(fileToTest);
		if (calculatedDigest == null) {
			return false;
		}
		return calculatedDigest.equalsIgnoreCase(md5ToTest);
	}

	public static String calculateMD5(File fileToTest) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
		InputStream is;
		try {
			is = new FileInputStream(fileToTest);
		} catch (FileNotFoundException e) {
			return null;
		}

		byte[] buffer = new byte[8192];
		int read;
		try {
			while ((read = is.read(buffer)) > 0) {
				digest.update(buffer, 0, read);
			}
			byte[] md5sum = digest.digest();
			// Signum 1 reads the digest as unsigned. toString drops leading zeros, so %32s
			// left-pads with spaces that then become '0'. Example: a digest starting with 0x0a
			// gives 31 hex digits, padded to 32.
			BigInteger bigInt = new BigInteger(1, md5sum);
			String output = bigInt.toString(16);
			output = String.format("%32s", output).replace(' ', '0');
			return output;
		} catch (IOException e) {
			throw new RuntimeException("Unable to process file for MD5", e);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}
}
