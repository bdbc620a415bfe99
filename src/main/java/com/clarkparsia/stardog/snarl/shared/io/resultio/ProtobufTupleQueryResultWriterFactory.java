/*
 * Lets Sesame create writers for the uncompressed protobuf tuple format. Each writer wraps the
 * given stream in an OutputStreamProtobufWriter and uses the one-argument constructor, so its
 * packets carry the identifier from Converters.ToJava.uid().
 */
package com.clarkparsia.stardog.snarl.shared.io.resultio;

import com.clarkparsia.stardog.snarl.shared.io.impl.OutputStreamProtobufWriter;

import java.io.OutputStream;

import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.query.resultio.TupleQueryResultWriter;
import org.openrdf.query.resultio.TupleQueryResultWriterFactory;

public final class ProtobufTupleQueryResultWriterFactory implements TupleQueryResultWriterFactory {
	@Override
	public TupleQueryResultFormat getTupleQueryResultFormat() {
		return ProtobufTupleQueryResultFormat.INSTANCE;
	}

	@Override
	public TupleQueryResultWriter getWriter(final OutputStream theStream) {
		return new ProtobufTupleQueryResultWriter(new OutputStreamProtobufWriter(theStream));
	}
}
