/*
 * Supplies ProtobufRDFWriter instances over byte streams; each call wraps the given stream in a
 * new protobuf writer with a uid from Converters.ToJava.uid().
 */
package com.clarkparsia.stardog.snarl.shared.io.rdf;

import com.clarkparsia.stardog.snarl.shared.io.impl.OutputStreamProtobufWriter;

import java.io.OutputStream;
import java.io.Writer;

import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFWriter;
import org.openrdf.rio.RDFWriterFactory;

/**
 * <p>
 * RDF Writer Factory
 * </p>
 * 
 */
public final class ProtobufRDFWriterFactory implements RDFWriterFactory {

	public ProtobufRDFWriterFactory() {

	}

	public RDFFormat getRDFFormat() {
		return ProtobufRDFFormat.INSTANCE;
	}

	@Override
	public RDFWriter getWriter(OutputStream out) {
		return new ProtobufRDFWriter(new OutputStreamProtobufWriter(out));
	}

	@Override
	public RDFWriter getWriter(Writer writer) {
		// Binary output needs an OutputStream, so the Writer overload always throws.
		throw new UnsupportedOperationException("Use RDFWriterFactory.getWriter(OutputStream)");
	}

}
