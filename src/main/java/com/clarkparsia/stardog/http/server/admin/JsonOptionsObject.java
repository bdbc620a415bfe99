/*
 * Base for option classes: serializes the runtime object's own fields with a pretty-printing Gson,
 * either to JSON text or to a JsonObject tree. A new Gson is built on each call.
 */
package com.clarkparsia.stardog.http.server.admin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

public abstract class JsonOptionsObject {

	public String toJsonString() {
		final Gson aGSON =new GsonBuilder().setPrettyPrinting().create();
		return aGSON.toJson(this);
	}

	public JsonObject toJsonObject() {
		final Gson aGSON =new GsonBuilder().setPrettyPrinting().create();
		return (JsonObject) aGSON.toJsonTree(this);
	}

}
