package com.clarkparsia.stardog.metadata;

/**
 * <p>A property that is used for configuration purposes.</p>
 *
 */
public final class ConfigProperty<T> extends MetaProperty<T> {
	/**
	 * Construct and return a new ConfigProperty
	 *
	 * @param name the name of the property
	 */
	ConfigProperty(final String name) {
		super(name);
	}

	@Override
	public boolean isConfig() {
		return true;
	}

	/**
	 * Return true if this property's value can be changed after creation.
	 * 
	 * Returns true for any property that is either WRITE or WRITE_ONLINE
	 *
	 * @return true if this property can be modified
	 */
	public boolean isWritable() {
		return mFlags.contains(Flag.WRITE) || isWritableOnline();
	}

	/**
	 * Return true if this property's value can be changed while the object is online.
	 *
	 * @return true if this property can be modified
	 */
	public boolean isWritableOnline() {
		return mFlags.contains(Flag.WRITE_ONLINE);
	}

	/**
	 * Return true if this property can be set at creation of an object.
	 *
	 * @return true if this property can set at creating
	 */
	public boolean isCreatable() {
		return mFlags.contains(Flag.CREATE);
	}
}
