package com.clarkparsia.common.base;

/**
 * Typed access to system properties. A property which is not set gives the default value; a value which
 * cannot be parsed throws {@link NumberFormatException}.
 */
public final class SystemUtil {

	private SystemUtil() {
	}

	public static String getProperty(final String theName, final String theDefault) {
		return System.getProperty(theName, theDefault);
	}

	/**
	 * Returns the property as a boolean: "true", in any case, is true and any other value false.
	 */
	public static boolean getPropertyAsBoolean(final String theName, final boolean theDefault) {
		final String aValue = System.getProperty(theName);

		return aValue == null ? theDefault : Boolean.parseBoolean(aValue.trim());
	}

	public static int getPropertyAsInt(final String theName, final int theDefault) {
		final String aValue = System.getProperty(theName);

		return aValue == null ? theDefault : Integer.parseInt(aValue.trim());
	}

	public static long getPropertyAsLong(final String theName, final long theDefault) {
		final String aValue = System.getProperty(theName);

		return aValue == null ? theDefault : Long.parseLong(aValue.trim());
	}

	public static float getPropertyAsFloat(final String theName, final float theDefault) {
		final String aValue = System.getProperty(theName);

		return aValue == null ? theDefault : Float.parseFloat(aValue.trim());
	}
}
