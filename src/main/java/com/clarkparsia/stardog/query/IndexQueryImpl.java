/*
 * Holds a parsed SPARQL query together with parameter values, a limit and an offset that can be
 * changed, and turns it into results or an explain string when asked. The parameter overloads turn
 * Java values into RDF values kept in mBindings, while limit and offset only set fields. None of
 * this touches the stored query until a call to execute or explain, which takes a reader, builds a
 * bound copy through boundQuery and applyBindings, and then generates and optimizes a plan from
 * it. Because the stored parsed query is never modified, the same object can be run again with
 * other parameters.
 */
package com.clarkparsia.stardog.query;

import com.clarkparsia.common.base.Dates;
import com.clarkparsia.common.base.Pair;
import com.clarkparsia.openrdf.query.BooleanQueryResult;
import com.clarkparsia.openrdf.query.SesameQueryUtils;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.Namespaces;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.IndexReaderSupplier;
import com.clarkparsia.stardog.index.search.SearchIndexConnection;
import com.clarkparsia.stardog.plan.Plan;
import com.clarkparsia.stardog.plan.PlanException;
import com.clarkparsia.stardog.plan.PlanGenerator;
import com.clarkparsia.stardog.plan.PlanUtil;
import com.clarkparsia.stardog.plan.eval.ExecutablePlan;
import com.clarkparsia.stardog.plan.eval.ExecutablePlanFactory;
import com.clarkparsia.stardog.plan.optimizer.OptimizationPipeline;
import com.clarkparsia.stardog.plan.optimizer.PlanNodeOptimizer;
import com.clarkparsia.stardog.reasoning.ReasonerConnection;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;

import java.net.URI;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.vocabulary.XMLSchema;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.algebra.Extension;
import org.openrdf.query.algebra.ExtensionElem;
import org.openrdf.query.algebra.TupleExpr;
import org.openrdf.query.algebra.ValueConstant;
import org.openrdf.query.algebra.Var;
import org.openrdf.query.algebra.helpers.QueryModelVisitorBase;
import org.openrdf.query.parser.ParsedBooleanQuery;
import org.openrdf.query.parser.ParsedGraphQuery;
import org.openrdf.query.parser.ParsedQuery;
import org.openrdf.query.parser.ParsedTupleQuery;

/**
 * <p>
 * A SPARQL query over the indexes. Each execution applies the parameters, limit and offset to a copy of the parsed
 * query, generates its plan from a reader of the supplier, runs the optimization pipeline, with the rewriters of the
 * reasoner connection first when there is one, and evaluates the plan with operators.
 * </p>
 */
final class IndexQueryImpl implements IndexQuery {

	/**
	 * Builds the literals for every overload of parameter except the one that takes a Value.
	 */
	private static final ValueFactory VALUE_FACTORY = StardogValueFactory.instance();

	private final PlanGenerator mPlanGenerator;

	private final ExecutablePlanFactory mExecutablePlanFactory;

	private final IndexReaderSupplier mReaderSupplier;

	private final ReasonerConnection mReasonerConnection;

	private final SearchIndexConnection mSearchConnection;

	/**
	 * The query text, null when the query was created from its parsed form; the base URI is already applied in the
	 * parsed form
	 */
	private final String mQueryString;

	private final ParsedQuery mParsedQuery;

	/**
	 * Parameter values by variable name
	 */
	private final Map<String, Value> mBindings = Maps.newHashMap();

	/**
	 * Holds the sentinel until limit is called; boundQuery leaves the query's own limit alone
	 * while the field equals NO_LIMIT.
	 */
	private long mLimit = NO_LIMIT;

	/**
	 * Same sentinel rule as mLimit, tested against NO_OFFSET.
	 */
	private long mOffset = NO_OFFSET;

	IndexQueryImpl(final PlanGenerator thePlanGenerator, final ExecutablePlanFactory theExecutablePlanFactory,
	               final IndexReaderSupplier theReaderSupplier, final ReasonerConnection theReasonerConnection,
	               final SearchIndexConnection theSearchConnection, final String theQueryString, final String theBaseURI,
	               final ParsedQuery theParsedQuery) {
		mPlanGenerator = thePlanGenerator;
		mExecutablePlanFactory = theExecutablePlanFactory;
		mReaderSupplier = theReaderSupplier;
		mReasonerConnection = theReasonerConnection;
		mSearchConnection = theSearchConnection;
		mQueryString = theQueryString;
		mParsedQuery = theParsedQuery;
	}

