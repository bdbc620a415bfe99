package com.clarkparsia.stardog.server;

import java.util.UUID;

/**
 * <p>Thrown when a transaction is used by a user other than the one who began it.  To that user the transaction
 * is not known, so this is an {@link UnknownTransactionException}.</p>
 *
 */
public class IncorrectPrincipalTransactionException extends UnknownTransactionException {

	/**
	 * @param theTx the id of the transaction
	 */
	public IncorrectPrincipalTransactionException(final UUID theTx) {
		super("Transaction " + theTx + " does not belong to the current user");
	}
}
