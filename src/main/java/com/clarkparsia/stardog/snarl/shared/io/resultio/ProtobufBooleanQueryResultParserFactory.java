/*
 * Lets Sesame's parser registry create parsers for the protobuf ask format. getParser returns a
 * new field-free parser on every call, so no instance is shared between parses.
 */
package com.clarkparsia.stardog.snarl.shared.io.resultio;

import org.openrdf.query.resultio.BooleanQueryResultFormat;
import org.openrdf.query.resultio.BooleanQueryResultParser;
import org.openrdf.query.resultio.BooleanQueryResultParserFactory;

public final class ProtobufBooleanQueryResultParserFactory implements BooleanQueryResultParserFactory {

	@Override
	public BooleanQueryResultFormat getBooleanQueryResultFormat() {
		return ProtobufBooleanQueryResultFormat.INSTANCE;
	}

	@Override
	public BooleanQueryResultParser getParser() {
		return new ProtobufBooleanQueryResultParser();
	}
}
