/*
 * Defines constants for the client/server HTTP protocol: the default port, custom header names,
 * the protocol version string, and the words naming transaction steps, data operations, request
 * parameters, search result fields, reasoning and integrity checks. The private constructor keeps
 * the class from being instantiated.
 */
package com.clarkparsia.stardog.http.shared;

/**
 * Protocol constants for the client/server HTTP protocol
 *
 */
public final class HTTPProtocol {

	public static final int DEFAULT_PORT = 5822;
	
	/**
	 * All four header names share one prefix.
	 */
	public static final String HEADER_PROTOCOL = "SD-Protocol";
	public static final String HEADER_CONNECTION_STRING = "SD-Connection-String";
	public static final String HEADER_STARDOG_ERROR_CODE = "SD-Error-Code";
	public static final String HEADER_BINDINGS = "SD-Query-Bindings";
	
	public static final String VERSION = "1.1";
	
	public static final String TRANSACTION = "transaction";
	public static final String BEGIN       = "begin";
	public static final String ROLLBACK    = "rollback";
	public static final String COMMIT      = "commit";

	public static final String ADD         = "add";
	public static final String REMOVE      = "remove";
	public static final String QUERY       = "query";
	public static final String CLEAR       = "clear";
	public static final String SIZE        = "size";
	public static final String EXPLAIN	   = "explain";
	public static final String SEARCH      = "search";
	
	/**
	 * The literal word DEFAULT is upper case, unlike the lower-case operation words around it.
	 */
	public static final String DEFAULT     = "DEFAULT";

	public static final String GRAPH_URI   = "graph-uri";
	public static final String TX_ID       = "tid";
	public static final String KB          = "kb";
	public static final String LIMIT     = "limit";
    public static final String OFFSET    = "offset";
	public static final String THRESHOLD   = "threshold";
    /**
     * baseURI is the only parameter name in camel case; the others are lower case or hyphenated.
     */
    public static final String BASE_URI    = "baseURI";
    
    /*
     * Search result parameters
     */
    public static final String SEARCH_SCORE = "score";
    /**
     * These name the fields of each search result: score, index and hit.
     */
    public static final String SEARCH_INDEX = "index";
    public static final String SEARCH_HIT = "hit";

	public static final String REASONING = "reasoning";
	public static final String CONSISTENCY = "consistency";
	
	/**
	 * icv groups the validate, violations and convert words that follow.
	 */
	public static final String ICV         = "icv";
	public static final String ICV_VALIDATE = "validate";
	public static final String ICV_VIOLATIONS = "violations";
	public static final String ICV_CONVERT = "convert";
	
	private HTTPProtocol() {
		
	}
}
