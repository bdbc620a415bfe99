package com.clarkparsia.openrdf.query;

import com.clarkparsia.openrdf.Graphs;
import com.clarkparsia.openrdf.query.util.DescribeVisitor;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import info.aduna.iteration.Iterations;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.openrdf.model.BNode;
import org.openrdf.model.Graph;
import org.openrdf.model.Literal;
import org.openrdf.model.Value;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.algebra.Extension;
import org.openrdf.query.algebra.ExtensionElem;
import org.openrdf.query.algebra.Filter;
import org.openrdf.query.algebra.MultiProjection;
import org.openrdf.query.algebra.Or;
import org.openrdf.query.algebra.Projection;
import org.openrdf.query.algebra.ProjectionElem;
import org.openrdf.query.algebra.ProjectionElemList;
import org.openrdf.query.algebra.SameTerm;
import org.openrdf.query.algebra.Slice;
import org.openrdf.query.algebra.StatementPattern;
import org.openrdf.query.algebra.TupleExpr;
import org.openrdf.query.algebra.Union;
import org.openrdf.query.algebra.ValueConstant;
import org.openrdf.query.algebra.ValueExpr;
import org.openrdf.query.algebra.Var;
import org.openrdf.query.algebra.helpers.QueryModelVisitorBase;
import org.openrdf.query.parser.ParsedQuery;

/**
 * <p>Utility methods for Sesame queries: the query syntax of values, and changes to the query algebra.</p>
 */
public final class SesameQueryUtils {

	/**
	 * The context variable of the describe patterns added for the named graphs
	 */
	private static final String DESCRIBE_CONTEXT = "-descr-ctx";

	/**
	 * Only static methods; no instances.
	 */
	private SesameQueryUtils() {
	}

	/**
	 * Return the SPARQL syntax of the value: &lt;uri&gt;, _:id, or a quoted literal with its language or datatype
	 *
	 * @param theValue the value
	 * @return the value in SPARQL syntax
	 */
	public static String getSPARQLQueryString(final Value theValue) {
		if (theValue instanceof BNode) {
			return "_:" + ((BNode) theValue).getID();
		}

		return getQueryString(theValue);
	}

	/**
	 * Return the value in the SPARQL syntax of ARQ, which writes a blank node as &lt;_:id&gt; so that it stands for that
	 * very node, also in a filter. Other values are written as by {@link #getSPARQLQueryString}.
	 *
	 * @param theValue the value
	 * @return the value in ARQ syntax
	 */
	public static String getARQSPARQLQueryString(final Value theValue) {
		if (theValue instanceof BNode) {
			return "<_:" + ((BNode) theValue).getID() + ">";
		}

		return getQueryString(theValue);
	}

	/**
	 * Return the SeRQL syntax of the value, which for literals and URIs is the same as the SPARQL one
	 *
	 * @param theValue the value
	 * @return the value in SeRQL syntax
	 */
	public static String getSerqlQueryString(final Value theValue) {
		return getSPARQLQueryString(theValue);
	}

	private static String getQueryString(final Value theValue) {
		if (theValue instanceof Literal) {
			Literal aLit = (Literal) theValue;

			StringBuilder aBuffer = new StringBuilder();

			aBuffer.append('"').append(escape(aLit.getLabel())).append('"');

			if (aLit.getLanguage() != null) {
				aBuffer.append('@').append(aLit.getLanguage());
			}
			else if (aLit.getDatatype() != null) {
				aBuffer.append("^^<").append(aLit.getDatatype().stringValue()).append('>');
			}

			return aBuffer.toString();
		}

		return "<" + theValue.stringValue() + ">";
	}

	/**
	 * Escape the characters of a string which may not appear as they are between double quotes
	 */
	private static String escape(final String theString) {
		StringBuilder aBuffer = new StringBuilder(theString.length());

		for (char aChar : theString.toCharArray()) {
			switch (aChar) {
				case '\\': aBuffer.append("\\\\"); break;
				case '"': aBuffer.append("\\\""); break;
				case '\n': aBuffer.append("\\n"); break;
				case '\r': aBuffer.append("\\r"); break;
				case '\t': aBuffer.append("\\t"); break;
				default: aBuffer.append(aChar);
			}
		}

		return aBuffer.toString();
	}

