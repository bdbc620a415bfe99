/*
 * Exposes a byte string holding consecutive raw Graph messages, not wrapped packets, as a lazily
 * read StatementSource. Each call to statements() reads from a new input over the data, so
 * iterations do not affect one another. An iteration loads one graph at a time when its pending
 * statements run out, and it ends when the reader returns null.
 */
package com.clarkparsia.stardog.snarl.shared.io.rdf;

import com.clarkparsia.stardog.rdf.StatementIteration;
import com.clarkparsia.stardog.rdf.StatementSource;
import com.clarkparsia.stardog.rdf.impl.AbstractStatementIteration;
import com.clarkparsia.stardog.snarl.server.SNARL;
import com.clarkparsia.stardog.snarl.shared.io.ProtobufReader;
import com.clarkparsia.stardog.snarl.shared.io.impl.InputStreamRawProtobufReader;
import com.google.common.collect.Iterators;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.util.Iterator;

import org.openrdf.model.Resource;
import org.openrdf.model.Statement;

public final class ProtobufStatementSource implements StatementSource<IOException> {
	private final ByteString data;

	public ProtobufStatementSource( final ByteString data ) {
		this.data = data;
	}

	@Override
	public StatementIteration<IOException> statements() throws IOException {
		return
			new AbstractStatementIteration<IOException>() {
				private ProtobufReader<SNARL.Graph> reader = new InputStreamRawProtobufReader<SNARL.Graph>(data.newInput(),
				                                                                               SNARL.Graph.getDefaultInstance());
				private boolean hasMoreGraphs = true;
				// Starts empty so that the first hasNext or next triggers a read.
				private Iterator<SNARL.Statement> pendingStatements = Iterators.emptyIterator();

				@Override
				public void close() throws IOException {
				}

				@Override
				public boolean hasNext() throws IOException {
					// Looping skips empty graphs; for example, graphs with 0 and then 2 statements
					// take two loads before hasNext returns true.
					while (!pendingStatements.hasNext() && hasMoreGraphs) {
						loadGraph();
					}

					return pendingStatements.hasNext();
				}

				@Override
				public Statement next() throws IOException {
					// Uses the same refill as hasNext, so next works without a prior hasNext call.
					while (!pendingStatements.hasNext() && hasMoreGraphs) {
						loadGraph();
					}

					// After the last graph this iterator is empty and next throws
					// NoSuchElementException.
					SNARL.Statement statement = pendingStatements.next();

					return com.clarkparsia.stardog.snarl.shared.Converters.ToSesame.toStatement(statement);
				}

				// Reads one graph per call. Callers stop calling once the end is reached.
				private void loadGraph() throws InvalidProtocolBufferException, IOException {
					SNARL.Graph graph = reader.read();

					// A null read marks the end of input and stops any further loads.
					if (graph == null) {
						hasMoreGraphs = false;
						pendingStatements = Iterators.emptyIterator();
					}
					else {
						pendingStatements = graph.getStatementsList().iterator();
					}
				}
			};
	}

	@Override
	public Resource getContext() {
		// No context is attached by this source.
		return null;
	}
	
    @Override
    public void close() throws IOException {
    }

}
