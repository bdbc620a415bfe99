/*
 * JSON options object holding a single superuser flag, which is false until it is set.
 */
package com.clarkparsia.stardog.http.server.admin;

public final class SuperUserOptions extends JsonOptionsObject {
	private boolean superuser;

	public boolean isSuperuser() {
		return superuser;
	}

	public void setSuperuser(boolean theSuperuser) {
		this.superuser = theSuperuser;
	}
}
