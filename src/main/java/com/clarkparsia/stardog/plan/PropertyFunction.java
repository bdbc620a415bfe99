/*
 * An extension keyed by getProperty(): PropertyFunctions indexes instances by that URI, with a
 * later one of equal URI replacing an earlier one, and calls translate for nodes whose getURI()
 * matches.
 */
package com.clarkparsia.stardog.plan;

import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.search.SearchIndexConnection;
import com.clarkparsia.stardog.plan.eval.TranslateException;
import com.clarkparsia.stardog.plan.eval.operator.Operator;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.clarkparsia.stardog.reasoning.ReasonerConnection;

import org.openrdf.model.URI;

public interface PropertyFunction {

	URI getProperty();
	
	PropertyFunctionNodeBuilder newBuilder();
	
	Operator translate(
		IndexReader index,
		ReasonerConnection reasoner,
		SearchIndexConnection searchIndexes,
		PropertyFunctionPlanNode node,
		Solution parent) throws TranslateException;
}