	@Override
	public boolean isAsk() {
		return mParsedQuery instanceof ParsedBooleanQuery;
	}

	@Override
	public boolean isGraph() {
		return mParsedQuery instanceof ParsedGraphQuery;
	}

	@Override
	public boolean isSelect() {
		return mParsedQuery instanceof ParsedTupleQuery;
	}

	@Override
	public BooleanQueryResult executeAsk() throws StardogException {
		try {
			// Each execution takes its own reader from the supplier and builds a fresh plan, so
			// parameters set after an earlier execution take effect here.
			return executable(mReaderSupplier.get()).executeAsk();
		}
		catch (QueryEvaluationException e) {
			throw new StardogException(e);
		}
	}

	@Override
	public GraphQueryResult executeGraph() throws StardogException {
		try {
			return executable(mReaderSupplier.get()).executeConstruct();
		}
		catch (QueryEvaluationException e) {
			throw new StardogException(e);
		}
	}

	@Override
	public TupleQueryResult executeSelect() throws StardogException {
		try {
			return executable(mReaderSupplier.get()).execute();
		}
		catch (QueryEvaluationException e) {
			throw new StardogException(e);
		}
	}

	@Override
	public String explain() throws StardogException {
		// Builds the same optimized plan that execution would, but only renders it and never
		// evaluates it.
		return PlanUtil.toExplainString(plan(mReaderSupplier.get()));
	}

	private ExecutablePlan executable(final IndexReader theReader) throws StardogException {
		// the projection, in its order, names the columns of a select
		final Set<String> aVarNames = isSelect() ? Sets.newLinkedHashSet(SesameQueryUtils.getProjection(mParsedQuery.getTupleExpr())) : null;
		// aVarNames is null for ask and graph queries, which have no projected columns.
		return mExecutablePlanFactory.create(theReader, mReasonerConnection, mSearchConnection, plan(theReader), aVarNames, Namespaces.DEFAULT);
	}

	/**
	 * Generates and optimizes the plan of the query as it stands now.
	 */
	private Plan plan(final IndexReader theReader) throws StardogException {
		final Plan aPlan;
		try {
			// The plan is generated from a bound copy, never from mParsedQuery itself.
			aPlan = mPlanGenerator.createPlan(theReader, boundQuery());
		}
		catch (PlanException e) {
			throw new StardogException(e);
		}

		// Starts from the default stages each time, so reasoning rewriters are added to a new
		// builder and never pile up across calls.
		final OptimizationPipeline.OptimizationPipelineBuilder aBuilder = OptimizationPipeline._default();

		if (mReasonerConnection != null && mReasonerConnection.getRewriterPipeline() != null) {
			// the reasoning rewriters run, in their order, before the other pre-optimizations
			final OptimizationPipeline.PipelineStageBuilder aStage = aBuilder.builderForStage(OptimizationPipeline.Stage.PreOptimization);
			// The first name is read once, before the loop, and every rewriter is inserted before
			// that same name, which keeps their own order. With rewriters R1, R2 and a stage of A,
			// B, inserting R1 gives R1, A, B and then inserting R2 gives R1, R2, A, B. On an empty
			// stage addLast appends them in the same order.
			final String aFirst = aStage.mOptimizerOrder.isEmpty() ? null : aStage.mOptimizerOrder.getFirst();

			for (Pair<String, PlanNodeOptimizer> aRewriter : mReasonerConnection.getRewriterPipeline()) {
				if (aFirst == null) {
					aStage.addLast(aRewriter.first, aRewriter.second);
				}
				else {
					aStage.addBefore(aFirst, aRewriter.first, aRewriter.second);
				}
			}
		}

		// Optimizes the generated root node using the variable info from plan generation.
		final OptimizationPipeline.OptimizationResult aResult = aBuilder.build().execute(theReader, aPlan.getNode(), aPlan.getVarInfo());

		// Keeps the dictionary and selected variables of the generated plan and replaces only its
		// root and info with the optimized ones.
		return Plan.builder()
		           .dictionary(aPlan.getQueryMappingDictionary())
		           .setSelectedVars(aPlan.getSelectedVars())
		           .root(aResult.getNode())
		           .info(aResult.getInfo())
		           .build();
	}

