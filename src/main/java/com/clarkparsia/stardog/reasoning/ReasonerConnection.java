package com.clarkparsia.stardog.reasoning;

import com.clarkparsia.common.base.Pair;
import com.clarkparsia.stardog.plan.optimizer.PlanNodeOptimizer;
import com.clarkparsia.stardog.tx.SupportsTwoPhase;

import java.util.Collection;

import org.openrdf.model.URI;

/**
 * ReasonerGroup drives each connection as begin, performReasoning, commit, in that order.
 */
public interface ReasonerConnection extends SupportsTwoPhase<ReasoningException> {

	/**
	 * Is the system that is being reasoned over consistent? That is, is the knowledge base
	 * free of contradictions? 
	 * 
	 * Note, that this method does not actually perform a full consistency check, but rather an
	 * incremental check using the given list of contradiction statements.
	 * 
	 * @param theContradictions the list of statements which, if present in the repository, indicate a contradiction
	 * has been introduced into the knowledge base.  
	 * @return true if no contradictions are found in the knowledge base, otherwise false
	 */
	public boolean isConsistent(final Collection<URI> theContradictions);
	
	/**
	 * Called between begin and commit. If it throws, the commit is skipped.
	 */
	public void performReasoning() throws ReasoningException;
	
	/**
	 * Get the rewriter pipeline for this reasoner connection
	 */
	public Iterable<Pair<String, PlanNodeOptimizer>> getRewriterPipeline();
		
	/**
	 * Close the connection
	 */
	public void close();

	public ReasoningType getReasoningType();

    public StardogExplainer getExplainer();
}
