package com.clarkparsia.stardog.plan.filter.functions.hash;

/**
 * <p>The SPARQL SHA384 function: the SHA-384 checksum of a simple or xsd:string literal, as lowercase hex.</p>
 */
public final class SHA384 extends HashFunction {

	public SHA384() {
		super("SHA384", "SHA-384");
	}
}
