package com.clarkparsia.stardog.security;

public enum ActionType {
	READ("read"),
	WRITE("write"),
	CREATE("create"),
	DELETE("delete"),
	LIST("list"),
	GRANT("grant"),
	ALL("*");

	private final String label;

	ActionType(String theLabel){
		this.label = theLabel;
	}

	@Override
	public String toString() {
		return label;
	}

	/**
	 * Get the ActionType for the given String value.
	 *
	 * @param theValue a string value, can be null
	 * @return the corresponding ActionType or null if the String didn't match any known types
	 */
	public static ActionType fromString(final String theValue) {
		if (theValue == null) {
			return null;
		}
		for (ActionType at : values()) {
			// Compares the label, ignoring case, not the constant name: "*" gives ALL, but "ALL"
			// gives null.
			if(theValue.equalsIgnoreCase(at.label)) {
				return at;
			}
		}
		return null;
	}
}
