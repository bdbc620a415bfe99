/*
 * Serializes a single RDF value as a one-byte type tag followed by its strings, through compressed
 * ReadIO and WriteIO wrappers over a channel, and rebuilds it with the shared StardogValueFactory.
 * write chooses the tag from the value's kind and read branches on the same tags, reading strings
 * in the order they were written, so both sides must change together.
 */
package com.clarkparsia.stardog.rdf.io;

import com.clarkparsia.common.io.ReadIO;
import com.clarkparsia.common.io.WriteIO;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import org.openrdf.model.BNode;
import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;

@Deprecated
public class DefaultValueIO implements ValueIO {
	
	private static final ValueFactory valueFactory = StardogValueFactory.instance();

	@Override
	public Value read(ReadableByteChannel channel) throws IOException {
		ReadIO io = ReadIO.io().compress().use(channel);
		
		byte type = io.readByte();
		
		Value value = null;
		
		// type tags: 0 uri, 1 bnode, 4 typed literal, 8 language literal, 2 plain literal
		if (type == 0) {
			value = valueFactory.createURI(io.readString());
		}
		else if (type == 1) {
			value = valueFactory.createBNode(io.readString());
		}
		else if (type == 4) {
			value = valueFactory.createLiteral(io.readString(), valueFactory.createURI(io.readString()));
		}
		else if (type == 8) {
			value = valueFactory.createLiteral(io.readString(), io.readString());
		}
		else if (type == 2) {
			value = valueFactory.createLiteral(io.readString());
		}
		
		// An unrecognized tag falls through every branch and yields null rather than an exception.
		return value;
	}

	@Override
	public void write(Value value, WritableByteChannel channel) throws IOException {
		WriteIO io = WriteIO.io().compress().use(channel);
		
		if (value instanceof URI) {
			writeUri((URI) value, io);
		}
		else if (value instanceof BNode) {
			writeBNode((BNode) value, io);
		}
		else {
			// Anything that is neither a URI nor a BNode is cast to Literal.
			writeLiteral((Literal) value, io);
		}
	}
	
	private void writeUri(final URI theUri, WriteIO io) throws IOException {
		io.write((byte) 0)
			.write(theUri.stringValue());		
	}
	
	private void writeBNode(final BNode theNode, WriteIO io) throws IOException {
		io.write((byte) 1)
			.write(theNode.getID());
	}

	private void writeLiteral(final Literal theLit, WriteIO io) throws IOException {
		// A datatype takes precedence over a language: a literal carrying both is written with tag
		// 4 and its language is not stored.
		if (theLit.getDatatype() != null) {
			io.write((byte) 4)
				.write(theLit.getLabel())
				.write(theLit.getDatatype().stringValue());
		}
		else if (theLit.getLanguage() != null) {
			io.write((byte) 8)
				.write(theLit.getLabel())
				.write(theLit.getLanguage());
		}
		else {
			io.write((byte) 2)
				.write(theLit.getLabel());
		}			
	}
}
