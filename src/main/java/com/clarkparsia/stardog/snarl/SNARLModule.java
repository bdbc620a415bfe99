/*
 * Registers protobuf serializations for SPARQL tuple results, boolean results and RDF with the
 * openrdf Sesame registries, then installs the SNARL client and server Guice modules. The
 * registration runs inside configure, so it happens when an injector is built with this module. It
 * changes process-wide singleton registries rather than injector bindings. Each format gets its
 * own block with a parser factory, a writer factory and the format itself.
 */
package com.clarkparsia.stardog.snarl;

import com.clarkparsia.stardog.StardogModule;
import com.clarkparsia.stardog.snarl.client.SNARLClientModule;
import com.clarkparsia.stardog.snarl.server.SNARLServerModule;
import com.clarkparsia.stardog.snarl.shared.io.rdf.ProtobufCompressedRDFFormat;
import com.clarkparsia.stardog.snarl.shared.io.rdf.ProtobufCompressedRDFParserFactory;
import com.clarkparsia.stardog.snarl.shared.io.rdf.ProtobufCompressedRDFWriterFactory;
import com.clarkparsia.stardog.snarl.shared.io.rdf.ProtobufRDFFormat;
import com.clarkparsia.stardog.snarl.shared.io.rdf.ProtobufRDFParserFactory;
import com.clarkparsia.stardog.snarl.shared.io.rdf.ProtobufRDFWriterFactory;
import com.clarkparsia.stardog.snarl.shared.io.resultio.ProtobufBooleanQueryResultFormat;
import com.clarkparsia.stardog.snarl.shared.io.resultio.ProtobufBooleanQueryResultParserFactory;
import com.clarkparsia.stardog.snarl.shared.io.resultio.ProtobufBooleanQueryResultWriterFactory;
import com.clarkparsia.stardog.snarl.shared.io.resultio.ProtobufCompressedTupleQueryResultFormat;
import com.clarkparsia.stardog.snarl.shared.io.resultio.ProtobufCompressedTupleQueryResultParserFactory;
import com.clarkparsia.stardog.snarl.shared.io.resultio.ProtobufCompressedTupleQueryResultWriterFactory;
import com.clarkparsia.stardog.snarl.shared.io.resultio.ProtobufTupleQueryResultFormat;
import com.clarkparsia.stardog.snarl.shared.io.resultio.ProtobufTupleQueryResultParserFactory;
import com.clarkparsia.stardog.snarl.shared.io.resultio.ProtobufTupleQueryResultWriterFactory;
import com.google.inject.AbstractModule;

import org.openrdf.query.resultio.BooleanQueryResultFormat;
import org.openrdf.query.resultio.BooleanQueryResultParserRegistry;
import org.openrdf.query.resultio.BooleanQueryResultWriterRegistry;
import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.query.resultio.TupleQueryResultParserRegistry;
import org.openrdf.query.resultio.TupleQueryResultWriterRegistry;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParserRegistry;
import org.openrdf.rio.RDFWriterRegistry;

/**
 * Final Guice module, also typed as a StardogModule, so its configuration cannot be altered by
 * subclassing.
 */
public final class SNARLModule extends AbstractModule implements StardogModule {

	/**
	 * The static registrations made here outlive the injector being built.
	 */
	@Override
	protected void configure() {
		{
			// Plain protobuf tuple results: the two factories let Sesame read and write the
			// format, and registering the format makes it known as a TupleQueryResultFormat.
			TupleQueryResultParserRegistry.getInstance().add(new ProtobufTupleQueryResultParserFactory());
			TupleQueryResultWriterRegistry.getInstance().add(new ProtobufTupleQueryResultWriterFactory());
			TupleQueryResultFormat.register(ProtobufTupleQueryResultFormat.INSTANCE);
		}

		{
			// Compressed variant of the tuple format, set up the same way as the block above.
			TupleQueryResultParserRegistry.getInstance().add(new ProtobufCompressedTupleQueryResultParserFactory());
			TupleQueryResultWriterRegistry.getInstance().add(new ProtobufCompressedTupleQueryResultWriterFactory());
			TupleQueryResultFormat.register(ProtobufCompressedTupleQueryResultFormat.INSTANCE);
		}

		{
			// Boolean results get only a plain protobuf format, with no compressed counterpart.
			BooleanQueryResultParserRegistry.getInstance().add(new ProtobufBooleanQueryResultParserFactory());
			BooleanQueryResultWriterRegistry.getInstance().add(new ProtobufBooleanQueryResultWriterFactory());
			BooleanQueryResultFormat.register(ProtobufBooleanQueryResultFormat.INSTANCE);
		}

		{
			// In both RDF blocks the format is registered before its factories are added, the
			// reverse of the result-format blocks.
			RDFFormat.register(ProtobufCompressedRDFFormat.INSTANCE);
			RDFParserRegistry.getInstance().add(new ProtobufCompressedRDFParserFactory());
			RDFWriterRegistry.getInstance().add(new ProtobufCompressedRDFWriterFactory());
		}

		{
			RDFFormat.register(ProtobufRDFFormat.INSTANCE);
			RDFParserRegistry.getInstance().add(new ProtobufRDFParserFactory());
			RDFWriterRegistry.getInstance().add(new ProtobufRDFWriterFactory());
		}

		// Both client and server sides are installed, so one injector built from this module
		// carries both.
		install(new SNARLClientModule());

		install(new SNARLServerModule());
	}
}
