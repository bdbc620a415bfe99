/*
 * Converts between Java values and byte arrays: fixed-width big-endian shorts, ints and longs, a
 * variable-length long with no leading zero bytes, UTF-8 strings, int lists as runs of four-byte
 * ints, and bit sets packed high bit first. Object types go through ObjectSerializer, while the
 * numeric encoders are separate classes with primitive-typed methods. INT_ARRAY builds on INT, and
 * BIT_SET on its own bit helpers.
 */
package com.clarkparsia.stardog.dht;

import com.carrotsearch.hppc.IntArrayList;
import com.carrotsearch.hppc.cursors.IntCursor;
import com.google.common.base.Charsets;

import java.nio.ByteBuffer;
import java.util.BitSet;

/**
 * Assorted optimized encoders/decoders of primitive types.
 */
public class Serializers {
	/**
	 * The offset-taking serialize writes into dst starting at offset and returns how many bytes it
	 * wrote; the range deserialize reads only len bytes from offset.
	 */
	public interface ObjectSerializer<T> {
		byte[] serialize( final T obj );

		int serialize( final T obj, final byte[] dst, int offset );

		T deserialize( final byte[] buf );

		T deserialize( final byte[] buf, int offset, final int len );
	}

	/**
	 * 32-bit integer to byte sequence encoder/decoder.
	 */
	public final static IntSerializer INT = new IntSerializer();

	/**
	 * 64-bit integer to byte sequence encoder/decoder.
	 */
	public final static LongSerializer LONG = new LongSerializer();

	/**
	 * Variable length 64-bit integer to byte sequence encoder/decoder. The byte
	 * sequence produced does not contain any leading 0-bytes.
	 */
	public final static VarLongSerializer VAR_LONG = new VarLongSerializer();

	/**
	 * 16-bit integer to byte sequence encoder/decoder.
	 */
	public final static ShortSerializer SHORT = new ShortSerializer();

	/**
	 * String to byte sequence encoder/decoder.
	 */
	public final static ObjectSerializer<String> STRING = new ObjectSerializer<String>() {
		@Override
		public byte[] serialize(final String item) {
			return item.getBytes(Charsets.UTF_8);
		}

		@Override
		public int serialize(final String item, final byte[] dst, int offset) {
			// Encodes into a temporary array and copies it, so dst needs bytes.length free slots
			// from offset or arraycopy throws.
			final byte[] bytes = serialize(item);
			System.arraycopy(bytes, 0, dst, offset, bytes.length);
			return bytes.length;
		}

		@Override
		public String deserialize(final byte[] buf) {
			// Decodes the whole array as UTF-8.
			return new String(buf, Charsets.UTF_8);
		}

		@Override
		public String deserialize(final byte[] buf,int off,final int len) {
			return new String(buf, off, len, Charsets.UTF_8);
		}
	};

	/**
	 * Sequence of integers to byte sequence encoder/decoder.
	 */
	public final static ObjectSerializer<IntArrayList> INT_ARRAY = new ObjectSerializer<IntArrayList>() {
		@Override
		public byte[] serialize(final IntArrayList obj) {
			// Four bytes per element: a list of 3 ints takes 12 bytes.
			final byte[] buf = new byte[obj.size() * (Integer.SIZE / Byte.SIZE)];
			serialize(obj, buf, 0);
			return buf;
		}

		@Override
		public int serialize(final IntArrayList obj, final byte[] dst, int offset) {
			for (final IntCursor crs : obj) {
				INT.serialize(crs.value, dst, offset);
				offset += Integer.SIZE / Byte.SIZE;
			}
			// The byte count is computed from the list size, not from how far offset moved.
			return obj.size() * (Integer.SIZE / Byte.SIZE);
		}

		@Override
		public IntArrayList deserialize(final byte[] buf) {
			return deserialize(buf, 0, buf.length);
		}

		@Override
		public IntArrayList deserialize(final byte[] buf,int off,final int len) {
			// Integer division drops an incomplete trailing group: len 10 gives 2 ints and the
			// last 2 bytes are ignored.
			final int size = len / (Integer.SIZE / Byte.SIZE);

			final IntArrayList obj = new IntArrayList();
			for (int i = 0; i < size; i++) {
				obj.add(INT.deserialize(buf, off));
				off += Integer.SIZE / Byte.SIZE;
			}

			return obj;
		}
	};

