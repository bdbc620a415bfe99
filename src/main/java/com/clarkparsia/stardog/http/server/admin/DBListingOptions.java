/*
 * JSON options object carrying a collection of database names, which is stored as given and
 * serialized through the inherited Gson methods.
 */
package com.clarkparsia.stardog.http.server.admin;

import java.util.Collection;

public class DBListingOptions extends JsonOptionsObject {
	
	private Collection<String> databases;

	public Collection<String> getDatabases() {
		return databases;
	}

	public void setDatabases(Collection<String> databases) {
		this.databases = databases;
	}
	
}
