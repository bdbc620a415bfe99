package com.clarkparsia.common.hash;

import com.google.common.hash.Funnel;
import com.google.common.hash.Hasher;

import java.nio.charset.Charset;

/**
 * Base of {@link Hasher} implementations: the methods which can be written in terms of others are, so a
 * subclass implements the single primitives, <code>putBytes(byte[], int, int)</code>, <code>putString(CharSequence)</code>
 * and <code>hash()</code>.
 */
public abstract class AbstractHasher implements Hasher {

	@Override
	public Hasher putBytes(final byte[] theBytes) {
		return putBytes(theBytes, 0, theBytes.length);
	}

	@Override
	public Hasher putString(final CharSequence theString, final Charset theCharset) {
		return putBytes(theString.toString().getBytes(theCharset));
	}

	@Override
	public <T> Hasher putObject(final T theObj, final Funnel<? super T> theFunnel) {
		theFunnel.funnel(theObj, this);

		return this;
	}
}