	public final static ObjectSerializer<BitSet> BIT_SET = new ObjectSerializer<BitSet>() {
		// Index 0 maps to 0x80, so bit 0 of the BitSet becomes the high bit of the first byte.
		protected int[] BIT_MASK = {
			0x80, 0x40, 0x20, 0x10, 0x8, 0x4, 0x2, 0x1
		};

		protected boolean isBitOn(final int index, final byte[] bytes) {
			// index >> 3 picks the byte and index & 7 the bit within it; index 10 reads byte 1
			// with mask 0x20.
			return (bytes[index >> 3] & BIT_MASK[index & 0x7]) != 0;
		}

		protected void setBit(final int index, final byte[] bytes) {
			bytes[index >> 3] |= BIT_MASK[index & 0x7];
		}

		protected int bytesRequired(final BitSet set) {
			// length() is the highest set bit plus one; bits {0, 9} give length 10 and (10 - 1) /
			// 8 + 1 = 2 bytes, while an empty set needs 0 bytes.
			return set.isEmpty() ? 0 : (set.length() - 1) / 8 + 1;
		}

		@Override
		public byte[] serialize(final BitSet obj) {
			final byte[] buf = new byte[bytesRequired(obj)];
			_serialize(obj, buf, 0);
			return buf;
		}

		@Override
		public int serialize(final BitSet obj, final byte[] dst, final int offset) {
			final int bytes = bytesRequired(obj);
			_serialize(obj, dst, offset);
			return bytes;
		}

		protected void _serialize(final BitSet obj, final byte[] dst, final int offset) {
			// The byte offset becomes a bit offset so setBit lands in dst from dst[offset]; bits
			// are only ORed in, so existing set bits in dst stay set, while serialize(BitSet)
			// starts from a fresh zeroed array.
			final int off = offset * 8;
			for (int i = 0; i < obj.length(); i++) {
				if (obj.get(i)) {
					setBit(off + i, dst);
				}
			}
		}

		@Override
		public BitSet deserialize(final byte[] buf) {
			return deserialize(buf, 0, buf.length);
		}

		@Override
		public BitSet deserialize(final byte[] buf,final int offset, final int len) {
			final int off = offset * 8;
			final BitSet bits = new BitSet();
			// All len * 8 bits are scanned; zero bits set nothing, so trailing zero bytes leave
			// the BitSet's length unchanged.
			for (int i = 0; i < len * 8; i++) {
				if (isBitOn(off + i, buf)) {
					bits.set(i);
				}
			}
			return bits;
		}
	};

	public final static class ShortSerializer {
		public byte[] serialize(final short item) {
			final byte[] buf = new byte[Short.SIZE / Byte.SIZE];
			// High byte first, so the encoding is big-endian.
			buf[0] = (byte) (item >> 8);
			buf[1] = (byte) item;
			return buf;
		}

		public void serialize(final short item, final byte[] dst, final int offset) {
			dst[offset] = (byte) (item >> 8);
			dst[offset + 1] = (byte) item;
		}

		public short deserialize(final byte[] buff) {
			// Masking with 0xFF stops sign extension of the low byte; the final cast restores the
			// sign, so bytes 0xFF, 0xFE give 0xFFFE and then -2.
			int value = ((buff[0] & 0xFF) << 8) | (buff[1] & 0xFF);
			return (short) value;
		}

		public short deserialize(final byte[] buff,int offset) {
			int value = ((buff[offset++] & 0xFF) << 8) | (buff[offset] & 0xFF);
			return (short) value;
		}
	}

	public final static class VarLongSerializer {
		public int bytesRequired(final long item) {
			// Eight minus the number of whole zero bytes at the top: 300 (0x12C) has 55 leading
			// zeros, 55 >> 3 = 6, so 2 bytes; 0 needs 0 bytes and any negative value needs 8.
			return (Long.SIZE / Byte.SIZE) - (Long.numberOfLeadingZeros(item) >> 3);
		}

		public byte[] serialize(long item) {
			final byte[] buf = new byte[bytesRequired(item)];

			// Fills from the last slot backwards with the low byte, so the output is big-endian;
			// 300 becomes 0x01, 0x2C.
			int offset = buf.length - 1;
			while (offset >= 0) {
				buf[offset] = (byte) item;
				item >>>= 8;
				offset--;
			}

			return buf;
		}

		/**
		 * Writes bytesRequired(item) bytes from off and returns that count; dst must have that
		 * room.
		 */
		public int serialize(long item,final byte[] dst, final int off) {
			final int bytes = bytesRequired(item);
			int offset = off + bytes - 1;
			while (offset >= off) {
				dst[offset] = (byte) item;
				item >>>= 8;
				offset--;
			}
			return bytes;
		}

		public long deserialize(final byte[] b) {
			return deserialize(b,0,b.length);
		}

