/*
 * Converts between the BARC ConnectionContext sent on the wire and a SPECMessageContext, in both
 * directions, through one shared Codec with no fields. Decoding always copies the auth username
 * and password. It then copies each extension that is present into the builder, turning strings
 * back into an RDF format, a URI and a compression value. Encoding does the reverse with one
 * difference. It always writes the search, reasoning, blank-node and strict-parsing flags, but
 * writes the other values only when they are non-null. The static decode and encode methods
 * delegate to the singleton, and instance() returns it for callers that need the decoder or
 * encoder interfaces.
 */
package com.selrobex.stardog.protocols.snarl;

import com.selrobex.barc.BarcContextDecoder;
import com.selrobex.barc.BarcContextEncoder;
import com.selrobex.barc.BarcPacketCodec;
import com.selrobex.barc.Protocol;
import com.selrobex.barc.rdf.BARC;
import com.selrobex.common.protobuf.core.Cores;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.EncodingException;
import com.selrobex.common.protocols.rpc.AuthToken;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.common.rdf.rio.RDFCompressedFormat;
import com.selrobex.common.rdf.rio.parser.ParserConfigs;
import com.selrobex.stardog.protocols.SPECMessageContext;
import com.selrobex.stardog.protocols.SPECProtocol;
import com.selrobex.stardog.reasoning.api.ReasoningType;

import org.openrdf.rio.RDFFormat;

/**
 * SNARL Connection Context Codec : takes elements of a BARC context and needs to convert those into the correct SNARL calls
 */
public final class SNARLConnectionContextCodec {
	/**
	 * Codec keeps no state, so a single instance can serve every caller.
	 */
	private static final Codec INSTANCE = new Codec();

	public static SPECMessageContext decode(final Protocol.ConnectionContext theConnectionContext) throws DecodingException {
		return INSTANCE.decode(theConnectionContext);
	}

	public static Protocol.ConnectionContext encode(final SPECMessageContext theSPECConnectionContext) throws EncodingException {
		return INSTANCE.encode(theSPECConnectionContext);
	}

	public static Codec instance() {
		return INSTANCE;
	}

	private static final class Codec implements BarcContextDecoder<SPECMessageContext>, BarcContextEncoder<SPECMessageContext> {

		/**
		 * Create a SPECMessageContext from a SNARL BARC ConnectionContext.
		 *
		 * @param theConnectionContext the BARC ConnectionContext.
		 * @return a SPECMessageContext.
		 * @throws DecodingException if an error occurs decoding the message.
		 */
		@Override
		public SPECMessageContext decode(final Protocol.ConnectionContext theConnectionContext) throws DecodingException {
			// Auth is read without a presence check. The password is carried as bytes on the wire
			// and converted to a char array for AuthToken, the reverse of the toByteString call in
			// encode.
			SPECMessageContext.SPECBuilder aBuilder = SPECMessageContext.newBuilder().auth(AuthToken.create(theConnectionContext.getAuth()
			                                                                                                 .getUsername(), Cores.toCharArray(theConnectionContext.getAuth()
			                                                                                                                                                       .getPassword())));

			// The reasoning value is looked up as a ReasoningType by name, matching the name() the
			// encoder writes. The boolean reasoningEnabled branch below also calls reasoning on
			// the builder and runs later, so when both are present its call is applied last.
			if (theConnectionContext.hasExtension(SNARL.reasoning)) {
				aBuilder.reasoning(ReasoningType.getReasoningType(theConnectionContext.getExtension(SNARL.reasoning)).get());
			}
			if (theConnectionContext.hasExtension(SNARL.tx)) {
				aBuilder.tx(Cores.uuid(theConnectionContext.getExtension(SNARL.tx)));
			}
			if (theConnectionContext.hasExtension(SNARL.index)) {
				aBuilder.database(theConnectionContext.getExtension(SNARL.index));
			}
			if (theConnectionContext.hasExtension(SNARL.searchEnabled)) {
				aBuilder.searchable(theConnectionContext.getExtension(SNARL.searchEnabled));
			}
			if (theConnectionContext.hasExtension(SNARL.reasoningEnabled)) {
				aBuilder.reasoning(theConnectionContext.getExtension(SNARL.reasoningEnabled).booleanValue());
			}
			if (theConnectionContext.hasExtension(SNARL.strictParsing)) {
				aBuilder.set(ParserConfigs.STRICT_PARSING, theConnectionContext.getExtension(SNARL.strictParsing));
			}
			if (theConnectionContext.hasExtension(SNARL.preserveBnodeIds)) {
				aBuilder.set(ParserConfigs.PRESERVE_BNODE_IDS, theConnectionContext.getExtension(SNARL.preserveBnodeIds));
			}
			// The format travels as its name; the encoder writes getName(), which
			// RDFFormat.valueOf matches on the way back in.
			if (theConnectionContext.hasExtension(BARC.format)) {
				aBuilder.set(BarcPacketCodec.FORMAT, RDFFormat.valueOf(theConnectionContext.getExtension(BARC.format)));
			}
			if (theConnectionContext.hasExtension(BARC.namedGraph)) {
				aBuilder.set(BarcPacketCodec.CONTEXT, Values.uri(theConnectionContext.getExtension(BARC.namedGraph)));
			}
			// Compression.valueOf is an enum lookup, so a name that matches no constant throws
			// IllegalArgumentException instead of a DecodingException.
			if (theConnectionContext.hasExtension(BARC.compression)) {
				aBuilder.set(BarcPacketCodec.COMPRESSION, RDFCompressedFormat.Compression.valueOf(theConnectionContext.getExtension(BARC.compression)));
			}
			if (theConnectionContext.hasExtension(SNARL.fileName)) {
				aBuilder.set(SPECProtocol.FILE_NAME, theConnectionContext.getExtension(SNARL.fileName));
			}

			return aBuilder.build();
		}

