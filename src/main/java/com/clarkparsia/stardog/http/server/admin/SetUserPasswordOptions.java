package com.clarkparsia.stardog.http.server.admin;

/**
 * Body of a password change. The new password travels as plain text under the JSON key
 * "password".
 */
public final class SetUserPasswordOptions extends JsonOptionsObject {

	private String password;

	public String getPassword() {
		return password;
	}

	public void setPassword(String thePassword) {
		this.password = thePassword;
	}
}
