/*
 * Static helpers for the request handler. getConnection checks that the connection context holds
 * credentials, then asks the kernel for a connection to the context's database, bound to a
 * transaction when the context names one. Each send method writes one reply packet carrying the
 * request id, a reply type, the request's context and a single value. No state is kept between
 * calls; the caller closes the returned connection.
 */
package com.clarkparsia.stardog.snarl.server;

import com.clarkparsia.stardog.DatabaseConnection;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.StardogKernel;
import com.clarkparsia.stardog.security.StardogAuthenticationException;
import com.clarkparsia.stardog.security.StardogAuthorizationException;
import com.clarkparsia.stardog.server.UnknownTransactionException;
import com.clarkparsia.stardog.snarl.shared.Converters;
import com.clarkparsia.stardog.snarl.shared.LocalPacket;
import com.clarkparsia.stardog.snarl.shared.PacketType;

import java.util.UUID;

import org.jboss.netty.channel.Channel;

/**
 * Reply type codes: 21 boolean, 14 long, 23 int, 22 string.
 */
public final class ServerUtils {
	/**
	 * Only static members, so instances are never needed.
	 */
	private ServerUtils() {
	}

	/**
	 * theRead is handed to the kernel unchanged, with the context's index and properties converted
	 * to Java forms.
	 */
	public static DatabaseConnection getConnection(final StardogKernel theKernel, final SNARL.ConnectionContext theContext, boolean theRead) throws UnknownTransactionException, StardogException, StardogAuthenticationException, StardogAuthorizationException {
		// Username and password must both be present before the kernel is asked for a connection.
		if (theContext.getAuth() == null ||
				!theContext.getAuth().hasUsername() ||
				!theContext.getAuth().hasPassword()) {
			throw new StardogAuthenticationException("Missing authentication information in connection context");
		}

		// Declared before the try so that both catch blocks can reach it.
		DatabaseConnection aConn = null;

		try {
			// A tx id in the context joins that transaction; without one, null is passed.
			aConn = theKernel.getConnection(theContext.getIndex(),
			                                       	 Converters.ToJava.toProperties(theContext.getProps()),
			                                       	 theContext.hasTx() ? Converters.ToJava.uuid(theContext.getTx()) : null,
			                                       	 theRead);
		}
		catch (StardogAuthenticationException e) {
			// Authentication and authorization failures log the user out before rethrowing; other
			// exceptions propagate without a logout here.
			theKernel.logout();
			if (aConn != null) {
				aConn.close();
			}
			throw e;
		}
		catch (StardogAuthorizationException e) {
			theKernel.logout();
			if (aConn != null) {
				aConn.close();
			}
			throw e;
		}

		return aConn;
	}

	public static void sendBoolResponse(final UUID theId, final Channel theChannel, final SNARL.ConnectionContext theContext, final boolean theRes) {
		// The request id lets the client match this reply to its request, and the context is sent
		// back as received.
		theChannel.write(LocalPacket.create(theId, PacketType.BOOL, theContext, theRes));
	}

	public static void sendLongResponse(final UUID theId, final Channel theChannel, final SNARL.ConnectionContext theContext, final long theRes) {
		theChannel.write(LocalPacket.create(theId, PacketType.LONG, theContext, theRes));
	}

	public static void sendIntResponse(final UUID theId, final Channel theChannel, final SNARL.ConnectionContext theContext, final int theRes) {
		theChannel.write(LocalPacket.create(theId, PacketType.INTEGER, theContext, theRes));
	}

	public static void sendStringResponse(final UUID theId, final Channel theChannel, final SNARL.ConnectionContext theContext, final String theRes) {
		// The explain handler uses this to return the query plan text.
		theChannel.write(LocalPacket.create(theId, PacketType.STRING, theContext, theRes));
	}
}
