package com.clarkparsia.stardog.io;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

/**
 * <p>A file containing arbitrary data. IO operations will block until data is written or read.</p>
 *
 * @see IOFile.Mode for information on the mutability and concurrency requirements of implementations.
 *
 */
public interface IOFile extends ByteReader, ByteWriter, Closeable, Flushable {

    /**
     * The mode of an {@code IOFile}. Implementation guarantees for thread-safety and mutability may vary
     * depending on the mode of the implementation.
     *
     * <ul>
     * <li>{@link #READ_ONLY}: A read-only file, which must write no data and must guarantee thread-safety for read
     * operations.</li>
     * <li>{@link #READ_WRITE}: A read-write file which is not guaranteed to be thread-safe.</li>
     * </ul>
     */
    enum Mode {
        /**
         * A read-only file, which must write no data and must guarantee thread-safety for read operations.
         */
        READ_ONLY {
            @Override
            public String toString() {
                // DiskFile passes this string as the mode to RandomAccessFile, which accepts only
                // values such as "r" and "rw".
                return "r";
            }
        },
        /**
         * A read-write file which is not guaranteed to be thread-safe.
         */
        READ_WRITE {
            @Override
            public String toString() {
                // "rw" lets RandomAccessFile create the file if it does not exist.
                return "rw";
            }
        }
    }

    /**
     * @return the name of the file
     */
    String getName();

    /**
     * @return the mode in which the file was opened
     */
    Mode mode();

    /**
     * @return the directory in which the file resides
     */
    Directory getDirectory();

    /**
     * Reads into b at an absolute position rather than the current one; the FileChannel positional
     * reads used by the disk files leave the current position unchanged.
     */
    int read(byte[] b, long pos) throws IOException;

    /**
     * Reads up to length bytes into b starting at offset, taken from file position pos; returns
     * the count read.
     */
    int read(byte[] b, int offset, int length, long pos) throws IOException;

    /**
     * Reads one byte at pos.
     */
    byte readByte(long pos) throws IOException;

    /**
     * @param pos the position of the byte to read
     * @return int at the specified offset in the stream.
     *
     * @throws IOException if an IO error occurs
     */
    int readInt(long pos) throws IOException;

    /**
     * Reads a variable-length int starting at pos.
     */
    int readVInt(long pos) throws IOException;

    /**
     * @param pos position to read value from
     * @return long at the specified offset in the stream
     *
     * @throws IOException if an IO error occurs
     */
    long readLong(long pos) throws IOException;

    /**
     * Reads a variable-length long starting at pos.
     */
    long readVLong(long pos) throws IOException;

    /**
     * Reads a double at pos.
     */
    double readDouble(long pos) throws IOException;

    /**
     * Reads a float at readPosition.
     */
    float readFloat(long readPosition) throws IOException;

    /**
     * Reads a string starting at readPosition.
     */
    String readString(long readPosition) throws IOException;

    /**
     * Write byte array to the provided offset into the stream.
     * Equivalent to setPosition(pos) then write(b)
     *
     * @param b byte array to be written
     */
    void write(byte[] b, long pos) throws IOException;

    /**
     * The file position comes before the array offset here, the reverse of how read orders them.
     */
    void write(byte[] b, long pos, int offset, int length) throws IOException;

    /**
     * Write byte at the given offset into the stream
     * @param b byte to be written
     */
    void writeByte(byte b, long pos) throws IOException;

    /**
     * Write int at the given offset into the stream
     *
     * @param value an int to be written
     */
    void writeInt(int value, long pos) throws IOException;

    /**
     * Writes a variable-length int at p.
     */
    void writeVInt(int i, long p) throws IOException;

    /**
     * Write long at the given offset into the stream
     *
     * @param value a long to be written
     */
    void writeLong(long value, long pos) throws IOException;

    /**
     * Writes a variable-length long at p.
     */
    void writeVLong(long v, long p) throws IOException;

    /**
     * Writes a float at p.
     */
    void writeFloat(float f, long p) throws IOException;

    /**
     * Writes a double at p.
     */
    void writeDouble(double v, long p) throws IOException;

    /**
     * Writes a string at p.
     */
    void writeString(String v, long p) throws IOException;

    /**
     * @param position the start offset
     * @param length   the number of bytes to transfer
     * @param file     a file to write to
     * @return the number of bytes transferred
     */
    long transferTo(long position, long length, IOFile file) throws IOException;

    /**
     * Eq. to transferTo(position, length() - position, file)
     */
    long transferTo(long position, IOFile file) throws IOException;
}
