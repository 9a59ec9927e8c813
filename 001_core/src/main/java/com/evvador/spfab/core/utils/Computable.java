/*
 * Contract for computing a value from an argument, where the computation may be interrupted.
 */
package com.evvador.spfab.core.utils;

public interface Computable<A, V> {
	V compute(A arg) throws InterruptedException;
}
