/*
 * Checks that an HTTP server built with security disabled serves requests that carry no
 * credentials as the anonymous user, still bound by that user's permissions, while a secured
 * server rejects them as unauthenticated. status builds a fresh server under the chosen setting,
 * makes one request and stops it.
 */
package com.clarkparsia.stardog.security;

import com.clarkparsia.stardog.KernelTest;
import com.clarkparsia.stardog.StardogConfiguration;
import com.clarkparsia.stardog.StardogKernel;
import com.clarkparsia.stardog.TestUtil;
import com.clarkparsia.stardog.server.Server;
import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import static org.junit.Assert.assertEquals;

/**
 * "--disable-security": the flag sets the property that {@link StardogConfiguration#SECURITY_DISABLED} reads, and the
 * HTTP server made under it takes every request, without credentials, as the user "anonymous", whose permissions
 * still apply.
 */
public class SecurityDisabledTest {
	private static int status(boolean theDisabled, String thePath) throws Exception {
		// Port 0 makes the OS choose a free port; the socket is closed so the server can bind that
		// port.
		ServerSocket aSocket = new ServerSocket(0);
		int aPort = aSocket.getLocalPort();
		aSocket.close();
		StardogConfiguration.get().SECURITY_DISABLED = theDisabled;
		Server aServer;
		try {
			aServer = TestUtil.startHttpServer(aPort);
		}
		finally {
			// The flag is reset in finally, so a failed start cannot leave later servers with
			// security disabled; the server started here keeps the mode it was built with.
			StardogConfiguration.get().SECURITY_DISABLED = false;
		}
		try {
			HttpURLConnection aConn = (HttpURLConnection) new URL("http://127.0.0.1:" + aPort + "/" + thePath).openConnection();
			return aConn.getResponseCode();
		}
		finally {
			aServer.stop();
		}
	}

	@Test
	public void requestsWithoutCredentials() throws Exception {
		StardogKernel aKernel = KernelTest.login("admin", "admin");
		aKernel.memory("secoff").create();
		aKernel.logout();

		// Secured and without credentials the answer is 401; disabled, anonymous lacks READ on
		// secoff, so it is 403.
		assertEquals(401, status(false, "secoff/size"));
		assertEquals(403, status(true, "secoff/size"));

		aKernel = KernelTest.login("admin", "admin");
		aKernel.getPermissionManager().addUserPerm("anonymous", ActionType.READ, ResourceType.DATABASE, "secoff");
		aKernel.logout();

		assertEquals(401, status(false, "secoff/size"));
		// After anonymous is granted READ on the database, the disabled server answers 200, while
		// the secured one still answers 401 because no credentials are sent.
		assertEquals(200, status(true, "secoff/size"));
	}
}
