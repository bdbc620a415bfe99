package com.clarkparsia.stardog.http.server.admin;

/**
 * Body of a role creation request. Its JSON key is "rolename".
 */
public final class CreateRoleOptions extends JsonOptionsObject {

	private String rolename;

	public String getRolename() {
		return rolename;
	}

	public void setRolename(String theRolename) {
		this.rolename = theRolename;
	}
}
