/*
 * Lets Sesame's parser registry create parsers for the uncompressed protobuf tuple format.
 * getParser returns a new parser on every call, so no instance is shared between parses.
 */
package com.clarkparsia.stardog.snarl.shared.io.resultio;

import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.query.resultio.TupleQueryResultParser;
import org.openrdf.query.resultio.TupleQueryResultParserFactory;

public final class ProtobufTupleQueryResultParserFactory implements TupleQueryResultParserFactory {
	@Override
	public TupleQueryResultFormat getTupleQueryResultFormat() {
		return ProtobufTupleQueryResultFormat.INSTANCE;
	}

	@Override
	public TupleQueryResultParser getParser() {
		return new ProtobufTupleQueryResultParser();
	}
}
