/*
 * Holds the single Sesame boolean result format that the protobuf ask-result parser, writer and
 * both of their factories return.
 */
package com.clarkparsia.stardog.snarl.shared.io.resultio;

import com.google.common.base.Charsets;

import org.openrdf.query.resultio.BooleanQueryResultFormat;

public final class ProtobufBooleanQueryResultFormat {

	public static final BooleanQueryResultFormat INSTANCE =
			new BooleanQueryResultFormat("PB Ask Format",
										 "application/x-binary-protobuf-boolean",
								  		 Charsets.UTF_8,
										 "pbb");

	private ProtobufBooleanQueryResultFormat() {}
}
