/*
 * Translates between SNARL RPC messages and BARC big packets in both directions. encode first
 * builds the packet's connection context, then chooses a payload by datatype. Primitive types go
 * through encodePrimitive, and each remaining datatype code maps to a protobuf payload (query
 * request, long, boolean, file reference, resource or export) or to no payload. A statement source
 * instead becomes a multi-packet RDFDataStream. decode mirrors this, using getType to recover the
 * Datatype from the packet's type number and the injected decoder to recover the message type.
 */
package com.selrobex.stardog.protocols.snarl;

import com.selrobex.barc.BigPacketPayloadDecoders;
import com.selrobex.barc.CompositeMessageTypeDecoder;
import com.selrobex.barc.Converters;
import com.selrobex.barc.MessageTypeDecoder;
import com.selrobex.barc.PacketDatatypeCodec;
import com.selrobex.barc.PacketUtils;
import com.selrobex.barc.Protocol;
import com.selrobex.barc.data.DataStream;
import com.selrobex.barc.data.RDFDataStream;
import com.selrobex.barc.data.SingletonDataStream;
import com.selrobex.barc.io.DefaultBigPacketFactory;
import com.selrobex.barc.message.MessageStreamGroupHandler;
import com.selrobex.barc.rdf.BARC;
import com.selrobex.barc.rdf.rio.ProtobufStatementSource;
import com.selrobex.common.openrdf.query.Datasets;
import com.selrobex.common.openrdf.query.ImmutableDataset;
import com.selrobex.common.protobuf.core.Core;
import com.selrobex.common.protobuf.core.Cores;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.EncodingException;
import com.selrobex.common.protocols.rpc.Datatype;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.protocols.rpc.PrimitiveTypes;
import com.selrobex.common.protocols.rpc.RDFTypes;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.common.rdf.impl.RDFFileReference;
import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.common.rdf.rio.RDFCompressedFormat;
import com.selrobex.stardog.api.Exporter;
import com.selrobex.stardog.protocols.ExportCall;
import com.selrobex.stardog.protocols.QueryRequest;
import com.selrobex.stardog.protocols.SPECMessageContext;
import com.selrobex.stardog.protocols.SPECMessageTypes;
import com.google.common.base.Functions;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.protobuf.MessageLite;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import org.openrdf.model.Resource;
import org.openrdf.query.Dataset;
import org.openrdf.rio.RDFFormat;

/**
 * Encode/decode messages using the BARC protocol Packet API
 * 
 */
@Singleton
public final class SNARLPacketCodec implements PacketDatatypeCodec<SPECMessageContext>, SPECMessageTypes.Consts {

	/**
	 * The decoder
	 */
	private final MessageTypeDecoder mMessageTypeDecoder;

	/**
	 * Guice supplies the composite decoder, which decode uses for the message type of every packet
	 * except the export code, whose message type is fixed to SPECMessageTypes.Export.
	 */
	@Inject
	public SNARLPacketCodec(CompositeMessageTypeDecoder theMessageTypeDecoder) {
		mMessageTypeDecoder = theMessageTypeDecoder;
	}

	@Override
	public boolean canDecode(final Protocol.BigPacket thePacket) {
		// Only the packet's type number is checked against the SPEC range; the payload is not
		// inspected here.
		return SPECMessageTypes.VALUES_RANGE.contains(thePacket.getType());
	}

	@Override
	public boolean canEncode(final Message thePacket) {
		return SPECMessageTypes.contains(thePacket.getDatatype());
	}

