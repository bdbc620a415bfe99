/*
 * Reads a boolean query answer from a stream of size-delimited protobuf packets. It reads one
 * packet, checks that it is an ask result, and decodes the boolean from its payload.
 */
package com.clarkparsia.stardog.snarl.shared.io.resultio;

import com.clarkparsia.stardog.snarl.server.SNARL;
import com.clarkparsia.stardog.snarl.shared.PacketType;
import com.clarkparsia.stardog.snarl.shared.PacketUtils;
import com.clarkparsia.stardog.snarl.shared.io.impl.InputStreamSizeDelimitedProtobufReader;

import java.io.IOException;
import java.io.InputStream;

import org.openrdf.query.resultio.BooleanQueryResultFormat;
import org.openrdf.query.resultio.BooleanQueryResultParser;
import org.openrdf.query.resultio.QueryResultParseException;

public final class ProtobufBooleanQueryResultParser implements BooleanQueryResultParser {

	@Override
	public BooleanQueryResultFormat getBooleanQueryResultFormat() {
		return ProtobufBooleanQueryResultFormat.INSTANCE;
	}

	@Override
	public boolean parse(final InputStream theInput) throws IOException, QueryResultParseException {
		final InputStreamSizeDelimitedProtobufReader<SNARL.BigPacket> aReader = new InputStreamSizeDelimitedProtobufReader<SNARL.BigPacket>(theInput, SNARL.BigPacket.getDefaultInstance());
		// Each call reads exactly one packet.
		final SNARL.BigPacket aPacket = aReader.read();
		// Any other packet type, such as a select-result header, is rejected rather than
		// interpreted.
		if (aPacket.getType() == PacketType.ASK_RESULT) {
			// The payload is decoded as an AskResult, and the boolean it carries becomes the
			// return value.
			return PacketUtils.<SNARL.AskResult>decode(aPacket, SNARL.AskResult.getDefaultInstance()).getResult();
		}
		else {
			throw new QueryResultParseException("Malformed result, missing response header");
		}
	}
}