		@Override
		public Protocol.ConnectionContext encode(final SPECMessageContext theSPECConnectionContext) throws EncodingException {
			// A null context encodes to null rather than to an empty ConnectionContext.
			if (theSPECConnectionContext == null) {
				return null;
			}

			Protocol.ConnectionContext.Builder aContBuilder = Protocol.ConnectionContext.newBuilder();
			// The auth builder comes from the default auth instance's newBuilderForType, so the
			// nested auth message is built without naming its class here.
			aContBuilder.setAuth(aContBuilder.getAuth()
			                                 .newBuilderForType()
			                                 .setUsername(theSPECConnectionContext.getAuth().getUsername())
			                                 .setPassword(Cores.toByteString(theSPECConnectionContext.getAuth().getPassword()))
			                                 .build());

			if (theSPECConnectionContext.getReasoning() != null) {
				// Written as the enum constant's name, the form decode passes to
				// ReasoningType.getReasoningType.
				aContBuilder.setExtension(SNARL.reasoning, theSPECConnectionContext.getReasoning().name());
			}
			if (theSPECConnectionContext.getTx() != null) {
				aContBuilder.setExtension(SNARL.tx, Cores.uid(theSPECConnectionContext.getTx()));
			}
			if (theSPECConnectionContext.getDatabase() != null) {
				aContBuilder.setExtension(SNARL.index, theSPECConnectionContext.getDatabase());
			}

			// These four values are written unconditionally. A decoded copy of the encoded context
			// therefore always sets searchable, reasoning and both parser options explicitly, even
			// when they are false.
			aContBuilder.setExtension(SNARL.searchEnabled, theSPECConnectionContext.isSearchable());
			aContBuilder.setExtension(SNARL.reasoningEnabled, theSPECConnectionContext.isReasoning());
			aContBuilder.setExtension(SNARL.preserveBnodeIds, theSPECConnectionContext.getOptions().is(ParserConfigs.PRESERVE_BNODE_IDS));
			aContBuilder.setExtension(SNARL.strictParsing, theSPECConnectionContext.getOptions().is(ParserConfigs.STRICT_PARSING));
			if (theSPECConnectionContext.get(BarcPacketCodec.FORMAT) != null) {
				aContBuilder.setExtension(BARC.format, theSPECConnectionContext.get(BarcPacketCodec.FORMAT).getName());
			}
			if (theSPECConnectionContext.get(BarcPacketCodec.CONTEXT) != null) {
				aContBuilder.setExtension(BARC.namedGraph, theSPECConnectionContext.get(BarcPacketCodec.CONTEXT).stringValue());
			}
			if (theSPECConnectionContext.get(BarcPacketCodec.COMPRESSION) != null) {
				aContBuilder.setExtension(BARC.compression, theSPECConnectionContext.get(BarcPacketCodec.COMPRESSION).name());
			}
			if (theSPECConnectionContext.get(SPECProtocol.FILE_NAME) != null) {
				aContBuilder.setExtension(SNARL.fileName, theSPECConnectionContext.get(SPECProtocol.FILE_NAME));
			}

			// Only fields set above are present in the built message; unset extensions stay
			// absent, so decode skips them.
			return aContBuilder.build();
		}

	}

}
