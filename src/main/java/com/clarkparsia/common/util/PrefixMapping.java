package com.clarkparsia.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps namespaces to prefixes so that URIs can be written as qualified names, e.g.
 * <code>rdf:type</code> for <code>http://www.w3.org/1999/02/22-rdf-syntax-ns#type</code>.
 */
public final class PrefixMapping {

	/**
	 * Namespace to prefix.
	 */
	private final Map<String, String> mPrefixes = new LinkedHashMap<String, String>();

	/**
	 * The number of the next prefix created.
	 */
	private int mNextPrefix = 0;

	/**
	 * @param theStandardPrefixes whether to start with the prefixes rdf, rdfs, owl and xsd of the standard
	 * namespaces
	 */
	public PrefixMapping(final boolean theStandardPrefixes) {
		if (theStandardPrefixes) {
			mPrefixes.put("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "rdf");
			mPrefixes.put("http://www.w3.org/2000/01/rdf-schema#", "rdfs");
			mPrefixes.put("http://www.w3.org/2002/07/owl#", "owl");
			mPrefixes.put("http://www.w3.org/2001/XMLSchema#", "xsd");
		}
	}

	/**
	 * Returns the qualified name of the URI, creating a prefix for its namespace if it has none. Same as
	 * <code>qname(theURI, true)</code>.
	 *
	 * @param theURI the URI
	 * @return the qualified name
	 */
	public String qname(final String theURI) {
		return qname(theURI, true);
	}

	/**
	 * Returns the qualified name of the URI. When no prefix is mapped to its namespace, a new prefix
	 * (<code>ns0</code>, <code>ns1</code>, ...) is mapped to it if asked to; otherwise, and for URIs which
	 * cannot be split into a namespace and a local name, the URI is returned as it is.
	 *
	 * @param theURI the URI
	 * @param theCreatePrefix whether to create a prefix for a namespace which has none
	 * @return the qualified name, or the URI
	 */
	public synchronized String qname(final String theURI, final boolean theCreatePrefix) {
		final int aIndex = NamespaceUtils.findNameStartIndex(theURI);

		if (aIndex <= 0) {
			return theURI;
		}

		final String aNamespace = theURI.substring(0, aIndex);

		String aPrefix = mPrefixes.get(aNamespace);

		if (aPrefix == null) {
			if (!theCreatePrefix) {
				return theURI;
			}

			do {
				aPrefix = "ns" + mNextPrefix++;
			}
			while (mPrefixes.containsValue(aPrefix));

			mPrefixes.put(aNamespace, aPrefix);
		}

		return aPrefix + ":" + theURI.substring(aIndex);
	}
}
