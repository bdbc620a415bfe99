/*
 * Answers IS_CONSISTENT requests with a boolean. The packet carries graph names as strings. These
 * become URIs and go to the consistency check of a database connection for the packet's context.
 * The result is sent back under the request id, and the connection is closed in the finally block.
 */
package com.clarkparsia.stardog.snarl.server;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.DatabaseConnection;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.StardogKernel;
import com.clarkparsia.stardog.server.UnknownTransactionException;
import com.clarkparsia.stardog.snarl.shared.CoreProtocol;
import com.clarkparsia.stardog.snarl.shared.LocalPacket;
import com.clarkparsia.stardog.snarl.shared.PacketType;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.List;

import org.jboss.netty.channel.Channel;
import org.openrdf.model.URI;

final class IsConsistentServerFunction implements ServerFunction {

	private final Provider<StardogKernel> kernelProvider;

	@Inject
	IsConsistentServerFunction(final Provider<StardogKernel> theKernelProvider) {
		this.kernelProvider = theKernelProvider;
	}

	@Override
	public boolean canHandle(final int theType) {
		return theType == PacketType.IS_CONSISTENT;
	}

	@Override
	public void handleMessage(final LocalPacket thePacket, final Channel theChannel) throws StardogException {
		DatabaseConnection aConn = null;
		try {
			aConn = ServerUtils.getConnection(kernelProvider.get(), thePacket.getContext(), true);
			// Lists.transform returns a lazy view, so each string becomes a URI only when the list
			// is read, not all up front.
			List<URI> aGraphs = Lists.transform(((CoreProtocol.ListOfStrings) thePacket.getObject()).getStringsList(), new Function<String, URI>() {
				@Override
				public URI apply(final String from) {
					return Values.uri(from);
				}
			});

			boolean isConsistent = aConn.isConsistent(aGraphs);

			ServerUtils.sendBoolResponse(thePacket.getId(), theChannel, thePacket.getContext(), isConsistent);
		}
		catch (UnknownTransactionException e) {
			// An UnknownTransactionException from getting the connection is wrapped so it leaves
			// as the declared StardogException.
			throw new StardogException(e);
		}
		finally {
			if (aConn != null) {
				aConn.close();
			}
		}
	}
}
