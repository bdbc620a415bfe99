/*
 * Writes statements as fixed 32-byte records of dictionary ids after an 8-byte length header, and
 * reads them back through a lazy iteration that turns ids into values with the same
 * MappingDictionary. write reserves the header slot, appends one record per statement, then seeks
 * back to fill in the byte count and returns to the end of the records. read takes that count
 * first and hands it to StatementReader, which stops once that many bytes are accounted for. Both
 * directions rely on the dictionary mapping ids and values the same way, with id 0 standing for a
 * missing context.
 */
package com.clarkparsia.stardog.rdf.io;

import com.clarkparsia.common.iterations.AbstractIteration;
import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.stardog.index.MappingDictionary;
import com.clarkparsia.stardog.rdf.StatementIteration;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.impl.ContextStatementImpl;

@Deprecated
public class DefaultGraphIO implements GraphIO {

	private MappingDictionary mappingDictionary;
	
	public DefaultGraphIO(MappingDictionary mappingDictionary) { 
		this.mappingDictionary = mappingDictionary;
	}
	
	@Override
	public void write(WritableByteChannel channel, Iteration<Statement, ? extends Exception> statements) throws IOException {		
		// Going back to patch the length header needs positioning, which this method gets only
		// from a FileChannel.
		if (!(channel instanceof FileChannel)) {
			throw new IOException("Cannot write to plan WritableByteChannel's, FileChannel required");
		}
		
		FileChannel fileChannel = (FileChannel) channel;
		
		long numBytes = 0;
		
		// Remembers where the header lives so it can be overwritten after the loop.
		long curPos = fileChannel.position();
		// placeholder for the byte count, filled in once all statements are written
		ByteBuffer numBytesBuffer = ByteBuffer.allocate(8).putLong(0);
		numBytesBuffer.flip();
		fileChannel.write(numBytesBuffer);
		
		// subject, predicate, object and context ids, 8 bytes each
		ByteBuffer encodingBuffer = ByteBuffer.allocate(32);
		
		try {
			while (statements.hasNext()) {
				Statement statement = statements.next();
				
				encodingBuffer.clear();
				encodingBuffer.putLong(mappingDictionary.getID(statement.getSubject()))
					.putLong(mappingDictionary.getID(statement.getPredicate()))
					.putLong(mappingDictionary.getID(statement.getObject()))
					.putLong(statement.getContext() == null ? 0 : mappingDictionary.getID(statement.getContext()));
				// Counts record bytes only, not the 8-byte header; three statements give 96.
				numBytes += encodingBuffer.capacity();
				encodingBuffer.flip();
				
				fileChannel.write(encodingBuffer);
				// Forces each record, with file metadata, to storage before the next one is
				// written.
				fileChannel.force(true);
			}
		}
		catch (Exception e) {
			// Any failure from the iteration or the dictionary surfaces as IOException; the header
			// then keeps its zero placeholder, so read would yield no statements.
			throw new IOException(e);
		}
		
		long newPos = fileChannel.position();
		numBytesBuffer.clear();
		numBytesBuffer.putLong(numBytes);
		numBytesBuffer.flip();
		
		fileChannel.position(curPos).write(numBytesBuffer);
		
		// Returns to the end of the records so the caller's next write lands after them.
		fileChannel.position(newPos);
	}

	@Override
	public StatementIteration<IOException> read(ReadableByteChannel channel) throws IOException {
		ByteBuffer buffer = ByteBuffer.allocate(8);
		channel.read(buffer);
		buffer.flip();
		// Number of record bytes that follow, as written by write; divided by 32 it gives the
		// statement count.
		long numBytes = buffer.getLong();
		
		return new StatementReader(channel, numBytes);
	}
	
	/**
	 * Decodes one 32-byte record per call until totalBytes are accounted for or the channel ends.
	 */
	private class StatementReader extends AbstractIteration<Statement, IOException> implements StatementIteration<IOException> {		
		private long totalBytes;
		private ReadableByteChannel channel;
		
		private long bytesRead = 0;
	
		public StatementReader(ReadableByteChannel channel, long totalBytes) {
			this.totalBytes = totalBytes;
			this.channel = channel;
		}
		
		@Override
		public Iterable<Namespace> namespaces() {
			return ImmutableList.of();
		}

		@Override
		protected Statement computeNext() throws IOException {
			// With a header of 96, the fourth call sees bytesRead of 96 and ends the iteration.
			if (bytesRead >= totalBytes) {
				return endOfData();
			}
			
			ByteBuffer statementBuffer = ByteBuffer.allocate(32);
			bytesRead += statementBuffer.capacity();
			statementBuffer.clear();
			int nbytes = channel.read(statementBuffer);
			
			// A channel that ends before the header's count stops the iteration instead of
			// failing.
			if (nbytes == -1) {
				return endOfData();
			}
			
			statementBuffer.flip();
			statementBuffer.mark();
			statementBuffer.reset();
			long subjID = statementBuffer.getLong();
			long predID = statementBuffer.getLong();
			long objID = statementBuffer.getLong();
			long contextID = statementBuffer.getLong();	
			
			// The casts expect subject and context ids to map to resources and the predicate id to
			// a URI; context id 0 becomes a null context, mirroring write.
			return new ContextStatementImpl(
					(Resource) mappingDictionary.getValue(subjID),
					(URI) mappingDictionary.getValue(predID),
					mappingDictionary.getValue(objID),
					contextID == 0 ? null : (Resource) mappingDictionary.getValue(contextID));
		}
		
		@Override
		public void close() throws IOException {
			// Closing the iteration also closes the channel that was passed to read.
			super.close();
			channel.close();
		}
	}	
}
