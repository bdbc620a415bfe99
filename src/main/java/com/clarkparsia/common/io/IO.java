package com.clarkparsia.common.io;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.SeekableByteChannel;

/**
 * Base of the binary readers and writers over a channel, {@link ReadIO} and {@link WriteIO}. Holds the
 * options they are built with and moves the position of the channel; moving works on seekable channels,
 * such as file channels, only.
 *
 * @param <T> the type of the channel
 */
public abstract class IO<T extends Channel> implements Closeable {

	/**
	 * Buffer for the fixed-size values read or written, large enough for a long. Only used by the
	 * synchronized methods of the subclasses.
	 */
	protected final ByteBuffer BUFFER = ByteBuffer.allocate(Long.SIZE / Byte.SIZE);

	protected final T channel;

	protected final boolean locking;

	protected final boolean force;

	protected final boolean compress;

	/**
	 * The position saved by {@link #mark()}, or -1.
	 */
	private long mMark = -1;

	protected IO(final T theChannel, final boolean theLocking, final boolean theForce, final boolean theCompress) {
		channel = theChannel;
		locking = theLocking;
		force = theForce;
		compress = theCompress;
	}

	/**
	 * Returns the channel read or written.
	 *
	 * @return the channel
	 */
	public T channel() {
		return channel;
	}

	/**
	 * Returns the current position of the channel.
	 *
	 * @return the position
	 * @throws IOException if the position cannot be read
	 */
	public long position() throws IOException {
		return seekable().position();
	}

	/**
	 * Moves the position of the channel by the given number of bytes, backwards when it is negative.
	 *
	 * @param theBytes the number of bytes
	 * @return this object
	 * @throws IOException if the position cannot be changed
	 */
	public IO<T> move(final long theBytes) throws IOException {
		final SeekableByteChannel aChannel = seekable();

		aChannel.position(aChannel.position() + theBytes);

		return this;
	}

	/**
	 * Moves the channel to the given position.
	 *
	 * @param theLocation the position
	 * @return this object
	 * @throws IOException if the position cannot be changed
	 */
	public IO<T> go(final long theLocation) throws IOException {
		seekable().position(theLocation);

		return this;
	}

	/**
	 * Saves the current position, to go back to it with {@link #reset()}.
	 *
	 * @return this object
	 * @throws IOException if the position cannot be read
	 */
	public IO<T> mark() throws IOException {
		mMark = position();

		return this;
	}

	/**
	 * Moves the channel back to the position saved by the last {@link #mark()}.
	 *
	 * @return this object
	 * @throws IOException if the position cannot be changed, or no position was marked
	 */
	public IO<T> reset() throws IOException {
		if (mMark < 0) {
			throw new IOException("No position was marked");
		}

		return go(mMark);
	}

	/**
	 * Closes the channel.
	 */
	@Override
	public void close() throws IOException {
		channel.close();
	}

	/**
	 * Locks the given number of bytes from the current position when locking is enabled and the channel is
	 * a file channel: readers take a shared lock, writers an exclusive one. The caller releases the lock.
	 *
	 * @param theSize the number of bytes to lock
	 * @return the lock, or null if nothing was locked
	 * @throws IOException if the lock cannot be taken
	 */
	protected FileLock lock(final long theSize) throws IOException {
		if (!locking || !(channel instanceof FileChannel)) {
			return null;
		}

		final FileChannel aChannel = (FileChannel) channel;

		return aChannel.lock(aChannel.position(), theSize, this instanceof ReadIO);
	}

	private SeekableByteChannel seekable() throws IOException {
		if (!(channel instanceof SeekableByteChannel)) {
			throw new IOException("The position of a " + channel.getClass().getName() + " cannot be moved");
		}

		return (SeekableByteChannel) channel;
	}
}