	@Override
	public DataStream encode(final Message<SPECMessageContext, ?> thePacket) throws EncodingException {
		// The context is encoded once up front and shared by whichever packet or packet stream the
		// branches below build.
		Protocol.ConnectionContext aContext = SNARLConnectionContextCodec.encode(thePacket.getContext());

		DataStream aStream = null;
		
		// Primitive datatypes are tested before the switch, so their codes never reach it;
		// encodePrimitive returns null for None, and that null is passed on as the payload.
		if (PrimitiveTypes.contains(thePacket.getDatatype())) {
			aStream = SingletonDataStream.of(PacketUtils.packet(Cores.uid(thePacket.getId()), thePacket.getMessageType().value(), thePacket.getDatatype().value(), aContext, encodePrimitive((PrimitiveTypes) thePacket.getDatatype(), thePacket.getObject())));
		}
		else {
			switch (thePacket.getDatatype().value()) {
				case 100:
				case 102:
				case 103:
				case 104:
				case 106:
				case 109:
					// These codes carry no payload; the packet holds only id, message type,
					// datatype and context.
					aStream = SingletonDataStream.of(PacketUtils.packet(Cores.uid(thePacket.getId()), thePacket.getMessageType().value(), thePacket.getDatatype().value(), aContext));
					break;
				case 101:
				case 111:
					// Both codes expect a QueryRequest object; any other object fails the cast
					// with ClassCastException.
					aStream = SingletonDataStream.of(PacketUtils.packet(Cores.uid(thePacket.getId()), thePacket.getMessageType().value(), thePacket.getDatatype().value(), aContext, encodeQueryRequest((QueryRequest) thePacket.getObject())));
					break;
				case 105:
					// A null Long gives a null payload through toLongMessage, and decode's case
					// 105 turns an empty payload back into null.
					aStream = SingletonDataStream.of(PacketUtils.packet(Cores.uid(thePacket.getId()), thePacket.getMessageType().value(), thePacket.getDatatype().value(), aContext, toLongMessage((Long) thePacket.getObject())));
					break;
				case 107:
				case 108:
					// These two codes accept three object shapes, tested in order: a Boolean, a
					// file reference sent as one packet, or otherwise a StatementSource that is
					// streamed over several packets.
					if (thePacket.getObject() instanceof Boolean) {
						aStream = SingletonDataStream.of(PacketUtils.packet(Cores.uid(thePacket.getId()), thePacket.getMessageType().value(), thePacket.getDatatype().value(), aContext, Protocol.BoolMessage.newBuilder().setValue((Boolean) thePacket.getObject()).build()));
					}
					else
					if (thePacket.getObject() instanceof RDFFileReference) {
						aStream = SingletonDataStream.of(PacketUtils.packet(Cores.uid(thePacket.getId()), thePacket.getMessageType().value(), thePacket.getDatatype().value(), aContext, Converters.ToSNARL.toFileReference((RDFFileReference) thePacket.getObject())));
					}
					else {
						StatementSource theSrc = (StatementSource) thePacket.getObject();

						Core.UID aId = Cores.uid(thePacket.getId());

						try {
							// The factory carries the id, both type values and the context, so
							// every packet the RDF stream produces is tagged like a single-packet
							// message.
							aStream = RDFDataStream.create(theSrc, new DefaultBigPacketFactory(aId, thePacket.getMessageType().value(), thePacket.getDatatype().value(), aContext));
						}
						catch (IOException e) {
							// The source is closed here because no stream was created to take it
							// over; the IOException is rethrown wrapped in EncodingException.
							StatementSources.closeQuietly(theSrc);
							throw new EncodingException("There was an error encoding the RDF", e);
						}
					}
					break;
				case 110:
					aStream = SingletonDataStream.of(PacketUtils.packet(Cores.uid(thePacket.getId()), thePacket.getMessageType().value(), thePacket.getDatatype().value(), aContext, Converters.ToSNARL.toResource((Resource) thePacket.getObject())));
					break;
				case 112:
					aStream = SingletonDataStream.of(PacketUtils.packet(Cores.uid(thePacket.getId()), thePacket.getMessageType().value(), thePacket.getDatatype().value(), aContext, encodeExport((ExportCall) thePacket.getObject())));
					break;
				default:
					// Non-primitive datatypes outside the listed codes are rejected rather than
					// sent without a payload.
					throw new EncodingException(String.format("Cannot encode payload with datatype identifier %s, unsupported format in SNARL.", thePacket.getDatatype()));
			}
		}

		// Every branch above either assigns aStream or throws.
		return aStream;
	}

