/*
 * Holds one shared instance of each message-body writer, which serialize search results, query
 * results, graphs and statement sources; StardogServlet reads this array when it builds the JAX-RS
 * server.
 */
package com.clarkparsia.stardog.http.server;

import com.clarkparsia.stardog.http.server.io.BooleanQueryResultBodyWriter;
import com.clarkparsia.stardog.http.server.io.GraphBodyWriter;
import com.clarkparsia.stardog.http.server.io.GraphQueryResultBodyWriter;
import com.clarkparsia.stardog.http.server.io.SearchResultsBodyWriter;
import com.clarkparsia.stardog.http.server.io.StatementSourceBodyWriter;
import com.clarkparsia.stardog.http.server.io.TupleQueryResultBodyWriter;

public final class StardogEnvironment {

    /**
     * Created once at class load; getProviders hands out this same array, so any change a caller
     * makes is seen by every later caller.
     */
    private static Object[] PROVIDERS = {new SearchResultsBodyWriter(),
                                         new GraphQueryResultBodyWriter(),
                                         new TupleQueryResultBodyWriter(),
                                         new BooleanQueryResultBodyWriter(),
    				                     new GraphBodyWriter(),
                                        new StatementSourceBodyWriter()
	};
    
    public static Object[] getProviders() {
        return PROVIDERS;
    }
    
}
