/*
 * Names the string keys shared by the search package, such as text, rdf, url, idx and id, plus
 * document title, author, date and type keys; DOC_TYPE's value is filetype, not type.
 */
package com.clarkparsia.stardog.index.search;

public interface SearchConstants {

	public static final String TEXT = "text";

	public static final String RDF = "rdf";

	public static final String URL = "url";

	public static final String IDX = "idx";

	public static final String DOC_TITLE = "title";

	public static final String DOC_AUTHOR = "author";

	public static final String DOC_DATE = "date";

	public static final String DOC_TYPE = "filetype";

	public static final String ID = "id";

	public static final String VALUE = "value";

	public static final String SUBJECT = "subject";

	public static final String PREDICATE = "predicate";

	public static final String CONTEXT = "context";


}
