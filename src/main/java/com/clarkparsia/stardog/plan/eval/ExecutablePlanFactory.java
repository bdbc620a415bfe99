package com.clarkparsia.stardog.plan.eval;

import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.search.SearchIndexConnection;
import com.clarkparsia.stardog.plan.Plan;
import com.clarkparsia.stardog.reasoning.ReasonerConnection;

import java.util.Set;

import org.openrdf.model.Namespace;

public interface ExecutablePlanFactory {

	/**
	 * Binds a plan to the index reader, reasoner and search connections, variable names and
	 * namespaces needed to run it.
	 */
	ExecutablePlan create(IndexReader indexReader, ReasonerConnection reasoner, 
							SearchIndexConnection index, Plan plan, 
							Set<String> varNames, Iterable<Namespace> namespaces);
}