	/**
	 * Returns a copy of the parsed query with the parameters, the limit and the offset applied; the parsed query
	 * itself stays unbound, so parameters can be changed between executions.
	 */
	private ParsedQuery boundQuery() {
		// Binding sets values on Var nodes in place, so it works on a clone to keep the stored
		// expression free of parameters.
		final TupleExpr aExpr = applyBindings(mParsedQuery.getTupleExpr().clone());

		final ParsedQuery aQuery;
		// Rewraps the bound expression in the same kind of parsed query; anything that is neither
		// ask nor select is treated as a graph query.
		if (isAsk()) {
			aQuery = new ParsedBooleanQuery(aExpr);
		}
		else if (isSelect()) {
			aQuery = new ParsedTupleQuery(aExpr);
		}
		else {
			aQuery = new ParsedGraphQuery(aExpr);
		}

		// Carries over any dataset of the original query, which the new wrapper would otherwise
		// lack.
		aQuery.setDataset(mParsedQuery.getDataset());

		if (mLimit != NO_LIMIT) {
			// The limit is stored as a long but set as an int. saturatedCast clamps it, so
			// 5000000000 becomes 2147483647 instead of wrapping around.
			SesameQueryUtils.setLimit(aQuery, Ints.saturatedCast(mLimit));
		}

		if (mOffset != NO_OFFSET) {
			SesameQueryUtils.setOffset(aQuery, Ints.saturatedCast(mOffset));
		}

		return aQuery;
	}

	/**
	 * Gives every variable with a parameter its value. A projected variable with a parameter is also bound to the
	 * value, once, so it still appears in the results: in the last extension of the query, or in a new one over the
	 * whole query when there is none.
	 */
	private TupleExpr applyBindings(final TupleExpr theExpr) {
		if (mBindings.isEmpty()) {
			return theExpr;
		}

		// The projection is read from the unbound stored query; the clone has the same variable
		// names.
		final Collection<String> aProjection = SesameQueryUtils.getProjection(mParsedQuery.getTupleExpr());
		final List<ExtensionElem> aElements = Lists.newArrayList();
		final Set<String> aProjected = Sets.newHashSet();
		// A one-element array lets the anonymous visitor record a node in a local that Java
		// requires to be effectively final.
		final Extension[] aLastExtension = new Extension[1];

		try {
			theExpr.visit(new QueryModelVisitorBase<Exception>() {
				@Override
				public void meet(final Extension theNode) throws Exception {
					// The children are visited before the assignment, so an enclosing extension
					// overwrites any extension nested inside it. A later sibling overwrites an
					// earlier one.
					super.meet(theNode);
					aLastExtension[0] = theNode;
				}

				@Override
				public void meet(final Var theNode) throws Exception {
					final Value aValue = mBindings.get(theNode.getName());
					if (aValue != null) {
						theNode.setValue(aValue);

						// aProjected.add returns false for a name already seen. A projected
						// variable used in three patterns therefore gets one extension element,
						// not three.
						if (aProjection.contains(theNode.getName()) && aProjected.add(theNode.getName())) {
							aElements.add(new ExtensionElem(new ValueConstant(aValue), theNode.getName()));
						}
					}
				}
			});
		}
		catch (Exception e) {
			// The visitor is declared to throw Exception, so any checked exception is wrapped to
			// keep this method's signature unchecked.
			throw new RuntimeException(e);
		}

		if (aElements.isEmpty()) {
			return theExpr;
		}
		else if (aLastExtension[0] != null) {
			// Adds the constant bindings to the element list of that existing extension rather
			// than creating a second one.
			aLastExtension[0].getElements().addAll(aElements);
			return theExpr;
		}
		else {
			// When the query has no extension, a new one wraps the whole expression so the
			// projected parameters still produce values.
			return new Extension(theExpr, aElements);
		}
	}

	@Override
	public IndexQuery parameter(final String theName, final Value theValue) {
		// A later call with the same name replaces the earlier value. The entry stays for every
		// later execution until it is removed by passing null to the Object overload.
		mBindings.put(theName, theValue);
		return this;
	}

	@Override
	public IndexQuery parameter(final String theName, final int theValue) {
		return parameter(theName, VALUE_FACTORY.createLiteral(theValue));
	}

	@Override
	public IndexQuery parameter(final String theName, final long theValue) {
		return parameter(theName, VALUE_FACTORY.createLiteral(theValue));
	}

	@Override
	public IndexQuery parameter(final String theName, final float theValue) {
		return parameter(theName, VALUE_FACTORY.createLiteral(theValue));
	}

