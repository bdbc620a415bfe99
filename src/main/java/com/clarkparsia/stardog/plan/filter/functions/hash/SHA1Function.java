package com.clarkparsia.stardog.plan.filter.functions.hash;

/**
 * <p>The SPARQL SHA1 function: the SHA-1 checksum of a simple or xsd:string literal, as lowercase hex.</p>
 */
public final class SHA1Function extends HashFunction {

	public SHA1Function() {
		super("SHA1", "SHA-1");
	}
}
