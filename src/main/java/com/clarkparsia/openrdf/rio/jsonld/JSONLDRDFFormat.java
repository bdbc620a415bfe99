package com.clarkparsia.openrdf.rio.jsonld;

import com.google.common.base.Charsets;

import org.openrdf.rio.RDFFormat;

/**
 * <p>The JSON-LD format, which Sesame 2.6 does not know; it must be registered with {@link RDFFormat#register}.</p>
 */
public final class JSONLDRDFFormat {

	/**
	 * JSON-LD: media type application/ld+json, file extension .jsonld, with named graphs
	 */
	public static final RDFFormat FORMAT = new RDFFormat("JSON-LD", "application/ld+json", Charsets.UTF_8, "jsonld", false, true);

	/**
	 * Only the constant; no instances.
	 */
	private JSONLDRDFFormat() {
	}
}
