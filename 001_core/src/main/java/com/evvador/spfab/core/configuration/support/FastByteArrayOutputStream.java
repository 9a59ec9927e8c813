package com.evvador.spfab.core.configuration.support;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * <p>
 *  A byte array output stream whose content can be read back without being copied.
 *</p>
 *
 */
class FastByteArrayOutputStream extends ByteArrayOutputStream {

	public InputStream getInputStream() {
		return new ByteArrayInputStream(buf, 0, count);
	}

}
