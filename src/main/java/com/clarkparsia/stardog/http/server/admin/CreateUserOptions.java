package com.clarkparsia.stardog.http.server.admin;

/**
 * Body of a user creation request. Its JSON keys are "username" and "superuser"; a missing
 * "superuser" reads as false.
 */
public final class CreateUserOptions extends JsonOptionsObject {

	private String username;

	private boolean superuser;

	public String getUsername() {
		return username;
	}

	public void setUsername(String theUsername) {
		this.username = theUsername;
	}

	public boolean isSuperuser() {
		return superuser;
	}

	public void setSuperuser(boolean theSuperuser) {
		this.superuser = theSuperuser;
	}
}
