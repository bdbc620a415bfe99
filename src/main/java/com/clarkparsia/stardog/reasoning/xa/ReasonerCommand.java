package com.clarkparsia.stardog.reasoning.xa;

import com.clarkparsia.stardog.reasoning.ReasonerConnection;
import com.clarkparsia.stardog.reasoning.ReasoningException;
import com.clarkparsia.stardog.tx.cmd.AbstractTxCommand;
import com.clarkparsia.stardog.tx.xa.XAExceptionWithCause;

import javax.transaction.xa.XAException;

/**
 * <p>Transaction command that runs reasoning on the reasoner connection of the transaction. It
 * carries no statements, so its payload is null.</p>
 */
final class ReasonerCommand extends AbstractTxCommand<ReasonerConnection> {

	ReasonerCommand() {
		super(ReasonerTxCommandFactory.REASONER_TYPE, null);
	}

	/**
	 * Runs {@link ReasonerConnection#performReasoning()}; a failure fails the transaction.
	 */
	@Override
	public void execute(final ReasonerConnection theConnection) throws XAException {
		try {
			theConnection.performReasoning();
		}
		catch (ReasoningException e) {
			throw new XAExceptionWithCause("Reasoning failed", e);
		}
	}
}
