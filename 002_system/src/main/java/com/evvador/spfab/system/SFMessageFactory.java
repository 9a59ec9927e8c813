/*
 * Creates messages whose codes carry a fixed prefix, so prefix "SYS" with code "001" yields
 * "SYS-001", while the text is returned unchanged.
 */
package com.evvador.spfab.system;

public final class SFMessageFactory {
	private final String prefix;

	public SFMessageFactory(String prefix) {
		this.prefix = prefix;
	}

	public SFMessage newMessage(final String code, final String message) {
		return new SFMessage() {
			public String getCode() {
				return prefix + "-" + code;
			}

			public String getMessage() {
				return message;
			}
		};
	}
}
