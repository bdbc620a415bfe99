/*
 * Keeps serialized RDF values in a file mapped through a segmented file, with a header at offset 0
 * and values from MIN_INDEX on, each addressed by the offset passed to the segmented file. The
 * abstract base class drives it by calling the header, write, contains and read hooks with those
 * offsets. persist writes the header and then flushes the mapped segments. The iterator walks the
 * values in file order, skipping zero bytes and crossing segment boundaries.
 */
package com.clarkparsia.stardog.dht.dictionary;

import com.clarkparsia.stardog.dht.HashUtil;
import com.clarkparsia.stardog.index.MappingDictionary;
import com.clarkparsia.stardog.io.Flusher;
import com.clarkparsia.stardog.util.io.ByteOutput;
import com.clarkparsia.stardog.util.io.SegmentedFile;
import com.clarkparsia.stardog.util.io.SegmentedFileBuilder;
import com.google.common.collect.UnmodifiableIterator;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Iterator;

import org.openrdf.model.Value;

public class SimpleMappedValueFile extends AbstractValueFile {

	private FileChannel channel;
	private SegmentedFile segments;
	private Flusher flusher;

	public SimpleMappedValueFile(MappingDictionary mappingDictionary, File dataFile) throws IOException {
		super(mappingDictionary);

		// The check has to come before the RandomAccessFile is opened, because mode "rw" creates a
		// missing file and exists() would then always be true.
		boolean create = !dataFile.exists();

		RandomAccessFile raf = new RandomAccessFile(dataFile, "rw");
		this.channel = raf.getChannel();
		SegmentedFileBuilder builder = SegmentedFileBuilder.newBuilder()
				.file(channel)
				.maxMemory(8589934592L);

		this.segments = builder.build();
		this.flusher = Flusher.create(segments);

		// The base class learns whether the file is new and the builder's segment size before any
		// header is written below.
		initialize(create, builder.segmentSize());

		if (create) {
			// A new file gets its header right away, so it is on disk even if nothing else is ever
			// written.
			persist();
		}
	}

	@Override
	protected ByteBuffer readHeaderData() throws IOException {
		return bufferAt(0);
	}

	@Override
	protected void writeHeaderData(ByteOutput header) throws IOException {
		write(0, header);
	}

	@Override
	protected boolean containsInternal(long id, ByteOutput bytes) throws IOException {
		ByteBuffer buffer = segments.getBuffer(id);

		// The length check keeps rangeEquals inside the buffer and turns an overrun into false:
		// with position 90, limit 100 and 20 bytes, 110 > 100, so the method answers false without
		// comparing.
		if (buffer.position() + bytes.length <= buffer.limit()
				&& HashUtil.rangeEquals(buffer, buffer.position(), bytes.data, 0, bytes.length)) {
			return true;
		}

		return false;
	}

	@Override
	protected Value readInternal(long id) throws IOException {
		return mValueIO.readValue(bufferAt(id), mDictionary);
	}

	private ByteBuffer bufferAt(long id) throws IOException {
		return segments.getBuffer(id);
	}

	@Override
	protected void write(long id, ByteOutput bytes) throws IOException {
		// Bytes go in at the buffer's current position for that offset, with no bounds check here.
		segments.getBuffer(id).put(bytes.data, 0, bytes.length);
	}

	@Override
	public long length() {
		return segments.length();
	}

	@Override
	public synchronized void persist() throws IOException {
		// The header is written before flushing so that the flush includes it.
		writeHeader();
		flusher.run();
	}

	@Override
	public void close() throws IOException {
		super.close();
		channel.close();
		segments.close();
		segments = null;
	}

	@Override
	public Iterator<Value> iterator() {
		try {
			// values are read one after another starting right after the header
			final long count = size();
			final ByteBuffer firstBuffer = bufferAt(MIN_INDEX);
			return new UnmodifiableIterator<Value>() {
				long i = 0;
				// the offset where valueBuffer starts
				long start = MIN_INDEX;
				ByteBuffer valueBuffer = firstBuffer;
				@Override public boolean hasNext() { return i < count; }
				@Override public Value next() {
					try {
						// no value starts with 0: skip the zero bytes that rolled back writes leave
						// between values and, at the end of a segment, go on in the next one
						while (!valueBuffer.hasRemaining() || valueBuffer.get(valueBuffer.position()) == 0) {
							if (valueBuffer.hasRemaining()) {
								valueBuffer.get();
							}
							else {
								// The consumed bytes of the current buffer are added to its start
								// offset: a buffer that started at 256 and is used up at position
								// 1000 is followed by the buffer at 1256.
								start += valueBuffer.position();
								valueBuffer = bufferAt(start);
							}
						}
						// readValue moves valueBuffer's position past the value it reads, so the
						// next call resumes right after it.
						Value v = mValueIO.readValue(valueBuffer, mDictionary);
						i++;
						return v;
					} catch (Exception e) {
						// Iterator.next cannot throw checked exceptions, so read failures are
						// rethrown unchecked.
						throw new RuntimeException(e);
					}
				}
			};
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString() {
		return super.toString() + " " + segments.debugString();
	}
}
