/*
 * Backs one file with a fixed-size heap ByteBuffer whose capacity is the reported length. Relative
 * reads and writes advance the buffer's single shared position, while the overloads that take a
 * pos use that absolute offset and leave the position unchanged. Multi-byte values use
 * ByteBuffer's default big-endian order. close and flush do nothing, because no other storage
 * exists.
 */
package com.clarkparsia.stardog.io.mem;

import com.clarkparsia.stardog.io.Directory;
import com.clarkparsia.stardog.io.IOFile;
import com.clarkparsia.stardog.io.impl.AbstractFile;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MemFile extends AbstractFile {
	
	private final ByteBuffer buffer;

	public MemFile(String name, Mode mode, int length, Directory dir) {
		this(name, mode, dir, ByteBuffer.wrap(new byte[length]));
	}

	private MemFile(String name, Mode mode, Directory dir, ByteBuffer buffer) {
		super(name, mode, dir);
		
		this.buffer = buffer;
	}

	public MemFile copy() {
		// The copy shares the name, mode and directory, gets a cloned array, and starts at
		// position 0.
		return new MemFile(mName, mMode, mDir, ByteBuffer.wrap(buffer.array().clone()));
	}

	@Override
	public void close() throws IOException {
	}

	@Override
	public void flush() throws IOException {
	}

	@Override
	public long getPosition() throws IOException {
		return buffer.position();
	}

	@Override
	public long length() throws IOException {
		// Capacity, not bytes written: a new 100-byte file reports 100 before any write.
		return buffer.capacity();
	}

	@Override
	public byte readByte(long pos) throws IOException {
		return buffer.get((int) pos);
	}

	@Override
	public byte readByte() throws IOException {
		return buffer.get();
	}

	@Override
	public int read(final byte[] b) throws IOException {
		// get fills all of b or throws BufferUnderflowException, so the returned count is always
		// b.length.
		buffer.get(b);
		
		return b.length;
	}

	@Override
	public int readInt() throws IOException {
		return buffer.getInt();
	}

	@Override
	public int readInt(long pos) throws IOException {
		return buffer.getInt((int) pos);
	}

	@Override
	public long readLong() throws IOException {
		return buffer.getLong();
	}

	@Override
	public long readLong(long pos) throws IOException {
		return buffer.getLong((int) pos);
	}
	
	@Override
	public void setPosition(final long position) throws IOException {
		buffer.position((int) position);
	}

	@Override
	public long transferTo(long offset, long count, IOFile out) throws IOException {
		// Reads straight from the backing array at offset, ignoring and not moving this file's
		// position.
		out.write(buffer.array(), (int) offset, (int) count);
		
		return count;
	}

	@Override
	public void writeByte(byte b, long pos) throws IOException {
		buffer.put((int) pos, b);
	}

	@Override
	public void writeByte(byte b) throws IOException {
		// A relative write past capacity throws BufferOverflowException rather than growing the
		// file.
		buffer.put(b);
	}
	
	@Override
	public void write(final byte[] b) throws IOException {
		buffer.put(b);
	}

	@Override
	public void write(final byte[] b, final int off, final int len) throws IOException {
		buffer.put(b, off, len);
	}

	@Override
	public void writeInt(final int i) throws IOException {
		buffer.putInt(i);
	}

	@Override
	public void writeInt(final int i, long pos) throws IOException {
		buffer.putInt((int) pos, i);
	}

	@Override
	public void writeLong(final long l) throws IOException {
		buffer.putLong(l);
	}

	@Override
	public void writeLong(final long l, long pos) throws IOException {
		buffer.putLong((int) pos, l);
	}

}
