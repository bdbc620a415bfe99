/*
 * Turns the algebra of a parsed query back into SPARQL text. It peels the operators the parser
 * stacks at the top (slice, distinct or reduced, order, projection, extensions, group) off into
 * query clauses, then renders what remains as a group graph pattern. render picks ask, construct
 * or select by the kind of query, and construct hands back to select when the algebra lacks the
 * construct shape. pattern renders tuple expressions and expr renders value expressions; each
 * calls the other through filters, EXISTS and subqueries. The only instance state is mInline,
 * which select swaps in and restores around each query level it renders.
 */
package com.clarkparsia.openrdf.query.sparql;

import com.clarkparsia.openrdf.query.SesameQueryUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.query.BindingSet;
import org.openrdf.query.Dataset;
import org.openrdf.query.algebra.AggregateOperatorBase;
import org.openrdf.query.algebra.And;
import org.openrdf.query.algebra.ArbitraryLengthPath;
import org.openrdf.query.algebra.Avg;
import org.openrdf.query.algebra.BNodeGenerator;
import org.openrdf.query.algebra.BinaryTupleOperator;
import org.openrdf.query.algebra.BindingSetAssignment;
import org.openrdf.query.algebra.Bound;
import org.openrdf.query.algebra.Coalesce;
import org.openrdf.query.algebra.Compare;
import org.openrdf.query.algebra.Count;
import org.openrdf.query.algebra.Datatype;
import org.openrdf.query.algebra.Difference;
import org.openrdf.query.algebra.Distinct;
import org.openrdf.query.algebra.EmptySet;
import org.openrdf.query.algebra.Exists;
import org.openrdf.query.algebra.Extension;
import org.openrdf.query.algebra.ExtensionElem;
import org.openrdf.query.algebra.Filter;
import org.openrdf.query.algebra.FunctionCall;
import org.openrdf.query.algebra.Group;
import org.openrdf.query.algebra.GroupConcat;
import org.openrdf.query.algebra.IRIFunction;
import org.openrdf.query.algebra.If;
import org.openrdf.query.algebra.IsBNode;
import org.openrdf.query.algebra.IsLiteral;
import org.openrdf.query.algebra.IsNumeric;
import org.openrdf.query.algebra.IsResource;
import org.openrdf.query.algebra.IsURI;
import org.openrdf.query.algebra.Join;
import org.openrdf.query.algebra.Lang;
import org.openrdf.query.algebra.LangMatches;
import org.openrdf.query.algebra.LeftJoin;
import org.openrdf.query.algebra.MathExpr;
import org.openrdf.query.algebra.Max;
import org.openrdf.query.algebra.Min;
import org.openrdf.query.algebra.MultiProjection;
import org.openrdf.query.algebra.Not;
import org.openrdf.query.algebra.Or;
import org.openrdf.query.algebra.Order;
import org.openrdf.query.algebra.OrderElem;
import org.openrdf.query.algebra.Projection;
import org.openrdf.query.algebra.ProjectionElem;
import org.openrdf.query.algebra.ProjectionElemList;
import org.openrdf.query.algebra.QueryRoot;
import org.openrdf.query.algebra.Reduced;
import org.openrdf.query.algebra.Regex;
import org.openrdf.query.algebra.SameTerm;
import org.openrdf.query.algebra.Sample;
import org.openrdf.query.algebra.Service;
import org.openrdf.query.algebra.SingletonSet;
import org.openrdf.query.algebra.Slice;
import org.openrdf.query.algebra.StatementPattern;
import org.openrdf.query.algebra.Str;
import org.openrdf.query.algebra.Sum;
import org.openrdf.query.algebra.TupleExpr;
import org.openrdf.query.algebra.UnaryTupleOperator;
import org.openrdf.query.algebra.Union;
import org.openrdf.query.algebra.ValueConstant;
import org.openrdf.query.algebra.ValueExpr;
import org.openrdf.query.algebra.Var;
import org.openrdf.query.algebra.ZeroLengthPath;
import org.openrdf.query.parser.ParsedBooleanQuery;
import org.openrdf.query.parser.ParsedGraphQuery;
import org.openrdf.query.parser.ParsedQuery;

/**
 * <p>Renders the algebra of a query, as built by the Sesame SPARQL parser, back to the text of an equivalent SPARQL
 * query. Nodes the SPARQL syntax of Sesame 2.6 cannot express, such as those of SeRQL, throw an
 * {@link UnsupportedOperationException}.</p>
 *
 * <p>Blank nodes in the algebra are written as &lt;_:id&gt;, the form which stands for that very node; variables
 * whose names are no SPARQL names, such as the anonymous ones of the parser, get names with the other characters
 * replaced by '_'.</p>
 */
public class SPARQLQueryRenderer {

	/**
	 * The expressions of the select clause being rendered which are written in place of their variable: those bound
	 * to anonymous or to unprojected variables
	 */
	private Map<String, ValueExpr> mInline = Maps.newHashMap();

