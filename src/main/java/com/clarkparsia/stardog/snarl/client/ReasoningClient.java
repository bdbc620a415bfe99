/*
 * Extends the SNARL client contract with reasoning calls: two explain overloads that return sets
 * of Expression for a Statement or an Expression, and a consistency check.
 */
package com.clarkparsia.stardog.snarl.client;

import com.clarkparsia.openrdf.util.Expression;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.snarl.server.SNARL;

import java.util.Collection;
import java.util.Set;

import org.openrdf.model.Statement;
import org.openrdf.model.URI;

/**
 * <p>
 * 	SNARL Client with reasoning operations: explanations and consistency checking.
 * </p>
 *
 */
public interface ReasoningClient extends SNARLClient {

	public Set<Expression> explain(SNARL.ConnectionContext theCtx, Statement theStmt) throws StardogException;
	public Set<Expression> explain(SNARL.ConnectionContext theCtx, Expression theExpr) throws StardogException;
	/**
	 * theCtxs is a collection of URIs, separate from the connection context theCtx passed first.
	 */
	public boolean isConsistent(SNARL.ConnectionContext theCtx, Collection<URI> theCtxs) throws StardogException;
}
