package com.clarkparsia.stardog.util.io;

import com.clarkparsia.stardog.dht.HashUtil;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * <p>
 * A buffered input stream which detects the Byte Order Mark at the start of the stream and skips it.
 * </p>
 * 
 * 
 */
public class BufferedBOMInputStream extends FilterInputStream {
    protected byte buf[];

    protected int count;

    protected int marklimit;

    /**
     * -1 means no mark is set; fill and skip also reset it to -1 when the mark is dropped.
     */
    protected int markpos = -1;

    protected int pos;
    private boolean closed = false;

    private final BOM bom;

    public BufferedBOMInputStream(final InputStream in) throws IOException {
        this(in, 8192);
    }

    public BufferedBOMInputStream(final InputStream in, final int size) throws IOException {
        super(in);

        if (size <= 0) {
            throw new IllegalArgumentException("size must be > 0");
        }

        buf = new byte[size];

        // The constructor reads up to four bytes, so it may block on the input and throws its
        // IOException.
        bom = detectBOM();
    }

    public synchronized int available() throws IOException {
        if (buf == null) {
            throw new IOException("Stream is closed");
        }
        // Unread buffered bytes plus whatever the underlying stream reports.
        return count - pos + in.available();
    }

    public synchronized void close() throws IOException {
        // Nulling in makes read() and skip() report a closed stream; nulling buf does the same for
        // available(). The closed flag covers read(byte[], int, int) and reset().
        if (null != in) {
            super.close();
            in = null;
        }
        buf = null;
        closed = true;
    }

    private int fill() throws IOException {
        // With no mark, or once more than marklimit bytes have been read past it, the buffer is
        // discarded and refilled from index 0. If nothing is read, the state is left unchanged.
        if (markpos == -1 || pos - markpos >= marklimit) {
            int result = in.read(buf);
            if (result > 0) {
                markpos = -1;
                pos = 0;
                count = result == -1 ? 0 : result;
            }
            return result;
        }
        // The mark is at 0 but its limit exceeds the buffer, so the buffer grows instead of
        // discarding marked bytes. It doubles, capped at marklimit: 8192 with marklimit 20000
        // becomes 16384.
        if (markpos == 0 && marklimit > buf.length) {
            int newLength = buf.length * 2;
            if (newLength > marklimit) {
                newLength = marklimit;
            }
            byte[] newbuf = new byte[newLength];
            System.arraycopy(buf, 0, newbuf, 0, buf.length);
            buf = newbuf;
        }
        else if (markpos > 0) {
            // This shifts the bytes from markpos onward to the front so marked data survives the
            // refill.
            System.arraycopy(buf, markpos, buf, 0, buf.length - markpos);
        }

        // pos is now relative to the shifted data, and the mark sits at 0.
        pos -= markpos;
        count = markpos = 0;
        int bytesread = in.read(buf, pos, buf.length - pos);
        // If nothing was read, count stays at pos, so no new bytes become readable.
        count = bytesread <= 0 ? pos : pos + bytesread;
        return bytesread;
    }

    public synchronized void mark(final int readLimit) {
        // reset() returns here as long as no more than readLimit bytes have been read since.
        marklimit = readLimit;
        markpos = pos;
    }

    public boolean markSupported() {
        return true;
    }

    public synchronized int read() throws IOException {
        if (in == null) {
            throw new IOException("Stream is closed");
        }
        if (pos >= count && fill() == -1) {
            return -1;
        }
        // The mask turns bytes 0x80..0xFF into 128..255, keeping -1 exclusive to end of stream.
        return count - pos > 0 ? buf[pos++] & 0xff : -1;
    }

    public synchronized int read(final byte[] buffer, int offset, final int length) throws IOException {
        if (closed) {
            throw new IOException("Stream is closed");
        }

        // avoid int overflow
        if (offset > buffer.length - length || offset < 0 || length < 0) {
            throw new IndexOutOfBoundsException();
        }
        if (length == 0) {
            return 0;
        }
        if (null == buf) {
            throw new IOException("Stream is closed");
        }

        int required;
        if (pos < count) {
            int copylength = count - pos >= length ? length : count - pos;
            System.arraycopy(buf, pos, buffer, offset, copylength);
            pos += copylength;
            // This returns what was buffered rather than block when the underlying stream has
            // nothing ready.
            if (copylength == length || in.available() == 0) {
                return copylength;
            }
            offset += copylength;
            required = length - copylength;
        }
        else {
            required = length;
        }

        while (true) {
            int read;

            // With no mark and a request at least as large as the buffer, this reads straight into
            // the caller's array and skips the copy.
            if (markpos == -1 && required >= buf.length) {
                read = in.read(buffer, offset, required);
                if (read == -1) {
                    // -1 is returned only when no bytes at all were delivered in this call.
                    return required == length ? -1 : length - required;
                }
            }
            else {
                if (fill() == -1) {
                    return required == length ? -1 : length - required;
                }
                read = count - pos >= required ? required : count - pos;
                System.arraycopy(buf, pos, buffer, offset, read);
                pos += read;
            }
            required -= read;
            if (required == 0) {
                return length;
            }
            // This stops with partial data instead of blocking when the underlying stream reports
            // nothing available.
            if (in.available() == 0) {
                return length - required;
            }
            offset += read;
        }
    }

