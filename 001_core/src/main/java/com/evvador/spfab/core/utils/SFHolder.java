package com.evvador.spfab.core.utils;

/**
 * Mutable reference, for values set from an inner class.
 */
public class SFHolder<T> {
	private volatile T value;

	public T get() {
		return value;
	}

	public void set(T value) {
		this.value = value;
	}
}
