/*
 * Adapts a readable channel to Lucene's IndexInput so the inherited variable-length decoders work
 * on it. Bytes are pulled one at a time through a reusable one-byte buffer. Position, seek and
 * length work only on a FileChannel and otherwise throw UnsupportedOperationException.
 */
package com.clarkparsia.common.io.lucene;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

import org.apache.lucene.store.IndexInput;

/**
 * A raw Lucene IndexInput implementation that delegates to a ReadableByteChannel
 *
 */
public class ChannelIndexInput extends IndexInput {

	private ReadableByteChannel channel;

	private ByteBuffer oneByteBuffer = ByteBuffer.allocate(1);

	public ChannelIndexInput(ReadableByteChannel chan) {
		super("");
		this.channel = chan;
	}
	
	@Override
	public byte readByte() throws IOException {
		oneByteBuffer.clear();
		// If the read returns no byte, flip leaves the buffer empty and get throws
		// BufferUnderflowException.
		channel.read(oneByteBuffer);
		oneByteBuffer.flip();
		return oneByteBuffer.get();
	}

	@Override
	public void readBytes(final byte[] b, final int offset, final int len) throws IOException {
		int off = offset;
		int count = 0;

		// Each byte goes through readByte, so no byte past len is taken from the channel.
		while(count < len) {
            b[off] = readByte();
            count++;
            off++;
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
			// The IOException is wrapped because getFilePointer declares no checked exceptions.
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
	public long length() {
		try {
			return ((FileChannel)channel).size();
		}
		catch (IOException ex) {
			throw new RuntimeException(ex);
		}
		catch (ClassCastException ex) {
			throw new UnsupportedOperationException("Underlying channel is not a FileChannel, cannot retrieve length");
		}
	}
}
