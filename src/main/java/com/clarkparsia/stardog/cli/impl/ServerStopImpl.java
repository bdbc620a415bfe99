/*
 * Sends a shutdown request through the admin DBMS supplied by the secure base class, then reports
 * that the request was received.
 */
package com.clarkparsia.stardog.cli.impl;

import com.clarkparsia.stardog.cli.CliException;
import com.clarkparsia.stardog.cli.PasswordReader;
import com.clarkparsia.stardog.cli.admin.ServerStop;
import com.clarkparsia.stardog.security.StardogSecurityException;
import com.google.inject.Inject;

import uk.co.flamingpenguin.jewel.cli.ArgumentValidationException;

final class ServerStopImpl extends AdminSecureCmd<ServerStop> {

	@Inject
	protected ServerStopImpl(final PasswordReader thePasswordReader) {
		super(ServerStop.class, thePasswordReader);
	}
	
	@Override
	protected void runAdmin(ServerStop cli) throws ArgumentValidationException, StardogSecurityException, CliException {
		// The message is printed once shutdown returns, which shows the request was accepted, not
		// that the server has finished stopping.
		getDbms().shutdown();
		System.out.println("Stardog Server successfully received the shutdown request.");
	}
}
