package com.clarkparsia.stardog.http.server.admin;

/**
 * Whether a user is enabled, both as the answer to a query and as the body of a change. Its JSON
 * key is "enabled"; a missing key reads as false.
 */
public final class EnabledOptions extends JsonOptionsObject {

	private boolean enabled;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean theEnabled) {
		this.enabled = theEnabled;
	}
}
