/*
 * Base for transaction commands: it holds the type code and the statement payload, makes rollback
 * a no-op, and releases the payload on close.
 */
package com.clarkparsia.stardog.tx.cmd;

import com.clarkparsia.stardog.rdf.StatementSource;

import javax.transaction.xa.XAException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractTxCommand<T> implements TxCommand<T>, Types {
	private static final Logger log = LoggerFactory.getLogger(AbstractTxCommand.class);

	/**
	 * May be null; close checks for this before closing it.
	 */
	protected final StatementSource<? extends Exception> mPayload;
	
	private final byte type;

	protected AbstractTxCommand(final byte type, final StatementSource<? extends Exception> theSyncable) {
		this.type = type;
		mPayload = theSyncable;
	}
	
	@Override
	public byte getType() {
		return type;
	}

	@Override
	public StatementSource<? extends Exception> getPayload() {
		return mPayload;
	}

	@Override
	public void rollback(final T theTS) throws XAException {
		// no-op by default
	}

	/**
	 * A failure to close is logged as a warning and swallowed, so close never throws.
	 */
	@Override
	public void close() {
		if (mPayload != null) {
			try {
				mPayload.close();
			}
			catch (Exception e) {
				log.warn("There was an error while trying to close the transaction command payload {}", e.getMessage());
			}
		}
	}
}
