/*
 * Adapts a SNARLConnection into an ICVConnection: canView decides whether the adaptation applies
 * and as wraps the connection in an ICValidatorConnection.
 */
package com.clarkparsia.stardog.icv;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.api.ConnectionView;
import com.clarkparsia.stardog.icv.api.ICVConnection;
import com.clarkparsia.stardog.snarl.client.SNARLConnection;

/**
 * <p>A ConnectionView to view a SNARLConnection as an ICVConnection.</p>
 */
final class ICVConnectionView implements ConnectionView<SNARLConnection, ICVConnection> {

	@Override
	public ICVConnection as(final SNARLConnection connection) throws StardogException {
		return new ICValidatorConnection(connection);
	}

	public boolean canView(final Connection theConnection, final Class<? extends Connection> theType) {
		// Accepts only SNARL connections, and only when the requested type is ICVConnection or one
		// of its supertypes, such as Connection itself.
		return SNARLConnection.class.isInstance(theConnection) && theType.isAssignableFrom(ICVConnection.class);
	}

}