	/**
	 * Render the query
	 *
	 * @param theQuery the query
	 * @return the SPARQL text of the query
	 * @throws UnsupportedOperationException if the algebra has a node SPARQL cannot express
	 */
	public String render(final ParsedQuery theQuery) {
		// The parser may wrap the algebra in a QueryRoot; unwrapping it lets the checks below see
		// the real top operator.
		TupleExpr aExpr = theQuery.getTupleExpr();

		if (aExpr instanceof QueryRoot) {
			aExpr = ((QueryRoot) aExpr).getArg();
		}

		if (theQuery instanceof ParsedBooleanQuery) {
			// the parser puts a slice of one answer over the pattern of an ask
			if (aExpr instanceof Slice && ((Slice) aExpr).getLimit() == 1 && !((Slice) aExpr).hasOffset()) {
				// Only a slice with limit 1 and no offset is dropped. Any other slice stays, and
				// pattern renders it as a subquery inside the WHERE group.
				aExpr = ((Slice) aExpr).getArg();
			}

			return "ASK" + dataset(theQuery.getDataset()) + "\nWHERE " + group(aExpr);
		}

		// When construct returns null, the graph query falls through and is rendered as a select.
		if (theQuery instanceof ParsedGraphQuery) {
			String aConstruct = construct(aExpr, theQuery.getDataset());

			if (aConstruct != null) {
				return aConstruct;
			}
		}

		return select(aExpr, theQuery.getDataset());
	}

	/**
	 * Render the algebra as a construct query, or return null if it has not the form of one
	 */
	private String construct(final TupleExpr theExpr, final Dataset theDataset) {
		// The construct shape is peeled in a fixed order: slice, then distinct or reduced, then a
		// projection, then order, then extension, each at most once.
		TupleExpr aExpr = theExpr;
		Slice aSlice = null;

		if (aExpr instanceof Slice) {
			aSlice = (Slice) aExpr;
			aExpr = aSlice.getArg();
		}

		// construct results are sets, distinct or not
		if (aExpr instanceof Reduced || aExpr instanceof Distinct) {
			// Both Reduced and Distinct are UnaryTupleOperators, so one cast serves both. The
			// operator is dropped and not written.
			aExpr = ((UnaryTupleOperator) aExpr).getArg();
		}

		List<ProjectionElemList> aTemplates;

		if (aExpr instanceof Projection) {
			// A single projection is wrapped in a list so that both projection kinds go through
			// the same template loop.
			aTemplates = Lists.newArrayList(((Projection) aExpr).getProjectionElemList());
			aExpr = ((Projection) aExpr).getArg();
		}
		else if (aExpr instanceof MultiProjection) {
			aTemplates = ((MultiProjection) aExpr).getProjections();
			aExpr = ((MultiProjection) aExpr).getArg();
		}
		else {
			// Without a projection there is no template, so null makes render fall back to select.
			return null;
		}

		for (ProjectionElemList aList : aTemplates) {
			// Every template row must target exactly subject, predicate and object; any other set
			// of target names means a select shape.
			if (!aList.getTargetNames().equals(Sets.newHashSet("subject", "predicate", "object"))) {
				return null;
			}
		}

		List<OrderElem> aOrder = null;

		// An order between the projection and the extension becomes the ORDER BY after the WHERE
		// clause.
		if (aExpr instanceof Order) {
			aOrder = ((Order) aExpr).getElements();
			aExpr = ((Order) aExpr).getArg();
		}

		// constants and blank nodes of the template are bound by the extension under the projection; other bindings
		// of it stay in the where clause
		Map<String, ValueExpr> aTemplateValues = Maps.newHashMap();
		List<ExtensionElem> aBinds = Lists.newArrayList();

		if (aExpr instanceof Extension) {
			for (ExtensionElem aElem : ((Extension) aExpr).getElements()) {
				// Constants and new blank nodes are what the template writes in place of its
				// variables. Computed bindings, such as a concatenation, are kept and written as
				// BINDs in the WHERE clause.
				if (aElem.getExpr() instanceof ValueConstant || aElem.getExpr() instanceof BNodeGenerator) {
					aTemplateValues.put(aElem.getName(), aElem.getExpr());
				}
				else {
					aBinds.add(aElem);
				}
			}

			// What lies under the extension is the WHERE pattern itself.
			aExpr = ((Extension) aExpr).getArg();
		}

		StringBuilder aQuery = new StringBuilder("CONSTRUCT {\n");

		for (ProjectionElemList aList : aTemplates) {
			aQuery.append("  ");

			// Terms are written in subject, predicate, object order, whatever the order of the
			// elements in the list. For example, a source bound by a ValueConstant to rdf:type in
			// the predicate slot is written as the full IRI.
			for (String aTarget : new String[] { "subject", "predicate", "object" }) {
				aQuery.append(templateTerm(sourceOf(aList, aTarget), aTemplateValues)).append(' ');
			}

			aQuery.append(".\n");
		}

		aQuery.append("}").append(dataset(theDataset)).append("\nWHERE {\n");
		// theJoined is false because the pattern opens the WHERE group, so nothing precedes it.
		aQuery.append(pattern(aExpr, false));
		// The BINDs come after the pattern so that they can use its variables.
		aQuery.append(binds(aBinds));
		aQuery.append("}");

		appendModifiers(aQuery, aOrder, aSlice);

		return aQuery.toString();
	}

	private static String sourceOf(final ProjectionElemList theList, final String theTarget) {
		for (ProjectionElem aElem : theList.getElements()) {
			if (aElem.getTargetName().equals(theTarget)) {
				return aElem.getSourceName();
			}
		}

		// construct checks that each template has the three target names, so a lookup from it
		// finds an element.
		throw new IllegalStateException("No " + theTarget + " in the template");
	}