		public long deserialize(final byte[] b,final int off,final int len) {
			long result = 0;

			// Each byte is shifted in at the bottom: 0x01, 0x2C gives 0x012C = 300, and an empty
			// range gives 0; beyond 8 bytes the earliest bytes are shifted out of the long.
			for (int i = off, lim = off + len; i < lim; i++) {
				result <<= 8;
				result |= (b[i] & 0xff);
			}

			return result;
		}

		/**
		 * Uses absolute get, so the buffer's position is left unchanged.
		 */
		public long deserialize(final ByteBuffer b,final int off,final int len) {
			long result = 0;

			for (int i = off, lim = off + len; i < lim; i++) {
				result <<= 8;
				result |= (b.get(i) & 0xff);
			}

			return result;
		}
	};

	public final static class LongSerializer {
		public byte[] serialize(final long item) {
			final byte[] buf = new byte[Long.SIZE / Byte.SIZE];
			// Unsigned shifts peel off bytes from the most significant down, giving big-endian
			// order.
			buf[0] = (byte) (item >>> 56);
			buf[1] = (byte) (item >>> 48);
			buf[2] = (byte) (item >>> 40);
			buf[3] = (byte) (item >>> 32);
			buf[4] = (byte) (item >>> 24);
			buf[5] = (byte) (item >>> 16);
			buf[6] = (byte) (item >>> 8);
			buf[7] = (byte) (item >>> 0);
			return buf;
		}

		public void serialize(final long item,final byte[] dst, int offset) {
			dst[offset++] = (byte) (item >>> 56);
			dst[offset++] = (byte) (item >>> 48);
			dst[offset++] = (byte) (item >>> 40);
			dst[offset++] = (byte) (item >>> 32);
			dst[offset++] = (byte) (item >>> 24);
			dst[offset++] = (byte) (item >>> 16);
			dst[offset++] = (byte) (item >>> 8);
			dst[offset] = (byte) (item >>> 0);
		}

		public long deserialize(final byte[] b) {
			// b[0] is not masked because its sign belongs in the top bits anyway; the other bytes
			// are masked, and since their shifted ranges do not overlap, + combines them like |.
			return ((long) b[0] << 56) + ((long) (b[1] & 0xFF) << 48) + ((long) (b[2] & 0xFF) << 40) + ((long) (b[3] & 0xFF) << 32)
					+ ((long) (b[4] & 0xFF) << 24) + ((b[5] & 0xFF) << 16) + ((b[6] & 0xFF) << 8) + ((b[7] & 0xFF) << 0);
		}

		public long deserialize(final byte[] b,int offset) {
			return ((long) b[offset + 0] << 56) + ((long) (b[offset + 1] & 0xFF) << 48) + ((long) (b[offset + 2] & 0xFF) << 40)
					+ ((long) (b[offset + 3] & 0xFF) << 32) + ((long) (b[offset + 4] & 0xFF) << 24)
					+ ((b[offset + 5] & 0xFF) << 16) + ((b[offset + 6] & 0xFF) << 8) + ((b[offset + 7] & 0xFF) << 0);
		}
	};

	public final static class IntSerializer {
		public byte[] serialize(final int item) {
			final byte[] buf = new byte[Integer.SIZE / Byte.SIZE];
			// Big-endian: the most significant byte goes first.
			buf[0] = (byte) (item >> 24);
			buf[1] = (byte) (item >> 16);
			buf[2] = (byte) (item >> 8);
			buf[3] = (byte) item;
			return buf;
		}

		public void serialize(final int item,final byte[] dst,int offset)
				throws ArrayIndexOutOfBoundsException {
			dst[offset++] = (byte) (item >> 24);
			dst[offset++] = (byte) (item >> 16);
			dst[offset++] = (byte) (item >> 8);
			dst[offset] = (byte) item;
		}

		public int deserialize(final byte[] buff)
			throws ArrayIndexOutOfBoundsException {
			// The top byte shifted by 24 carries the sign into bit 31, so no cast is needed.
			return ((buff[0] & 0xFF) << 24) | ((buff[1] & 0xFF) << 16) | ((buff[2] & 0xFF) << 8) | (buff[3] & 0xFF);
		}

		public int deserialize(final byte[] buff,int offset) {
			// Post-increments read buff[offset] through buff[offset + 3].
			return ((buff[offset++] & 0xFF) << 24) | ((buff[offset++] & 0xFF) << 16) | ((buff[offset++] & 0xFF) << 8)
					| (buff[offset] & 0xFF);
		}
	};
}
