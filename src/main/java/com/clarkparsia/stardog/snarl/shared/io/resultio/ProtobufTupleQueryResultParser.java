/*
 * Parses an uncompressed protobuf tuple result stream and feeds it to the Sesame handler. The
 * stream entry point wraps the input in a size-delimited reader and passes it to the reader-based
 * parse. That parse requires a select-result header first, then reads tuple packets and emits one
 * solution per binding set until a packet carries the end-of-sequence flag. Any other packet type
 * after the header aborts the parse with QueryResultParseException.
 */
package com.clarkparsia.stardog.snarl.shared.io.resultio;

import com.clarkparsia.stardog.snarl.server.SNARL;
import com.clarkparsia.stardog.snarl.shared.Converters;
import com.clarkparsia.stardog.snarl.shared.PacketType;
import com.clarkparsia.stardog.snarl.shared.PacketUtils;
import com.clarkparsia.stardog.snarl.shared.io.ProtobufReader;
import com.clarkparsia.stardog.snarl.shared.io.impl.InputStreamSizeDelimitedProtobufReader;
import com.google.protobuf.ExtensionRegistry;

import java.io.IOException;
import java.io.InputStream;

import org.openrdf.query.TupleQueryResultHandlerException;
import org.openrdf.query.resultio.QueryResultParseException;
import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.query.resultio.TupleQueryResultParserBase;

public final class ProtobufTupleQueryResultParser extends TupleQueryResultParserBase {

	@Override
	public TupleQueryResultFormat getTupleQueryResultFormat() {
		return ProtobufTupleQueryResultFormat.INSTANCE;
	}

	@Override
	public void parse(final InputStream theInput) throws IOException, QueryResultParseException, TupleQueryResultHandlerException {
		SNARL.registerAllExtensions(ExtensionRegistry.newInstance());

		ProtobufReader<SNARL.BigPacket> aReader =
				new InputStreamSizeDelimitedProtobufReader<SNARL.BigPacket>(theInput, SNARL.BigPacket.getDefaultInstance());

		parse(aReader);
	}


	/**
	 * Can be called directly with any ProtobufReader, as long as the next packet that reader
	 * returns is the select-result header.
	 */
	public void parse(ProtobufReader<SNARL.BigPacket> theReader) throws IOException, QueryResultParseException, TupleQueryResultHandlerException {
		final SNARL.BigPacket aPacket = theReader.read();
		if (aPacket.getType() == PacketType.SELECT_RESULT) {
			final SNARL.SelectResult aResult = PacketUtils.decode(aPacket, SNARL.SelectResult.getDefaultInstance());

			handler.startQueryResult(aResult.getVariablesList());

			boolean aNextAvailable = true;

			while (aNextAvailable) {
				final SNARL.BigPacket aNextPacket = theReader.read();
				if (aNextPacket.getType() == PacketType.TUPLES) {
					final SNARL.Tuples aReaderResults = PacketUtils.parseDelimitedFrom(aNextPacket, SNARL.Tuples.getDefaultInstance());

					for (SNARL.LiteBindingSet aResultBindingSet : aReaderResults.getBindingSetsList()) {
						handler.handleSolution(Converters.ToSesame.toBindingSet(aResult.getVariablesList(), aResultBindingSet));
					}
				}
				else {
					throw new QueryResultParseException("Malformed result, non-tuple result found");
				}

				// The end flag is checked only after a packet is processed, so the last tuple
				// packet's binding sets are still delivered. It also means at least one tuple
				// packet must follow the header.
				aNextAvailable = !aNextPacket.getEndOfSequence();
			}

			handler.endQueryResult();
		}
		else {
			throw new QueryResultParseException("Malformed result, missing response header");
		}
	}
}
