package com.clarkparsia.stardog.reasoning;

import com.clarkparsia.openrdf.util.Expression;
import com.clarkparsia.stardog.StardogException;

import java.util.Set;

import org.openrdf.model.Statement;

/**
 * Give the explanation for an inferred statement.
 *
 *
 */
public interface StardogExplainer {
	/**
	 * Produce some explanation as to why the given statement was inferred
	 *
	 * @param stmt the inferred statement in question
	 * @throws StardogException when something bad happens
	 */
	public Set<Expression> explain(final Statement stmt) throws StardogException;

    /**
     * Produce some explanation as to why the given expression is entailed
     *
     * @param expr the entailed expression in question
     * @throws StardogException when something bad happens
     */
    public Set<Expression> explain(final Expression expr) throws StardogException;
}
