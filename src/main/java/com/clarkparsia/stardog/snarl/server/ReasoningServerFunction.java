/*
 * Handles EXPLAIN_INFERENCE packets, the same type ExplainInferenceServerFunction accepts, and
 * follows the same steps. It decodes the SNARL graph into an Expression and explains it on a
 * connection for the packet's context. It then replies with one GRAPH packet that holds every
 * explanation's statements.
 */
package com.clarkparsia.stardog.snarl.server;

import com.clarkparsia.openrdf.Graphs;
import com.clarkparsia.openrdf.util.Expression;
import com.clarkparsia.openrdf.util.ExpressionFactory;
import com.clarkparsia.stardog.DatabaseConnection;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.StardogKernel;
import com.clarkparsia.stardog.server.UnknownTransactionException;
import com.clarkparsia.stardog.snarl.shared.Converters;
import com.clarkparsia.stardog.snarl.shared.LocalPacket;
import com.clarkparsia.stardog.snarl.shared.PacketType;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.Set;

import org.jboss.netty.channel.Channel;
import org.openrdf.model.Graph;

final class ReasoningServerFunction implements ServerFunction {

	private final Provider<StardogKernel> kernelProvider;

	@Inject
	ReasoningServerFunction(final Provider<StardogKernel> kernelProvider) {
		this.kernelProvider = kernelProvider;
	}

	@Override
	public boolean canHandle(final int theType) {
		return theType == PacketType.EXPLAIN_INFERENCE;
	}

	@Override
	public void handleMessage(final LocalPacket thePacket, final Channel theChannel) throws StardogException {
		// The cast expects the payload to be a SNARL.Graph; any other payload fails here with
		// ClassCastException before a connection is opened.
		Expression aStatement = ExpressionFactory.fromGraph(Converters.ToSesame.toGraph((SNARL.Graph) thePacket.getObject()));

		DatabaseConnection aConn = null;
		try {
			aConn = ServerUtils.getConnection(kernelProvider.get(), thePacket.getContext(), true);
			Set<Expression> aResult = aConn.getExplainer().explain(aStatement);
			// Starts empty, so when nothing is explained an empty graph is sent back.
			Graph aGraph = Graphs.contextGraph();
			for (Expression e : aResult) {
				aGraph.addAll(e.graph());
			}

			theChannel.write(LocalPacket.create(thePacket.getId(), PacketType.GRAPH, thePacket.getContext(), aGraph));
		}
		catch (UnknownTransactionException e) {
			throw new StardogException(e);
		}
		finally {
			// Closing in finally releases the connection even when explaining or writing the reply
			// throws.
			if (aConn != null) {
				aConn.close();
			}
		}
	}
}
