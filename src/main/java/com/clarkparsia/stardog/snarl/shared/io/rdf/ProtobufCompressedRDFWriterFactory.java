/*
 * Supplies ProtobufCompressedRDFWriter instances over byte streams; each call wraps the given
 * stream in a new protobuf writer and gets a uid from Converters.ToJava.uid().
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
public final class ProtobufCompressedRDFWriterFactory implements RDFWriterFactory {

	public ProtobufCompressedRDFWriterFactory() {

	}

	public RDFFormat getRDFFormat() {
		return ProtobufCompressedRDFFormat.INSTANCE;
	}

	@Override
	public RDFWriter getWriter(OutputStream out) {
		return new ProtobufCompressedRDFWriter(new OutputStreamProtobufWriter(out));
	}

	@Override
	public RDFWriter getWriter(Writer writer) {
		// The format is binary, so character writers are refused and callers must pass an
		// OutputStream.
		throw new UnsupportedOperationException("Use RDFWriterFactory.getWriter(OutputStream)");
	}

}
