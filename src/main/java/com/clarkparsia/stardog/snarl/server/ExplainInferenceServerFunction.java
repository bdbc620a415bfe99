/*
 * Answers EXPLAIN_INFERENCE requests. The packet's SNARL graph is turned into an Expression, and
 * the explainer of a database connection for the packet's context produces its explanations. The
 * reply is one GRAPH packet that holds the union of their graphs. The connection is closed whether
 * or not this succeeds.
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

final class ExplainInferenceServerFunction implements ServerFunction {

	private final Provider<StardogKernel> kernelProvider;

	@Inject
	ExplainInferenceServerFunction(final Provider<StardogKernel> theKernelProvider) {
		this.kernelProvider = theKernelProvider;
	}

	@Override
	public boolean canHandle(final int theType) {
		return theType == PacketType.EXPLAIN_INFERENCE;
	}

	@Override
	public void handleMessage(final LocalPacket thePacket, final Channel theChannel) throws StardogException {
		Expression aStatement = ExpressionFactory.fromGraph(Converters.ToSesame.toGraph((SNARL.Graph) thePacket.getObject()));

		DatabaseConnection aConn = null;
		try {
			// Opened inside the try so the finally block closes it; a failure before assignment
			// leaves aConn null and nothing to close.
			aConn = ServerUtils.getConnection(kernelProvider.get(), thePacket.getContext(), true);
			Set<Expression> aResult = aConn.getExplainer().explain(aStatement);
			Graph aGraph = Graphs.contextGraph();
			// Merges each explanation's statements into one graph, so no explanations yields an
			// empty graph in the reply.
			for (Expression e : aResult) {
				aGraph.addAll(e.graph());
			}

			// Reuses the request id so the client can pair this reply with its request.
			theChannel.write(LocalPacket.create(thePacket.getId(), PacketType.GRAPH, thePacket.getContext(), aGraph));
		}
		catch (UnknownTransactionException e) {
			throw new StardogException(e);
		}
		finally {
			if (aConn != null) {
				aConn.close();
			}
		}
	}
}
