package com.clarkparsia.stardog.io.mem;

import com.clarkparsia.stardog.dht.Serializers;
import com.clarkparsia.stardog.io.impl.AbstractByteWriter;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.util.Arrays;

/**
 * <p>Writes bytes to an array in memory</p>
 *
 * <p>While this class can be default constructed, it is better to use an estimate of bytes to be written when constructing as more efficient
 * allocation can be done in that case</p>
 *
 */
public class MemoryByteWriter extends AbstractByteWriter {
	/**
	 * The internal array of bytes
	 */
	protected byte[] bytes;
	
	/** 
	 * The current position in the array
	 */
	protected int position;

	/**
	 * Construct and return a new MemoryByteWriter with a default size
	 */
	public MemoryByteWriter() {
		this(10);
	}

	/**
	 * Construct and return a new MemoryByteWriter with the given initial size
	 *
	 * @param size the initial size of the array used
	 */
	public MemoryByteWriter(final int size) {
		this.bytes = new byte[size];
		this.position = 0;
	}

	/**
	 * Allocates size bytes for writing and returns the position in the array to write
	 * 
	 * @param size the number of bytes to allocate
	 * @return the position in the array
	 */
	private int allocate(final int size) {
		int start = this.position;
		int currentSize = bytes.length;
		this.position += size;
		
		if (position > currentSize) {
			int newSize = Math.max(currentSize * 3 / 2 + 1, position);
			bytes = Arrays.copyOf(bytes, newSize);
		}
		
		return start;
	}

	@Override
	public void writeByte(byte b) {
		int offset = allocate(1);
		
		bytes[offset] = b;
	}

	@Override
	public void writeShort(short s) throws IOException {
		int offset = allocate(2);
		
		Serializers.SHORT.serialize(s, bytes, offset);
	}

	@Override
	public void writeInt(int i) throws IOException {
		int offset = allocate(4);
		
		Serializers.INT.serialize(i, bytes, offset);
	}
	
	@Override
	public void writeLong(long l) throws IOException {
		int offset = allocate(8);
		
		Serializers.LONG.serialize(l, bytes, offset);
	}

	@Override
	public void writeVInt(int i) throws IOException {
		int offset = allocate(5);
		
		while ((i & ~0x7F) != 0) {
			bytes[offset++] = (byte) ((i & 0x7F) | 0x80);
			i >>>= 7;
		}
		
		bytes[offset++] = (byte) i;
		
		position = offset;
	}

	@Override
	public void writeVLong(long l) throws IOException {
		int offset = allocate(10);
		
		while (( l & ~0x7F) != 0) {
			bytes[offset++] = (byte) ((l & 0x7F) | 0x80);
			l >>>= 7;
		}
		
		bytes[offset++] = (byte) l;
		
		position = offset;
	}

	@Override
	public long length() throws IOException {
		return bytes.length;
	}

	@Override
	public void setPosition(final long pos) throws IOException {
		position = Ints.checkedCast(pos);
	}

	@Override
	public long getPosition() {
		return position;
	}

	/**
	 * Return the array of bytes written
	 * 
	 * @return the array of bytes
	 */
	public byte[] toArray() {
		return Arrays.copyOfRange(bytes, 0, position);
	}
}
