/*
 * Turns a plan into an operator tree, given the index reader, reasoner and search connections the
 * operators read through; a failure surfaces as TranslateException.
 */
package com.clarkparsia.stardog.plan.eval;

import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.search.SearchIndexConnection;
import com.clarkparsia.stardog.plan.Plan;
import com.clarkparsia.stardog.plan.eval.operator.Operator;
import com.clarkparsia.stardog.reasoning.ReasonerConnection;

public interface Translator {

	Operator translate(IndexReader indexReader, ReasonerConnection reasoner, SearchIndexConnection index, Plan plan) throws TranslateException;
}
