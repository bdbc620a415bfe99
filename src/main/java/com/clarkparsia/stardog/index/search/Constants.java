/*
 * Declares fixed Sesame URI values that name a harvest-document property and four document
 * metadata properties: title, author, type and date.
 */
package com.clarkparsia.stardog.index.search;

import org.openrdf.model.URI;
import org.openrdf.model.impl.URIImpl;

public interface Constants {
	public static final URI HARVEST_DOCUMENT_PROPERTY = new URIImpl("tag:clarkparsia.com,2010-06-03:waldo:pragma:harvest-document");

	/**
	 * The four document properties share one URI prefix and differ only in their last segment.
	 */
	public static final URI DOCUMENT_TITLE_PROPERTY = new URIImpl("tag:clarkparsia.com,2010-06-03:waldo:pragma:document-title");
	public static final URI DOCUMENT_AUTHOR_PROPERTY = new URIImpl("tag:clarkparsia.com,2010-06-03:waldo:pragma:document-author");
	public static final URI DOCUMENT_TYPE_PROPERTY = new URIImpl("tag:clarkparsia.com,2010-06-03:waldo:pragma:document-type");
	public static final URI DOCUMENT_DATE_PROPERTY = new URIImpl("tag:clarkparsia.com,2010-06-03:waldo:pragma:document-date");

}
