package com.clarkparsia.stardog.snarl.client;

import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.api.ConnectionView;
import com.clarkparsia.stardog.api.reasoning.ReasoningConnection;
import com.clarkparsia.stardog.snarl.shared.Converters;

/**
 * ConnectionView for the SNARL implementation to get a ReasoningConnection
 */
final class ReasoningConnectionView implements ConnectionView<SNARLConnection, ReasoningConnection> {
	@Override
	public ReasoningConnection as(final SNARLConnection theConnection) {
		return new SNARLReasoningConnection(theConnection);
	}

	@Override
	public boolean canView(final Connection theConnection, final Class<? extends Connection> theView) {
		// The view applies only to SNARLConnection instances whose "reasoning" property is not NONE
		// (case-insensitive; a missing property counts as NONE), and only when the requested type
		// accepts a ReasoningConnection.
		if (!SNARLConnection.class.isInstance(theConnection) || !theView.isAssignableFrom(ReasoningConnection.class)) {
			return false;
		}

		String aReasoning = Converters.ToJava.toStringMap(((SNARLConnection) theConnection).getContext().getProps()).get("reasoning");

		return aReasoning != null && !aReasoning.equalsIgnoreCase("NONE");
	}
}
