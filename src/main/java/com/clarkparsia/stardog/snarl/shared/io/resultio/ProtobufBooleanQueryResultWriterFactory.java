/*
 * Lets Sesame create boolean result writers for the protobuf ask format. Each writer wraps the
 * given stream in an OutputStreamProtobufWriter and uses the one-argument constructor, so its
 * packet carries the identifier from Converters.ToJava.uid().
 */
package com.clarkparsia.stardog.snarl.shared.io.resultio;

import com.clarkparsia.stardog.snarl.shared.io.impl.OutputStreamProtobufWriter;

import java.io.OutputStream;

import org.openrdf.query.resultio.BooleanQueryResultFormat;
import org.openrdf.query.resultio.BooleanQueryResultWriter;
import org.openrdf.query.resultio.BooleanQueryResultWriterFactory;

public final class ProtobufBooleanQueryResultWriterFactory implements BooleanQueryResultWriterFactory {

	@Override
	public BooleanQueryResultFormat getBooleanQueryResultFormat() {
		return ProtobufBooleanQueryResultFormat.INSTANCE;
	}

	@Override
	public BooleanQueryResultWriter getWriter(final OutputStream theBooleanQueryResultStream) {
		return new ProtobufBooleanQueryResultWriter(new OutputStreamProtobufWriter(theBooleanQueryResultStream));
	}
}
