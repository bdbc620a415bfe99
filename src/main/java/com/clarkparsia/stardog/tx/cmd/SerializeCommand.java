package com.clarkparsia.stardog.tx.cmd;

import com.clarkparsia.common.base.FileSupplier;
import com.clarkparsia.common.io.ReadIO;
import com.clarkparsia.common.io.WriteIO;
import com.clarkparsia.stardog.rdf.StatementIteration;
import com.clarkparsia.stardog.rdf.StatementSource;
import com.clarkparsia.stardog.rdf.impl.IterationStatementSource;
import com.clarkparsia.stardog.rdf.io.DefaultValueIO;
import com.clarkparsia.stardog.rdf.io.GraphIO;
import com.clarkparsia.stardog.rdf.io.ValueIO;
import com.clarkparsia.stardog.rdf.io.ZippedGraphIO;
import com.google.common.base.Throwables;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;
import com.google.common.io.Files;
import com.google.common.io.InputSupplier;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

import org.openrdf.model.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Serialize transaction commands to disk</p>
 *
 */
public final class SerializeCommand {
	private static final Logger log = LoggerFactory.getLogger(SerializeCommand.class);

	private static final ValueIO valueIO = new DefaultValueIO();
	private static final GraphIO graphIO = new ZippedGraphIO();

	private SerializeCommand() {}

	/**
	 * Stream the provided command to this stream at its current position
	 * @param theChunk the channel to stream the command to
	 * @param theType the type of the command
	 * @param theSyncable the {@link StatementSource} to be written to the stream
	 * @param <E> the exception type
	 * @throws E if there is an error reading the source statements
	 * @throws IOException if there is an error streaming the command
	 */
	public static <E extends Exception> void serialize(final FileChannel theChunk, final byte theType, final StatementSource<E> theSyncable) throws E, IOException {
		final long aStartPos = theChunk.position();

		// The header is 7 bytes: a 4-byte length, a type byte, a version byte and a context flag
		// byte.
		ByteBuffer bb = ByteBuffer.allocate(7);

		// Length is 0 as a placeholder... fill this in when we known how many bytes were written for the header
		bb.putInt(0)
			.put(theType)
			.put((byte) 2); // version
		if (theSyncable != null && theSyncable.getContext() != null) {
			bb.put((byte) 1); // has an expected syncable ctx
			bb.flip();
			theChunk.write(bb);

			valueIO.write(theSyncable.getContext(), theChunk);
		}
		else {
			bb.put((byte) 0); // don't have an expected syncable ctx
			bb.flip();
			theChunk.write(bb);
		}

		// Counts everything after the length prefix, including any context value. With no context,
		// 7 - 4 = 3.
		final int aLength = (int) theChunk.position() - (int) aStartPos - 4; // magic number: 4 is the 4-bytes for 'record length' prefix

		final long anEndPos = theChunk.position();
		// Back-fill the length, then return to the end so the statement data follows the header.
		theChunk.position(aStartPos);
		WriteIO.io().use(theChunk).write(aLength);
		theChunk.position(anEndPos);

		if (theSyncable == null) {
			// we need to keep writing a value... then when we read later, if the length is 0 can return null
			WriteIO.io().use(theChunk).write(0L);
		}
		else if (theSyncable instanceof InputSupplier || theSyncable instanceof FileSupplier) {
			// The supplier's bytes are copied verbatim, so they must already start with the 8-byte
			// length prefix that deserialize reads.
			final InputSupplier<? extends InputStream> aSupplier = (theSyncable instanceof InputSupplier)
																	 ? (InputSupplier<InputStream>) theSyncable
																	 : Files.newInputStreamSupplier(((FileSupplier) theSyncable).get());
			// can just copy directly

			final ReadableByteChannel aSrc = Channels.newChannel(aSupplier.getInput());
			try {
				ByteStreams.copy(aSrc, theChunk);
			}
			finally {
				Closeables.closeQuietly(aSrc);
			}
		}
		else {
			StatementIteration iter = theSyncable.statements();

			try {
				graphIO.write(theChunk, iter);
			}
			catch (Exception e) {
				// IOExceptions are rethrown unchanged; any other failure is wrapped in an
				// IOException.
				Throwables.propagateIfInstanceOf(e, IOException.class);

				throw new IOException(e);
			}
			finally {
				try {
					iter.close();
				}
				catch (Exception e) {
					log.warn("Failed to close statement iteration", e);
				}
			}
		}
	}

	public static final class Result {
		public final byte type;
		public final StatementSource<? extends Exception> source;

		public Result(byte theType, StatementSource<? extends Exception> theSource) {
			this.type = theType;
			this.source = theSource;
		}
	}

	/**
	 * <p>Parse the next command from this stream</p>
	 *
	 * @param theChunk the channel the command is streamed from
	 * @return the {@link StatementSource} that may be used to read the commands sources
	 * @throws IOException if there is an error reading from the channel
	 */
	public static StatementSource<? extends Exception> deserialize(final ReadableByteChannel theChunk) throws IOException {
		// cmd headers
		ByteBuffer bb = ByteBuffer.allocate(7);
		// Relies on the channel delivering all 7 header bytes in this single read.
		theChunk.read(bb);
		bb.flip();

		// skip the record length and the command type
		bb.getInt();
		bb.get();

		final byte aVersion = bb.get();
		final byte aHasContext = bb.get();

		// Only version 2 is accepted, matching what serialize writes.
		if (aVersion != 2) {
			throw new IOException("Invalid record, version mismatch");
		}

		Resource aSyncableCtx = null;

		// A context value follows the header only when the flag byte is nonzero.
		if (aHasContext != 0) {
			aSyncableCtx = (Resource) valueIO.read(theChunk);
		}

		final ReadIO readIO = ReadIO.io().use(theChunk);

		long aStartPos = readIO.position();
		// the statement data is prefixed with its length
		long aStatementDataLen = readIO.readLong() + 8;  // move back and include the long in length

		// reset the stream so the chunk len part is not consumed
		readIO.move(-8);

		// A zero-length block, which serialize writes for a null source, reads back as null.
		// Otherwise the source spans the prefix plus the data; a prefix of 100 gives 108 bytes
		// from aStartPos.
		return aStatementDataLen == 8 ? null : new IterationStatementSource(readIO, aStartPos, aStatementDataLen, aSyncableCtx);
	}
}
