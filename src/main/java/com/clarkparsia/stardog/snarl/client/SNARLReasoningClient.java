package com.clarkparsia.stardog.snarl.client;

import com.clarkparsia.openrdf.Graphs;
import com.clarkparsia.openrdf.util.Expression;
import com.clarkparsia.openrdf.util.ExpressionFactory;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.reasoning.blackout.ReasoningUtils;
import com.clarkparsia.stardog.snarl.server.SNARL;
import com.clarkparsia.stardog.snarl.shared.Converters;
import com.clarkparsia.stardog.snarl.shared.LocalPacket;
import com.clarkparsia.stardog.snarl.shared.PacketType;
import com.google.common.base.Functions;
import com.google.common.base.Throwables;
import com.google.common.collect.Collections2;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.openrdf.model.Graph;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;

/**
 * <p>
 * Client side of the SNARL reasoning operations. An explanation request (27) carries the
 * expression as a wire graph and is answered with one graph (25) holding every explanation; a
 * consistency request (28) carries the context URIs as strings and is answered with a boolean (21).
 * </p>
 */
final class SNARLReasoningClient extends DelegatingSNARLClient implements ReasoningClient {

	SNARLReasoningClient(final SNARLClient theClient) {
		super(theClient);
	}

	@Override
	public Set<Expression> explain(final SNARL.ConnectionContext theCtx, final Statement theStmt) throws StardogException {
		return explain(theCtx, ExpressionFactory.fromGraph(Graphs.newGraph(theStmt)));
	}

	@Override
	public Set<Expression> explain(final SNARL.ConnectionContext theCtx, final Expression theExpr) throws StardogException {
		try {
			Graph aGraph = (Graph) execute(LocalPacket.create(PacketType.EXPLAIN_INFERENCE, theCtx, Converters.ToSNARL.toGraph(theExpr.graph()))).getObject();

			// The server merges all explanations into one graph; it is split into expressions again.
			// No explanation comes as an empty graph, which decodes to null.
			return aGraph == null ? Collections.<Expression>emptySet() : ReasoningUtils.convertToExpressions(aGraph);
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, StardogException.class);
			throw new StardogException(e);
		}
	}

	@Override
	public boolean isConsistent(final SNARL.ConnectionContext theCtx, final Collection<URI> theCtxs) throws StardogException {
		try {
			return (Boolean) execute(LocalPacket.create(PacketType.IS_CONSISTENT, theCtx,
			                                            Converters.ToJava.toStringList(Collections2.transform(theCtxs, Functions.toStringFunction())))).getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, StardogException.class);
			throw new StardogException(e);
		}
	}
}
