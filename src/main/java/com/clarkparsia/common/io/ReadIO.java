/*
 * Reads back values in the layout WriteIO writes. Ints and longs come as fixed four or eight
 * bytes, or as Lucene variable-length numbers when compression is on; booleans are one byte;
 * strings and byte arrays are a length int followed by that many bytes. Each read passes its byte
 * count to lock and releases any lock returned in finally. Methods are synchronized since they
 * share the channel and the reusable BUFFER.
 */
package com.clarkparsia.common.io;

import com.clarkparsia.common.io.lucene.ChannelIndexInput;
import com.google.common.base.Charsets;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileLock;
import java.nio.channels.ReadableByteChannel;
import java.util.Arrays;

/**
 * Provides convenience methods for binary input, with options to enable file locking, forcing and compression.
 * 
 */
public final class ReadIO extends IO<ReadableByteChannel> {

	/**
	 * Construct the object. Use the Builder pattern to enable locking, forcing and/or compression.
	 *
	 * @param theChannel the channel to read from
	 */
	private ReadIO(final ReadableByteChannel theChannel, boolean locking, boolean force, boolean useCompression) {
		super(theChannel, locking, force, useCompression);
	}
	
	/**
	 * Create an {@link IOBuilder} for {@link ReadIO}
	 * @return the Builder
	 */
	public static IOBuilder<ReadIO, ReadableByteChannel> io() {
		return new IOBuilder<ReadIO, ReadableByteChannel>() {
			@Override
			public ReadIO use(ReadableByteChannel theChannel) {
				// The flags are read when use() is called, so builder calls made afterwards do not
				// change this reader.
				return new ReadIO(theChannel, locking, force, compress);
			}
		};
	}
	
	public synchronized final String readString() throws IOException {
		return new String(readBytes(), Charsets.UTF_8);		
	}

	public synchronized final int readInt() throws IOException {
		FileLock aLock = lock(Integer.SIZE/Byte.SIZE);
		
		try {
			if (compress) {
				// A fresh ChannelIndexInput reads one byte at a time, so it consumes only the
				// bytes of this number; 300 takes the two bytes AC 02.
				return new ChannelIndexInput(channel).readVInt();
			}
			
			BUFFER.clear();
			// The limit stops the read after four bytes, so following data stays in the channel.
			BUFFER.limit(Integer.SIZE / Byte.SIZE);
			
			channel.read(BUFFER);
	
			BUFFER.flip();
	
			return BUFFER.getInt();
		} finally {
			if (aLock != null) {
				aLock.release();
			}
		}
	}
	
	public synchronized final boolean readBool() throws IOException {
		// Any byte other than 1 reads as false.
		return readByte() == 1;
	}
	
	public synchronized final long readLong() throws IOException {
		FileLock aLock = lock(Long.SIZE/Byte.SIZE);
		
		try {
			if (compress) {
				return new ChannelIndexInput(channel).readVLong();
			}
			
			BUFFER.clear();
			BUFFER.limit(Long.SIZE / Byte.SIZE);
	
			channel.read(BUFFER);
	
			BUFFER.flip();
	
			return BUFFER.getLong();
		} finally {
			if (aLock != null) {
				aLock.release();
			}
		}
	}
	
	public synchronized final byte readByte() throws IOException {
		FileLock aLock = lock(1);
		
		try {
			BUFFER.clear();
			BUFFER.limit(1);
	
			channel.read(BUFFER);
	
			BUFFER.flip();
	
			return BUFFER.get();
		} finally {
			if (aLock != null) {
				aLock.release();
			}
		}
	}
	
	public synchronized final byte[] readBytes() throws IOException {
		// The length prefix uses the same int format, compressed or not, as the write side.
		final int aSize = readInt();

		FileLock aLock = lock(aSize);
		
		try {
			ByteBuffer aBuffer = ByteBuffer.allocate(aSize);
	
			channel.read(aBuffer);
	
			aBuffer.flip();
	
			return Arrays.copyOf(aBuffer.array(), aBuffer.array().length);
		} finally {
			if (aLock != null) {
				aLock.release();
			}
		}
	}
}
