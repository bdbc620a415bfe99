package com.clarkparsia.stardog.plan.filter.functions.hash;

/**
 * <p>The SPARQL MD5 function: the MD5 checksum of a simple or xsd:string literal, as lowercase hex.</p>
 */
public final class MD5Function extends HashFunction {

	public MD5Function() {
		super("MD5", "MD5");
	}
}
