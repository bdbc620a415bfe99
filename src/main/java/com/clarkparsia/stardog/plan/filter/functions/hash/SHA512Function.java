package com.clarkparsia.stardog.plan.filter.functions.hash;

/**
 * <p>The SPARQL SHA512 function: the SHA-512 checksum of a simple or xsd:string literal, as lowercase hex.</p>
 */
public final class SHA512Function extends HashFunction {

	public SHA512Function() {
		super("SHA512", "SHA-512");
	}
}
