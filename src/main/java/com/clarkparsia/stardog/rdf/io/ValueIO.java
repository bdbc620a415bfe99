/*
 * Contract for writing a single RDF value to a byte channel and reading one back, reporting
 * failures as IOException.
 */
package com.clarkparsia.stardog.rdf.io;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import org.openrdf.model.Value;

@Deprecated
public interface ValueIO {
	public Value read(ReadableByteChannel channel) throws IOException;
	
	public void write(Value val, WritableByteChannel channel) throws IOException;
}
