/*
 * Converts property-path trees into plan nodes and recognises common shapes of recursive rule
 * clauses. convertPropertyPath recurses over the path structure, building triple scans for
 * predicates, property-path nodes for repetition, unions for alternatives and optional steps, and
 * joins for sequences. It threads one context variable through the sub-paths and draws fresh
 * intermediate variables from theInfo. isTransitive, isReflexive and isSymmetric test a clause
 * against fixed patterns, with isChain serving isTransitive. All members are static.
 */
package com.selrobex.stardog.reasoning.blackout;

import com.carrotsearch.hppc.LongSet;
import com.clarkparsia.blackout.Clause;
import com.clarkparsia.blackout.Term;
import com.selrobex.stardog.index.IndexOrder;
import com.selrobex.stardog.index.dictionary.MappingDictionary;
import com.selrobex.stardog.plan.PlanNode;
import com.selrobex.stardog.plan.PlanNodes;
import com.selrobex.stardog.plan.PlanVarInfo;
import com.selrobex.stardog.plan.QueryDataset;
import com.selrobex.stardog.plan.QueryTerm;
import com.selrobex.stardog.plan.filter.Expressions;
import com.selrobex.stardog.reasoning.blackout.PropertyPathRewriter.AlternativePath;
import com.selrobex.stardog.reasoning.blackout.PropertyPathRewriter.InversePath;
import com.selrobex.stardog.reasoning.blackout.PropertyPathRewriter.OneOrMorePath;
import com.selrobex.stardog.reasoning.blackout.PropertyPathRewriter.PredicatePath;
import com.selrobex.stardog.reasoning.blackout.PropertyPathRewriter.PropertyPath;
import com.selrobex.stardog.reasoning.blackout.PropertyPathRewriter.SequencePath;
import com.selrobex.stardog.reasoning.blackout.PropertyPathRewriter.UnaryPath;
import com.selrobex.stardog.reasoning.blackout.PropertyPathRewriter.ZeroOrMorePath;
import com.selrobex.stardog.reasoning.blackout.PropertyPathRewriter.ZeroOrOnePath;
import com.google.common.base.MoreObjects;
import com.stardog.stark.IRI;

import java.util.List;

abstract class RecursiveReasoningUtils {

	public static PropertyPathRewriter createRewriter( Iterable<Clause> theClauses ) {
		return new PropertyPathRewriter( theClauses );
	}

	public static PlanNode convertPropertyPath( PropertyPath thePath, QueryTerm theStartVar, QueryTerm theEndVar, QueryTerm theContextVar, QueryDataset.Scope theScope,
	                                            PlanVarInfo.Builder theInfo, MappingDictionary theMappings, LongSet theFilteredValues ) {

		// A predicate becomes one triple scan in PSO order; the predicate is added to the
		// dictionary so that it has an ID even if unseen before.
		if (thePath instanceof PredicatePath) {
			IRI aPredicate = ((PredicatePath) thePath).getPredicate();

			long aIdx = theMappings.add( aPredicate );

			return PlanNodes.scan()
			                    .bgp( theStartVar, Expressions.constant( aPredicate, aIdx ), theEndVar )
			                    .context( theContextVar )
			                    .scope( theScope )
			                    .order( IndexOrder.PSO )
			                    .build();
		}
		else if (thePath instanceof InversePath) {
			// handled by simply inverting the argument order
			PropertyPath aSubPath = ((InversePath) thePath).getPath();

			return convertPropertyPath( aSubPath, theEndVar, theStartVar, theContextVar, theScope, theInfo, theMappings, theFilteredValues );
		}
		else if (thePath instanceof ZeroOrMorePath || thePath instanceof OneOrMorePath || thePath instanceof ZeroOrOnePath) {

			// A missing context variable is replaced by a fresh one, so that the sub-plan and the
			// repetition nodes all range over the same graph variable.
			QueryTerm aContextVar = MoreObjects.firstNonNull( theContextVar, theInfo.getNewVariable() );

			final PropertyPath aSubPath = ((UnaryPath) thePath).getPath();

			PlanNode plan = convertPropertyPath( aSubPath, theStartVar, theEndVar, aContextVar, theScope, theInfo, theMappings, theFilteredValues );

			// Plans by operator: * becomes union(path min 1, zero-length), + becomes path min 1
			// alone, and ? becomes union(single sub-plan step, zero-length).
			boolean isMoreThanOne = !(thePath instanceof ZeroOrOnePath);

			if (isMoreThanOne) {
				plan = PlanNodes.propertyPath()
				                    .pathStart( theStartVar )
				                    .pathEnd( theEndVar )
				                    .path( plan )
				                    .context( aContextVar )
				                    .scope( theScope )
				                    .minLength( 1 )
				                    .build();
			}

			boolean isZero = !(thePath instanceof OneOrMorePath);

			if (isZero) {
				// The zero-length node has an empty inner path and matches start equal to end,
				// restricted by theFilteredValues.
				PlanNode aZeroPlan = PlanNodes.propertyPath()
				                              .pathStart( theStartVar )
				                              .pathEnd( theEndVar )
				                              .path( PlanNodes.empty() )
				                              .context( aContextVar )
				                              .scope( theScope )
				                              .minLength( 0 )
				                              .filter( theFilteredValues )
				                              .build();

				plan = PlanNodes.union( plan, aZeroPlan );
			}

			return plan;
		}
		else if (thePath instanceof SequencePath) {
			QueryTerm aContextVar = MoreObjects.firstNonNull( theContextVar, theInfo.getNewVariable() );

			PlanNode aPlanNode = null;

			List<PropertyPath> aSubPaths = ((SequencePath) thePath).getPaths();
			final int aPathLength = aSubPaths.size();

			QueryTerm aEndVar = null;

			// Chains sub-paths through fresh variables: for a/b/c from s to e, a runs s to v1, b
			// runs v1 to v2 and c runs v2 to e, nested as join(c, join(b, a)). An empty sequence
			// yields null.
			for (int i = 0; i < aSubPaths.size(); i++) {
				PropertyPath aSubPath = aSubPaths.get( i );

				QueryTerm aStartVar = i == 0 ? theStartVar : aEndVar;

				aEndVar = i == aPathLength - 1
				          ? theEndVar
				          : theInfo.getNewVariable();

				PlanNode aSubPlanNode = convertPropertyPath( aSubPath, aStartVar, aEndVar, aContextVar, theScope, theInfo, theMappings, theFilteredValues );

				aPlanNode = aPlanNode == null
				            ? aSubPlanNode
				            : PlanNodes.join( aSubPlanNode, aPlanNode );
			}

			return aPlanNode;
		}
		else if (thePath instanceof AlternativePath) {
			// Each alternative shares the same endpoints and context, and the results are unioned
			// in reverse order; no alternatives yields null.
			PlanNode plan = null;

			Iterable<PropertyPath> aSubPaths = ((AlternativePath) thePath).getPaths();

			for (PropertyPath aSubPath : aSubPaths) {
				PlanNode aSubPlanNode = convertPropertyPath( aSubPath, theStartVar, theEndVar, theContextVar, theScope, theInfo, theMappings, theFilteredValues );

				plan = plan == null
				       ? aSubPlanNode
				       : PlanNodes.union( aSubPlanNode, plan );
			}

			return plan;
		}
		else {
			throw new AssertionError( "Unknown property path: " + thePath );
		}
	}

