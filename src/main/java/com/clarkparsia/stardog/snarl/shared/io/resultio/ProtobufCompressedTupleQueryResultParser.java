/*
 * Parses a dictionary-compressed protobuf tuple stream and feeds it to the Sesame handler. The
 * first packet must be a select result carrying the variable names. After it, each dictionary
 * packet replaces the current id-to-string map, and each compressed-tuple packet is decoded
 * against that map, giving one handler solution per binding set. Reading stops at the packet
 * marked end of sequence, and then the handler is told the result has ended.
 */
package com.clarkparsia.stardog.snarl.shared.io.resultio;

import com.clarkparsia.stardog.snarl.server.SNARL;
import com.clarkparsia.stardog.snarl.shared.Converters;
import com.clarkparsia.stardog.snarl.shared.PacketType;
import com.clarkparsia.stardog.snarl.shared.PacketUtils;
import com.clarkparsia.stardog.snarl.shared.io.impl.InputStreamSizeDelimitedProtobufReader;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.openrdf.query.TupleQueryResultHandlerException;
import org.openrdf.query.resultio.QueryResultParseException;
import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.query.resultio.TupleQueryResultParserBase;

public final class ProtobufCompressedTupleQueryResultParser extends TupleQueryResultParserBase {

	@Override
	public TupleQueryResultFormat getTupleQueryResultFormat() {
		return ProtobufCompressedTupleQueryResultFormat.INSTANCE;
	}

	@Override
	public void parse(final InputStream theInput) throws IOException, QueryResultParseException, TupleQueryResultHandlerException {
		final InputStreamSizeDelimitedProtobufReader<SNARL.BigPacket> aTupleReader = new InputStreamSizeDelimitedProtobufReader<SNARL.BigPacket>(theInput, SNARL.BigPacket.getDefaultInstance());
		SNARL.BigPacket aPacket = aTupleReader.read();
		// A stream that does not open with the variable list is rejected before the handler is
		// started.
		if (aPacket.getType() != PacketType.SELECT_RESULT) {
			throw new QueryResultParseException("Malformed result, missing response header");
		}

		SNARL.SelectResult aResult = PacketUtils.decode(aPacket, SNARL.SelectResult.getDefaultInstance());

		handler.startQueryResult(aResult.getVariablesList());

		boolean aNextAvailable = true;

		final Map<Integer, String> aDictionary = Maps.newHashMap();

		// At least one packet must follow the header, because the loop reads a packet before it
		// checks the end flag.
		while (aNextAvailable) {
			aPacket = aTupleReader.read();

			if (aPacket.getType() == PacketType.COMPRESSED_TUPLES) {
				final SNARL.CompressedTuples aReaderResults = PacketUtils.parseDelimitedFrom(aPacket, SNARL.CompressedTuples.getDefaultInstance());

				for (SNARL.CompressedBindingSet aResultBindingSet : aReaderResults.getBindingSetsList()) {
					handler.handleSolution(Converters.ToSesame.toBindingSet(aResult.getVariablesList(), aDictionary, aResultBindingSet));
				}
			}
			else if (aPacket.getType() == PacketType.DICTIONARY) {
				// Each dictionary packet replaces the map rather than adding to it, so tuples are
				// decoded only against the most recent dictionary.
				aDictionary.clear();
				SNARL.Dictionary aDictionaryUpdate = PacketUtils.decode(aPacket, SNARL.Dictionary.getDefaultInstance());
				aDictionary.putAll(Converters.ToJava.toIntStringMap(aDictionaryUpdate.getMappingsList()));
			}
			else {
				throw new QueryResultParseException("Malformed result, non compressed tuple result found");
			}

			// Either packet type may carry the end flag, so a dictionary packet can also be the
			// last one read.
			aNextAvailable = !aPacket.getEndOfSequence();
		}

		handler.endQueryResult();
	}
}