	private String templateTerm(final String theName, final Map<String, ValueExpr> theValues) {
		// A name missing from the map is a plain template variable and falls through to the last
		// branch.
		ValueExpr aValue = theValues.get(theName);

		if (aValue instanceof ValueConstant) {
			return value(((ValueConstant) aValue).getValue());
		}
		else if (aValue instanceof BNodeGenerator) {
			// a new blank node for each answer, as the blank nodes of a construct template are
			return "_:" + varName(theName);
		}
		else {
			return "?" + varName(theName);
		}
	}

	/**
	 * Render the algebra as a select query
	 */
	private String select(final TupleExpr theExpr, final Dataset theDataset) {
		// pattern calls select again for nested subqueries, and expr reads mInline, so each level
		// needs its own map. The finally block restores the outer map even when rendering throws.
		Map<String, ValueExpr> aOuterInline = mInline;
		mInline = Maps.newHashMap();

		try {
			TupleExpr aExpr = theExpr;
			Slice aSlice = null;
			String aModifier = "";
			List<OrderElem> aOrder = null;

			// Slice, distinct or reduced, and order above the projection may come in any order,
			// and each is taken at most once. A second one of a kind ends the loop and is rendered
			// further down as a subquery.
			while (true) {
				if (aExpr instanceof Slice && aSlice == null) {
					aSlice = (Slice) aExpr;
					aExpr = aSlice.getArg();
				}
				else if (aExpr instanceof Distinct && aModifier.isEmpty()) {
					aModifier = "DISTINCT ";
					aExpr = ((Distinct) aExpr).getArg();
				}
				else if (aExpr instanceof Reduced && aModifier.isEmpty()) {
					aModifier = "REDUCED ";
					aExpr = ((Reduced) aExpr).getArg();
				}
				else if (aExpr instanceof Order && aOrder == null) {
					aOrder = ((Order) aExpr).getElements();
					aExpr = ((Order) aExpr).getArg();
				}
				else {
					break;
				}
			}

			// Staying null means there is no projection, which is written as SELECT *.
			List<ProjectionElemList> aProjections = null;

			if (aExpr instanceof Projection) {
				aProjections = Lists.newArrayList(((Projection) aExpr).getProjectionElemList());
				aExpr = ((Projection) aExpr).getArg();
			}
			else if (aExpr instanceof MultiProjection) {
				aProjections = ((MultiProjection) aExpr).getProjections();
				aExpr = ((MultiProjection) aExpr).getArg();
			}

			// An order directly under the projection is taken as well, but only if no order was
			// found above it.
			if (aExpr instanceof Order && aOrder == null) {
				aOrder = ((Order) aExpr).getElements();
				aExpr = ((Order) aExpr).getArg();
			}

			Set<String> aProjected = Sets.newHashSet();

			if (aProjections != null) {
				for (ProjectionElemList aList : aProjections) {
					for (ProjectionElem aElem : aList.getElements()) {
						aProjected.add(aElem.getSourceName());
					}
				}
			}

			// the extensions right under the projection are the expressions of the select clause; with a group
			// under them, the filters among them are its having conditions
			Map<String, ValueExpr> aExpressions = Maps.newLinkedHashMap();
			List<ValueExpr> aHaving = Lists.newArrayList();
			Group aGroup = null;

			// aBody only looks past the extensions and filters without consuming them, to learn
			// whether a Group lies beneath. That alone decides whether the filters are HAVING
			// conditions.
			TupleExpr aBody = aExpr;

			while (aBody instanceof Extension || aBody instanceof Filter) {
				aBody = aBody instanceof Filter ? ((Filter) aBody).getArg() : ((Extension) aBody).getArg();
			}

			boolean aGrouped = aBody instanceof Group;

			// With neither a group nor a projection, the extensions stay in the pattern and are
			// written as BINDs.
			if (aGrouped || aProjections != null) {
				// Filters are consumed only when grouped. For example, Projection over Extension
				// over Filter over Join takes the extension into the select clause, and the filter
				// remains a FILTER in the WHERE clause.
				while (aExpr instanceof Extension || (aGrouped && aExpr instanceof Filter)) {
					if (aExpr instanceof Filter) {
						aHaving.add(((Filter) aExpr).getCondition());
						aExpr = ((Filter) aExpr).getArg();
					}
					else {
						for (ExtensionElem aElem : ((Extension) aExpr).getElements()) {
							// A binding of a variable to itself adds nothing and is skipped.
							boolean aSelf = aElem.getExpr() instanceof Var && ((Var) aElem.getExpr()).getName().equals(aElem.getName());

							// The outermost binding of a name wins; deeper extensions binding the
							// same name are ignored.
							if (!aSelf && !aExpressions.containsKey(aElem.getName())) {
								aExpressions.put(aElem.getName(), aElem.getExpr());
							}
						}

						aExpr = ((Extension) aExpr).getArg();
					}
				}

				if (aGrouped) {
					// When grouped, the loop above stopped exactly at the Group that aBody found.
					aGroup = (Group) aExpr;
					aExpr = aGroup.getArg();
				}
			}

			for (Map.Entry<String, ValueExpr> aEntry : aExpressions.entrySet()) {
				// Such expressions are written in place of their variable wherever expr meets it.
				// For example, an aggregate bound to a name holding '-' appears inline in a HAVING
				// or ORDER BY clause instead of as a variable.
				if (isAnonymous(aEntry.getKey()) || !aProjected.contains(aEntry.getKey())) {
					mInline.put(aEntry.getKey(), aEntry.getValue());
				}
			}

			StringBuilder aQuery = new StringBuilder();

			// Each projection of a MultiProjection becomes a subquery branch of a UNION. The outer
			// select lists the target names of the first projection.
			if (aProjections != null && aProjections.size() > 1) {
				// each projection gives its own answers: a union of one subquery per projection
				aQuery.append("SELECT ").append(aModifier);

				for (ProjectionElem aElem : aProjections.get(0).getElements()) {
					aQuery.append('?').append(varName(aElem.getTargetName())).append(' ');
				}

				aQuery.append(dataset(theDataset)).append("\nWHERE {\n");

				for (Iterator<ProjectionElemList> aIter = aProjections.iterator(); aIter.hasNext(); ) {
					// Every branch repeats the whole WHERE pattern, grouping and HAVING, and
					// differs only in its select clause.
					aQuery.append("{ SELECT ").append(selectClause(aIter.next(), aExpressions)).append("\nWHERE {\n")
						.append(pattern(aExpr, false)).append("}");
					appendGroup(aQuery, aGroup, aHaving);
					aQuery.append(" }\n");

					if (aIter.hasNext()) {
						aQuery.append("UNION\n");
					}
				}

				aQuery.append("}");
			}
			else {
				aQuery.append("SELECT ").append(aModifier);
				aQuery.append(aProjections == null ? "*" : selectClause(aProjections.get(0), aExpressions));
				aQuery.append(dataset(theDataset)).append("\nWHERE {\n").append(pattern(aExpr, false)).append("}");

				appendGroup(aQuery, aGroup, aHaving);
			}

			// Order and slice apply to the outer query, after any union of branches.
			appendModifiers(aQuery, aOrder, aSlice);

			return aQuery.toString();
		}
		finally {
			mInline = aOuterInline;
		}
	}