	/**
	 * Return whether the algebra is that of a DESCRIBE query
	 *
	 * @param theExpr the algebra
	 * @return true if it is a describe
	 */
	public static boolean isDescribe(final TupleExpr theExpr) {
		DescribeVisitor aVisitor = new DescribeVisitor();

		theExpr.visit(aVisitor);

		return aVisitor.isDescribe();
	}

	/**
	 * Rewrite, in place, the algebra of a DESCRIBE query so that the described resources are in the patterns of the
	 * statements about them. The Sesame parser matches every statement and then keeps those whose subject or object
	 * is a described resource, with a filter of sameTerm conditions. Here each condition becomes a branch of a union,
	 * in which the resource takes the place of the describe variable in the pattern and an extension binds the
	 * variable to it. The root of the algebra stays the same node.
	 *
	 * @param theExpr the describe algebra
	 */
	public static void rewriteDescribe(final TupleExpr theExpr) {
		for (Filter aFilter : describeFilters(theExpr)) {
			List<ValueExpr> aConditions = Lists.newArrayList();

			disjuncts(aFilter.getCondition(), aConditions);

			TupleExpr aUnion = null;

			for (ValueExpr aCondition : aConditions) {
				TupleExpr aBranch = describeBranch(aCondition, aFilter.getArg().clone());

				aUnion = aUnion == null ? aBranch : new Union(aUnion, aBranch);
			}

			aFilter.replaceWith(aUnion);
		}
	}

	/**
	 * The operands of nested disjunctions
	 */
	private static void disjuncts(final ValueExpr theExpr, final List<ValueExpr> theDisjuncts) {
		if (theExpr instanceof Or) {
			disjuncts(((Or) theExpr).getLeftArg(), theDisjuncts);
			disjuncts(((Or) theExpr).getRightArg(), theDisjuncts);
		}
		else {
			theDisjuncts.add(theExpr);
		}
	}

	/**
	 * The statements of the pattern which meet the condition. For sameTerm(describe variable, X), X replaces the
	 * variable in the pattern; any other condition stays a filter.
	 */
	private static TupleExpr describeBranch(final ValueExpr theCondition, final TupleExpr thePattern) {
		if (theCondition instanceof SameTerm) {
			ValueExpr aLeft = ((SameTerm) theCondition).getLeftArg();
			ValueExpr aRight = ((SameTerm) theCondition).getRightArg();

			Var aDescribeVar = describeVar(aLeft) != null ? (Var) aLeft : describeVar(aRight);
			ValueExpr aOther = aDescribeVar == aLeft ? aRight : aLeft;

			if (aDescribeVar != null && (aOther instanceof ValueConstant || (aOther instanceof Var && !((Var) aOther).hasValue()))) {
				final String aName = aDescribeVar.getName();
				final ValueExpr aReplacement = aOther;

				thePattern.visit(new QueryModelVisitorBase<RuntimeException>() {
					@Override
					public void meet(final Var theVar) {
						if (theVar.getName().equals(aName)) {
							if (aReplacement instanceof ValueConstant) {
								theVar.setName(aName + "-value");
								theVar.setValue(((ValueConstant) aReplacement).getValue());
							}
							else {
								theVar.setName(((Var) aReplacement).getName());
								theVar.setAnonymous(((Var) aReplacement).isAnonymous());
							}
						}
					}
				});

				return new Extension(thePattern, new ExtensionElem(aReplacement.clone(), aName));
			}
		}

		return new Filter(thePattern, theCondition.clone());
	}

	private static Var describeVar(final ValueExpr theExpr) {
		return theExpr instanceof Var && DescribeVisitor.isDescribeName(((Var) theExpr).getName()) ? (Var) theExpr : null;
	}

