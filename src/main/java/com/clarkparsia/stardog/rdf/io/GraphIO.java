/*
 * Contract for storing a sequence of statements on a byte channel and reading them back lazily as
 * a StatementIteration, with failures reported as IOException.
 */
package com.clarkparsia.stardog.rdf.io;

import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.stardog.rdf.StatementIteration;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import org.openrdf.model.Statement;

@Deprecated
public interface GraphIO {
	public void write(WritableByteChannel channel, Iteration<Statement, ? extends Exception> statements) throws IOException;
	
	public StatementIteration<IOException> read(ReadableByteChannel channel) throws IOException;
}