	private String selectClause(final ProjectionElemList theList, final Map<String, ValueExpr> theExpressions) {
		StringBuilder aClause = new StringBuilder();

		for (ProjectionElem aElem : theList.getElements()) {
			// Example of the three cases for target ?name: an expression bound to the source gives
			// (expr AS ?name); source n gives (?n AS ?name); source name gives ?name.
			ValueExpr aExpr = theExpressions.get(aElem.getSourceName());

			if (aExpr != null) {
				aClause.append("(").append(expr(aExpr)).append(" AS ?").append(varName(aElem.getTargetName())).append(") ");
			}
			else if (!aElem.getSourceName().equals(aElem.getTargetName())) {
				aClause.append("(?").append(varName(aElem.getSourceName())).append(" AS ?").append(varName(aElem.getTargetName())).append(") ");
			}
			else {
				aClause.append('?').append(varName(aElem.getTargetName())).append(' ');
			}
		}

		return aClause.toString();
	}

	private void appendGroup(final StringBuilder theQuery, final Group theGroup, final List<ValueExpr> theHaving) {
		// A group with no binding names, one group over all answers, writes no GROUP BY, but its
		// HAVING conditions are still written.
		if (theGroup != null && !theGroup.getGroupBindingNames().isEmpty()) {
			theQuery.append("\nGROUP BY");

			for (String aName : theGroup.getGroupBindingNames()) {
				theQuery.append(" ?").append(varName(aName));
			}
		}

		// One HAVING clause is written per filter, in order from the outermost filter down.
		for (ValueExpr aHaving : theHaving) {
			theQuery.append("\nHAVING (").append(expr(aHaving)).append(")");
		}
	}

	private void appendModifiers(final StringBuilder theQuery, final List<OrderElem> theOrder, final Slice theSlice) {
		if (theOrder != null && !theOrder.isEmpty()) {
			theQuery.append("\nORDER BY");

			for (OrderElem aElem : theOrder) {
				// Each key states its direction explicitly, even ascending ones.
				theQuery.append(aElem.isAscending() ? " ASC(" : " DESC(").append(expr(aElem.getExpr())).append(")");
			}
		}

		if (theSlice != null) {
			if (theSlice.hasLimit()) {
				theQuery.append("\nLIMIT ").append(theSlice.getLimit());
			}

			if (theSlice.hasOffset()) {
				theQuery.append("\nOFFSET ").append(theSlice.getOffset());
			}
		}
	}

	private static String dataset(final Dataset theDataset) {
		// Subqueries pass null, so they write no FROM clauses.
		if (theDataset == null) {
			return "";
		}

		StringBuilder aFrom = new StringBuilder();

		for (URI aGraph : theDataset.getDefaultGraphs()) {
			aFrom.append("\nFROM <").append(aGraph.stringValue()).append(">");
		}

		for (URI aGraph : theDataset.getNamedGraphs()) {
			aFrom.append("\nFROM NAMED <").append(aGraph.stringValue()).append(">");
		}

		return aFrom.toString();
	}

	/**
	 * Render the algebra as a group graph pattern, in braces
	 */
	private String group(final TupleExpr theExpr) {
		return "{\n" + pattern(theExpr, false) + "}";
	}

