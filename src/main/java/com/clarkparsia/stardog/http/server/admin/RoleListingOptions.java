package com.clarkparsia.stardog.http.server.admin;

import java.util.Collection;

/**
 * A list of role names under the JSON key "roles": the roles of the server or of a user, or the
 * new roles of a user.
 */
public final class RoleListingOptions extends JsonOptionsObject {

	private Collection<String> roles;

	public Collection<String> getRoles() {
		return roles;
	}

	public void setRoles(Collection<String> theRoles) {
		this.roles = theRoles;
	}
}
