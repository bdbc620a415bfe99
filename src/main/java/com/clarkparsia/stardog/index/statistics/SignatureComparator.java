/*
 * Orders Signature values by delegating to Signature.compareTo, packaged as a serializable
 * Comparator.
 */
package com.clarkparsia.stardog.index.statistics;

import java.io.Serializable;
import java.util.Comparator;

public class SignatureComparator implements Serializable, Comparator<Signature> {
	@Override
	public int compare(Signature first, Signature second) {
		return first.compareTo(second);
	}
}
