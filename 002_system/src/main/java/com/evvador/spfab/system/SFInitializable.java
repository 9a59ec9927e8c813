/*
 * Hands one value from a setting thread to waiting readers. get blocks until set has run once, or
 * for up to two minutes, and then returns what is held, which is null if the wait timed out.
 */
package com.evvador.spfab.system;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SFInitializable<T> {

	private final CountDownLatch latch = new CountDownLatch(1);
	private T t;

	public T get() {
		try {
			latch.await(2, TimeUnit.MINUTES);
		}
		catch (InterruptedException e) {
			throw new RuntimeException("object not set");
		}
		return t;
	}

	public void set(T t) {
		if (this.t != null) {
			throw new RuntimeException(t.getClass().getName() + " object already set");
		}
		this.t = t;
		latch.countDown();
	}
}
