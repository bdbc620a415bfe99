package com.clarkparsia.stardog.metadata;

import com.clarkparsia.common.base.Copyable;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

/**
 * <p>
 *     A mutable map that holds values for {@link MetaProperty} definitions.
 * </p>
 * 
 */
public class Metadata implements Copyable<Metadata>, Iterable<MetaProperty<Object>> {
	/**
	 * Backed by an immutable empty map, so set, setAll or remove on it throws
	 * UnsupportedOperationException.
	 */
	private static Metadata EMPTY = new Metadata(Collections.<MetaProperty<Object>, Object>emptyMap());
	
	private final Map<MetaProperty<Object>, Object> values;

	private Metadata() {
		this(Maps.<MetaProperty<Object>, Object> newHashMap());
	}

	private Metadata(Map<MetaProperty<Object>, Object> values) {
		this.values = values;
	}

	@Override
	public Iterator<MetaProperty<Object>> iterator() {
		// Iterates keys only, in the backing map's order; a HashMap gives no defined order.
		return values.keySet().iterator();
	}

    @Override
	public Metadata copy() {
		// Shallow copy: the map is new, but the stored value objects are shared.
		return new Metadata(Maps.<MetaProperty<Object>, Object> newHashMap(values));
	}

    public Metadata immutable(){
        // A read-only view over the same map, so later writes through this instance still show in
        // the view.
        return new Metadata(Collections.unmodifiableMap(values));
    }

	public static Metadata empty() {
		return EMPTY;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	public static <V> Metadata of(MetaProperty<V> property, V value) {
		// Backed by a singleton map, so it cannot be modified afterwards.
		return new Metadata(Collections.<MetaProperty<Object>, Object> singletonMap((MetaProperty) property, value));
	}

	public static Metadata create() {
		return new Metadata();
	}

    /**
     * Returns true if there is a value set for the given property in this metadata.
     *
     * @param property the property to lookup
     * @param <V> the value type
     */
	public <V> boolean contains(MetaProperty<V> property) {
		return values.containsKey(property);
	}

    /**
     * Returns the current value for the given property or its default value if it doesn't exist in this
     * metadata.
     *
     * @param theProp the property to lookup
     * @param <V> the value type of the property
     * @return the current value of the property
     */
	@SuppressWarnings({"unchecked"})
	public <V> V get(MetaProperty<V> theProp) {
		Object value = values.get(theProp);
		// A stored null is treated like an absent entry, and the property's default is returned.
		return value != null ? (V) value : theProp.getDefaultValue();
	}

    /**
     * For {@link Boolean} properties only. Returns true if the property is "on" i.e., its value is true.
     *
     * @param prop the property to check if it is on
     */
	public boolean is(MetaProperty<Boolean> prop){
		Boolean aVal = get(prop);
		
		// A null result, with no value and no default, counts as off.
		return aVal != null && aVal;
	}

    /**
     * Sets the value of this property to the given value for this metadata.
     *
     * @param property the property to set its value
     * @param value the value of the property
     * @return this
     */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public <V> Metadata set(MetaProperty<V> property, V value) {
		// A null value is accepted and stored: contains then returns true, while get still returns
		// the default.
		Preconditions.checkNotNull(property);
		values.put((MetaProperty) property, value);
		return this;
	}

    /**
     * Adds all of the values from the given {@link Metadata} into this metadata.
     */
	public <V> Metadata setAll(Metadata theMetadata) {
		// Values from theMetadata overwrite existing entries for the same property.
		values.putAll(theMetadata.values);
		return this;
	}

    /**
     * Removes the current value of the given property from this metadata and returns it.
     *
     * @param property the property to remove its value
     */
	@SuppressWarnings({"unchecked"})
	public <V> V remove(MetaProperty<V> property) {
		Object value = values.remove(property);
		// Returns the default when nothing, or null, was stored, even though no entry was removed.
		return value != null ? (V) value : property.getDefaultValue();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Metadata metadata = (Metadata) o;

		// Compares stored entries only; defaults take no part in equality.
		return Objects.equal(values, metadata.values);
	}

	@Override
	public int hashCode() {
		return values != null ? values.hashCode() : 0;
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
