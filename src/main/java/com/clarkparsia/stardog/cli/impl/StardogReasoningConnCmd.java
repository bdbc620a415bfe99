/*
 * Adapts connection commands to reasoning. execute converts the plain Connection into a
 * ReasoningConnection and hands it to the subclass's executeReasoning.
 */
package com.clarkparsia.stardog.cli.impl;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.api.reasoning.ReasoningConnection;
import com.clarkparsia.stardog.cli.ConnCmd;
import com.clarkparsia.stardog.cli.PasswordReader;
import com.google.inject.Inject;

/**
 * <p>Base command for Stardog reasoning operations.</p>
 */
abstract class StardogReasoningConnCmd<T extends ConnCmd> extends StardogConnCmd<T> {
	
	@Inject
	StardogReasoningConnCmd(Class<T> cmdType, PasswordReader reader) {
		super( cmdType, reader );
	}
	
	@Override
	protected final void execute(T in, Connection aConn) throws StardogException {
		ReasoningConnection aRConn = null;
		
		try {
			aRConn = aConn.as(ReasoningConnection.class);
		}
		catch (Exception e) {
			// Any failure of the conversion prints a message to standard output and returns
			// normally, so executeReasoning is skipped and no exception reaches the caller.
			System.out.println(get("reasoning.connection.error"));
			
			return;
		}
		
		executeReasoning(in, aRConn);
	}
	
	protected abstract void executeReasoning(T in, ReasoningConnection aConn) throws StardogException;
}
