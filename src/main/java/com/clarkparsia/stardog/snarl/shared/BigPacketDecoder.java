/*
 * Netty upstream handler that turns each incoming SNARL.BigPacket into a LocalPacket and fires it
 * up the pipeline, or, for streamed results, offers the packet's decoded payload to a per-id
 * MessageStream held in the shared MessageStreamGroup. The first SELECT_RESULT or graph-result
 * packet opens that stream and fires a LocalPacket wrapping a streaming iteration over it. Later
 * TUPLES and graph-result packets are only delivered and fire nothing. DICTIONARY packets wait in
 * pendingPackets until a stream exists, or are merged into the URI map of a COMPRESSED_GRAPH.
 * Failures inside the switch are rethrown as IdAwareException carrying the packet id, and a
 * dropped or closed channel closes the whole stream group.
 */
package com.clarkparsia.stardog.snarl.shared;

import com.clarkparsia.stardog.sesame.BooleanQueryResultImpl;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.rdf.StatementSource;
import com.clarkparsia.stardog.sesame.IterationAsGraphQueryResult;
import com.clarkparsia.stardog.sesame.IterationAsTupleQueryResult;
import com.clarkparsia.stardog.snarl.server.SNARL;
import com.clarkparsia.stardog.snarl.server.SNARL.AskResult;
import com.clarkparsia.stardog.snarl.server.SNARL.BigPacket;
import com.clarkparsia.stardog.snarl.server.SNARL.Graph;
import com.clarkparsia.stardog.snarl.server.SNARL.QueryRequest;
import com.clarkparsia.stardog.snarl.server.SNARL.Resource;
import static com.clarkparsia.stardog.snarl.shared.Converters.ToJava;
import static com.clarkparsia.stardog.snarl.shared.Converters.ToSesame;
import com.clarkparsia.stardog.snarl.shared.CoreProtocol.BoolMessage;
import com.clarkparsia.stardog.snarl.shared.CoreProtocol.IntegerMessage;
import com.clarkparsia.stardog.snarl.shared.CoreProtocol.LongMessage;
import com.clarkparsia.stardog.snarl.shared.CoreProtocol.StringMessage;
import com.clarkparsia.stardog.snarl.shared.io.rdf.ProtobufStatementSource;
import com.clarkparsia.stardog.snarl.shared.message.AbstractMessageStream;
import com.clarkparsia.stardog.snarl.shared.message.MessageStream;
import com.clarkparsia.stardog.spi.OptionalConstructorParam;
import com.google.common.base.Throwables;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Decodes incoming {@link SNARL.BigPacket} messages into {@link LocalPacket} instances.</p>
 *
 */
public final class BigPacketDecoder extends SimpleChannelUpstreamHandler implements PacketType {

	private static final Logger logger = LoggerFactory.getLogger( BigPacketDecoder.class );

	/**
	 * Used only by deliver, to turn each BigPacket into the value offered to a MessageStream.
	 */
	private final SNARLPayloadDecoder payloadDecoder = new SNARLPayloadDecoder();
	/**
	 * Holds DICTIONARY packets whose stream is not open yet. They are drained by deliver, or merged by
	 * the COMPRESSED_GRAPH case. HashMultimap keeps no arrival order and stores equal packets only once.
	 */
	private final Multimap<UUID, SNARL.BigPacket> pendingPackets = HashMultimap.create();
	/**
	 * Consulted only for types the switch does not handle. It is a HashSet, so when several
	 * transformers accept a type, which one is tried first is not defined.
	 */
	private final Set<PacketTransformer> transformers = Sets.newHashSet();
	/**
	 * Maps request ids to open MessageStreams. Every streamed result type depends on it, and
	 * deliver fails for any id that has no stream here.
	 */
	private final MessageStreamGroup streamGroup;
	
	@Inject
	public BigPacketDecoder(MessageStreamGroup streamGroup, OptionalConstructorParam<Set<PacketTransformer>> optionalTransformers) {
		this.streamGroup = streamGroup;
		// With no transformers supplied the set stays empty, so every unhandled type becomes an
		// UnsupportedOperationException packet.
		transformers.addAll(optionalTransformers.or(Collections.<PacketTransformer>emptySet()));
	}

