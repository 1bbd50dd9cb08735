/*
 * Less-than primitive: strings compare with Java's lexicographic compareTo, and constants use
 * their own lt method.
 */
package com.pelrara.sync.util.SimpleLisp.primitives;

import com.pelrara.sync.util.SimpleLisp.CompareProc;
import com.pelrara.sync.util.SimpleLisp.Constant;

public class lt extends CompareProc {

	public boolean compare(String a, String b) {
		return (a.compareTo(b)<0);
	}

	public boolean compare(Constant a, Constant b) {
		return a.lt(b);
	}
}
