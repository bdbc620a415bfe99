/*
 * Netty downstream handler that turns each outgoing LocalPacket into SNARL.BigPacket writes.
 * Single-value types build one proto in the switch, and a single Channels.write sends it with the
 * event's future and remote address. TUPLES, GRAPH_RESULT, ADD and REMOVE instead stream their
 * content through a DownstreamChannelProtobufWriter bound to the same context and event, close
 * their source in a finally, and return before that final write. Other types go to a matching
 * PacketTransformer or, if none accepts them, become an error packet sent to the peer. Exceptions
 * are rethrown as IdAwareException carrying the message id.
 */
package com.clarkparsia.stardog.snarl.shared;

import com.clarkparsia.common.iterations.Iterations;
import com.clarkparsia.openrdf.query.BooleanQueryResult;
import com.clarkparsia.openrdf.util.AdunaIterations;
import com.clarkparsia.stardog.rdf.StatementIteration;
import com.clarkparsia.stardog.rdf.StatementSource;
import com.clarkparsia.stardog.snarl.server.SNARL;
import com.clarkparsia.stardog.snarl.server.SNARL.AskResult;
import com.clarkparsia.stardog.snarl.server.SNARL.QueryRequest;
import static com.clarkparsia.stardog.snarl.shared.Converters.ToJava;
import static com.clarkparsia.stardog.snarl.shared.Converters.ToSNARL;
import com.clarkparsia.stardog.snarl.shared.CoreProtocol.BoolMessage;
import com.clarkparsia.stardog.snarl.shared.CoreProtocol.IntegerMessage;
import com.clarkparsia.stardog.snarl.shared.CoreProtocol.LongMessage;
import com.clarkparsia.stardog.snarl.shared.CoreProtocol.StringMessage;
import com.clarkparsia.stardog.snarl.shared.io.impl.DownstreamChannelProtobufWriter;
import com.clarkparsia.stardog.snarl.shared.io.rdf.ProtobufRDFWriter;
import com.clarkparsia.stardog.snarl.shared.io.resultio.ProtobufTupleQueryResultWriter;
import com.clarkparsia.stardog.spi.OptionalConstructorParam;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import info.aduna.iteration.CloseableIteration;

import java.util.Collections;
import java.util.Set;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelDownstreamHandler;
import org.openrdf.model.Graph;
import org.openrdf.model.Resource;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.resultio.TupleQueryResultWriter;
import org.openrdf.rio.RDFWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Encodes outgoing {@link LocalPacket} instances into {@link SNARL.BigPacket} messages.</p>
 *
 */
public final class BigPacketEncoder extends SimpleChannelDownstreamHandler implements PacketType {

	private static final Logger logger = LoggerFactory.getLogger( BigPacketEncoder.class );
	
	/**
	 * Used only by the default case. The first transformer in HashSet iteration order that accepts
	 * a type handles it.
	 */
	private final Set<PacketTransformer> transformers = Sets.newHashSet();
	
	@Inject
	public BigPacketEncoder(OptionalConstructorParam<Set<PacketTransformer>> optionalTransformers) {
		transformers.addAll(optionalTransformers.or(Collections.<PacketTransformer>emptySet()));
	}
	
