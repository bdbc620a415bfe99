/*
 * Computes MurmurHash2-style hashes of byte arrays and strings, as 32-bit and 64-bit values. The
 * convenience overloads supply fixed default seeds. The String forms hash the bytes from
 * String.getBytes(), which uses the platform default charset. The hash can therefore differ
 * between platforms for non-ASCII text.
 */
package com.clarkparsia.stardog.util;

/**
 * <p>
 * This is an implementation of the MurmurHash2 32-bit hash
 * function.  We provide two variants, one that returns a 32-bit
 * value and one that returns a 64-bit value.
 * </p>
 */
public final class MurmurHash {

	/**
	 * Hashes length bytes starting at offset, taking four bytes at a time as a little-endian int.
	 * Any one to three bytes left over are mixed in after the loop.
	 */
	public static int hash32( final byte[] data, int offset, int length, int seed ) {
		final int m = 0x5bd1e995;
		final int r = 24;

		int h = seed ^ length;
		final int len_4 = length >> 2;
		for( int i = 0; i < len_4; i++ ) {
			int i_4 = i << 2;
			// This byte is not masked, because its sign-extended upper bits are shifted out by the
			// three 8-bit shifts that follow.
			int k = data[offset + i_4 + 3];
			k = k << 8;
			k = k | ( data[offset + i_4 + 2] & 0xff );
			k = k << 8;
			k = k | ( data[offset + i_4 + 1] & 0xff );
			k = k << 8;
			k = k | ( data[offset + i_4 + 0] & 0xff );
			k *= m;
			k ^= k >>> r;
			k *= m;
			h *= m;
			h ^= k;
		}

		// The cases fall through on purpose. For length 7 there is one full block (bytes 0 to 3),
		// then case 3 mixes bytes 6, 5 and 4 of the range.
		switch ( length % 4 ) {
			case 3:
				h ^= ( data[( length & ~3 ) + offset + 2] & 0xff ) << 16;
			case 2:
				h ^= ( data[( length & ~3 ) + offset + 1] & 0xff ) << 8;
			case 1:
				h ^= ( data[( length & ~3 ) + offset] & 0xff );
				h *= m;
		}

		// The final shifts and multiply spread the last input bits across the whole result.
		h ^= h >>> 13;
		h *= m;
		h ^= h >>> 15;
		return h;
	}

	public static int hash32( final byte[] data, int length ) {return hash32( data, 0, length, 0x9747b28c ); }

	public static int hash32( final byte[] data, int offset, int length ) {return hash32( data, offset, length, 0x9747b28c ); }

	public static int hash32( String text ) {
		byte[] bytes = text.getBytes();
		return hash32( bytes, bytes.length );
	}

	/**
	 * Hashes the bytes of the substring from index from, with length characters, not a byte range
	 * of the original string.
	 */
	public static int hash32( String text, int from, int length ) {return hash32( text.substring( from, from + length ) );}

	/**
	 * Unlike hash32, there is no offset: bytes are always read from index 0. The seed is widened
	 * as unsigned, so a negative int seed does not set the upper 32 bits.
	 */
	public static long hash64( final byte[] data, int length, int seed ) {
		final long m = 0xc6a4a7935bd1e995L;
		final int r = 47;

		long h = ( seed & 0xffffffffl ) ^ ( length * m );

		int length8 = length / 8;

		for ( int i = 0; i < length8; i++ ) {
			final int i8 = i * 8;
			long k = ( (long) data[i8 + 0] & 0xff ) + ( ( (long) data[i8 + 1] & 0xff ) << 8 )
					+ ( ( (long) data[i8 + 2] & 0xff ) << 16 ) + ( ( (long) data[i8 + 3] & 0xff ) << 24 )
					+ ( ( (long) data[i8 + 4] & 0xff ) << 32 ) + ( ( (long) data[i8 + 5] & 0xff ) << 40 )
					+ ( ( (long) data[i8 + 6] & 0xff ) << 48 ) + ( ( (long) data[i8 + 7] & 0xff ) << 56 );

			k *= m;
			k ^= k >>> r;
			k *= m;

			h ^= k;
			h *= m;
		}

		// The cases fall through, so a tail of n bytes mixes all n remaining bytes, highest first,
		// before the single multiply in case 1.
		switch ( length % 8 ) {
			case 7:
				h ^= (long) ( data[( length & ~7 ) + 6] & 0xff ) << 48;
			case 6:
				h ^= (long) ( data[( length & ~7 ) + 5] & 0xff ) << 40;
			case 5:
				h ^= (long) ( data[( length & ~7 ) + 4] & 0xff ) << 32;
			case 4:
				h ^= (long) ( data[( length & ~7 ) + 3] & 0xff ) << 24;
			case 3:
				h ^= (long) ( data[( length & ~7 ) + 2] & 0xff ) << 16;
			case 2:
				h ^= (long) ( data[( length & ~7 ) + 1] & 0xff ) << 8;
			case 1:
				h ^= (long) ( data[length & ~7] & 0xff );
				h *= m;
		}

		h ^= h >>> r;
		h *= m;
		h ^= h >>> r;

		return h;
	}

	public static long hash64( final byte[] data, int length ) {return hash64( data, length, 0xe17a1465 ); }

	public static long hash64( final String text ) {
		final byte[] bytes = text.getBytes();
		return hash64( bytes, bytes.length );
	}

	/**
	 * Like the 32-bit form, this hashes the substring's encoded bytes.
	 */
	public static long hash64( final String text, int from, int length ) {return hash64( text.substring( from, from + length ) );}
}
