/*
 * Runs a bound plan and returns its results as solution tuples, as a statement graph, or as a
 * boolean, each able to fail with QueryEvaluationException.
 */
package com.clarkparsia.stardog.plan.eval;

import com.clarkparsia.openrdf.query.BooleanQueryResult;

import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResult;

public interface ExecutablePlan {

	TupleQueryResult execute() throws QueryEvaluationException;
	
	GraphQueryResult executeConstruct() throws QueryEvaluationException;

	BooleanQueryResult executeAsk() throws QueryEvaluationException;

}
