package com.clarkparsia.stardog.io;

import java.io.IOException;

/**
 * <p>Defines an interface for writer byte sources as though they are byte streams.</p>
 *
 * <p>
 * A {@link ByteWriter} is roughly equivalent to a write-only {@link java.io.RandomAccessFile} / {@link
 * java.nio.channels.FileChannel}.
 * </p>
 *
 */
public interface ByteWriter {

    /**
     * @return the current size of this file, in bytes
     */
    long length() throws IOException;

    /**
     * Reports whether the writer has overflowed; what counts as overflow is left to
     * implementations.
     */
    boolean isOverflowed();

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
     * Write byte array to the current position in the stream.
     * @param b byte array to be written
     */
    void write(byte[] b) throws IOException;

    /**
     * Write {@code length} bytes of the array, starting at {@code offset} in the array, to the current position in
     * the stream.
     *
     * @param b byte array to be written
     */
    void write(byte[] b, int offset, int length) throws IOException;

    /**
     * Write byte to the current position in the stream, update the position in the stream.
     * @param b byte to be written
     */
    void writeByte(byte b) throws IOException;

    /**
     * Write int to the current position in the stream, update the position in the stream
     *
     * @param value an int to be written
     */
    void writeInt(int value) throws IOException;

    /**
     * Write int to the current position in the stream, update the position in the stream by the actual number of bytes
     * written.
     *
     * @param value an integer to be written
     * @throws IOException if an IO error occurs
     */
    void writeVInt(int value) throws IOException;

    /**
     * Write long to the current position in the stream, update the position in the stream
     *
     * @param value a long to be written
     */
    void writeLong(long value) throws IOException;

    /**
     * Writes a short at the current position and advances past it.
     */
    void writeShort(short value) throws IOException;

    /**
     * Long counterpart of writeVInt; the position advances by the number of bytes actually
     * written.
     */
    void writeVLong(long value) throws IOException;

    /**
     * Writes a double at the current position and advances past it.
     */
    void writeDouble(double value) throws IOException;

    /**
     * Writes a float at the current position and advances past it.
     */
    void writeFloat(float value) throws IOException;

    /**
     * Writes a string at the current position; how many bytes it takes depends on the
     * implementation's encoding.
     */
    void writeString(String value) throws IOException;
}
