package com.clarkparsia.stardog.io.mem;

import com.clarkparsia.stardog.io.CloneableByteReader;
import com.clarkparsia.stardog.io.impl.AbstractByteReader;

/**
 * <p>Wraps an array of bytes for reading</p>
 */
public class MemoryByteReader extends AbstractByteReader implements CloneableByteReader {
	/**
	 * The array of bytes being read
	 */
	private final byte[] bytes;
	/**
	 * The offset into the array that this wraps
	 */
	private final int offset;

	/**
	 * The number of bytes this wraps
	 */
	private final int size;

	/**
	 * The current position in the array
	 */
	private int position;

	/**
	 * Create and return a new MemoryByteReader
	 *
	 * @param bytes the array of bytes to wrap
	 */
	public MemoryByteReader(final byte[] bytes) {
		this(bytes, 0, bytes.length);
	}

	/**
	 * Create and return a new MemoryByteReader
	 *
	 * @param bytes the array of bytes to wrap
	 * @param offset the index in the array where reading starts
	 * @param size the number of bytes in the array
	 */
	public MemoryByteReader(final byte[] bytes, final int offset, final int size) {
		this.bytes = bytes;
		this.offset = offset;
		this.size = size;
		this.position = this.offset;
	}

	@Override
	public byte readByte() {
		return bytes[position++];
	}

	@Override
	public void setPosition(final long pos) {
		position = (int) pos + offset;
	}

	@Override
	public long getPosition() {
		return position - offset;
	}

	@Override
	public long length() {
		return size;
	}

	@Override
	public MemoryByteReader clone() {
		return new MemoryByteReader(bytes, offset, size);
	}
}
