package com.clarkparsia.common.util;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * {@link Properties} with typed getters and with operations which select, rename and group the entries by
 * their keys. The operations return new objects and leave this one unchanged.
 */
public class EnhancedProperties extends Properties {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates empty properties.
	 */
	public EnhancedProperties() {
	}

	/**
	 * Creates properties read from the stream, in the format of {@link Properties#load(InputStream)}. The
	 * stream is not closed.
	 *
	 * @param theStream the stream to read
	 * @throws IOException if the stream cannot be read
	 */
	public EnhancedProperties(final InputStream theStream) throws IOException {
		load(theStream);
	}

	/**
	 * Returns the property as an int.
	 *
	 * @throws NumberFormatException if the property is not set or is not an int
	 */
	public int getPropertyAsInt(final String theKey) {
		return Integer.parseInt(trimmed(theKey));
	}

	/**
	 * Returns the property as an int, or the default if it is not set.
	 *
	 * @throws NumberFormatException if the property is not an int
	 */
	public int getPropertyAsInt(final String theKey, final int theDefault) {
		final String aValue = trimmed(theKey);

		return aValue == null ? theDefault : Integer.parseInt(aValue);
	}

	/**
	 * Returns the property as a long, or the default if it is not set.
	 *
	 * @throws NumberFormatException if the property is not a long
	 */
	public long getPropertyAsLong(final String theKey, final long theDefault) {
		final String aValue = trimmed(theKey);

		return aValue == null ? theDefault : Long.parseLong(aValue);
	}

	/**
	 * Returns the property as a float, or the default if it is not set.
	 *
	 * @throws NumberFormatException if the property is not a float
	 */
	public float getPropertyAsFloat(final String theKey, final float theDefault) {
		final String aValue = trimmed(theKey);

		return aValue == null ? theDefault : Float.parseFloat(aValue);
	}

	/**
	 * Returns the property as a boolean, or the default if it is not set: "true", in any case, is true and
	 * any other value false.
	 */
	public boolean getPropertyAsBoolean(final String theKey, final boolean theDefault) {
		final String aValue = trimmed(theKey);

		return aValue == null ? theDefault : Boolean.parseBoolean(aValue);
	}

	/**
	 * Returns the property as a list of the comma-separated values it holds, each trimmed, empty ones left
	 * out; e.g. "a.properties, b.properties" gives both names.
	 *
	 * @return the values, or null if the property is not set
	 */
	public List<String> getPropertyAsList(final String theKey) {
		final String aValue = getProperty(theKey);

		if (aValue == null) {
			return null;
		}

		return Lists.newArrayList(Splitter.on(',').trimResults().omitEmptyStrings().split(aValue));
	}

	/**
	 * Returns new properties holding the entries whose key satisfies the predicate.
	 *
	 * @param thePredicate the condition on the keys
	 * @return the selected properties
	 */
	public EnhancedProperties select(final Predicate<? super String> thePredicate) {
		final EnhancedProperties aResult = new EnhancedProperties();

		for (Map.Entry<Object, Object> aEntry : entrySet()) {
			if (thePredicate.apply(aEntry.getKey().toString())) {
				aResult.put(aEntry.getKey(), aEntry.getValue());
			}
		}

		return aResult;
	}

	/**
	 * Returns new properties holding the entries of these with each key replaced by the result of the
	 * function, e.g. turning "audit.file" into "file". When two keys give the same new key, one of the
	 * values is kept.
	 *
	 * @param theFunction the function over the keys
	 * @return the renamed properties
	 */
	public EnhancedProperties transformKeys(final Function<? super String, String> theFunction) {
		final EnhancedProperties aResult = new EnhancedProperties();

		for (Map.Entry<Object, Object> aEntry : entrySet()) {
			aResult.put(theFunction.apply(aEntry.getKey().toString()), aEntry.getValue());
		}

		return aResult;
	}

	/**
	 * Groups the entries by the result of the function on their key: entries whose keys give the same result
	 * go into the same new properties. Keys are kept as they are; e.g. grouping by the part before the first
	 * dot puts "access.enabled" and "access.file" together.
	 *
	 * @param theFunction the function over the keys
	 * @return the groups
	 */
	public Collection<EnhancedProperties> partitionByKeys(final Function<? super String, ?> theFunction) {
		final Map<Object, EnhancedProperties> aGroups = new LinkedHashMap<Object, EnhancedProperties>();

		for (Map.Entry<Object, Object> aEntry : entrySet()) {
			final Object aGroupKey = theFunction.apply(aEntry.getKey().toString());

			EnhancedProperties aGroup = aGroups.get(aGroupKey);

			if (aGroup == null) {
				aGroup = new EnhancedProperties();
				aGroups.put(aGroupKey, aGroup);
			}

			aGroup.put(aEntry.getKey(), aEntry.getValue());
		}

		return new ArrayList<EnhancedProperties>(aGroups.values());
	}

	/**
	 * Returns a copy of these properties, entries of the defaults included.
	 *
	 * @return the copy
	 */
	public EnhancedProperties copy() {
		final EnhancedProperties aCopy = new EnhancedProperties();

		for (String aKey : stringPropertyNames()) {
			aCopy.setProperty(aKey, getProperty(aKey));
		}

		return aCopy;
	}

	private String trimmed(final String theKey) {
		final String aValue = getProperty(theKey);

		return aValue == null ? null : aValue.trim();
	}
}