	/**
	 * Each primitive datatype maps to its protobuf wrapper by casting the object, so a mismatched
	 * object raises ClassCastException and an unlisted datatype raises IllegalArgumentException; a
	 * null Long returns null through toLongMessage.
	 */
	private MessageLite encodePrimitive(PrimitiveTypes theDatatype, Object theObject) {
		switch (theDatatype) {
			case Boolean:
				return Protocol.BoolMessage.newBuilder().setValue((Boolean) theObject).build();
			case Long:
				return toLongMessage((Long) theObject);
			case Float:
				return Protocol.FloatMessage.newBuilder().setValue((Float) theObject).build();
			case Double:
				return Protocol.DoubleMessage.newBuilder().setValue((Double) theObject).build();
			case Integer:
				return Protocol.IntegerMessage.newBuilder().setValue((Integer) theObject).build();
			case String:
				return Protocol.StringMessage.newBuilder().setValue((String) theObject).build();
			case ListStrings:
				return Cores.toStringList((Collection<String>) theObject);
			case None:
				return null;
			default:
				throw new IllegalArgumentException();
		}
	}

	/**
	 * Query, base URI, bindings, limit and offset are always copied; the dataset is set only when
	 * the request has one, so an absent dataset leaves that field unset.
	 */
	public static BARC.QueryRequest encodeQueryRequest(final QueryRequest theQueryRequest) {
		BARC.QueryRequest.Builder aBuilder = BARC.QueryRequest.newBuilder().
										 setQuery(theQueryRequest.getQuery()).
										 setBaseURI(theQueryRequest.getBaseURI()).
										 setBindings(Converters.ToSNARL.toBindingSet(theQueryRequest.getBindings())).
										 setLimit(theQueryRequest.getLimit()).
										 setOffset(theQueryRequest.getOffset());

		if (theQueryRequest.hasDataset()) {
			Dataset aDataset = theQueryRequest.getDataset();
			aBuilder.setDataset(encodeDataset(aDataset));
		}

		return aBuilder.build();
	}

	/**
	 * Graph URIs are written as strings through toString; at most one insert graph is written, and
	 * only when the default insert graph is not null.
	 */
	private static BARC.Dataset encodeDataset(Dataset theDataset) {
		BARC.Dataset.Builder aBuilder = BARC.Dataset.newBuilder().
										addAllDefaultGraphs(Iterables.transform(theDataset.getDefaultGraphs(), Functions.toStringFunction())).
										addAllNamedGraphs(Iterables.transform(theDataset.getNamedGraphs(),     Functions.toStringFunction())).
										addAllRemoveGraphs(Iterables.transform(theDataset.getDefaultRemoveGraphs(), Functions.toStringFunction()));

		if (theDataset.getDefaultInsertGraph() != null) {
			aBuilder.addInsertGraphs(theDataset.getDefaultInsertGraph().stringValue());
		}
						  
		return aBuilder.build();
	}

	/**
	 * The config string is empty when the export's flag for it is off. It is DEFAULT when the
	 * config is the exporter's default instance, compared by reference, and otherwise it is the
	 * config's toString. decodeExport reverses this mapping.
	 */
	private SNARL.Export encodeExport(ExportCall theExportCall) {
		return SNARL.Export.newBuilder().
								  setContexts(Cores.toStringList(Collections2.transform(theExportCall.getContexts(), Functions.toStringFunction()))).
								  setFormat(theExportCall.getFormat().getName()).
								  setServer(theExportCall.isServerSide()).
								  setObfuscate(theExportCall.isObfuscate()).
								  setObfConfig(!theExportCall.isObfuscate() ? "" : theExportCall.getObfConfig() == Exporter.DEFAULT_OBFUSCATION ? "DEFAULT" : theExportCall.getObfConfig().toString()).
								  build();
	}
	