	/**
	 * Render the algebra as the elements of a group graph pattern. When theJoined is true the elements are joined with
	 * those before them in the group, so an expression whose meaning would change there is put in its own group.
	 */
	private String pattern(final TupleExpr theExpr, final boolean theJoined) {
		// When joined, anything but basic patterns and unions is wrapped in braces. For example,
		// the right side of Join(A, LeftJoin(B, C)) gets its own group, so its OPTIONAL cannot
		// bind against A. A union needs no wrap because it is already written as braced groups.
		if (theJoined && !isBasic(theExpr) && !(theExpr instanceof Union)) {
			return group(theExpr) + "\n";
		}

		if (theExpr instanceof StatementPattern) {
			StatementPattern aPattern = (StatementPattern) theExpr;

			String aTriple = term(aPattern.getSubjectVar()) + " " + term(aPattern.getPredicateVar()) + " " + term(aPattern.getObjectVar()) + " .\n";

			// A named-graph pattern is wrapped in GRAPH with the context variable or constant.
			return aPattern.getScope() == StatementPattern.Scope.NAMED_CONTEXTS
			       ? "GRAPH " + term(aPattern.getContextVar()) + " {\n" + aTriple + "}\n"
			       : aTriple;
		}
		else if (theExpr instanceof Join) {
			Join aJoin = (Join) theExpr;

			// Only the right side counts as joined to what precedes it; the left starts the run of
			// elements.
			return unfiltered(aJoin.getLeftArg()) + pattern(aJoin.getRightArg(), true);
		}
		else if (theExpr instanceof LeftJoin) {
			LeftJoin aJoin = (LeftJoin) theExpr;

			// The left-join condition goes inside the OPTIONAL, where it only restricts the
			// optional part.
			return unfiltered(aJoin.getLeftArg())
			       + "OPTIONAL {\n" + pattern(aJoin.getRightArg(), false)
			       + (aJoin.hasCondition() ? "FILTER (" + expr(aJoin.getCondition()) + ")\n" : "")
			       + "}\n";
		}
		else if (theExpr instanceof Union) {
			Union aUnion = (Union) theExpr;

			// The path? shape is checked first, since it is also a Union.
			String aPath = optionalPath(aUnion);

			if (aPath != null) {
				return aPath;
			}

			return group(aUnion.getLeftArg()) + "\nUNION\n" + group(aUnion.getRightArg()) + "\n";
		}
		else if (theExpr instanceof Difference) {
			Difference aDiff = (Difference) theExpr;

			// A filter on the left is grouped by unfiltered, so it doesn't reach the MINUS.
			return unfiltered(aDiff.getLeftArg()) + "MINUS " + group(aDiff.getRightArg()) + "\n";
		}
		else if (theExpr instanceof Filter) {
			Filter aFilter = (Filter) theExpr;

			// SPARQL applies a FILTER to its whole enclosing group. That is correct here only
			// because callers that join a filter with other elements put it in its own group.
			return pattern(aFilter.getArg(), false) + "FILTER (" + expr(aFilter.getCondition()) + ")\n";
		}
		else if (theExpr instanceof Extension) {
			Extension aExt = (Extension) theExpr;

			// The arg is rendered before the BINDs so that they can use its variables.
			return unfiltered(aExt.getArg()) + binds(aExt.getElements());
		}
		else if (theExpr instanceof SingletonSet) {
			// A SingletonSet matches once with no bindings, so it adds nothing to the group.
			return "";
		}
		else if (theExpr instanceof EmptySet) {
			// An EmptySet has no answers, so it is written as a filter that always fails.
			return "FILTER (false)\n";
		}
		else if (theExpr instanceof BindingSetAssignment) {
			return bindings((BindingSetAssignment) theExpr);
		}
		else if (theExpr instanceof ArbitraryLengthPath) {
			ArbitraryLengthPath aPath = (ArbitraryLengthPath) theExpr;

			String aTriple = term(aPath.getSubjectVar()) + " " + path(aPath) + " " + term(aPath.getObjectVar()) + " .\n";

			return aPath.getScope() == StatementPattern.Scope.NAMED_CONTEXTS
			       ? "GRAPH " + term(aPath.getContextVar()) + " {\n" + aTriple + "}\n"
			       : aTriple;
		}
		else if (theExpr instanceof Service) {
			Service aService = (Service) theExpr;

			return "SERVICE " + (aService.isSilent() ? "SILENT " : "") + term(aService.getServiceRef()) + " " + group(aService.getServiceExpr()) + "\n";
		}
		else if (theExpr instanceof Projection || theExpr instanceof MultiProjection || theExpr instanceof Slice
		         || theExpr instanceof Distinct || theExpr instanceof Reduced || theExpr instanceof Order
		         || theExpr instanceof Group) {
			// Solution modifiers and grouping inside a pattern can only be written as a subquery.
			// The subquery gets no dataset.
			return "{ " + select(theExpr, null) + " }\n";
		}
		else if (theExpr instanceof QueryRoot) {
			return pattern(((QueryRoot) theExpr).getArg(), theJoined);
		}

		// Any other operator, such as one from SeRQL, has no SPARQL form.
		throw new UnsupportedOperationException("Cannot render in SPARQL: " + theExpr.getSignature());
	}

	/**
	 * The pattern of an expression joined with what follows it in a group: a filter goes in its own group, as it would
	 * otherwise apply to the whole group
	 */
	private String unfiltered(final TupleExpr theExpr) {
		// A filter followed by other elements would otherwise constrain them too, so it is braced.
		return theExpr instanceof Filter ? group(theExpr) + "\n" : pattern(theExpr, false);
	}

	/**
	 * Whether the expression may be joined with what precedes it in a group without braces
	 */
	private static boolean isBasic(final TupleExpr theExpr) {
		// A join is basic only if both of its sides are, recursively.
		if (theExpr instanceof Join) {
			return isBasic(((Join) theExpr).getLeftArg()) && isBasic(((Join) theExpr).getRightArg());
		}

		return theExpr instanceof StatementPattern || theExpr instanceof ArbitraryLengthPath || theExpr instanceof SingletonSet;
	}

