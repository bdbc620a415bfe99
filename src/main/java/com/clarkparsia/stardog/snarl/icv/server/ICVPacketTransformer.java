/*
 * Converts ICV packets between the in-memory LocalPacket form and the wire BigPacket form, for the
 * types in ICVPacketType.RANGE. Encoding statement-carrying types (ADD, REMOVE, GET) streams the
 * statements through a ProtobufRDFWriter, while request and result types become a single protobuf
 * payload. Decoding collects streamed graph chunks in a MessageStreamGroup keyed by the packet
 * UUID. The first chunk for a UUID opens a stream and yields a LocalPacket whose statement source
 * reads that stream lazily; later chunks only feed the stream, and decode returns null for them.
 */
package com.clarkparsia.stardog.snarl.icv.server;

import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.common.iterations.Iterations;
import com.clarkparsia.stardog.ContextSets;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.icv.Constraint;
import com.clarkparsia.stardog.icv.ConstraintViolation;
import com.clarkparsia.stardog.icv.ICV;
import com.clarkparsia.stardog.rdf.StatementIteration;
import com.clarkparsia.stardog.rdf.StatementSource;
import com.clarkparsia.stardog.rdf.StatementSources;
import com.clarkparsia.stardog.snarl.icv.shared.ICVPacketType;
import com.clarkparsia.stardog.snarl.icv.shared.ICVSNARL;
import com.clarkparsia.stardog.snarl.server.SNARL;
import com.clarkparsia.stardog.snarl.shared.Converters;
import com.clarkparsia.stardog.snarl.shared.CoreProtocol;
import com.clarkparsia.stardog.snarl.shared.DefaultBigPacketFactory;
import com.clarkparsia.stardog.snarl.shared.LocalPacket;
import com.clarkparsia.stardog.snarl.shared.MessageStreamGroup;
import com.clarkparsia.stardog.snarl.shared.PacketTransformer;
import com.clarkparsia.stardog.snarl.shared.PacketUtils;
import com.clarkparsia.stardog.snarl.shared.StreamingStatementIteration;
import com.clarkparsia.stardog.snarl.shared.io.ProtobufWriter;
import com.clarkparsia.stardog.snarl.shared.io.rdf.ProtobufRDFWriter;
import com.clarkparsia.stardog.snarl.shared.message.MessageStream;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.inject.Inject;

import java.util.Collections;
import java.util.UUID;

