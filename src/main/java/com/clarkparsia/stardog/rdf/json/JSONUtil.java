/*
 * Converts RDF values to JSON objects and back, holding the lexical value, a type label and, for
 * literals, a datatype or language tag. valueToObject chooses the label with typeOf, and
 * objectToValue reverses it with typeForName and builds the value through the Stardog value
 * factory.
 */
package com.clarkparsia.stardog.rdf.json;

import com.clarkparsia.stardog.sesame.model.StardogValueFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.openrdf.model.BNode;
import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;

/**
 * Convert values to json objects and vice-versa.
 */
public class JSONUtil {

	private static final ValueFactory valueFactory = StardogValueFactory.instance();
	/**
	 * The labels are the strings written to and matched from the type key.
	 */
	enum Type {
		BNode("bnode"), Literal("literal"), TypedLiteral("typed-literal"),
		URI("uri");
		
		private String label;
		private Type(String l) {
			label = l;
		}
		
		public String typeName() {
			return label;
		}
	}
	
	public static final String VALUE="value";
	public static final String TYPE="type";
	public static final String DATATYPE="datatype";
	public static final String LANG="xml:lang";

	
	/**
	 * Convert a value to a JSONObject format
	 */
	public static JSONObject valueToObject(final Value value) throws JSONException {
		JSONObject json = new JSONObject();
	
		json.put(VALUE, value.stringValue());
		
		// typeOf returns null for values that are not blank nodes, literals or URIs, so those
		// objects get no type key and objectToValue rejects them.
		Type t = typeOf(value);
		if(t != null) {
			json.put(TYPE, t.typeName());
		}
		
		if(value instanceof Literal) {
			Literal l = (Literal)value;
			// The datatype takes precedence over the language, which matches the typed-literal
			// label chosen by typeOf.
			if(l.getDatatype() != null) {
				json.put(DATATYPE, l.getDatatype().stringValue());
			}
			else if(l.getLanguage() != null) {
				json.put(LANG, l.getLanguage());
			}
		}
		return json;
	}
	
	/**
	 * Convert a json object to a value.
	 */
	public static Value objectToValue(final JSONObject jObject) throws JSONException {
		// For example, {"value":"5","type":"typed-literal","datatype":D} becomes the literal 5
		// with datatype D; a missing value, type or datatype key makes getString throw a
		// JSONException.
		String val = jObject.getString(VALUE);
		Type t = typeForName(jObject.getString(TYPE));
		switch(t) {
		case BNode: return valueFactory.createBNode(val);
		case URI: return valueFactory.createURI(val);
		case Literal: 
			if(jObject.has(LANG)) {
				return valueFactory.createLiteral(val, jObject.getString(LANG));
			}
			return valueFactory.createLiteral(val);
		case TypedLiteral: 
			return valueFactory.createLiteral(val, valueFactory.createURI(jObject.getString(DATATYPE)));
		}
		throw new JSONException("Unknown or unsupported type");
	}  
	
	/**
	 * Matches the labels exactly and case-sensitively; an unknown name throws rather than
	 * returning null, so the switch always receives a constant.
	 */
	private static Type typeForName(final String aname)throws JSONException {
		if(aname.equals(Type.BNode.typeName())) {
			return Type.BNode;
		}
		else if(aname.equals(Type.URI.typeName())) {
			return Type.URI;
		}
		else if(aname.equals(Type.TypedLiteral.typeName())) {
			return Type.TypedLiteral;
		}
		else if(aname.equals(Type.Literal.typeName())) {
			return Type.Literal;
		}
		else {
			throw new JSONException("Unknown type for JSON object: " + aname);
		}
	}
	
	private static Type typeOf(final Value v) {
		if(v instanceof BNode) {
			return Type.BNode;
		}
		else if(v instanceof Literal) {
			if(((Literal)v).getDatatype() != null) {
				return Type.TypedLiteral;
			}
			return Type.Literal;
		}
		else if(v instanceof URI) {
			return Type.URI;
		}
		return null;
	}
}
