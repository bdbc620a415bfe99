package com.clarkparsia.stardog.index.search.waldo;

import org.apache.lucene.util.Version;

public final class Waldo {
	/** The lucene version to use for Waldo */
	public static final Version LUCENE_VERSION = Version.LUCENE_40;

    /** The format version for Waldo indexes */ 
	public static final int WALDO_INDEX_VERSION = 1;
	
	/**
	 * Holds constants only. The constructor throws, so even reflective instantiation fails.
	 */
	private Waldo() {
		throw new AssertionError();
	}
}