    public synchronized void reset() throws IOException {
        if (closed) {
            throw new IOException("Stream is closed");
        }
        if (-1 == markpos) {
            throw new IOException("Mark has been invalidated.");
        }
        pos = markpos;
    }

    /**
     * A count below 1 skips nothing.
     */
    public synchronized long skip(final long byteCount) throws IOException {
        if (null == in) {
            throw new IOException("Stream is closed");
        }

        if (byteCount < 1) {
            return 0;
        }
        if (count - pos >= byteCount) {
            pos += byteCount;
            return byteCount;
        }

        long read = count - pos;
        pos = count;

        if (markpos != -1) {
            // Within the mark limit, the skip goes through the buffer via fill so reset() can
            // still return to the mark.
            if (byteCount <= marklimit) {
                if (fill() == -1) {
                    return read;
                }
                if (count - pos >= byteCount - read) {
                    pos += byteCount - read;
                    return byteCount;
                }
                // Required number of bytes already at buf so just skip to end
                read += (count - pos);
                pos = count;
                return read;
            }
            else {
                // Skipping past the mark limit drops the mark and skips on the underlying stream.
                markpos = -1;
            }
        }

        return read + in.skip(byteCount - read);
    }

    private BOM detectBOM() throws IOException {
        byte[] bytes = new byte[4];
        int readLength = read(bytes);
        BOM bom = BOM.NONE;
        if (readLength > 0) {
            // The longest matching constant that fits in the bytes read is used.
            for (BOM b : BOM.values()) {
                if (b.matches(bytes) && b.length() <= readLength && b.length() > bom.length()) {
                    bom = b;
                }
            }
            // This rewinds pos so only the BOM counts as consumed. Four bytes read with a UTF-8
            // BOM move pos back by 1; with NONE all bytes read are replayed.
            pos -= readLength - bom.length();
        }
        return bom;
    }

    public final BOM getBOM() {
        return bom;
    }

    /**
     * A Byte Order Mark (BOM) definition. Lists the most common formats.
     */
    public enum BOM {

        /** No byte order. */
        NONE(new byte[0], "NONE"),

        /** UTF-8, {@code EF BB BF}. */
        UTF_8(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF }, "UTF-8"),

        /** UTF-16 little-endian, {@code FF FE}. */
        UTF_16_LE(new byte[] { (byte) 0xFF, (byte) 0xFE }, "UTF-16 little-endian"),

        /** UTF-16 big-endian, {@code FE FF}. */
        UTF_16_BE(new byte[] { (byte) 0xFE, (byte) 0xFF }, "UTF-16 big-endian"),

        /** UTF-32 little-endian, {@code FF FE 00 00}. */
        UTF_32_LE(new byte[] { (byte) 0xFF, (byte) 0xFE, (byte) 0x00, (byte) 0x00 }, "UTF-32 little-endian"),

        /** UTF-32 big-endian, {@code 00 00 FE FF}. */
        UTF_32_BE(new byte[] { (byte) 0x00, (byte) 0x00, (byte) 0xFE, (byte) 0xFF }, "UTF-32 big-endian"),
        ;

        /**
         * The array passed in is stored as is, so it must not be modified.
         */
        final byte[] bytes;
        private final String description;

        private BOM(final byte[] bom, final String description) {
            assert bom != null : "invalid BOM: null is not allowed";
            assert description != null : "invalid description: null is not allowed";
            assert description.length() != 0 : "invalid description: empty string is not allowed";

            this.bytes = bom;
            this.description = description;
        }

        /** @return the length of this BOM in bytes */
        public int length() {
            return bytes.length;
        }

        /**
         * Check if the given array starts with this Byte Order Mark.
         * 
         * @param firstBytes The array to check.
         * @return Whether the array starts with this BOM.
         */
        public boolean matches(final byte[] firstBytes) {
            int len = length();
            // NONE never matches because its length is 0.
            return len > 0 && firstBytes.length >= len && HashUtil.rangeEquals(bytes, 0, firstBytes, 0, len);
        }

        /**
         * {@inheritDoc}
         * <p>
         * For instance, "UTF-8" for the UTF-8 BOM.
         */
        @Override
        public final String toString() {
            return description;
        }
    }

}