	/**
	 * Missing optional boolean fields read as false. The config becomes null when the flag is off
	 * or the string is DEFAULT, and otherwise becomes a File named by the string. Context strings
	 * become URIs through Values.TO_URI in a lazy Collections2 view.
	 */
	private ExportCall decodeExport(SNARL.Export theExport) {
		boolean aObfuscate = theExport.hasObfuscate() && theExport.getObfuscate();
		return new ExportCall(Collections2.transform(theExport.getContexts().getStringsList(), Values.TO_URI),
							  RDFCompressedFormat.valueOf(theExport.getFormat()),
							  theExport.hasServer() && theExport.getServer(),
							  aObfuscate,
							  aObfuscate && theExport.getObfConfig() != null ? "DEFAULT".equals(theExport.getObfConfig()) ? null : new File(theExport.getObfConfig()) : null);
	}

	@Override
	public Message<SPECMessageContext, ?> decode(final Protocol.BigPacket thePacket, final MessageStreamGroupHandler theGroup) throws DecodingException {
		Message<SPECMessageContext, ?> aMessage = null;

		try {
			// The context is decoded before any payload is read; an IOException from any step
			// below is wrapped in DecodingException.
			SPECMessageContext aContext = SNARLConnectionContextCodec.decode(thePacket.getContext());

			// Primitive packets are converted by the shared BigPacketPayloadDecoders, so
			// encodePrimitive has no mirror in this class.
			if (PrimitiveTypes.VALUE_RANGE.contains(thePacket.getType())) {
				aMessage = Message.create(Cores.uuid(thePacket.getId()), mMessageTypeDecoder.decode(thePacket.getMessageType()), getType(thePacket), aContext, BigPacketPayloadDecoders.toObject(thePacket));
			}
			else {
				switch(thePacket.getType()) {
					case 100:
					case 102:
					case 103:
					case 104:
					case 106:
					case 109:
						aMessage = Message.create(Cores.uuid(thePacket.getId()), mMessageTypeDecoder.decode(thePacket.getMessageType()), getType(thePacket), aContext);
						break;

					case 101:
					case 111:
						aMessage = Message.create(Cores.uuid(thePacket.getId()), mMessageTypeDecoder.decode(thePacket.getMessageType()), getType(thePacket), aContext, decodeQueryRequest((BARC.QueryRequest) PacketUtils.decode(thePacket, BARC.QueryRequest.PARSER)));
						break;

					case 105:
						// An empty payload means the encoder was given a null Long, so the message
						// object becomes null rather than a default 0.
						Protocol.LongMessage aMsg = thePacket.getPayload().isEmpty() ? null : (Protocol.LongMessage) PacketUtils.decode(thePacket, Protocol.LongMessage.PARSER);
						aMessage = Message.create(Cores.uuid(thePacket.getId()), mMessageTypeDecoder.decode(thePacket.getMessageType()), getType(thePacket), aContext, aMsg == null ? null : aMsg.getValue());
						break;

					case 107:
					case 108:
						// changeToSource looks at the packet's datatype to choose between a file
						// reference and streamed statements.
						aMessage = Message.create(Cores.uuid(thePacket.getId()), mMessageTypeDecoder.decode(thePacket.getMessageType()), getType(thePacket), aContext, changeToSource(thePacket));
						break;
					case 110:
						aMessage = Message.create(Cores.uuid(thePacket.getId()), mMessageTypeDecoder.decode(thePacket.getMessageType()), getType(thePacket), aContext, Converters.ToSesame.toResource((BARC.Resource) PacketUtils.decode(thePacket, BARC.Resource.PARSER)));
						break;
					case 112:
						// Unlike the other cases, the message type is fixed to Export instead of
						// being decoded from the packet.
						aMessage = Message.create(Cores.uuid(thePacket.getId()), SPECMessageTypes.Export, getType(thePacket), aContext, decodeExport((SNARL.Export) PacketUtils.decode(thePacket, SNARL.Export.PARSER)));
						break;
					default:
						// Type numbers outside the handled codes fail rather than yielding a
						// message without a payload.
						throw DecodingException.unknownDatatype(thePacket.getType());
				}
			}

		}
		catch(IOException e) {
			throw new DecodingException(e);
		}

		return aMessage;
	}
	