	/**
	 * Requires exactly two body atoms, all binary and named like the head, forming a chain in
	 * either body order. Example: A(x,z) :- A(x,y), A(y,z).
	 */
	public static boolean isTransitive( Clause theClause ) {
		// A[x,y], A[y,z] -> A[x,z]

		if (theClause.getBody().size() != 2) {
			return false;
		}

		Term aHead = theClause.getHead();

		Term aBody1 = theClause.getBody().get( 0 );
		Term aBody2 = theClause.getBody().get( 1 );

		return aHead.getArity() == 2
		       && aBody1.getArity() == 2
		       && aBody2.getArity() == 2
		       && aHead.getName().equals( aBody1.getName() )
		       && aHead.getName().equals( aBody2.getName() )
		       && (isChain( aHead, aBody1, aBody2 ) || isChain( aHead, aBody2, aBody1 ));
	}

	/**
	 * True when body1 starts at the head's start, body2 ends at the head's end, and body1's end
	 * equals body2's start.
	 */
	public static boolean isChain( Term theHead, Term theBody1, Term theBody2 ) {
		return theHead.getArgument( 0 ).equals( theBody1.getArgument( 0 ) )
		       && theHead.getArgument( 1 ).equals( theBody2.getArgument( 1 ) )
		       && theBody1.getArgument( 1 ).equals( theBody2.getArgument( 0 ) );
	}

	/**
	 * Only the body size and the equality of the head's first two arguments are checked.
	 */
	public static boolean isReflexive( Clause theClause ) {
		// -> A[x,x]

		Term aHead = theClause.getHead();
		List<Term> aBody = theClause.getBody();

		return aBody.size() == 0 && aHead.getArgument( 0 ).equals( aHead.getArgument( 1 ) );
	}

	/**
	 * Requires exactly one body atom, both binary with the head's name, and arguments swapped, as
	 * in A(y,x) :- A(x,y).
	 */
	public static boolean isSymmetric( Clause theClause ) {
		// A[x,y] -> A[y,x]

		if (theClause.getBody().size() != 1) {
			return false;
		}

		Term aHead = theClause.getHead();
		Term aBody = theClause.getBody().get( 0 );

		return aHead.getArity() == 2
		       && aBody.getArity() == 2
		       && aHead.getName().equals( aBody.getName() )
		       && aHead.getArgument( 0 ).equals( aBody.getArgument( 1 ) )
		       && aHead.getArgument( 1 ).equals( aBody.getArgument( 0 ) );
	}
}