import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.query.BindingSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ICVPacketTransformer implements PacketTransformer {
	private static final Logger logger = LoggerFactory.getLogger(ICVPacketTransformer.class);

	/**
	 * Shared across decode calls, this group keeps each multi-packet statement upload together
	 * under its packet UUID until end of sequence closes it.
	 */
	private final MessageStreamGroup streamGroup;

	@Inject
	ICVPacketTransformer(final MessageStreamGroup theStreamGroup) {
		streamGroup = theStreamGroup;
	}

	@Override
	public boolean canTransform(final int theType) {
		return ICVPacketType.RANGE.contains(theType);
	}

	@Override
	public SNARL.BigPacket encode(final LocalPacket thePacket, final ProtobufWriter theWriter) throws Exception {
		switch (thePacket.getType()) {
			case ICVPacketType.CLEAR: {
				// CLEAR has no payload, so only the id, type and context are sent.
				return PacketUtils.packet(Converters.ToJava.uid(thePacket.getId()), thePacket.getType(), thePacket.getContext());
			}
			case ICVPacketType.ADD:
			case ICVPacketType.REMOVE:
			case ICVPacketType.GET: {
				StatementSource aSource = (StatementSource) thePacket.getObject();

				CoreProtocol.UID aUID = Converters.ToJava.uid(thePacket.getId());

				// When no statement source is attached, such as a bare GET request, a header-only
				// packet is sent, and decode then sees a null graph.
				if (aSource == null) {
					return PacketUtils.packet(aUID, thePacket.getType(), thePacket.getContext());
				}

				// The packet factory stamps every chunk the writer emits with this packet's id,
				// type and context, which lets the receiver group the chunks under one UUID.
				ProtobufRDFWriter aWriter = new ProtobufRDFWriter(theWriter, SNARL.Graph.getDefaultInstance(), 1, new DefaultBigPacketFactory(aUID, thePacket.getType(), thePacket.getContext()));

				StatementIteration aStmts = null;

				try {
					aStmts = aSource.statements();

					aWriter.startRDF();

					while (aStmts.hasNext()) {
						aWriter.handleStatement((Statement) aStmts.next());
					}

					aWriter.endRDF();
				}
				finally {
					// Both the iteration and the source are closed even if writing fails. A
					// failure while closing the source is only logged, so it cannot hide an
					// exception thrown by the write.
					Iterations.closeQuietly(aStmts);

					try {
						aSource.close();
					}
					catch (Exception e) {
						logger.error("There was an error while trying to close the statement source for a change request to the server", e);
					}
				}

				// The statements already went out through aWriter and theWriter, so there is no
				// single packet to return.
				return null;
			}
			case ICVPacketType.CONVERT:
			case ICVPacketType.VALIDATE:
			case ICVPacketType.VIOLATIONS: {
				return PacketUtils.packet(Converters.ToJava.uid(thePacket.getId()), thePacket.getType(), thePacket.getContext(), (ICVSNARL.ICVRequest)thePacket.getObject());
			}
			case ICVPacketType.VIOLATIONS_RESULT: {
				// The server-side violations iteration is drained here and becomes one Violations
				// message.
				return PacketUtils.packet(Converters.ToJava.uid(thePacket.getId()), thePacket.getType(), thePacket.getContext(), toViolations((Iteration) thePacket.getObject()));
			}
		}
		
		throw new StardogException("Cannot transform2, unsupported ICV packet type: " + thePacket.getType());
	}

	@Override
	public LocalPacket decode(final SNARL.BigPacket theBigPacket, final MessageStreamGroup theSubscribers) throws Exception {
		LocalPacket aMessage = null;

		switch (theBigPacket.getType()) {
			case ICVPacketType.CLEAR: {
				aMessage = LocalPacket.create(Converters.ToJava.uuid(theBigPacket.getId()), theBigPacket.getType(),theBigPacket.getContext());

				break;
			}
			case ICVPacketType.ADD:
			case ICVPacketType.REMOVE:
			case ICVPacketType.GET: {
				UUID aUUID = Converters.ToJava.uuid(theBigPacket.getId());

				// The graph is null when the packet carries no statements, for example a
				// header-only GET.
				SNARL.Graph aGraph = PacketUtils.parseDelimitedFrom(theBigPacket, SNARL.Graph.getDefaultInstance());

				// A continuation chunk only feeds the existing stream, and aMessage stays null.
				// For example, in a three-packet upload the first packet opens the stream and
				// returns the LocalPacket, the second offers its graph, and the third offers its
				// graph and closes the stream.
				if (streamGroup.containsStream(aUUID)) {
					if (aGraph != null) {
						streamGroup.getStream(aUUID).offer(aGraph);
					}

					if (theBigPacket.getEndOfSequence()) {
						streamGroup.closeStream(aUUID);
					}
				}
				else {
					// The first packet for this UUID opens the stream. Its LocalPacket reads from
					// the stream lazily, so chunks that later decode calls offer still reach the
					// same iteration.
					MessageStream aStream = streamGroup.openStream(aUUID);

					if (aGraph != null) {
						streamGroup.getStream(aUUID).offer(aGraph);
					}

					// A one-packet upload is marked end of sequence at once, so its stream closes
					// right after its only graph.
					if (theBigPacket.getEndOfSequence()) {
						streamGroup.closeStream(aUUID);
					}

					StreamingStatementIteration aStmts = new StreamingStatementIteration(aStream);
					aMessage = LocalPacket.create(aUUID, theBigPacket.getType(), theBigPacket.getContext(), new StreamStatementSource(aStmts));
				}

				break;
			}
			case ICVPacketType.CONVERT:
			case ICVPacketType.VALIDATE:
			case ICVPacketType.VIOLATIONS: {
				aMessage = LocalPacket.create(Converters.ToJava.uuid(theBigPacket.getId()), theBigPacket.getType(), theBigPacket.getContext(), (ICVSNARL.ICVRequest)PacketUtils.decode(theBigPacket, ICVSNARL.ICVRequest.getDefaultInstance()));

				break;
			}
			case ICVPacketType.VIOLATIONS_RESULT: {
				aMessage = LocalPacket.create(Converters.ToJava.uuid(theBigPacket.getId()), theBigPacket.getType(), theBigPacket.getContext(), toIteration((ICVSNARL.Violations) PacketUtils.decode(theBigPacket, ICVSNARL.Violations.getDefaultInstance())));

				break;
			}
			default: throw new StardogException("Cannot transform, unsupported ICV packet type: " + theBigPacket.getType());
		}

		return aMessage;
	}

	/**
	 * Each violation is fully materialized: its constraint becomes a one-constraint graph and all
	 * of its binding sets are listed into memory. This one-constraint graph is what lets
	 * toIteration use getOnlyElement on the other side.
	 */
	private static ICVSNARL.Violations toViolations(final Iteration<ConstraintViolation<BindingSet>, StardogException> theIter) throws Exception {

		ICVSNARL.Violations.Builder aBuilder = ICVSNARL.Violations.newBuilder();

		while (theIter.hasNext()) {
			ConstraintViolation<BindingSet> aViolation = theIter.next();

			aBuilder.addViolationBuilder()
					.setConstraint(Converters.ToSNARL.toGraph(StatementSources.toGraph(ICV.constraintsToSource(Collections.singleton(aViolation.getConstraint())))))
					.addAllBindings(Converters.ToSNARL.toBindingSets(Iterations.list(aViolation.getViolations())))
					.build();
		}

		return aBuilder.build();
	}

	/**
	 * Lazy conversion: each Violation is decoded only when the iteration reaches it. Each
	 * constraint graph must hold exactly one constraint, or getOnlyElement throws.
	 * StardogException is rethrown unchecked because Function.apply cannot throw checked
	 * exceptions. No violations come as an empty payload, which the decoder gives as null.
	 */
	private static Iteration<ConstraintViolation<BindingSet>, StardogException> toIteration(final ICVSNARL.Violations theViolations) throws Exception {
		if (theViolations == null) {
			return Iterations.emptyIteration();
		}

		return Iterations.toIteration(
			Iterators.transform(theViolations.getViolationList().iterator(), new Function<ICVSNARL.Violation, ConstraintViolation<BindingSet>>() {
				@Override
				public ConstraintViolation<BindingSet> apply(final ICVSNARL.Violation theBindings) {
					try {
						Constraint aConstraint = Iterables.getOnlyElement(ICV.constraintsFromGraph(Converters.ToSesame.toGraph(theBindings.getConstraint())));

						return new ConstraintViolationBinding(ContextSets.ALL, aConstraint, theBindings);
					}
					catch (StardogException ex) {
						throw new RuntimeException(ex);
					}
				}
			})
		);
	}

	/**
	 * Adapts the streaming iteration to StatementSource. Every call to statements returns the same
	 * iteration, so a second reader continues where the first stopped instead of starting over.
	 * getContext reports no context, and close ends the underlying stream iteration.
	 */
	private static class StreamStatementSource implements StatementSource {
		private final StatementIteration<StardogException> iteration;

		public StreamStatementSource(final StreamingStatementIteration iter) {
			this.iteration = iter;
		}

		@Override
		public StatementIteration statements() throws Exception {
			return iteration;
		}

		@Override
		public Resource getContext() {
			return null;
		}

		@Override
		public void close() throws Exception {
			iteration.close();
		}
	}
}