	@Override 
	public void writeRequested(ChannelHandlerContext channelHandlerContext, MessageEvent e) throws Exception {		
		MessageEvent messageEvent = e;
		// The cast is outside the try, so a wrong message class is not wrapped in
		// IdAwareException.
		final LocalPacket message = (LocalPacket)messageEvent.getMessage();
		try {
			SNARL.BigPacket proto = null;
			boolean handled = false;
			
			switch (message.getType()) {
				// just send back the server error, let it be thrown on other side
				case ERROR: {
					// The exception travels as an error command, and the decoder's ERROR case
					// rebuilds it with PacketUtils.toException.
					proto = PacketUtils.throwableToErrorCommand(ToJava.uid(message.getId()), message.getException());
					break;
				}
				 
				/* no payload messages */
				case CONNECTION_CONTEXT:
				case BEGIN_TX:
				case ROLLBACK_TX:
				case COMMIT_TX:
				case AUTH_REQUEST:
				case REMOVE_ALL:
					proto = PacketUtils.packet(ToJava.uid(message.getId()), message.getType(), message.getContext() );
					break;
				
				case QUERY_REQUEST:
				case EXPLAIN_QUERY:
					proto = PacketUtils.packet(ToJava.uid(message.getId()), message.getType(), message.getContext(), (QueryRequest)message.getObject());
					break;
				case ASK_RESULT: {
					AskResult boolResult = null;
					// Only the first value of the boolean result is read. The finally closes the
					// iteration even if next() throws, which relies on the result also being a
					// CloseableIteration.
					final BooleanQueryResult res = (BooleanQueryResult)message.getObject();
					try {
						boolResult = AskResult.newBuilder().setResult(res.next()).build();
						proto = PacketUtils.packet(ToJava.uid(message.getId()), message.getType(), message.getContext(), boolResult);
					}
					finally {
						AdunaIterations.closeQuietly((CloseableIteration) res);
					}
					break;
				}
				case TUPLES: {
					final TupleQueryResult tqr = (TupleQueryResult)message.getObject();
					// This writer emits packets itself through the channel, which is why this case
					// returns instead of reaching the final write.
					final TupleQueryResultWriter writer =
							new ProtobufTupleQueryResultWriter(new DownstreamChannelProtobufWriter(channelHandlerContext,messageEvent),
							                                   ToJava.uid(message.getId())
							                                   );
					try {
						writer.startQueryResult(tqr.getBindingNames());
						while(tqr.hasNext()) {
							writer.handleSolution(tqr.next());
						}
						writer.endQueryResult();
					}
					finally {
						// Closing in finally releases the result even when writing a solution
						// fails midway.
						tqr.close();
					}
					return;
				}
				case GRAPH_RESULT: {
					final GraphQueryResult stmts = (GraphQueryResult)message.getObject();
					
					try {
						// The factory is built with type GRAPH_RESULT and a null context, unlike
						// ADD and REMOVE, which pass the message's own type and context.
						final RDFWriter writer =
							new ProtobufRDFWriter(new DownstreamChannelProtobufWriter(channelHandlerContext,
							                                                          messageEvent),
							                      SNARL.Graph.getDefaultInstance(),
							                      1,
							                      new DefaultBigPacketFactory(ToJava.uid(message.getId()), GRAPH_RESULT, null));
						writer.startRDF();
						while(stmts.hasNext()) {
							writer.handleStatement(stmts.next());
						}
						
						writer.endRDF();						
					}
					finally {
						stmts.close();
					}
					return;
				}

				case ADD:
				case REMOVE: {
					final StatementSource stmts = (StatementSource)message.getObject();
					final CoreProtocol.UID id = ToJava.uid(message.getId());

					// The writer is created before statements() is called, so a failure there
					// still reaches the finally that closes the source.
					final RDFWriter writer =
								new ProtobufRDFWriter(new DownstreamChannelProtobufWriter(channelHandlerContext,
								                                                          messageEvent),
								                      SNARL.Graph.getDefaultInstance(),
								                      1,
								                      new DefaultBigPacketFactory(id, message.getType(), message.getContext())
								                     );
					StatementIteration stmtIt = null;
					try {
						stmtIt = stmts.statements();					
						writer.startRDF();
						while(stmtIt.hasNext()) {
							writer.handleStatement(stmtIt.next());
						}
						writer.endRDF();
					} finally {
						// The iteration may still be null if statements() threw, and it is closed
						// quietly. A failure to close the source is only logged, so it cannot
						// replace an exception already raised in the try.
						Iterations.closeQuietly(stmtIt);
						
						try {
							stmts.close();
						} 
						catch (Exception e1) {
							logger.error("There was an error while trying to close the statement source for a change request to the server", e1);
						}
					}
					
					return;
				}
				
				case LONG:
				case SIZE: {				
					// A null Long gives a null LongMessage. On the decoding side an empty LONG or
					// SIZE payload turns back into null.
					proto = PacketUtils.packet(ToJava.uid(message.getId()), message.getType(), message.getContext(),
					                           toLongMessage((Long)message.getObject()));
					break;
				}
				
				case BOOL: {
					proto = PacketUtils.packet(ToJava.uid(message.getId()), message.getType(), message.getContext(),
					                           BoolMessage.newBuilder().setValue((Boolean)message.getObject()).build());
					break;
				}
				case STRING: {
					proto = PacketUtils.packet(ToJava.uid(message.getId()), message.getType(), message.getContext(),
					                           StringMessage.newBuilder().setValue((String)message.getObject()).build());
					break;
				}
				case INTEGER: {
					proto = PacketUtils.packet(ToJava.uid(message.getId()), message.getType(), message.getContext(),
					                           IntegerMessage.newBuilder().setValue((Integer)message.getObject()).build());
					break;
				}
				case REMOVE_CONTEXT: {
					proto = 
							PacketUtils.packet(ToJava.uid(message.getId()), 
									message.getType(), 
									message.getContext(),
									ToSNARL.toResource((Resource)message.getObject()));
					break;
				}
				case GRAPH: {
					proto = 
							PacketUtils.packet(ToJava.uid(message.getId()), 
									message.getType(), 
									message.getContext(),
									ToSNARL.toGraph((Graph)message.getObject()));
					break;
				}
				default: {
					// A null proto means the transformer has already written its output through
					// the supplied writer, so nothing more is sent.
					for(final PacketTransformer t : transformers) {
						if(t.canTransform(message.getType())) {
							proto = t.encode(message, new DownstreamChannelProtobufWriter(channelHandlerContext,messageEvent));
							if(proto == null) {
								return;
							}
							handled = true;
							break;
						}
					}
					
					// An unclaimed type is answered with an error packet to the peer instead of
					// failing the write locally.
					if(!handled) {
						proto = 
							PacketUtils.throwableToErrorCommand(ToJava.uid(message.getId()), 
					                                                    new UnsupportedOperationException("Unknown or unsupported message type: " + message.getType())
							                                            );
					}
					break;
				}
			}
			
			// The single write for every case that built a proto reuses the original event's
			// future, so the caller's write completion follows this packet.
			Channels.write(channelHandlerContext,messageEvent.getFuture(), proto,messageEvent.getRemoteAddress());
		} 
		catch(Exception t) {
			// Only Exceptions are wrapped here. Errors propagate unchanged, unlike the decoder,
			// which wraps any Throwable.
			throw new IdAwareException(message.getId(),t);
		}
	}
	
	/**
	 * Returns null for a null value instead of failing on unboxing.
	 */
	private LongMessage toLongMessage(Long l) {
		if(l != null)
			return LongMessage.newBuilder().setValue(l).build();					
		return null;
	}
	
}
