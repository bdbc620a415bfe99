/*
 * Turns an RDF input stream into a statement source, choosing by size. create() reads up to 64 KB
 * first. A shorter stream is parsed at once into an in-memory source, while a longer one is
 * stitched back together and handed on to be read lazily.
 */
package com.clarkparsia.stardog.rdf.impl;

import com.carrotsearch.hppc.ByteArrayList;
import com.clarkparsia.stardog.rdf.StatementSource;
import com.clarkparsia.stardog.rdf.io.StreamStatementIteration;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;
import com.google.common.io.InputSupplier;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.openrdf.model.Resource;
import org.openrdf.rio.RDFFormat;

/**
 * <p>Factory methods for creating {@link StatementSource}s from RDF input streams.</p>
 */
public class StreamStatementSources {

	public static StatementSource<IOException> createOneTimeIteration(RDFFormat format, InputStream in, Resource context) throws IOException {
		return new OneTimeStatementSource(format, in, context);
	}

	public static StatementSource<? extends Exception> create(RDFFormat format, InputStream in, Resource context) throws IOException {
		List<ByteArrayList> buffers = Lists.newArrayList();

		long limit = 64 * 1024;

		if (readUpTo(in, buffers, limit) < limit) {
			// stream is smaller than our limit so buffer it into memory
			InputStream bytes = concatenate(buffers, null);

			MemoryStatementSourceBuilder builder = new MemoryStatementSourceBuilder();
			StreamStatementIteration iter = new StreamStatementIteration(bytes, format);
			while (iter.hasNext()) {
				builder.add(iter.next());
			}

			builder.setContext(context);

			return builder.build();
		}
		else {
			// The chunks already read come first, then the rest of the original stream, so no
			// bytes consumed by readUpTo are lost.
			InputStream input = concatenate(buffers, in);

			return new StreamingStatementSource(format, input, context);
		}
	}

	private static InputStream concatenate(final List<ByteArrayList> theBuffers, final InputStream theRemains) throws IOException {
		List<InputSupplier<? extends InputStream>> streams = Lists.newArrayList();

		for (ByteArrayList chunk : theBuffers) {
			// Only the first elementsCount bytes of each 4096-byte buffer hold data, because a
			// read may fill a chunk only partly.
			streams.add(ByteStreams.newInputStreamSupplier(chunk.buffer, 0, chunk.elementsCount));
		}

		if (theRemains != null) {
			streams.add(new InputSupplier<InputStream>() {
				@Override
				public InputStream getInput() throws IOException {
					return theRemains;
				}
			});
		}

		return ByteStreams.join(streams).getInput();
	}

	/**
	 * Reads into new 4096-byte chunks until input ends or limit bytes are reached, returning the
	 * count. With limit 65,536 and full reads that is 16 chunks, though short reads can overshoot
	 * by under a chunk.
	 */
	private static int readUpTo(InputStream in, List<ByteArrayList> output, long limit) throws IOException {
		int amtRead = 0;
		do {
			ByteArrayList chunk = new ByteArrayList(4096);
			int read = in.read(chunk.buffer);

			if (read == -1) {
				return amtRead;
			}

			chunk.elementsCount = read;

			output.add(chunk);

			amtRead += read;
		}
		while(amtRead < limit);

		return amtRead;
	}
}
