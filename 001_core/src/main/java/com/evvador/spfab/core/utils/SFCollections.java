/*
 * Wraps one element, possibly null, in a new mutable ArrayList, so callers can add more elements
 * to the result.
 */
package com.evvador.spfab.core.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * please use commons-lang when possible
 */
public class SFCollections {
	public static <T> List<T> asList(T t) {
		ArrayList<T> res = new ArrayList<>();
		res.add(t);
		return res;
	}
}
