/*
 * Byte codes naming command kinds, used as factory lookup keys and written as the serialized
 * command type.
 */
package com.clarkparsia.stardog.tx.cmd;

public interface Types {
	public static final byte ADD_TYPE = 1;

	public static final byte REMOVE_TYPE = 2;

	public static final byte CLEAR_CONTEXT = 3;

	public static final byte CLEAR_ALL = 4;

	public static final byte UPDATE_SEARCH_INDEX = 5;
}