	private String binds(final List<ExtensionElem> theElems) {
		StringBuilder aBinds = new StringBuilder();

		for (ExtensionElem aElem : theElems) {
			// A binding of a variable to itself adds nothing and is skipped.
			boolean aSelf = aElem.getExpr() instanceof Var && ((Var) aElem.getExpr()).getName().equals(aElem.getName());

			if (!aSelf) {
				aBinds.append("BIND (").append(expr(aElem.getExpr())).append(" AS ?").append(varName(aElem.getName())).append(")\n");
			}
		}

		return aBinds.toString();
	}

	/**
	 * The binding sets as a union of groups which each bind the values of one of them
	 */
	private String bindings(final BindingSetAssignment theAssignment) {
		List<String> aGroups = Lists.newArrayList();

		for (BindingSet aSet : theAssignment.getBindingSets()) {
			StringBuilder aGroup = new StringBuilder("{\n");

			for (String aName : aSet.getBindingNames()) {
				// An unbound value writes no BIND, so the variable stays unbound in that branch.
				if (aSet.getValue(aName) == null) {
					// UNDEF
					continue;
				}

				aGroup.append("BIND (").append(value(aSet.getValue(aName))).append(" AS ?").append(varName(aName)).append(")\n");
			}

			aGroups.add(aGroup.append("}").toString());
		}

		// No binding sets means no answers.
		if (aGroups.isEmpty()) {
			return "FILTER (false)\n";
		}

		StringBuilder aUnion = new StringBuilder();

		for (Iterator<String> aIter = aGroups.iterator(); aIter.hasNext(); ) {
			aUnion.append(aIter.next()).append(aIter.hasNext() ? "\nUNION\n" : "\n");
		}

		// Several groups are wrapped so that the union stays one element of the enclosing group.
		// With two sets the result is { {…} UNION {…} }.
		return aGroups.size() == 1 ? aUnion.toString() : "{\n" + aUnion + "}\n";
	}

	/**
	 * The property path of an arbitrary length path, e.g. (&lt;p&gt;)+
	 */
	private String path(final ArbitraryLengthPath thePath) {
		// A minimum length of 0 gives '*', and any other minimum gives '+'. For example, min 1
		// over <p> renders (<p>)+.
		return "(" + path(thePath.getPathExpression(), thePath.getSubjectVar(), thePath.getObjectVar())
		       + ")" + (thePath.getMinLength() == 0 ? "*" : "+");
	}

	/**
	 * The union of a zero length path and a path between the same variables, as the parser builds for path?, rendered
	 * as that path, or null if the union is not one
	 */
	private String optionalPath(final Union theUnion) {
		TupleExpr aZero = theUnion.getLeftArg();
		TupleExpr aOther = theUnion.getRightArg();

		// The zero length path may be either arm, so the arms are swapped if it is not on the
		// left.
		if (!(aZero instanceof ZeroLengthPath)) {
			aZero = theUnion.getRightArg();
			aOther = theUnion.getLeftArg();
		}

		if (!(aZero instanceof ZeroLengthPath)) {
			return null;
		}

		ZeroLengthPath aPath = (ZeroLengthPath) aZero;

		// The other arm is read as a path between the zero length path's own ends. For example, a
		// zero length path with ?a <p> ?b is written ?a (<p>)? ?b.
		return term(aPath.getSubjectVar()) + " ("
		       + path(aOther, aPath.getSubjectVar(), aPath.getObjectVar())
		       + ")? " + term(aPath.getObjectVar()) + " .\n";
	}

	/**
	 * The property path from theStart to theEnd matched by the expression
	 */
	private String path(final TupleExpr theExpr, final Var theStart, final Var theEnd) {
		// Only a constant predicate forms a path step. A pattern running from the end to the start
		// becomes an inverse step with '^'.
		if (theExpr instanceof StatementPattern && ((StatementPattern) theExpr).getPredicateVar().hasValue()) {
			StatementPattern aPattern = (StatementPattern) theExpr;
			String aPred = term(aPattern.getPredicateVar());

			if (isSame(aPattern.getSubjectVar(), theStart) && isSame(aPattern.getObjectVar(), theEnd)) {
				return aPred;
			}
			else if (isSame(aPattern.getSubjectVar(), theEnd) && isSame(aPattern.getObjectVar(), theStart)) {
				return "^" + aPred;
			}
		}
		else if (theExpr instanceof Union) {
			Union aUnion = (Union) theExpr;

			// A nested union with a zero length path is an optional step, as in optionalPath.
			if (aUnion.getLeftArg() instanceof ZeroLengthPath || aUnion.getRightArg() instanceof ZeroLengthPath) {
				TupleExpr aOther = aUnion.getLeftArg() instanceof ZeroLengthPath ? aUnion.getRightArg() : aUnion.getLeftArg();

				return "(" + path(aOther, theStart, theEnd) + ")?";
			}

			return "(" + path(aUnion.getLeftArg(), theStart, theEnd) + " | " + path(aUnion.getRightArg(), theStart, theEnd) + ")";
		}
		else if (theExpr instanceof Join) {
			Join aJoin = (Join) theExpr;

			// the variable the two parts of a sequence share, which is neither end
			for (Var aLeft : endpoints(aJoin.getLeftArg())) {
				for (Var aRight : endpoints(aJoin.getRightArg())) {
					if (!aLeft.hasValue() && isSame(aLeft, aRight) && !isSame(aLeft, theStart) && !isSame(aLeft, theEnd)) {
						return "(" + path(aJoin.getLeftArg(), theStart, aLeft) + " / " + path(aJoin.getRightArg(), aLeft, theEnd) + ")";
					}
				}
			}
		}
		else if (theExpr instanceof ArbitraryLengthPath) {
			return path((ArbitraryLengthPath) theExpr);
		}

		// This is also reached by a variable predicate, by steps whose ends do not match, and by
		// joins without a middle variable.
		throw new UnsupportedOperationException("Cannot render the path in SPARQL: " + theExpr.getSignature());
	}

