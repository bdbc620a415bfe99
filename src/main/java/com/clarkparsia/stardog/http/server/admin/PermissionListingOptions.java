package com.clarkparsia.stardog.http.server.admin;

import java.util.Collection;

/**
 * The permissions of a user or role. The client reads them as the string array under the JSON key
 * "permissions".
 */
public final class PermissionListingOptions extends JsonOptionsObject {

	private Collection<String> permissions;

	public void setPermissions(Collection<String> thePermissions) {
		this.permissions = thePermissions;
	}
}
