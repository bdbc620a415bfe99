/*
 * Gives server functions a shared check that the current Shiro subject is logged in, throwing
 * StardogAuthenticationException if it is not.
 */
package com.clarkparsia.stardog.snarl.server;

import com.clarkparsia.stardog.security.StardogAuthenticationException;

import org.apache.shiro.SecurityUtils;

public abstract class AbstractServerFunction implements ServerFunction {
	protected void assertAuthenticated() throws StardogAuthenticationException {
		// Looks up the subject bound to the calling thread.
		if (!SecurityUtils.getSubject().isAuthenticated()) {
			throw new StardogAuthenticationException();
		}
	}
}
