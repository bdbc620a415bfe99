package com.clarkparsia.stardog.security;

public enum ResourceType {
	USER("user"),
	ROLE("role"),
	DATABASE("db"),
	NAMED_GRAPH("named-graph"),
	DATABASE_METADATA("metadata"),
	ALL("*");

	private final String label;

	ResourceType(String theLabel){
		this.label = theLabel;
	}

	@Override
	public String toString() {
		return label;
	}

	/**
	 * Get the ResourceType for the given String value.
	 *
	 * @param theValue a string value, can be null
	 * @return the corresponding ResourceType or null if the String didn't match any known types
	 */
	public static ResourceType fromString(final String theValue) {
		if (theValue == null) {
			return null;
		}
		for (ResourceType rt : values()) {
			// Compares the label, ignoring case: "db" or "DB" gives DATABASE, while "database"
			// gives null.
			if(theValue.equalsIgnoreCase(rt.label)) {
				return rt;
			}
		}
		return null;
	}
}
