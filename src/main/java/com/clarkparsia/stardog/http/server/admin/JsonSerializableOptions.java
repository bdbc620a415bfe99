/*
 * Wraps an options object parsed from JSON with Gson, either by Class or by a generic Type, and
 * writes it back to JSON by delegating to the wrapped object's own methods.
 */
package com.clarkparsia.stardog.http.server.admin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

public final class JsonSerializableOptions<T extends JsonOptionsObject> {
	
	private T mObject;

	public JsonSerializableOptions(final String theJsonString, final Class<T> theCls) {
		this.mObject = fromJson(theJsonString, theCls);
	}
	
	/**
	 * The Type form lets callers pass a parameterized type, for example one obtained from a Gson
	 * TypeToken.
	 */
	public JsonSerializableOptions(final String theJsonString, final Type theType) {
		this.mObject = fromJson(theJsonString, theType);
	}

	public T getObject() {
		return mObject;
	}

	public void setObject(T theObject) {
		this.mObject = theObject;
	}

	public String toJsonString() {
		// Throws NullPointerException if the wrapped object is null, for example after parsing the
		// JSON literal null or after setObject(null).
		return this.mObject.toJsonString();
		
	}
	
	public JsonObject toJsonObject() {
		return this.mObject.toJsonObject();
	}
	
	private T fromJson(final String theJsonString, final Class<T> theCls) {
		final Gson aGSON =new GsonBuilder().create();
		return aGSON.fromJson(theJsonString, theCls);
	}

	private T fromJson(final String theJsonString, final Type theType) {
		final Gson aGSON =new GsonBuilder().create();
		return aGSON.fromJson(theJsonString, theType);
	}


}
