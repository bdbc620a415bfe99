/*
 * Lets Sesame's parser registry create parsers for the dictionary-compressed protobuf tuple
 * format. getParser returns a new parser on each call, so no parser instance is shared between
 * parses.
 */
package com.clarkparsia.stardog.snarl.shared.io.resultio;

import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.query.resultio.TupleQueryResultParser;
import org.openrdf.query.resultio.TupleQueryResultParserFactory;

public final class ProtobufCompressedTupleQueryResultParserFactory implements TupleQueryResultParserFactory {
	@Override
	public TupleQueryResultFormat getTupleQueryResultFormat() {
		return ProtobufCompressedTupleQueryResultFormat.INSTANCE;
	}

	@Override
	public TupleQueryResultParser getParser() {
		return new ProtobufCompressedTupleQueryResultParser();
	}
}