	@Override
	public void messageReceived(final ChannelHandlerContext channelHandlerContext, final MessageEvent messageEvent) throws Exception {
		// The cast is outside the try, so a non-BigPacket message escapes as a ClassCastException
		// rather than an IdAwareException.
		final SNARL.BigPacket message = (SNARL.BigPacket)messageEvent.getMessage();
		
		try {
			LocalPacket packet = null;
			switch (message.getType()) {
				case ERROR: {
					final UUID id = ToJava.uuid(message.getId());
					// With no open stream the error goes upstream as an exception packet. With an
					// open stream it is attached to the stream, so whoever reads that stream sees
					// it.
					if(!streamGroup.containsStream(id)) {
						packet = LocalPacket.create(id, PacketUtils.toException(message) );
					}
					else {
						deliver(id,message); // we will deliver the error and not return a packet
						return;
					}

					break;
				}
				case CONNECTION_CONTEXT:
				case BEGIN_TX:
				case ROLLBACK_TX:
				case COMMIT_TX:
				case AUTH_REQUEST:
				case REMOVE_ALL:
					// These types carry only id, type and context, with no payload to decode.
					packet = LocalPacket.create(ToJava.uuid(message.getId()), message.getType(), message.getContext());
					break;
				
				case QUERY_REQUEST:
				case EXPLAIN_QUERY:
					packet = LocalPacket.create(ToJava.uuid(message.getId()), message.getType(), message.getContext(), PacketUtils.decode(message, QueryRequest.getDefaultInstance()));
					break;
				case ASK_RESULT:
					AskResult ask = PacketUtils.decode(message, AskResult.getDefaultInstance());
					packet = LocalPacket.create(ToJava.uuid(message.getId()), message.getType(), message.getContext(), new BooleanQueryResultImpl(ask.getResult()));
					break;
				
				case SELECT_RESULT: {
					final UUID id = ToJava.uuid(message.getId());
					// The stream must be opened before deliver, because deliver throws for an
					// unknown id. The first packet's rows are then already queued when the
					// iteration is built over the stream.
					final MessageStream stream = streamGroup.openStream(id);
					deliver(id, message);
					
					StreamingBindingSetIteration src = new StreamingBindingSetIteration(stream);
					IterationAsTupleQueryResult result = new IterationAsTupleQueryResult(src);
					packet = LocalPacket.create(id,message.getType(), message.getContext(), result);
					break;
				}
				case TUPLES:
				case COMPRESSED_TUPLES: {
					// Continuation packets need a stream opened earlier by SELECT_RESULT.
					// Otherwise deliver throws, and the catch below wraps that failure with the
					// packet id.
					deliver(ToJava.uuid(message.getId()),message);
					return; // we're done here
				}
				case GRAPH_RESULT:
				case COMPRESSED_GRAPH_RESULT: {
					final UUID id = ToJava.uuid(message.getId());
					// A graph result for an id that already has a stream is a continuation. Only
					// the first packet opens the stream and fires a query result.
					if(streamGroup.containsStream(id)) {
						deliver(id, message);
						return;
					}
					final MessageStream stream = streamGroup.openStream(id);
					deliver(id,message);
					StreamingStatementIteration src = new StreamingStatementIteration(stream);
					IterationAsGraphQueryResult result = new IterationAsGraphQueryResult(src);
					packet = LocalPacket.create(id,message.getType(), message.getContext(), result);
					break;
				}
				case DICTIONARY: {
					// buffer the packet until a stream for its id is open, otherwise deliver it now
					bufferOrDeliver(message);
					return;
				}
				case LONG:
				case SIZE:
					// An empty payload is read as "no value" and yields a null Long instead of a
					// decoded zero.
					final LongMessage lm = message.getPayload().isEmpty() ? null : PacketUtils.decode(message,LongMessage.getDefaultInstance());
					packet = LocalPacket.create(ToJava.uuid(message.getId()), message.getType(), message.getContext(),
					                            lm == null ? null : lm.getValue());
					break;
				case ADD:
				case REMOVE: {
					packet = LocalPacket.create(ToJava.uuid(message.getId()), message.getType(), message.getContext(), decodeStatements(message));
					break;
				}
				case REMOVE_CONTEXT: {
					packet = 
							LocalPacket.create(ToJava.uuid(message.getId()), 
								message.getType(),
								message.getContext(), 				                           
								ToSesame.toResource((Resource) PacketUtils.decode(message, Resource.getDefaultInstance())) );
					break;
				}
				case BOOL: {
					BoolMessage bm = PacketUtils.decode(message,BoolMessage.getDefaultInstance());
					packet =
						LocalPacket.create(ToJava.uuid(message.getId()),
							message.getType(),
							message.getContext(),
							bm.getValue() );
					
					break;
				}
				case STRING: {
					StringMessage sm = PacketUtils.decode(message,StringMessage.getDefaultInstance());
					packet =
						LocalPacket.create(ToJava.uuid(message.getId()),
							message.getType(),
							message.getContext(),
							sm.getValue() );
					break;
				}
				case INTEGER: {
					IntegerMessage im = PacketUtils.decode(message,IntegerMessage.getDefaultInstance());
					packet = 
						LocalPacket.create(ToJava.uuid(message.getId()), message.getType(), message.getContext(), im.getValue() );
					break;
				}
				case GRAPH: {
					final Graph g = PacketUtils.decode(message, Graph.getDefaultInstance());
					packet =
						LocalPacket.create(ToJava.uuid(message.getId()),
							message.getType(),
							message.getContext(),
							ToSesame.toGraph(g) );

					break;
				}
				case COMPRESSED_GRAPH: {
					final UUID id = ToJava.uuid(message.getId());
					
					// Merges every buffered DICTIONARY map for this id. removeAll returns an empty
					// collection when none were buffered, leaving the map empty.
					final Collection<SNARL.BigPacket> pps = pendingPackets.removeAll(id);
					final Map<Integer,String> uris = Maps.newHashMap();
					
					// putAll lets a later map overwrite an earlier one on equal keys. Since the
					// multimap keeps no order, which entry survives a key conflict is not fixed.
					for(final SNARL.BigPacket p : pps) {
						CoreProtocol.IntStringMap intStringMap = PacketUtils.decode(p, CoreProtocol.IntStringMap.getDefaultInstance());
						uris.putAll(ToJava.toIntStringMap(intStringMap));
					}
					
					// now we can create the actual payload
					packet = LocalPacket.create(id, 
					                            message.getType(), 
					                            message.getContext(),
					                            ToSesame.toGraph(
					                            	(SNARL.CompressedGraph) PacketUtils.decode(message, SNARL.CompressedGraph.getDefaultInstance()),uris)
					                            );
					break;
				}
				default: {
					boolean supported = false;
					// The first transformer that accepts the type decodes it. A null result means
					// it did its own delivery through the stream group, so nothing is fired.
					for(final PacketTransformer t : transformers) {
						if(t.canTransform(message.getType())) {
							supported = true;
							packet = t.decode(message, streamGroup);
							if(packet == null) {
								return; // transform is responsible for all delivery here (this response is ignored)
							}
							break;
						}
					}

					// An unclaimed type is fired upstream as an exception packet tagged with the
					// id, not thrown.
					if(!supported) {
						packet =
							LocalPacket.create(ToJava.uuid(message.getId()),
					                            new UnsupportedOperationException("Unknown or unsupported packet type: " + message.getType())
					                            );
					}
					break;
				}
			}
			
			// Guard for any path that leaves packet unset, so a null is never fired upstream.
			if(packet == null)  { // this is an error
				throw new IdAwareException(ToJava.uuid(message.getId()),
					new UnsupportedOperationException("Unknown or unsupported packet type: " + message.getType()));
			}
			Channels.fireMessageReceived(channelHandlerContext,packet,messageEvent.getRemoteAddress());
		} 
		catch(Throwable t) {
			// Every Throwable, Errors included, is rethrown tagged with the packet id so later
			// handlers can tie the failure to its request.
			throw new IdAwareException(ToJava.uuid(message.getId()),t);
		}
	}

