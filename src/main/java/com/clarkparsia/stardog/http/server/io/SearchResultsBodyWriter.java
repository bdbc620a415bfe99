/*
 * Renders search results as a JSON array. Each element holds a hit's score, index and the hit
 * value converted by JSONUtil. Elements are built with org.json and appended to a UTF-8 writer one
 * by one while the result iteration is walked. The iteration is closed before the closing bracket
 * is written.
 */
package com.clarkparsia.stardog.http.server.io;

import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.stardog.api.search.SearchResult;
import com.clarkparsia.stardog.api.search.SearchResults;
import com.clarkparsia.stardog.rdf.json.JSONUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.Provider;

import org.json.JSONException;
import org.json.JSONObject;
import org.openrdf.query.QueryEvaluationException;

/**
 * <p>Writes {@link SearchResults} as a JSON array of score, index and hit objects</p>
 */
@Provider
@Produces(MediaType.APPLICATION_JSON)
public final class SearchResultsBodyWriter extends AbstractMessageBodyWriter<SearchResults> {
	public boolean isWriteable(final Class<?> theCls, final Type theType, final Annotation[] annotations, final MediaType theMediaType) {
		return SearchResults.class.isAssignableFrom(theCls) && isJson(theMediaType);
	}

	@Override
	public void writeTo(final SearchResults theT, final Class<?> theCls, final Type genericType, final Annotation[] theAnnotations, final MediaType theMediaType, final MultivaluedMap<String, Object> theStringObjectMultivaluedMap, final OutputStream theOutputStream) throws IOException, WebApplicationException {
		PrintWriter aWriter = new PrintWriter(new OutputStreamWriter(theOutputStream, "UTF-8"));

		// The opening bracket is written before iteration begins, so an empty result yields [].
		aWriter.append("[");

		// aIndex counts the elements written and only serves to put a separator before every
		// element but the first. For example, three hits give [a, b, c].
		int aIndex = 0;

		try {
			Iteration<SearchResult, QueryEvaluationException> aResults = theT.iteration();

			try {
				while (aResults.hasNext()) {
					SearchResult aResult = aResults.next();

					if (aIndex != 0) {
						aWriter.append(", ");
					}

					// this should be in some Util somewhere as this type of stuff is done all over the place for different formats
					JSONObject aJSONResult = new JSONObject();

					aJSONResult.put("score", aResult.getScore());
					aJSONResult.put("index", aResult.getIndex());

					aJSONResult.put("hit", JSONUtil.valueToObject(aResult.getHit()));

					aWriter.append(aJSONResult.toString());

					aIndex++;
				}
			}
			finally {
				// This inner finally closes the iteration even when JSON building or evaluation
				// throws. Those exceptions then reach the outer catches.
				aResults.close();
			}
		}
		catch (JSONException e) {
			// JSON and evaluation failures are wrapped without an explicit status, so the default
			// WebApplicationException status of 500 applies.
			throw new WebApplicationException(e);
		}
		catch (QueryEvaluationException e) {
			throw new WebApplicationException(e);
		}

		aWriter.append("]");

		// PrintWriter suppresses IO errors instead of throwing them. Flushing it pushes the
		// encoded text into the stream before the stream itself is flushed.
		aWriter.flush();

		theOutputStream.flush();
	}
}