	/**
	 * Whether the two stand for the same node of a path: the same variable, or the same constant
	 */
	private static boolean isSame(final Var theVar, final Var theOther) {
		// A constant never matches a variable. Two constants match on equal values, and two
		// variables match on equal names.
		return theVar.hasValue() || theOther.hasValue()
		       ? theVar.hasValue() && theOther.hasValue() && theVar.getValue().equals(theOther.getValue())
		       : theVar.getName().equals(theOther.getName());
	}

	/**
	 * The variables at the ends of the patterns of a path expression
	 */
	private static List<Var> endpoints(final TupleExpr theExpr) {
		// Other expressions contribute no endpoints.
		List<Var> aVars = Lists.newArrayList();

		if (theExpr instanceof StatementPattern) {
			aVars.add(((StatementPattern) theExpr).getSubjectVar());
			aVars.add(((StatementPattern) theExpr).getObjectVar());
		}
		else if (theExpr instanceof ArbitraryLengthPath) {
			aVars.add(((ArbitraryLengthPath) theExpr).getSubjectVar());
			aVars.add(((ArbitraryLengthPath) theExpr).getObjectVar());
		}
		else if (theExpr instanceof ZeroLengthPath) {
			aVars.add(((ZeroLengthPath) theExpr).getSubjectVar());
			aVars.add(((ZeroLengthPath) theExpr).getObjectVar());
		}
		else if (theExpr instanceof Join || theExpr instanceof Union) {
			aVars.addAll(endpoints(((BinaryTupleOperator) theExpr).getLeftArg()));
			aVars.addAll(endpoints(((BinaryTupleOperator) theExpr).getRightArg()));
		}

		return aVars;
	}

	/**
	 * Render a value expression
	 */
	private String expr(final ValueExpr theExpr) {
		if (theExpr instanceof Var) {
			Var aVar = (Var) theExpr;

			// An inlined expression is parenthesised so that it keeps its grouping inside larger
			// expressions.
			if (!aVar.hasValue() && mInline.containsKey(aVar.getName())) {
				return "(" + expr(mInline.get(aVar.getName())) + ")";
			}

			return term(aVar);
		}
		else if (theExpr instanceof ValueConstant) {
			return value(((ValueConstant) theExpr).getValue());
		}
		else if (theExpr instanceof And) {
			return "(" + expr(((And) theExpr).getLeftArg()) + " && " + expr(((And) theExpr).getRightArg()) + ")";
		}
		else if (theExpr instanceof Or) {
			return "(" + expr(((Or) theExpr).getLeftArg()) + " || " + expr(((Or) theExpr).getRightArg()) + ")";
		}
		else if (theExpr instanceof Not) {
			ValueExpr aArg = ((Not) theExpr).getArg();

			// Not over Exists is written as NOT EXISTS, not as !(EXISTS …).
			if (aArg instanceof Exists) {
				return "NOT EXISTS " + group(((Exists) aArg).getSubQuery());
			}

			return "!(" + expr(aArg) + ")";
		}
		else if (theExpr instanceof Exists) {
			return "EXISTS " + group(((Exists) theExpr).getSubQuery());
		}
		else if (theExpr instanceof Compare) {
			Compare aCompare = (Compare) theExpr;

			return "(" + expr(aCompare.getLeftArg()) + " " + aCompare.getOperator().getSymbol() + " " + expr(aCompare.getRightArg()) + ")";
		}
		else if (theExpr instanceof MathExpr) {
			MathExpr aMath = (MathExpr) theExpr;

			return "(" + expr(aMath.getLeftArg()) + " " + aMath.getOperator().getSymbol() + " " + expr(aMath.getRightArg()) + ")";
		}
		else if (theExpr instanceof SameTerm) {
			return "sameTerm(" + expr(((SameTerm) theExpr).getLeftArg()) + ", " + expr(((SameTerm) theExpr).getRightArg()) + ")";
		}
		else if (theExpr instanceof LangMatches) {
			return "langMatches(" + expr(((LangMatches) theExpr).getLeftArg()) + ", " + expr(((LangMatches) theExpr).getRightArg()) + ")";
		}
		else if (theExpr instanceof Regex) {
			Regex aRegex = (Regex) theExpr;

			return "regex(" + expr(aRegex.getArg()) + ", " + expr(aRegex.getPatternArg())
			       + (aRegex.getFlagsArg() != null ? ", " + expr(aRegex.getFlagsArg()) : "") + ")";
		}
		else if (theExpr instanceof Bound) {
			// bound takes a variable, so term is used directly and inlining is bypassed.
			return "bound(" + term(((Bound) theExpr).getArg()) + ")";
		}
		else if (theExpr instanceof IsURI) {
			return "isIRI(" + expr(((IsURI) theExpr).getArg()) + ")";
		}
		else if (theExpr instanceof IsBNode) {
			return "isBlank(" + expr(((IsBNode) theExpr).getArg()) + ")";
		}
		else if (theExpr instanceof IsLiteral) {
			return "isLiteral(" + expr(((IsLiteral) theExpr).getArg()) + ")";
		}
		else if (theExpr instanceof IsNumeric) {
			return "isNumeric(" + expr(((IsNumeric) theExpr).getArg()) + ")";
		}
		else if (theExpr instanceof IsResource) {
			String aArg = expr(((IsResource) theExpr).getArg());

			// isResource has no SPARQL built-in, so it is written as the disjunction of isIRI and
			// isBlank, with the argument text repeated.
			return "(isIRI(" + aArg + ") || isBlank(" + aArg + "))";
		}
		else if (theExpr instanceof Str) {
			return "str(" + expr(((Str) theExpr).getArg()) + ")";
		}
		else if (theExpr instanceof Lang) {
			return "lang(" + expr(((Lang) theExpr).getArg()) + ")";
		}
		else if (theExpr instanceof Datatype) {
			return "datatype(" + expr(((Datatype) theExpr).getArg()) + ")";
		}
		else if (theExpr instanceof IRIFunction) {
			return "IRI(" + expr(((IRIFunction) theExpr).getArg()) + ")";
		}
		else if (theExpr instanceof BNodeGenerator) {
			ValueExpr aId = ((BNodeGenerator) theExpr).getNodeIdExpr();

			// A generator without an id expression renders as BNODE() with no arguments.
			return "BNODE(" + (aId == null ? "" : expr(aId)) + ")";
		}
		else if (theExpr instanceof If) {
			If aIf = (If) theExpr;

			return "IF(" + expr(aIf.getCondition()) + ", " + expr(aIf.getResult()) + ", " + expr(aIf.getAlternative()) + ")";
		}
		else if (theExpr instanceof Coalesce) {
			return "COALESCE(" + args(((Coalesce) theExpr).getArguments()) + ")";
		}
		else if (theExpr instanceof FunctionCall) {
			FunctionCall aCall = (FunctionCall) theExpr;

			// The function IRI is written in angle brackets, as a call to that IRI.
			return "<" + aCall.getURI() + ">(" + args(aCall.getArgs()) + ")";
		}
		else if (theExpr instanceof AggregateOperatorBase) {
			return aggregate((AggregateOperatorBase) theExpr);
		}

		throw new UnsupportedOperationException("Cannot render in SPARQL: " + theExpr.getSignature());
	}

