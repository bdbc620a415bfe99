/*
 * Stores an RDF graph in a byte channel as an 8-byte length, a one-byte format code and a
 * GZIP-compressed body, and reads it back as statements. Both write methods reserve the length,
 * write the format code, compress either raw bytes or serialized statements, and then go back to
 * fill in the length. The read method uses that length to bound decompression and the code to
 * choose the parser.
 */
package com.clarkparsia.stardog.rdf.io;

import com.clarkparsia.common.io.ReadIO;
import com.clarkparsia.common.io.WriteIO;
import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.stardog.rdf.StatementIteration;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.io.ByteStreams;
import com.google.common.io.LimitInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFWriter;
import org.openrdf.rio.RDFWriterFactory;
import org.openrdf.rio.RDFWriterRegistry;

/**
 * <p>
 * Implementation of GraphIO that writes/reads the graph using GZIP compression.
 * </p>
 */
@Deprecated
public class ZippedGraphIO implements GraphIO {

	private RDFFormat format = RDFFormat.TURTLE;
	private Resource context;

	/**
	 * These codes are stored in the data, so each byte must keep naming the same format, and the
	 * map must stay one-to-one so that read can decode what write encoded.
	 */
	private static BiMap<Byte, RDFFormat> formatCodes = HashBiMap.create();

	static {
		formatCodes.put((byte) 0, RDFFormat.TRIG);
		formatCodes.put((byte) 1, RDFFormat.TRIX);
		formatCodes.put((byte) 2, RDFFormat.TURTLE);
		formatCodes.put((byte) 3, RDFFormat.N3);
		formatCodes.put((byte) 4, RDFFormat.NTRIPLES);
		formatCodes.put((byte) 5, RDFFormat.RDFXML);
		formatCodes.put((byte) 6, RDFFormat.NQUADS);
	}

	public ZippedGraphIO() {
		this(RDFFormat.TURTLE);
	}

	public ZippedGraphIO(RDFFormat theFormat) {
		format = theFormat;
	}

	public Resource getContext() {
		return context;
	}

	/**
	 * Returns this so calls can be chained; only read uses the context.
	 */
	public ZippedGraphIO setContext(final Resource theContext) {
		context = theContext;

		return this;

	}

	public void write(final FileChannel channel, final InputStream is) throws IOException {

		final long start = channel.position();
		WriteIO.io().use(channel).write(0L);
		final long rdfStart = channel.position();

		// A format that is not in the table has no code, so unboxing the null fails with a
		// NullPointerException after the placeholder has already been written.
		WriteIO.io().use(channel).write(formatCodes.inverse().get(format)
				.byteValue());

		GZIPOutputStream os = new GZIPOutputStream(Channels.newOutputStream(channel));

		ByteStreams.copy(is, os);

		// finish() writes the GZIP trailer without closing the channel, which is still needed to
		// fill in the length.
		os.finish();

		// The stored length counts the format byte plus the compressed body, so a 100-byte body is
		// recorded as 101.
		final long end = channel.position();

		// go back and fill in the length placeholder, then return to the end
		WriteIO.io().use(channel).go(start)
							.write(end - rdfStart)
							.go(end);

		return;
	}

	@Override
	public void write(final WritableByteChannel theChannel, final Iteration<Statement, ? extends Exception> theStmts) throws IOException {
		final WriteIO io = WriteIO.io().use(theChannel);

        final long start = io.position();

        io.write(0L);
        final long rdfStart = io.position();

        io.write(formatCodes.inverse().get(format).byteValue());

        // Any failure from the Rio writer or from the statement iteration is rethrown as an
        // IOException.
        try {
			GZIPOutputStream os = new GZIPOutputStream(Channels.newOutputStream(theChannel));
			RDFWriter writer = RDFWriterRegistry.getInstance().get(format).getWriter(os);

			writer.startRDF();
			while(theStmts.hasNext()) {
				writer.handleStatement(theStmts.next());
			}

			writer.endRDF();

			os.finish();
        } catch (RDFHandlerException e) {
        	throw new IOException(e);
        } catch (Exception e) {
			throw new IOException(e);
		}

        final long end = io.position();

        // The length is filled in behind the body, and reset returns the position to after the
        // body so later writes append.
        io.mark()
          .go(start)
          .write(end - rdfStart);

        io.reset();

	}

	@Override
	public StatementIteration<IOException> read(final ReadableByteChannel theChannel) throws IOException {
		final ReadIO io = ReadIO.io().use(theChannel);

        final long rdfBytes = io.readLong();
        final byte fmt = io.readByte();

		// The format byte has already been read, so one is subtracted: a stored 101 limits the
		// GZIP stream to the 100-byte body, and decompression cannot read past this record.
		InputStream is = new GZIPInputStream(new LimitInputStream(Channels.newInputStream(theChannel), rdfBytes - 1));

		// Statements are tagged with the context set through setContext, which is null if it was
		// never set.
		return new StreamStatementIteration(is, formatCodes.get(fmt), context);
	}
}
