/*
 * Holds the single Sesame tuple result format for uncompressed protobuf tuple results, returned by
 * that format's parser, writer and both factories.
 */
package com.clarkparsia.stardog.snarl.shared.io.resultio;

import com.google.common.base.Charsets;

import org.openrdf.query.resultio.TupleQueryResultFormat;

public final class ProtobufTupleQueryResultFormat {

	public static final TupleQueryResultFormat INSTANCE =
			new TupleQueryResultFormat("PB Tuple Format",
										 "application/x-binary-protobuf-tuple",
								  		 Charsets.UTF_8,
										 "pbt");

	private ProtobufTupleQueryResultFormat() {}
}