	/**
	 * The dataset is decoded even when the request carries none: the absent field reads as
	 * protobuf's empty default instance, and decodeDataset then returns NO_DATASET when
	 * Datasets.isEmpty holds.
	 */
	public static QueryRequest decodeQueryRequest(BARC.QueryRequest theRequest) {
		return QueryRequest.newBuilder().
										query(theRequest.getQuery()).
										base(theRequest.getBaseURI()).
										bindings(Converters.ToSesame.toBindingSet(theRequest.getBindings())).
										limit(theRequest.getLimit()).
										offset(theRequest.getOffset()).
										dataset(decodeDataset(theRequest.getDataset())).
										build();
	}

	private static Dataset decodeDataset(BARC.Dataset theDataset) {
		ImmutableDataset.ImmutableDatasetBuilder aBuilder = ImmutableDataset.builder();

		// Only the first insert graph is kept, which matches encodeDataset writing at most one;
		// with none, the insert graph is null.
		aBuilder.defaultGraphs(Iterables.transform(theDataset.getDefaultGraphsList(), Values.TO_URI)).
				        namedGraphs(Iterables.transform(theDataset.getNamedGraphsList(),   Values.TO_URI)).
				        removeGraphs(Iterables.transform(theDataset.getRemoveGraphsList(), Values.TO_URI)).
				        insertGraph(Iterables.getFirst(Iterables.transform(theDataset.getInsertGraphsList(), Values.TO_URI), null));

		ImmutableDataset aDataset = aBuilder.build();
		// An empty result is replaced by the NO_DATASET constant, so a request without a dataset
		// does not decode to an empty ImmutableDataset.
		return Datasets.isEmpty(aDataset) ? Datasets.NO_DATASET : aDataset;
	}

	/**
	 * Get the data type of the packet
	 *
	 * @param thePacket    the packet
	 *
	 * @return the datatype
	 */
	public static Datatype getType(final Protocol.BigPacket thePacket) {
		// Ranges are checked in the order primitive, RDF, then SPEC; any number outside the first
		// two goes to SPECMessageTypes.valueOf, whose handling of unknown numbers decides the
		// outcome.
		if (PrimitiveTypes.VALUE_RANGE.contains(thePacket.getType())) {
			return PrimitiveTypes.valueOf(thePacket.getType());
		}
		else if (RDFTypes.VALUE_RANGE.contains(thePacket.getType())) {
			return RDFTypes.valueOf(thePacket.getType());
		}
		else {
			return SPECMessageTypes.valueOf(thePacket.getType());
		}
	}
	
	/**
	 * Extract the change payload from the message
	 *
	 * @param theChange    the packet holding the change
	 *
	 * @return the streaming change payload
	 */
	private StatementSource changeToSource(Protocol.BigPacket theChange) throws IOException {
		// A file reference is rebuilt as a reusable stream source over the named file and context,
		// with its MIME format wrapped in a compressed format when a compression name is present;
		// any other datatype treats the raw payload as protobuf-encoded statements.
		if (getType(theChange) == RDFTypes.FileReference) {
			BARC.RDFFileReference aRef = PacketUtils.decode(theChange, BARC.RDFFileReference.PARSER);

			RDFFormat aFormat = RDFFormat.forMIMEType(aRef.getFormat());
			if (aRef.hasCompression()) {
				aFormat = new RDFCompressedFormat(aFormat, RDFCompressedFormat.Compression.valueOf(aRef.getCompression()));
			}
			return StreamStatementSources.reusable().create(aFormat, new File(aRef.getName()), Converters.ToSesame.toResource(aRef.getContext()));
		}
		else {
			return new ProtobufStatementSource(theChange.getPayload());
		}
	}

	/**
	 * A null value produces no payload message, and decode's case 105 maps an empty payload back
	 * to null.
	 */
	private Protocol.LongMessage toLongMessage(Long theLong) {
		if (theLong != null) {
			return Protocol.LongMessage.newBuilder().setValue(theLong).build();
		}
		else {
			return null;
		}
	}
}
