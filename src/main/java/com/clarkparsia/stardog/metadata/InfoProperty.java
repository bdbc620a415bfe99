package com.clarkparsia.stardog.metadata;

/**
 * <p>A MetaProperty that is used to convey information rather than configuration</p>
 * 
 *
 */
public final class InfoProperty<T> extends MetaProperty<T> {
	/**
	 * Construct and return a new InfoProperty
	 *
	 * @param name the name
	 */
	InfoProperty(final String name) {
		super(name);
	}
	
	@Override
	public boolean isInfo() {
		return true;
	}
}
