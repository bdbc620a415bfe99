/*
 * Adapts a writable channel to Lucene's IndexOutput so the inherited variable-length encoders
 * write directly to it, one byte per channel write through a reusable one-byte buffer. Flush,
 * position, seek and length need a FileChannel and otherwise throw UnsupportedOperationException.
 */
package com.clarkparsia.common.io.lucene;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;

import org.apache.lucene.store.IndexOutput;

/**
 * A raw Lucene IndexOutput implementation that delegates to a
 * WritableByteChannel.
 * 
 */
public class ChannelIndexOutput extends IndexOutput {

	private WritableByteChannel channel;

	private ByteBuffer oneByteBuffer = ByteBuffer.allocate(1);

	public ChannelIndexOutput(WritableByteChannel chan) {
		this.channel = chan;
	}

	/** Writes a single byte.
	 * @see org.apache.lucene.store.IndexOutput#writeByte(byte)
	 */
	@Override
	public void writeByte(final byte b) throws IOException {
		// clear resets the reused buffer so each call writes just the one new byte.
		oneByteBuffer.clear();
		oneByteBuffer.put(b);
		oneByteBuffer.flip();
		channel.write(oneByteBuffer);
	}

	@Override
	public void writeBytes(final byte[] b, final int offset, final int len) throws IOException {
		// Copies only b[offset, offset+len) into a buffer of exactly len bytes and writes it in
		// one channel call.
		final ByteBuffer aBuffer = ByteBuffer.allocate(len);
		
		aBuffer.put(b, offset, len);
		
		aBuffer.flip();
		
		channel.write(aBuffer);
	}

	@Override
	public void flush() throws IOException {
		// force(true) also pushes file metadata, unlike the force(false) used by WriteIO.
		try {
			((FileChannel)channel).force(true);
		} catch (ClassCastException ex) {
			throw new UnsupportedOperationException("Underlying channel is not a FileChannel, cannot flush");
		}
	}

	@Override
	public void close() throws IOException {
		channel.close();
	}


	@Override
	public long getFilePointer() {
		try {
			return ((FileChannel)channel).position();
		}
		catch (IOException ex) {
			// Wrapped because getFilePointer declares no checked exceptions; length needs no
			// wrapping since it declares IOException.
			throw new RuntimeException(ex);
		}
		catch (ClassCastException ex) {
			throw new UnsupportedOperationException("Underlying channel is not a FileChannel, cannot retrieve position");
		}
	}

	@Override
	public void seek(final long pos) throws IOException {
		try {
			((FileChannel)channel).position(pos);
		}
		catch (ClassCastException ex) {
			throw new UnsupportedOperationException("Underlying channel is not a FileChannel, cannot seek");
		}

	}

	@Override
	public long length() throws IOException {
		try {
			return ((FileChannel)channel).size();
		}
		catch (ClassCastException ex) {
			throw new UnsupportedOperationException("Underlying channel is not a FileChannel, cannot retrieve length");
		}
	}
}