	private String aggregate(final AggregateOperatorBase theAggregate) {
		String aName;

		if (theAggregate instanceof Count) {
			aName = "COUNT";
		}
		else if (theAggregate instanceof Sum) {
			aName = "SUM";
		}
		else if (theAggregate instanceof Min) {
			aName = "MIN";
		}
		else if (theAggregate instanceof Max) {
			aName = "MAX";
		}
		else if (theAggregate instanceof Avg) {
			aName = "AVG";
		}
		else if (theAggregate instanceof Sample) {
			aName = "SAMPLE";
		}
		else if (theAggregate instanceof GroupConcat) {
			aName = "GROUP_CONCAT";
		}
		else {
			throw new UnsupportedOperationException("Cannot render in SPARQL: " + theAggregate.getSignature());
		}

		StringBuilder aAgg = new StringBuilder(aName).append("(");

		if (theAggregate.isDistinct()) {
			aAgg.append("DISTINCT ");
		}

		// An aggregate without an argument, such as COUNT over all rows, is written with '*'.
		aAgg.append(theAggregate.getArg() == null ? "*" : expr(theAggregate.getArg()));

		if (theAggregate instanceof GroupConcat && ((GroupConcat) theAggregate).getSeparator() != null) {
			aAgg.append("; SEPARATOR=").append(expr(((GroupConcat) theAggregate).getSeparator()));
		}

		return aAgg.append(")").toString();
	}

	private String args(final List<ValueExpr> theArgs) {
		StringBuilder aArgs = new StringBuilder();

		for (Iterator<ValueExpr> aIter = theArgs.iterator(); aIter.hasNext(); ) {
			// The separator is appended after each argument except the last.
			aArgs.append(expr(aIter.next())).append(aIter.hasNext() ? ", " : "");
		}

		return aArgs.toString();
	}

	private String term(final Var theVar) {
		// A bound Var is a constant and writes its value; others write a sanitised variable name.
		return theVar.hasValue() ? value(theVar.getValue()) : "?" + varName(theVar.getName());
	}

	private static String value(final Value theValue) {
		// The ARQ form writes a blank node as <_:id>, so that it stands for that very node and not
		// a new variable.
		return SesameQueryUtils.getARQSPARQLQueryString(theValue);
	}

	private static boolean isAnonymous(final String theName) {
		// A name is anonymous when sanitising changes it, i.e. when it holds a character outside
		// letters, digits and '_'.
		return !theName.equals(varName(theName));
	}

	/**
	 * The name as a SPARQL variable name: characters other than letters, digits and '_' become '_'
	 */
	private static String varName(final String theName) {
		StringBuilder aName = new StringBuilder(theName.length());

		for (char aChar : theName.toCharArray()) {
			// Each character is replaced one for one, so the length is kept. Distinct names such
			// as a-b and a.b both become a_b.
			aName.append(Character.isLetterOrDigit(aChar) || aChar == '_' ? aChar : '_');
		}

		return aName.toString();
	}
}
