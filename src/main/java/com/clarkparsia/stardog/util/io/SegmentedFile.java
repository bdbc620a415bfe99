package com.clarkparsia.stardog.util.io;

import java.io.Flushable;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * <p>
 * Defines an interface for a file format which is divided into parts called segments. Each segment in this format is
 * fixed in size and it is expected that segments will be of a reasonably large size on the order of megabytes rather
 * than kilobytes. Segments are referenced by an index from 0 relative to the beginning of the file and any file offset
 * provided in a file definition.
 * </p>
 * <p>
 * Segments are accessed using memory mapped IO. Segments are loaded into memory when the {@link #getBuffer(long)}
 * method is called and a {@link java.nio.MappedByteBuffer} is retrieved using the provided address. Some files may
 * choose flexibility over speed even going as far as loading the entire file which could be several gigabytes in size.
 * </p>
 * <p>
 * Some implementations of this format may choose to optimize space by dropping segments that are no longer needed. This
 * can be appropriate in situations where more flexibility for accessing many segments is required and more memory
 * efficiency is desired. Other solutions may load all segments into memory. The appropriate trade-off is generally
 * dependent on the file's specific purpose.
 * </p>
 * <p>
 * When the file is no longer accessible, its {@link #close()} method should be called to ensure that resources are
 * properly disposed.
 * </p>
 */
public interface SegmentedFile extends Flushable {
    /**
     * The default segment size in bytes. (8 MiB)
     */
    static final int DEFAULT_SEGMENT_SIZE = 1024 * 1024 * 8;

    /**
     * <p>
     * Returns a {@link ByteBuffer} containing data that starts at built-in offset and continues until the end of the
     * the segment in which the data is stored.
     * </p>
     * 
     * @param index The index of the data to be retrieved.
     * @return The buffer containing the data.
     * @throws IOException If an I/O error occurs.
     */
    ByteBuffer getBuffer(long index) throws IOException;

    /**
     * <p>
     * Returns a {@link ByteBuffer} containing data of the specified length.
     * </p>
     * 
     * @param index The index of the data to be retrieved.
     * @param length The length of the buffer.
     * @return The buffer containing the data.
     * @throws IOException If an I/O error occurs.
     */
    ByteBuffer getBuffer(long index, int length) throws IOException;

    /**
     * <p>
     * Returns the size of the segments in this file in bytes.
     * </p>
     * 
     * @return The size of the segments.
     */
    int getSegmentSize();

    /**
     * <p>
     * Returns the greatest segment or block that has been written to this file.
     * </p>
     * 
     * @return The maximum segment.
     */
    int getMaxSegment();

    /**
     * <p>
     * Returns the length of the file or the greatest index of data that this file contains.
     * </p>
     * 
     * @return The length of the file.
     */
    long length();

    /**
     * <p>
     * Closes this file system and frees any resources associated with it. After this method is called, the file is no
     * longer readable.
     * </p>
     */
    void close();

    /**
     * <p>
     * Returns a description of the state of this instance intended to assist with debugging.
     * </p>
     * 
     * @return The debug string.
     */
    String debugString();
}