	/**
	 * Like {@link #rewriteDescribe}, and the statements about the described resources are taken from the named graphs
	 * as well as from the default graph.
	 *
	 * @param theExpr the describe algebra
	 */
	public static void rewriteDescribeWithNamedGraphs(final TupleExpr theExpr) {
		final List<StatementPattern> aPatterns = Lists.newArrayList();

		theExpr.visit(new QueryModelVisitorBase<RuntimeException>() {
			@Override
			public void meet(final StatementPattern thePattern) {
				if (DescribeVisitor.isDescribeName(thePattern.getSubjectVar().getName())
				    && thePattern.getScope() == StatementPattern.Scope.DEFAULT_CONTEXTS) {
					aPatterns.add(thePattern);
				}
			}
		});

		for (StatementPattern aPattern : aPatterns) {
			StatementPattern aNamed = new StatementPattern(StatementPattern.Scope.NAMED_CONTEXTS,
			                                               aPattern.getSubjectVar().clone(),
			                                               aPattern.getPredicateVar().clone(),
			                                               aPattern.getObjectVar().clone(),
			                                               anonymousVar(DESCRIBE_CONTEXT));

			aPattern.replaceWith(new Union(aPattern.clone(), aNamed));
		}

		rewriteDescribe(theExpr);
	}

	private static Var anonymousVar(final String theName) {
		Var aVar = new Var(theName);

		aVar.setAnonymous(true);

		return aVar;
	}

	/**
	 * The filters whose condition uses a describe variable
	 */
	private static List<Filter> describeFilters(final TupleExpr theExpr) {
		final List<Filter> aFilters = Lists.newArrayList();

		theExpr.visit(new QueryModelVisitorBase<RuntimeException>() {
			@Override
			public void meet(final Filter theFilter) {
				if (isDescribeCondition(theFilter)) {
					aFilters.add(theFilter);
				}

				super.meet(theFilter);
			}
		});

		return aFilters;
	}

	private static boolean isDescribeCondition(final Filter theFilter) {
		DescribeVisitor aVisitor = new DescribeVisitor();

		theFilter.getCondition().visit(aVisitor);

		return aVisitor.isDescribe();
	}

	/**
	 * Return the names of the variables projected by the outermost projection of the algebra, in order. The algebra
	 * of an ASK query has none.
	 *
	 * @param theExpr the algebra
	 * @return the projected variables
	 */
	public static Collection<String> getProjection(final TupleExpr theExpr) {
		final Set<String> aNames = Sets.newLinkedHashSet();

		theExpr.visit(new QueryModelVisitorBase<RuntimeException>() {
			@Override
			public void meet(final Projection theProjection) {
				// only the outermost projection; a subquery's does not reach the results
				add(theProjection.getProjectionElemList());
			}

			@Override
			public void meet(final MultiProjection theProjection) {
				for (ProjectionElemList aList : theProjection.getProjections()) {
					add(aList);
				}
			}

			private void add(final ProjectionElemList theList) {
				for (ProjectionElem aElem : theList.getElements()) {
					aNames.add(aElem.getSourceName());
				}
			}
		});

		return aNames;
	}

	/**
	 * Set the maximum number of results of the query, in place of any it has
	 *
	 * @param theQuery the query
	 * @param theLimit the maximum number of results
	 */
	public static void setLimit(final ParsedQuery theQuery, final int theLimit) {
		slice(theQuery).setLimit(theLimit);
	}

	/**
	 * Set the number of results the query skips, in place of any it has
	 *
	 * @param theQuery the query
	 * @param theOffset the number of results skipped
	 */
	public static void setOffset(final ParsedQuery theQuery, final int theOffset) {
		slice(theQuery).setOffset(theOffset);
	}

	/**
	 * The slice at the root of the query, added when there is none
	 */
	private static Slice slice(final ParsedQuery theQuery) {
		TupleExpr aExpr = theQuery.getTupleExpr();

		if (aExpr instanceof Slice) {
			return (Slice) aExpr;
		}

		Slice aSlice = new Slice(aExpr);

		theQuery.setTupleExpr(aSlice);

		return aSlice;
	}

	/**
	 * Read the statements of the result into a graph; the result is closed
	 *
	 * @param theResult the result
	 * @return the graph of the statements
	 * @throws QueryEvaluationException if the result cannot be read
	 */
	public static Graph asGraph(final GraphQueryResult theResult) throws QueryEvaluationException {
		return Iterations.addAll(theResult, Graphs.newGraph());
	}
}
