/*
 * Computes a SHA-1 over bytes fed in by update calls, from a file read in 4096-byte chunks or from
 * a string's bytes in the platform default charset. digest() returns it as uppercase hex, and
 * MessageDigest.digest also resets the state so a new run can start.
 */
package com.evvador.spfab.system;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SFDigest {
	private final MessageDigest messageDigest;

	public SFDigest() {
		try {
			messageDigest = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	public String digest() {

		final byte[] digest = messageDigest.digest();

		final StringBuffer sb = new StringBuffer();
		for (byte aDigest : digest) {
			// Each byte gives two hex digits, high nibble first, so 0xA5 becomes "a5" and the 20
			// SHA-1 bytes give 40 characters.
			sb.append(Integer.toHexString((aDigest & 0xF0) >> 4));
			sb.append(Integer.toHexString((aDigest & 0x0F)));
		}
		return sb.toString().toUpperCase();
	}

	public void update(final File file) throws IOException {
		final InputStream is = new FileInputStream(file);
		try {
			final int BUF_SIZE = 4096;
			final byte[] buffer = new byte[BUF_SIZE];
			int read;
			while ((read = is.read(buffer, 0, BUF_SIZE)) > -1) {
				messageDigest.update(buffer, 0, read);
			}
		}
		finally {
			is.close();
		}
	}

	public void update(final String s) {
		messageDigest.update(s.getBytes());
	}
}
