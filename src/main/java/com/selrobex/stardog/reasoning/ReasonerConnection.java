/*
 * Operations a per-connection reasoner view offers: consistency checks, inference, query
 * rewriting, schema and explanation access, plus transaction hooks.
 * ConnectableReasonerConnectionImpl calls begin when joining a transaction, then drives prepare
 * and commit, or rollback, through its resource transaction.
 */
package com.selrobex.stardog.reasoning;

import com.selrobex.stardog.plan.optimizer.OptimizationPipeline;
import com.selrobex.stardog.reasoning.equality.EqualityIndexConnection;
import com.stardog.stark.IRI;
import com.stardog.stark.Statement;

import java.util.Collection;
import java.util.Set;

public interface ReasonerConnection {

	boolean isConsistent(Collection<IRI> theActiveGraphs);
	
	void performReasoning() throws ReasoningException;
	
	void applyRewriters(OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline);
	
	Set<String> getRewriterNames();
	
	void close();

	ReasonerExplainer getExplainer();

	Iterable<Statement> getSchema();
	
	EqualityIndexConnection openEqualityIndexConnection();
	
	void begin() throws ReasoningException;
	
	void prepare() throws ReasoningException;
	
	void commit() throws ReasoningException;
	
	void rollback() throws ReasoningException;
}
