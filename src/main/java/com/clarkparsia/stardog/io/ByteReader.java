package com.clarkparsia.stardog.io;

import java.io.IOException;

/**
 * <p>Defines an interface for reader byte sources as though they are byte streams. Although data may be read from a
 * {@link ByteReader} at multiple positions any individual reader is not necessarily safe to use concurrently from
 * multiple streams.</p>
 *
 * <p>
 * A {@code ByteReader} is roughly equivalent to a read-only {@link java.io.RandomAccessFile} / {@link
 * java.nio.channels.FileChannel}.
 * </p>
 *
 */
public interface ByteReader {

    /**
     * @return the maximum length of this stream
     *
     * @throws IOException if an I/O error occurs
     */
    long length() throws IOException;

    /**
     * @return the current position of the stream
     *
     * @throws IOException if an I/O error occurs
     */
    long getPosition() throws IOException;

    /**
     * @param pos the position for the stream
     *
     * @throws IOException if an I/O error occurs
     */
    void setPosition(long pos) throws IOException;

    /**
     * Read byte array from the current position in the stream.  Must read an entire array of bytes. Returning fewer
     * bytes read than requested is only saved for EOF.
     *
     * @param b byte array into which data is read
     * @return the number of bytes actually read or -1 if the end of the stream has been reached
     * @throws IOException if an I/O error occurs
     */
    int read(byte[] b) throws IOException;

    /**
     * @return byte at the current position, update the position in the stream
     *
     * @throws IOException if an I/O error occurs
     */
    byte readByte() throws IOException;

    /**
     * @return int at the current position, updates the position in the stream by the size of an int when read
     *
     * @throws IOException if an IO error occurs
     */
    int readInt() throws IOException;

    /**
     * @return int at the current position,  updates the position in the stream, by the minimum number of bytes
     *         required to represent the int.
     */
    int readVInt() throws IOException;

    /**
     * @return long at the current position, updates the position in the stream by the size of a long when read
     *
     * @throws IOException if an IO error occurs
     */
    long readLong() throws IOException;

    /**
     * Reads a variable-length long at the current position, the long counterpart of readVInt; the
     * position advances by the number of bytes the encoded value occupies.
     */
    long readVLong() throws IOException;

    /**
     * Reads a double at the current position and advances past it.
     */
    double readDouble() throws IOException;

    /**
     * Reads a float at the current position and advances past it.
     */
    float readFloat() throws IOException;

    /**
     * Reads a string at the current position; how many bytes it consumes is set by the
     * implementation's encoding.
     */
    String readString() throws IOException;

    /**
     * Reads a short at the current position and advances past it.
     */
    short readShort() throws IOException;
}
