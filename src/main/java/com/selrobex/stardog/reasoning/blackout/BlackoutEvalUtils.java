/*
 * Turns a Blackout query clause into a Stardog plan and runs it over a set of graphs, and converts
 * Blackout terms into Stardog values. executeQueryClause first widens the clause with selectAll so
 * that every clause variable becomes a head argument. It then registers each head variable with a
 * PlanVarInfo builder and the projection, and wraps the widened clause plus any extra clauses with
 * rewritingResult. Finally it transforms the clause into a plan node and runs the resulting plan
 * through an ExecutionContext. createValue and createLiteral stand apart from that path;
 * createValue hands literals to createLiteral.
 */
package com.selrobex.stardog.reasoning.blackout;

import com.clarkparsia.blackout.Clause;
import com.clarkparsia.blackout.InferredClause;
import com.clarkparsia.blackout.Literal;
import com.clarkparsia.blackout.ObjectClause;
import com.clarkparsia.blackout.QueryBuilder;
import com.clarkparsia.blackout.RewritingResult;
import com.clarkparsia.blackout.Term;
import com.clarkparsia.blackout.TermType;
import com.clarkparsia.blackout.Variable;
import com.selrobex.common.hppc.CarrotUtil;
import com.selrobex.stardog.StardogException;
import com.selrobex.stardog.db.index.ConnectableIndex;
import com.selrobex.stardog.index.IndexConnection;
import com.selrobex.stardog.index.IndexException;
import com.selrobex.stardog.index.IndexReader;
import com.selrobex.stardog.plan.Plan;
import com.selrobex.stardog.plan.PlanNode;
import com.selrobex.stardog.plan.PlanNodeType;
import com.selrobex.stardog.plan.PlanVarInfo;
import com.selrobex.stardog.plan.QueryDataset;
import com.selrobex.stardog.plan.QueryTerm;
import com.selrobex.stardog.plan.ScopedDataset;
import com.selrobex.stardog.plan.eval.ExecutionContext;
import com.selrobex.stardog.plan.eval.operator.SolutionIterator;
import com.selrobex.stardog.plan.filter.Expressions;
import com.selrobex.stardog.plan.optimizer.ScopeExpand;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.stardog.stark.IRI;
import com.stardog.stark.Value;
import com.stardog.stark.Values;

import java.net.URI;
import java.util.List;
import java.util.Set;

/**
 * <p>
 * Class for evaluating Blackout queries in Stardog
 * </p>
 *
 */
public final class BlackoutEvalUtils {
	/**
	 * Throwing here means instances cannot be made even through reflection, so the class is used
	 * only through its static methods.
	 */
	private BlackoutEvalUtils() {
		throw new AssertionError();
	}

	/**
	 * create a select all version of the provided query clause
	 */
	private static Clause selectAll(final Clause theQueryClause) throws StardogException {
		// All of the clause's variables are copied into the new head, so every variable is
		// projected whatever the original head held.
		final List<Term> aClauseVars = Lists.newArrayList(theQueryClause.getVariables());
		Clause aSelectAllQueryClause;
		// Three cases are handled. An inferred clause keeps its main and side premises, an object
		// clause is rebuilt from its original, and any other clause keeps only its body; all three
		// get the full variable list as head.
		if (theQueryClause instanceof InferredClause) {
			aSelectAllQueryClause = QueryBuilder.newQuery().headArgs(aClauseVars)
					.body(theQueryClause.getBody())
					.mainPremise(((InferredClause) theQueryClause).mainPremise())
					.sidePremise(((InferredClause) theQueryClause).sidePremise()).build();
		} else {
			if (theQueryClause instanceof ObjectClause) {
				aSelectAllQueryClause = QueryBuilder.newQuery(((ObjectClause) theQueryClause).original())
						.headArgs(aClauseVars).body(theQueryClause.getBody()).build();
			} else {
				aSelectAllQueryClause = QueryBuilder.newQuery().headArgs(aClauseVars)
						.body(theQueryClause.getBody()).build();

			}
		}
		return aSelectAllQueryClause;
	}

	/**
	 * wrap the query clause and any additional clauses into a rewriting result
	 */
	private static RewritingResult rewritingResult(final Clause theQueryClause, final Set<Clause> theAdditionalClauses) {
		// The query clause always comes first, and extra clauses are appended only when some
		// exist, so an empty set yields a single-clause result.
		Iterable<Clause> aClauses = ImmutableList.of(theQueryClause);
		if (!theAdditionalClauses.isEmpty()) {
			aClauses = Iterables.concat(aClauses, theAdditionalClauses);
		}

		return new RewritingResult(aClauses);
	}