	/**
	 * Sends a DICTIONARY packet to its stream if one is open, otherwise parks it until deliver or
	 * COMPRESSED_GRAPH collects it by id.
	 */
	private void bufferOrDeliver(final SNARL.BigPacket proto) throws StardogException {
		final UUID id = ToJava.uuid(proto.getId());
		if(streamGroup.containsStream(id)) {
			deliver(id, proto);
		}
		else {
			pendingPackets.put(id, proto);
		}
	}

	@Override
	public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		// Closes the whole stream group when the connection drops. channelClosed does the same, so
		// both events for one channel reach close.
		streamGroup.close();
	}

	@Override
	public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		streamGroup.close();
	}

	/**
	 * Offers a packet to its id's stream. Any buffered packets for that id are drained first, so
	 * dictionary data is queued ahead of the payload that needs it. For example, a buffered
	 * DICTIONARY without end-of-sequence followed by a TUPLES packet with it gives two offers, and
	 * then the stream is closed.
	 */
	private void deliver(final UUID id, final BigPacket proto) throws StardogException {
		final MessageStream ms = streamGroup.getStream(id);
		if(ms == null) {
			throw new StardogException("Mismatched payload, ID is unknown");
		}
		
		boolean isEOS = proto.getEndOfSequence();
    	if(pendingPackets.containsKey(id)) {
    		Collection<SNARL.BigPacket> packets = pendingPackets.removeAll(id);
    		for(final SNARL.BigPacket pp : packets) {
	    		ms.offer(payloadDecoder.decode(pp));
	    		// Any drained packet marked end-of-sequence also ends the stream, even if the
	    		// current packet does not.
	    		isEOS = isEOS || pp.getEndOfSequence();
    		}
    	}
    	if(proto.getType() == ERROR) {
    		final Exception ex = PacketUtils.toException(proto);

    		// The exception can be attached only to an AbstractMessageStream. For any other stream
    		// it is thrown instead: a StardogException as is, anything else wrapped in one.
    		if (!(ms instanceof AbstractMessageStream) ){
    			Throwables.propagateIfInstanceOf(ex, StardogException.class);
    			throw new StardogException(ex);   			
    		}
    		
    		((AbstractMessageStream)ms).setException(ex);
    	}
    	else {
    		ms.offer(payloadDecoder.decode(proto));
    	}

    	// The stream is closed only after its last payload or error has been handed over.
    	if(isEOS) {
    		streamGroup.closeStream(id);
    	}
	}
	
	/**
	 * Wraps the raw protobuf payload of an ADD or REMOVE packet as a StatementSource.
	 */
	private StatementSource decodeStatements(final SNARL.BigPacket message) throws StardogException {
		return new ProtobufStatementSource(message.getPayload());
	}
}
