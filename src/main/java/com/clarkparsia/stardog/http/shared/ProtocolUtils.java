/*
 * Converts a map of query bindings, from variable name to RDF value, into a JSON object string and
 * back, with each value passing through JSONUtil's conversions.
 */
package com.clarkparsia.stardog.http.shared;

import com.clarkparsia.stardog.rdf.json.JSONUtil;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.openrdf.model.Value;

public final class ProtocolUtils {

	private ProtocolUtils() {
		
	}
	
	/* Binding encoding/decoding */
	public static String encodeBindings(Map<String, Value> bindings) throws JSONException {
		JSONObject json = new JSONObject();

		for (Map.Entry<String, Value> binding : bindings.entrySet()) {
			json.put(binding.getKey(), JSONUtil.valueToObject(binding.getValue()));
		}
		
		return json.toString();
	}
	
	public static Map<String, Value> decodeBindings(String json) throws JSONException {
		Map<String, Value> bindings = Maps.newHashMap();

		JSONObject obj = new JSONObject(json);
		Iterator mapIter = obj.keys();
		while (mapIter.hasNext()) {
			String name = mapIter.next().toString();

			// Each top-level key must map to a JSON object, or getJSONObject throws JSONException;
			// an empty object yields an empty map.
			bindings.put(name, JSONUtil.objectToValue(obj.getJSONObject(name)));
		}
		
		return bindings;
	}
}
