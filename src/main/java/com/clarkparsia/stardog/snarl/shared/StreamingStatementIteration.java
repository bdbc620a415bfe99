package com.clarkparsia.stardog.snarl.shared;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.rdf.StatementIteration;
import com.clarkparsia.stardog.snarl.server.SNARL;
import com.clarkparsia.stardog.snarl.shared.message.MessageStream;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.protobuf.MessageLite;

import java.util.Map;
import java.util.Queue;

import org.openrdf.model.Statement;

/**
 * <p>
 * Implementation of {@link StatementIteration} backed by a {@link MessageStream}.
 * </p>
 *
 *
 */
public final class StreamingStatementIteration extends StreamIteration<Statement, StardogException>
		implements StatementIteration<StardogException> {

	/**
	 * Statements already received but not yet returned.
	 */
	private final Queue<Statement> pendingStatements = Lists.newLinkedList();

	/**
	 * Create a new {@link com.clarkparsia.stardog.snarl.shared.StreamingStatementIteration} wrapping {@code stream}.
	 *
	 * @param stream the {@link MessageStream} to wrap
	 */
	public StreamingStatementIteration(final MessageStream stream) {
		super(stream);
	}

	@Override
	public void close() throws StardogException {
		super.close();

		// Drop buffered statements so nothing is returned after close.
		pendingStatements.clear();
	}

	@Override
	protected Statement computeNext() throws StardogException {
		// Return statements left over from an earlier message before reading another, since one
		// message can yield many statements.
		if (!pendingStatements.isEmpty()) {
			return pendingStatements.remove();
		}
		else if (mStream.isFinished()) {
			return endOfData();
		}

		try {
			MessageLite message = mStream.take();
			// A null message is treated as the end of the stream.
			if (message == null) {
				return endOfData();
			}

			addStatementsFrom(message);

			// A message that yields no statements ends the iteration here without reading further.
			// This happens for an unrecognised type or a dictionary not followed by a compressed
			// graph.
			return pendingStatements.isEmpty()
			       ? endOfData()
			       : pendingStatements.remove();
		}
		catch (Exception e) {
			// StardogException passes through unchanged; any other failure is wrapped, so callers
			// only ever see StardogException.
			Throwables.propagateIfInstanceOf(e, StardogException.class);
			throw new StardogException(e);
		}
	}

	/**
	 * Extract the {@link org.openrdf.model.Statement} objects from {@code message}.
	 *
	 * @param message the message object
	 * @throws Exception if there is an error extracting the statements
	 */
	private void addStatementsFrom(final MessageLite message) throws Exception {
		if (message instanceof SNARL.Graph) {
			Iterables.addAll(pendingStatements, Iterables.transform(((SNARL.Graph) message).getStatementsList(),
			                                                       Converters.ToSesame.toStatementFunction()));
		}
		else if (message instanceof SNARL.Dictionary) {
			SNARL.Dictionary dict = (SNARL.Dictionary) message;
			Map<Integer, String> dictionary = Converters.ToJava.toIntStringMap(dict.getMappingsList());

			// The dictionary decodes only the message immediately after it. A following message of
			// any other type is consumed and dropped.
			MessageLite next = mStream.take();
			if (next == null) {
				return;
			}
			else if (next instanceof SNARL.CompressedGraph) {
				Iterables.addAll(pendingStatements,
						 Iterables.transform(((SNARL.CompressedGraph)next).getStatementsList(), Converters.ToSesame.toStatementFunction(dictionary)));
			}
		}
	}
}
