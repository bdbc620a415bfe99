package com.clarkparsia.stardog.http.server.admin;

import java.util.Collection;

/**
 * A list of user names under the JSON key "users".
 */
public final class UserListingOptions extends JsonOptionsObject {

	private Collection<String> users;

	public void setUsers(Collection<String> theUsers) {
		this.users = theUsers;
	}
}
