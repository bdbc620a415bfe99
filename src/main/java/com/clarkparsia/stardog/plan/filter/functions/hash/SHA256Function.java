package com.clarkparsia.stardog.plan.filter.functions.hash;

/**
 * <p>The SPARQL SHA256 function: the SHA-256 checksum of a simple or xsd:string literal, as lowercase hex.</p>
 */
public final class SHA256Function extends HashFunction {

	public SHA256Function() {
		super("SHA256", "SHA-256");
	}
}
