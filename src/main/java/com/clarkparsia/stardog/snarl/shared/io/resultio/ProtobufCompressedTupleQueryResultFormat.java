/*
 * Holds the single Sesame tuple result format used by the dictionary-compressed protobuf tuple
 * parser, writer and their factories, all of which return this instance.
 */
package com.clarkparsia.stardog.snarl.shared.io.resultio;

import com.google.common.base.Charsets;

import org.openrdf.query.resultio.TupleQueryResultFormat;

public final class ProtobufCompressedTupleQueryResultFormat {

	public static final TupleQueryResultFormat INSTANCE =
			new TupleQueryResultFormat("PB Compressed Tuple Query Format",
										 "application/x-binary-protobuf-compressed-tuple",
								  		 Charsets.UTF_8,
										 "ct");

	private ProtobufCompressedTupleQueryResultFormat() {}
}
