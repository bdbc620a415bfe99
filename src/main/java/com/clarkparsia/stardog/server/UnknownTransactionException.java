package com.clarkparsia.stardog.server;

import java.util.UUID;

/**
 * <p>Thrown when a request names a transaction which the server does not know, either because it never existed
 * or because it has already been committed, rolled back or expired.</p>
 *
 */
public class UnknownTransactionException extends Exception {

	/**
	 * @param theTx the id of the unknown transaction
	 */
	public UnknownTransactionException(final UUID theTx) {
		this("Unknown transaction: " + theTx);
	}

	/**
	 * @param theMessage the message of the exception
	 */
	public UnknownTransactionException(final String theMessage) {
		super(theMessage);
	}
}
