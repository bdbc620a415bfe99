/*
 * Builds a reasoning operator for a reasoning plan node on top of an already translated left
 * operator, using the index reader and reasoner, and raises TranslateException on failure.
 */
package com.clarkparsia.stardog.plan.eval.operator;

import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.plan.ReasoningPlanNode;
import com.clarkparsia.stardog.plan.eval.TranslateException;
import com.clarkparsia.stardog.reasoning.ReasonerConnection;

public interface ReasoningOperatorFactory {

	ReasoningOperator createReasoningOperator(IndexReader index, ReasonerConnection reasoner, ReasoningPlanNode node, Operator left) throws TranslateException;
}
