/*
 * Writes values in the layout ReadIO reads. Ints and longs go out as fixed four or eight bytes, or
 * as Lucene variable-length numbers when compression is on; booleans are the byte 1 or 0; strings
 * are UTF-8 byte arrays; byte arrays are a length int followed by the bytes. Each write locks by
 * its byte count, forces the file if that option is set, then releases any lock in finally. Each
 * write returns this so calls can be chained.
 */
package com.clarkparsia.common.io;

import com.clarkparsia.common.io.lucene.ChannelIndexOutput;
import com.google.common.base.Charsets;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.WritableByteChannel;

/**
 * Provides convenience methods for binary output, with options to enable file locking, forcing and compression.
 * 
 */
public final class WriteIO extends IO<WritableByteChannel> {

	/**
	 * Construct the object. Use the Builder pattern to enable locking, forcing and/or compression.
	 * 
	 * @param theChannel the channel to write to
	 */
	private WriteIO(final WritableByteChannel theChannel, boolean locking, boolean force, boolean useCompression) {
		super(theChannel, locking, force, useCompression);
	}
	
	public synchronized final WriteIO write(String theStr) throws IOException {
		return write(theStr.getBytes(Charsets.UTF_8));
	}

	public synchronized final WriteIO write(byte... theBytes) throws IOException {
		// The length goes through write(int), so it is compressed when compression is on: {0x41,
		// 0x42} becomes a four-byte length then 41 42, or 02 41 42 compressed.
		write(theBytes.length);
		
		FileLock aLock = lock(theBytes.length);
		
		try {
			ByteBuffer aBuffer = ByteBuffer.allocate(theBytes.length);
	
			aBuffer.put(theBytes);
	
			aBuffer.flip();
	
			channel.write(aBuffer);
	
			forceIfEnabled();
			
			return this;
		} finally {
			if (aLock != null) {
				aLock.release();
			}
		}
	}
	
	/**
	 * A single byte argument picks this overload rather than the varargs one, so it is written
	 * with no length prefix.
	 */
	public synchronized final WriteIO write(byte theByte) throws IOException {
		FileLock aLock = lock(1);
		
		try {
			BUFFER.clear();
			BUFFER.limit(1);
	
			BUFFER.put(theByte);
	
			BUFFER.flip();
	
			channel.write(BUFFER);
	
			forceIfEnabled();
			
			return this;
		} finally {
			if (aLock != null) {
				aLock.release();
			}
		}
	}
	
	public synchronized final WriteIO write(boolean theBool) throws IOException {
		return write((byte) (theBool ? 1 : 0));
	}

	private void forceIfEnabled() throws IOException {
		// Only a FileChannel can be forced; force(false) pushes content to storage without
		// requiring metadata updates.
		if (force && channel instanceof FileChannel) {
			((FileChannel) channel).force(false);
		}
	}

	public synchronized final WriteIO write(int theInt) throws IOException {
		if (compress) {
			return writeCompressedInt(theInt);
		}
		
		FileLock aLock = lock(Integer.SIZE/Byte.SIZE);
		
		try {
			BUFFER.clear();
			BUFFER.limit(Integer.SIZE / Byte.SIZE);
	
			BUFFER.putInt(theInt);
	
			BUFFER.flip();
	
			channel.write(BUFFER);
	
			forceIfEnabled();
			
			return this;
		} finally {
			if (aLock != null) {
				aLock.release();
			}
		}
	}
	
	private synchronized WriteIO writeCompressedInt(int theInt) throws IOException {
		FileLock aLock = lock(Integer.SIZE/Byte.SIZE);
		
		try {
			// A new ChannelIndexOutput writes each byte of the number straight to the channel; 127
			// is one byte, while 128 becomes 80 01.
			new ChannelIndexOutput(channel).writeVInt(theInt);
	
			forceIfEnabled();
			
			return this;
		} finally {
			if (aLock != null) {
				aLock.release();
			}
		}		
	}
	
	private synchronized WriteIO writeCompressedLong(long theLong) throws IOException {
		FileLock aLock = lock(Long.SIZE/Byte.SIZE);
		
		try {
			new ChannelIndexOutput(channel).writeVLong(theLong);
	
			forceIfEnabled();
			
			return this;
		} finally {
			if (aLock != null) {
				aLock.release();
			}
		}		
	}
	
	public synchronized final WriteIO write(long theLong) throws IOException {
		if (compress) {
			return writeCompressedLong(theLong);
		}
		
		FileLock aLock = lock(Long.SIZE/Byte.SIZE);
		
		try {
		
			BUFFER.clear();
			BUFFER.limit(Long.SIZE / Byte.SIZE);
	
			BUFFER.putLong(theLong);
	
			BUFFER.flip();
	
			channel.write(BUFFER);
	
			forceIfEnabled();
			
			return this;
		} finally {
			if (aLock != null) {
				aLock.release();
			}
		}
	}
	
	/**
	 * Create an {@link IOBuilder} for {@link WriteIO}
	 * @return the Builder
	 */
	public static IOBuilder<WriteIO, WritableByteChannel> io() {
		return new IOBuilder<WriteIO, WritableByteChannel>() {
			@Override
			public WriteIO use(WritableByteChannel theChannel) {
				// The builder flags are read when use() runs, so the new writer keeps the options
				// set up to that point.
				return new WriteIO(theChannel, locking, force, compress);
			}
		};
	}
	
	@Override
	public WriteIO mark() throws IOException {
		// Narrows the return type to WriteIO so positioning calls can chain with writes.
		return (WriteIO) super.mark();
	}
	
	@Override
	public WriteIO move(long theBytes) throws IOException {
		return (WriteIO) super.move(theBytes);
	}
	
	@Override
	public WriteIO go(long theLocation) throws IOException {
		return (WriteIO) super.go(theLocation);
	}	
}