	@Override
	public IndexQuery parameter(final String theName, final double theValue) {
		return parameter(theName, VALUE_FACTORY.createLiteral(theValue));
	}

	@Override
	public IndexQuery parameter(final String theName, final short theValue) {
		return parameter(theName, VALUE_FACTORY.createLiteral(theValue));
	}

	@Override
	public IndexQuery parameter(final String theName, final boolean theValue) {
		return parameter(theName, VALUE_FACTORY.createLiteral(theValue));
	}

	@Override
	public IndexQuery parameter(final String theName, final byte theValue) {
		return parameter(theName, VALUE_FACTORY.createLiteral(theValue));
	}

	@Override
	public IndexQuery parameter(final String theName, final String theValue) {
		// Strings become literals typed xsd:string rather than plain literals.
		return parameter(theName, VALUE_FACTORY.createLiteral(theValue, XMLSchema.STRING));
	}

	@Override
	public IndexQuery parameter(final String theName, final Date theValue) {
		// The Date is passed through Dates.date and typed xsd:date.
		return parameter(theName, VALUE_FACTORY.createLiteral(Dates.date(theValue), XMLSchema.DATE));
	}

	@Override
	public IndexQuery parameter(final String theName, final GregorianCalendar theValue) {
		try {
			// A new DatatypeFactory is obtained on every call; its configuration exception is
			// rethrown unchecked.
			return parameter(theName, VALUE_FACTORY.createLiteral(DatatypeFactory.newInstance().newXMLGregorianCalendar(theValue)));
		}
		catch (DatatypeConfigurationException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public IndexQuery parameter(final String theName, final URI theValue) {
		// The URI becomes an xsd:anyURI typed literal, not an IRI resource, so it matches only
		// literals of that type.
		return parameter(theName, VALUE_FACTORY.createLiteral(theValue.toString(), XMLSchema.ANYURI));
	}

	/**
	 * A null value removes the parameter; values of other types than the overloads take are ignored.
	 */
	@Override
	public IndexQuery parameter(final String theName, final Object theValue) {
		// Null is the only way to remove a parameter once it is set.
		if (theValue == null) {
			mBindings.remove(theName);
			return this;
		}
		else if (theValue instanceof Value) {
			// Value is tested first, so an object that is already an RDF value is stored
			// unchanged.
			return parameter(theName, (Value) theValue);
		}
		else if (theValue instanceof Boolean) {
			// Boxed primitives are unboxed and routed to the matching primitive overload, so they
			// get the same literal types as direct calls.
			return parameter(theName, ((Boolean) theValue).booleanValue());
		}
		else if (theValue instanceof Long) {
			return parameter(theName, ((Long) theValue).longValue());
		}
		else if (theValue instanceof Integer) {
			return parameter(theName, ((Integer) theValue).intValue());
		}
		else if (theValue instanceof Float) {
			return parameter(theName, ((Float) theValue).floatValue());
		}
		else if (theValue instanceof Double) {
			return parameter(theName, ((Double) theValue).doubleValue());
		}
		else if (theValue instanceof Short) {
			return parameter(theName, ((Short) theValue).shortValue());
		}
		else if (theValue instanceof Byte) {
			return parameter(theName, ((Byte) theValue).byteValue());
		}
		else if (theValue instanceof Date) {
			return parameter(theName, (Date) theValue);
		}
		else if (theValue instanceof GregorianCalendar) {
			return parameter(theName, (GregorianCalendar) theValue);
		}
		else if (theValue instanceof URI) {
			return parameter(theName, (URI) theValue);
		}
		else if (theValue instanceof String) {
			return parameter(theName, (String) theValue);
		}
		return this;
	}

	/**
	 * {@link #NO_LIMIT} removes the limit.
	 */
	@Override
	public IndexQuery limit(final long theLimit) {
		// Stored as given and applied by boundQuery at the next execution or explain.
		mLimit = theLimit;
		return this;
	}

	/**
	 * {@link #NO_OFFSET} removes the offset.
	 */
	@Override
	public IndexQuery offset(final long theOffset) {
		// Stored as given; like the limit, it is clamped to int range only when applied.
		mOffset = theOffset;
		return this;
	}

	/**
	 * The query text, as recorded for the audit log.
	 */
	@Override
	public String toString() {
		// Falls back to the parsed query's string form when there is no query text.
		return mQueryString != null ? mQueryString : String.valueOf(mParsedQuery);
	}
}