	/**
	 * execute the provided query against the provided graph(s)
	 */
	public static SolutionIterator executeQueryClause(final Clause theQueryClause,
															final Set<IRI> theContexts,
															final IndexConnection theConn,
															final Set<Clause> theAdditionalClauses)
			throws IndexException {
		// The reader is used while the plan is built, and try-with-resources closes it when the
		// method exits, including on an exception.
		try (IndexReader aReader = theConn.getReader()) {

			Clause aSelectAllQueryClause = selectAll(theQueryClause);

			final List<QueryTerm> aDistinguishedVariables = Lists.newArrayList();
			final List<String> theBindingNames = Lists.newArrayList();
			PlanVarInfo.Builder aPlanVarInfoBuilder = PlanVarInfo.builder();

			// Head variables are visited in head order, and each adds a name, an index-based query
			// variable and a projected planner variable, so the three stay aligned by position.
			// The cast requires every head term to be a Variable, otherwise a ClassCastException
			// is thrown.
			for (Term aTerm : aSelectAllQueryClause.getHead().getVariables()) {
				final Variable aVariable = (Variable) aTerm;
				theBindingNames.add(aVariable.getName());
				aDistinguishedVariables.add(Expressions.variable(aVariable.getIndex()));
				aPlanVarInfoBuilder.addToProjection(aPlanVarInfoBuilder.addVar("x" + aVariable.getIndex()));
			}

			// The given contexts become the default graphs, and this one dataset is used both for
			// scoping during the transform and for the final plan.
			final QueryDataset aQueryDataset = QueryDataset.builder().defaultGraphs(theContexts).build();
			final QueryToPlanNode aQueryToPlanNode =
				new QueryToPlanNode(new RewritingToPlanNodeContext(aPlanVarInfoBuilder, aReader,
																	CarrotUtil.EMPTY_LONG_SET),
									aDistinguishedVariables,
									new ScopedDataset(aQueryDataset, QueryDataset.Scope.Default),
									null,
									rewritingResult(aSelectAllQueryClause, theAdditionalClauses),
									null);
			// A root of type Scope is passed through ScopeExpand.expand, and any other node type
			// is used as is.
			PlanNode aNode = aQueryToPlanNode.transform(aSelectAllQueryClause);
			final PlanNode aCollapsedNode = aNode.getType() == PlanNodeType.Scope
											? ScopeExpand.expand(aNode)
											: aNode;
			// Each variable index in the node is named by its own decimal string, so index 3 maps
			// to "3". Distinct ints give distinct strings, so the BiMap never sees a duplicate
			// value.
			BiMap<Integer, String> aVarNames = HashBiMap.<Integer, String>create();

			for (int v : aCollapsedNode.getAllVars()) {
				aVarNames.put(v, String.valueOf(v));
			}
			final PlanVarInfo aPlanVarInfo = PlanVarInfo.create(aVarNames, aCollapsedNode);
			final Plan aPlan = Plan.create(aCollapsedNode, aQueryDataset, aPlanVarInfo);
			// The plan runs against the connection wrapped as a ConnectableIndex, and the caller
			// receives the resulting iterator.
			final ExecutionContext aExecContext = ExecutionContext.create(ConnectableIndex.of(theConn), aPlan);
			final SolutionIterator aSolutions = aExecContext.exec(aPlan);

			return aSolutions;
		}
	}

	/**
	 * given a query clause term return the corresponding value in the embedded knowledge base's vocabulary
	 */
	public static Value createValue(final Term theTerm) {
		// Literal terms are cast and converted by createLiteral, and every other term type becomes
		// an IRI built from the term's name.
		return theTerm.getType() == TermType.LITERAL
				? createLiteral((Literal) theTerm)
				: Values.iri(theTerm.getName());
	}

	/**
	 * given a query clause literal return the corresponding Literal in the embedded knowledge base's vocabulary
	 */
	public static com.stardog.stark.Literal createLiteral(final Literal theLiteral) {
		final String aLexicalValue = theLiteral.getLexicalValue();
		final String aLang = theLiteral.getLanguage();
		final URI aDatatype = theLiteral.getDatatype();

		// A datatype wins over a language tag, and a plain literal is made only when both are
		// null. For example, lexical "5" with both a datatype and a language yields a typed
		// literal.
		if (aDatatype != null) {
			return Values.literal(aLexicalValue, Values.iri(aDatatype.toString()));
		} else if (aLang != null) {
			return Values.literal(aLexicalValue, aLang);
		} else {
			return Values.literal(aLexicalValue);
		}
	}

}
