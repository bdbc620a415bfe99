package com.clarkparsia.stardog.rdf.impl;

import com.clarkparsia.common.base.FileSupplier;
import com.clarkparsia.common.io.ReadIO;
import com.clarkparsia.stardog.StardogExecutor;
import com.clarkparsia.stardog.rdf.StatementIteration;
import com.clarkparsia.stardog.rdf.StatementSource;
import com.clarkparsia.stardog.rdf.io.ZippedGraphIO;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;

import org.openrdf.model.Resource;

/**
 * <p>A statement source backed by a compressed binary RDF format.</p>  The statements from the
 * source are serialized to, and read from, a temporary file written with {@link ZippedGraphIO}.
 *
 * @see ZippedGraphIO
 */
public final class IterationStatementSource implements FileSupplier, StatementSource<IOException> {
	
	/**
	 * The file of statements
	 */
	private final File file;
	
	/**
	 * The context to use for the statements in the file.
	 */
	private final Resource context;
	
	public IterationStatementSource(ReadIO theInput, long start, long length, final Resource context) throws IOException {
		this.context = context;

		this.file =  File.createTempFile("data", ".scr");
		 RandomAccessFile accessFile = new RandomAccessFile(file, "rw");
		FileChannel channel = null;
		try {
			channel = accessFile.getChannel();

			// Copies exactly `length` bytes from the input's current position into the start of
			// the temp file; a shorter copy is an error.
			if (channel.transferFrom(theInput.channel(), 0, length) != length) {
				throw new IOException("Transfer underflow");
			}

			// Leaves the input positioned just after the copied segment, so the caller can go on
			// reading from there.
			theInput.go(start + length);
		}
		finally {
			if (channel != null) {
				channel.close();
			}
			accessFile.close();
		}
	}

	/**
	 * Create a new statement source which buffers {@code iter} to disk.
	 *
	 * @param iter the iteration to buffer
	 * @param context the context of the statements.
	 *
	 * @throws IOException if there is an error buffering the iteration contents to disk
	 */
	public IterationStatementSource(final StatementIteration<? extends Exception> iter, Resource context) throws IOException {
		this(iter, true, context);
	}

	/**
	 * Create a new statement source which buffers {@code iter} to disk.
	 *
	 * @param iter the iteration to buffer
	 * @param closeIter if {@code true} then {@link StatementIteration#close()} will be called on {@code iter}
	 * @throws IOException if there is an error buffering the iteration contents to disk
	 */
	public IterationStatementSource(final StatementIteration<? extends Exception> iter, final boolean closeIter, Resource context) throws IOException {
		this.context = context;

		this.file =  File.createTempFile("data", ".scr");
		 RandomAccessFile theFile = new RandomAccessFile(file, "rw");
		FileChannel channel = null;
		
		try {
			channel = theFile.getChannel();

			new ZippedGraphIO().write(channel, iter);
		}
		finally {
			// When closeIter is true, the iteration is closed even if writing failed; a failure to
			// close is rethrown as an IOException.
			try {
				if (closeIter) {
					try {
						iter.close();
					}
					catch (Exception e) {
						throw new IOException(e.getMessage());
					}
				}
			}
			finally {
				theFile.close();
				if (channel != null) {
					channel.close();
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Resource getContext() {
		return context;
	}

	/**
	 * Returns an iteration over the statements
	 *
	 * @return the statements
	 * @throws IOException if there is an error creating a new iteration
	 */
	@Override
	public StatementIteration<IOException> statements() throws IOException {
		// Each call opens a new stream on the temp file, so the statements can be read any number
		// of times until close.
		return new ZippedGraphIO().read(Channels.newChannel(new FileInputStream(file)));
	}

	/**
	 * Deletes the temporary file used to back this iteration in the background, or marks it for deletion on exit
	 */
	@Override
	public void close() throws IOException {
		// Deletion runs on the executor, so close returns at once; if deletion fails, the file is
		// removed when the JVM exits instead.
		StardogExecutor.execute(new Runnable() {
			@Override
			public void run() {
				if (!file.delete()) {
					file.deleteOnExit();
				}
			}
		});
	}
	
	@Override
	public File get() {
		// The file is only valid until close has scheduled its deletion.
		return file;
	}
}
