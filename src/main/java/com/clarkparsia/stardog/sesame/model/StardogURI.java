/*
 * Represents an absolute URI as a trimmed string, with its hash code and its namespace and
 * local-name split cached at construction so the accessors never recompute them. Equality is by
 * full string against any URI implementation.
 */
package com.clarkparsia.stardog.sesame.model;

import org.openrdf.model.URI;
import org.openrdf.model.util.URIUtil;

final class StardogURI extends StardogResource implements StardogValue, URI {

	private final int mHashCode;

	private final String mURI;
	private final String mLocalName;
	private final String mNamespace;

	StardogURI(final String uriString) {
		if (uriString.indexOf(':') < 0) {
			throw new IllegalArgumentException("Not a valid (absolute) URI: " + uriString);
		}

		mURI = uriString.trim();
		mHashCode = mURI.hashCode();

		mLocalName = mURI.substring(URIUtil.getLocalNameIndex(mURI));
		mNamespace = mURI.substring(0, URIUtil.getLocalNameIndex(mURI));
	}
	
	/**
	 * Skips the colon check and stores both parts as given, but trims each one when building the
	 * full string and the hash.
	 */
	StardogURI(final String namespace, final String localName) {
		mLocalName = localName;
		mNamespace = namespace;
		mURI = namespace.trim() + localName.trim();
		mHashCode = mURI.hashCode();
	}

	public String getNamespace() {
		return mNamespace;
	}

	public String getLocalName() {
		return mLocalName;
	}

	public String stringValue() {
		return mURI;
	}

	@Override
	public int hashCode() {
		return mHashCode;
	}

	@Override
	public boolean equals(final Object other) {
		if (other == null) {
			return false;
		}
		if (other == this) {
			return true;
		}
		if (other instanceof StardogURI) {
			final StardogURI o = (StardogURI) other;
			// Two StardogURIs are compared by their full strings, as is any other URI.
			return mURI.equals(o.mURI);
		}
		else if (other instanceof URI) {
			return ((URI) other).stringValue().equals(mURI);
		}
		else {
			return false;
		}
	}
	
	@Override public String toString() {
		return mURI;
	}

}
