/*
 * Turns a parsed SPARQL query into an executable Plan tree. createPlan rewrites DESCRIBE queries,
 * or swaps a describe of the server status tag for a fixed construct query, then renames blank
 * nodes, converts literals and builds variable info before handing the algebra to PlanBuilder.
 * PlanBuilder resolves the dataset into sorted default and named graph id arrays and runs
 * AlgebraPlanConverter, a visitor whose meet methods leave each converted operator in a shared
 * mNode field. The root then passes through property functions, bind flattening, constant
 * registration and set-operator sorting. Constants get ids by being added to the reader's mapping
 * dictionary while conversion runs.
 */
package com.clarkparsia.stardog.plan;

import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.IntObjectOpenHashMap;
import com.clarkparsia.openrdf.query.SesameQueryUtils;
import com.clarkparsia.openrdf.query.builder.QueryBuilder;
import com.clarkparsia.openrdf.query.builder.QueryBuilderFactory;
import com.clarkparsia.openrdf.query.util.DescribeVisitor;
import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.Contexts;
import com.clarkparsia.stardog.StardogConfiguration;
import com.clarkparsia.stardog.index.ID;
import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.MappingDictionary;
import com.clarkparsia.stardog.index.QueryMappingDictionary;
import com.clarkparsia.stardog.index.Variable;
import com.clarkparsia.stardog.plan.aggregates.Aggregate;
import com.clarkparsia.stardog.plan.aggregates.Aggregates;
import com.clarkparsia.stardog.plan.filter.AbstractValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProviderException;
import com.clarkparsia.stardog.plan.filter.ValueProviderFactory;
import com.clarkparsia.stardog.plan.filter.ValueProviderVisitor;
import com.clarkparsia.stardog.plan.filter.ValueProviders;
import com.clarkparsia.stardog.plan.filter.expr.ConstantValueProvider;
import com.clarkparsia.stardog.plan.filter.expr.FunctionProvider;
import com.clarkparsia.stardog.plan.filter.functions.rdfterm.BNodeFunction;
import com.clarkparsia.stardog.plan.optimizer.BindFlattenVisitor;
import com.clarkparsia.stardog.plan.optimizer.SetOperatorSortType;
import com.clarkparsia.stardog.plan.util.RenameBNodesAndConvertLiterals;
import com.clarkparsia.stardog.util.ArrayUtil;
import com.google.common.base.Suppliers;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.query.BindingSet;
import org.openrdf.query.Dataset;
import org.openrdf.query.algebra.AggregateOperatorBase;
import org.openrdf.query.algebra.ArbitraryLengthPath;
import org.openrdf.query.algebra.Avg;
import org.openrdf.query.algebra.BNodeGenerator;
import org.openrdf.query.algebra.BinaryTupleOperator;
import org.openrdf.query.algebra.BindingSetAssignment;
import org.openrdf.query.algebra.Count;
import org.openrdf.query.algebra.Difference;
import org.openrdf.query.algebra.Distinct;
import org.openrdf.query.algebra.EmptySet;
import org.openrdf.query.algebra.Exists;
import org.openrdf.query.algebra.Extension;
import org.openrdf.query.algebra.ExtensionElem;
import org.openrdf.query.algebra.Filter;
import org.openrdf.query.algebra.Group;
import org.openrdf.query.algebra.GroupConcat;
import org.openrdf.query.algebra.GroupElem;
import org.openrdf.query.algebra.Intersection;
import org.openrdf.query.algebra.Join;
import org.openrdf.query.algebra.LeftJoin;
import org.openrdf.query.algebra.Max;
import org.openrdf.query.algebra.Min;
import org.openrdf.query.algebra.MultiProjection;
import org.openrdf.query.algebra.Order;
import org.openrdf.query.algebra.OrderElem;
import org.openrdf.query.algebra.Projection;
import org.openrdf.query.algebra.ProjectionElem;
import org.openrdf.query.algebra.ProjectionElemList;
import org.openrdf.query.algebra.QueryModelVisitor;
import org.openrdf.query.algebra.Reduced;
import org.openrdf.query.algebra.SameTerm;
import org.openrdf.query.algebra.Sample;
import org.openrdf.query.algebra.Service;
import org.openrdf.query.algebra.SingletonSet;
import org.openrdf.query.algebra.StatementPattern;
import org.openrdf.query.algebra.Sum;
import org.openrdf.query.algebra.TupleExpr;
import org.openrdf.query.algebra.Union;
import org.openrdf.query.algebra.ValueConstant;
import org.openrdf.query.algebra.ValueExpr;
import org.openrdf.query.algebra.Var;
import org.openrdf.query.algebra.ZeroLengthPath;
import org.openrdf.query.algebra.helpers.QueryModelVisitorBase;
import org.openrdf.query.parser.ParsedGraphQuery;
import org.openrdf.query.parser.ParsedQuery;

@Singleton
public final class PlanGenerator {

	/**
	 * Shared zero-length result that resolveGraphIds returns when the dataset lists no graphs.
	 */
	private static final long[] EMPTY_IDS = {};

	private final ValueProviderFactory valueProviderFactory;
	private final PropertyFunctions propertyFunctions;

	/**
	 * Create plan generator using passed in factory to create filters.
	 *
	 * @param valueProviderFactory
	 * @param propertyFunctions
	 */
	@Inject
	PlanGenerator(final ValueProviderFactory valueProviderFactory, final PropertyFunctions propertyFunctions) {
		this.valueProviderFactory = valueProviderFactory;
		this.propertyFunctions = propertyFunctions;
	}

	/**
	 * Steps run in a fixed order: any DESCRIBE rewrite and the blank-node/literal pass change the
	 * algebra, so variable info and the plan are built only from the final tree.
	 */
	public Plan createPlan(final IndexReader reader, final ParsedQuery query) throws PlanException {
		try {
			Dataset dataset = query.getDataset();
			TupleExpr algebra = query.getTupleExpr();

			// rewrite describe queries
			if (SesameQueryUtils.isDescribe(algebra)) {
				// special case for server status
				if (isServerStatusDescribe(algebra)) {
					algebra = buildServerInfoQuery();
				} else {
					// A single context of -1 selects the plain describe rewrite; any other value
					// selects the variant that also looks in named graphs.
					if (reader.getContextIndex().getSingleContext() == -1L) {
						SesameQueryUtils.rewriteDescribe(algebra);
					} else {
						SesameQueryUtils.rewriteDescribeWithNamedGraphs(algebra);
					}
				}
			}

			// rename bnodes and convert literals in the query
			algebra.visit(new RenameBNodesAndConvertLiterals());

			// create var info
			final PlanVarInfo varInfo = new TupleExprVarInfoBuilder().buildInfo(algebra);

			// Variable info comes from the rewritten algebra, so variables introduced by the
			// describe rewrite also receive ids.
			return new PlanBuilder(reader, varInfo, dataset).build(algebra);
		}
		catch (Exception e) {
			// A PlanException is rethrown unchanged, and any other exception is wrapped in a new
			// PlanException.
			Throwables.propagateIfInstanceOf(e, PlanException.class);
			throw new PlanException(e);
		}
	}

	/**
	 * Collects the constants that SameTerm nodes compare against a describe variable, on either
	 * side of the comparison. The query counts as a status describe only when exactly one such
	 * constant exists and it is the status tag. Any exception thrown during the visit yields
	 * false.
	 */
	private boolean isServerStatusDescribe(final TupleExpr algebra) {
		final Set<Value> values = Sets.newHashSet();

		try {
			algebra.visit(new QueryModelVisitorBase<Exception>() {
				@Override
				public void meet(final SameTerm sameTerm) throws Exception {
					if (sameTerm.getLeftArg() instanceof Var && DescribeVisitor.isDescribeName(((Var) sameTerm.getLeftArg()).getName()) && sameTerm.getRightArg() instanceof ValueConstant) {
						values.add(((ValueConstant) sameTerm.getRightArg()).getValue());
					}
					else if (sameTerm.getRightArg() instanceof Var && DescribeVisitor.isDescribeName(((Var) sameTerm.getRightArg()).getName()) && sameTerm.getLeftArg() instanceof ValueConstant) {
						values.add(((ValueConstant) sameTerm.getLeftArg()).getValue());
					}
					// Once two distinct constants have been seen, the answer is already false, so
					// the children of this SameTerm are not visited; SameTerm nodes elsewhere in
					// the tree are still met.
					if (values.size() <= 1) {
						super.meet(sameTerm);
					}
				}
			});

			// Example: describing only the status tag collects one value and returns true;
			// describing it together with any other resource collects two values and returns
			// false.
			return values.size() == 1 && values.iterator().next().equals(STATUS_URI);
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * The status tag triggers the server info query; the other three tags are the predicates that
	 * query reads.
	 */
	private static final URI STATUS_URI = Values.uri("tag:stardog:server:status");
	private static final URI VERSION_URI = Values.uri("tag:stardog:server:version");
	private static final URI CREATOR_URI = Values.uri("tag:stardog:server:creator");
	private static final URI RELEASE_DATE_URI = Values.uri("tag:stardog:server:releaseDate");

	/**
	 * Builds a construct query whose three template statements share subject s and match a group
	 * of three atoms on the same subject. A Distinct is inserted beneath the MultiProjection when
	 * one is on top, so the projection stays the root and duplicate solutions are removed before
	 * it.
	 */
	private TupleExpr buildServerInfoQuery() {
		QueryBuilder<ParsedGraphQuery> qb = QueryBuilderFactory.construct()
				.addProjectionStatement("s", VERSION_URI, "v")
				.addProjectionStatement("s", CREATOR_URI, "c")
				.addProjectionStatement("s", RELEASE_DATE_URI, "r")
				.group()
					.atom("s", VERSION_URI, "v")
					.atom("s", CREATOR_URI, "c")
					.atom("s", RELEASE_DATE_URI, "r")
				.closeGroup();

		ParsedGraphQuery query = qb.query();

		TupleExpr algebra = query.getTupleExpr();
		if (algebra instanceof MultiProjection) {
			Distinct dist = new Distinct(((MultiProjection) algebra).getArg());
			((MultiProjection)algebra).setArg(dist);
		}
		else {
			algebra = new Distinct(algebra);
		}
		return algebra;
	}

	/**
	 * Holds the reader, the variable info and the graph id arrays that the constructor resolves
	 * from the dataset; build reads all of them.
	 */
	public final class PlanBuilder {
		private final IndexReader reader;
		private final PlanVarInfo varInfo;
		private long[] defaultGraphs;
		private long[] namedGraphs;

		public PlanBuilder(final IndexReader reader, final PlanVarInfo varInfo, Dataset dataset) {
			this.reader = reader;
			this.varInfo = varInfo;
			initGraphs(reader, dataset);
		}

		private void initGraphs(IndexReader reader, Dataset dataset) {
			// With no dataset, named graphs are empty when the single context is -1 and {0}
			// otherwise. The default graph is the single context when QUERY_ALL_CONTEXTS is set
			// and -1 otherwise. Example: single context -1 with the flag off gives named {} and
			// default {-1}.
			if (dataset == null) {
				long singleCtx = reader.getContextIndex().getSingleContext();
				namedGraphs = singleCtx == -1 ? new long[0] : new long[] { 0L };
				long defCtx = (StardogConfiguration.get().QUERY_ALL_CONTEXTS) ? singleCtx : -1L;
				defaultGraphs = new long[]{defCtx};
			}
			else {
				MappingDictionary mappings = reader.getMappings();
				this.namedGraphs = resolveGraphIds(mappings, dataset.getNamedGraphs());
				this.defaultGraphs = resolveGraphIds(mappings, dataset.getDefaultGraphs());
			}
		}

		/**
		 * Null or empty input returns EMPTY_IDS. Each URI is looked up, and unknown URIs are
		 * dropped, except that an unknown DEFAULT becomes -1 and an unknown ALL makes the whole
		 * result {-2}, ignoring every other graph. Example: [g with id 7, unknown g2, DEFAULT]
		 * fills [7, -1], is trimmed to length 2 and sorted to [-1, 7].
		 */
		private long[] resolveGraphIds(MappingDictionary dictionary, Collection<URI> graphs) {
			int size = graphs == null ? 0 : graphs.size();
			if (size == 0) {
				return EMPTY_IDS;
			}
			long[] ids = new long[size];
			int i = 0;
			for (URI uri : graphs) {
				long id = dictionary.getID(uri);
				// -3 means the graph is not in the dictionary
				if (id == -3L) {
					// ALL and DEFAULT are tested only after the dictionary lookup has missed, so a
					// dictionary id for either URI takes precedence.
					if (uri.equals(Contexts.ALL)) {
						return new long[]{-2L};
					}
					if (uri.equals(Contexts.DEFAULT)) {
						id = -1L;
					}
					else {
						continue;
					}
				}
				ids[i++] = id;
			}
			if (i < size) {
				ids = ArrayUtil.copyOf(ids, i);
			}
			// selectGraphs binary-searches these arrays, so they must be sorted.
			Arrays.sort(ids);
			return ids;
		}

		/**
		 * Order matters. Conversion fills the mapping dictionary with query constants, property
		 * functions are applied to the raw tree, and flattening comes before constant registration
		 * so nested binds merge into one root node. The cost is set to the maximum before the
		 * set-operator optimizer runs.
		 */
		public Plan build(TupleExpr algebra) throws Exception {
			AlgebraPlanConverter converter = new AlgebraPlanConverter(valueProviderFactory, reader.getMappings(), varInfo, defaultGraphs, namedGraphs);
			algebra.visit(converter);

			PlanNode root = converter.getNode();

			root = propertyFunctions.apply(root);

			QueryMappingDictionary dictionary = QueryMappingDictionary.create(reader.getMappings());
			root = BindFlattenVisitor.flatten(root);
			// Only a bind node at the root after flattening has its constants registered; bind
			// nodes deeper in the tree are not examined here.
			if (root instanceof BindPlanNode) {
				addConstants(dictionary, (BindPlanNode) root);
			}

			// initialize cost
			root.setCost(Double.MAX_VALUE);

			// The set-operator optimizer runs in SCANS_ONLY mode, with the variable info and
			// reader, as the last rewrite of the root.
			root = new SetOperatorSortType(SetOperatorSortType.MODE.SCANS_ONLY).optimize(root, varInfo, reader);

			return Plan.builder()
						.root(root)
						.info(varInfo)
						.dictionary(dictionary)
						.build();
		}

		/**
		 * Adds only constant-valued bindings to the query dictionary; variable and function
		 * bindings are skipped.
		 */
		private void addConstants(QueryMappingDictionary dictionary, BindPlanNode root) {
			if (root == null) {
				return;
			}
			for (Map.Entry<Integer, ValueProvider> entry : root.getBindings().entrySet()) {
				ValueProvider provider = entry.getValue();
				if (provider instanceof ConstantValueProvider) {
					dictionary.add(((ConstantValueProvider) provider).get());
				}
			}
		}
	}

	/**
	 * Visitor contract: after the visitor walks an algebra tree, getNode returns the plan node it
	 * produced.
	 */
	public interface AlgebraToPlanNode extends QueryModelVisitor<Exception> {
		PlanNode getNode();
	}

	/**
	 * Shared state for converters. mNode is overwritten by each meet, so a caller must read it
	 * right after visiting a child, before visiting the next one.
	 */
	private static abstract class AbstractAlgebraToPlanNode extends QueryModelVisitorBase<Exception> implements AlgebraToPlanNode {
		protected final ValueProviderFactory mFilterBuilder;
		protected final MappingDictionary mMappings;
		protected final PlanVarInfo mVarInfo;
		protected PlanNode mNode;
		protected final long[] mDefaultGraphs;
		protected final long[] mNamedGraphs;

		private AbstractAlgebraToPlanNode(final ValueProviderFactory valueProviderFactory, final MappingDictionary mappings, final PlanVarInfo varInfo, long[] defaultGraphs, long[] namedGraphs) {
			mFilterBuilder = valueProviderFactory;
			mMappings = mappings;
			mVarInfo = varInfo;
			mDefaultGraphs = defaultGraphs;
			mNamedGraphs = namedGraphs;
		}

		@Override
		public PlanNode getNode() {
			return mNode;
		}

		/**
		 * Returns null for an absent Var, such as a pattern with no context. A Var that carries a
		 * value yields a Variable with its id, the value and the dictionary id from getID; an
		 * unbound Var yields only its id.
		 */
		protected Variable createVariable(Var exprVar, boolean isContext) {
			if (exprVar == null) {
				return null;
			}
			if (exprVar.hasValue()) {
				int index = mVarInfo.getVarId(exprVar.getName());
				long id = getID(exprVar.getValue(), isContext);
				return new Variable(index, exprVar.getValue(), id);
			}
			else {
				return new Variable(mVarInfo.getVarId(exprVar.getName()));
			}
		}

		/**
		 * Only for context positions do ALL and DEFAULT map to the special ids instead of being
		 * added; in any other position they are added to the dictionary like any value, and the
		 * add result is used as the id.
		 */
		protected long getID(final Value value, boolean isContext) {
			// -2 stands for all graphs, -1 for the default graph
			if (isContext) {
				if (value.equals(Contexts.ALL)) {
					return -2L;
				}
				else if (value.equals(Contexts.DEFAULT)) {
					return -1L;
				}
			}
			return mMappings.add(value);
		}

		protected Variable createVariable(Var exprVar) {
			return createVariable(exprVar, false);
		}

		protected Variable createGraphVariable(Var exprVar) {
			return createVariable(exprVar, true);
		}
	}

	/**
	 * Convert algebra to plan node.
	 */
	private static final class AlgebraPlanConverter extends AbstractAlgebraToPlanNode {

		private AlgebraPlanConverter(final ValueProviderFactory valueProviderFactory, final MappingDictionary mappings, final PlanVarInfo varInfo, long[] defaultGraphs, long[] namedGraphs) {
			super(valueProviderFactory, mappings, varInfo, defaultGraphs, namedGraphs);
		}

		/**
		 * Group-by names become variable ids. Each group element must be an aggregate operator or
		 * conversion fails with a plain Exception, and each aggregate is keyed by the id of the
		 * variable it binds. The Extension handler skips these aggregate expressions because this
		 * node computes them.
		 */
		@Override
		public void meet(final Group node) throws Exception {
			Set<Integer> by = Sets.newHashSet(Iterables.transform(node.getGroupBindingNames(), PlanUtil.nameToIndex(mVarInfo)));

			Map<Integer, Aggregate> aggregates = Maps.newHashMap();
			for(GroupElem ge : node.getGroupElements()) {
				ValueExpr expr = ge.getOperator();
				if(!(expr instanceof AggregateOperatorBase)) {
					throw new Exception();
				}
				String variable = ge.getName();
				Aggregate aggregate = new AggregateBuilder().toAggregate(expr);
				aggregates.put(mVarInfo.getVarId(variable), aggregate);
			}

			mNode = PlanNodes.group()
							.arg(convertChild(node.getArg()))
							.by(by)
							.withAggregates(aggregates)
							.build();
		}

		/**
		 * Subject, predicate and object are ordinary variables, while the context goes through
		 * createGraphVariable so that ALL and DEFAULT get their special ids. Every scan is built
		 * with SPO order and the graphs chosen by selectGraphs.
		 */
		@Override
		public void meet(final StatementPattern node) throws Exception {
			Variable subj = createVariable(node.getSubjectVar());
			Variable pred = createVariable(node.getPredicateVar());
			Variable obj = createVariable(node.getObjectVar());
			Variable graph = createGraphVariable(node.getContextVar());
			long[] graphs = selectGraphs(node.getScope(), graph);

			// if active graphs are empty, then this scan will never produce results
			if (graphs.length == 0) {
				mNode = PlanNodes.empty();
				return;
			}

			mNode = PlanNodes.scan()
							 .order(IndexOrder.SPO)
							 .bgp(subj, pred, obj, graph)
							 .activeGraph(graphs)
							 .build();
		}

		/**
		 * if the passed in graph variable has a value, then we can restrict the scan to just the
		 * passed in variable. otherwise, scan all the graphs as it is a variable.
		 * @param statementScope the scope of the scan, DEFAULT or NAMED
		 * @param graph the graph variable
		 * @return the array of graphs (or constant if passed in graph var has a value)
		 */
		private long[] selectGraphs(StatementPattern.Scope statementScope, Variable graph) {
			// An unbound or absent graph variable scans every graph in scope. A bound one is kept
			// only if the scope's array is empty, starts with a wildcard id, or contains it.
			// Example: scope [-1, 7] with 7 gives {7}, with 9 gives {}, which the caller turns
			// into an empty node; scope {} with 9 gives {9}.
			long[] queryGraphs = statementScope == StatementPattern.Scope.NAMED_CONTEXTS ? mNamedGraphs : mDefaultGraphs;
			if (graph == null || !graph.hasValue()) {
				return queryGraphs;
			}
			long queryVal = graph.getIndex();
			// check to make sure that the passed in query value is valid
			if (queryGraphs.length > 0 && !ID.isWildcard(queryGraphs[0]) && Arrays.binarySearch(queryGraphs, queryVal) < 0) {
				return new long[0];
			}
			return new long[]{queryVal};
		}

		@Override
		public void meet(final LeftJoin node) throws Exception {
			// OPTIONAL becomes a left outer join that carries the LeftJoin condition as a value
			// provider.
			mNode = buildJoin(node, true, node.getCondition());
		}

		@Override
		public void meet(final Join node) throws Exception {
			mNode = buildJoin(node, false, null);
		}

		@Override
		public void meet(final SingletonSet node) throws Exception {
			mNode = PlanNodes.singleton();
		}

		/**
		 * The filter condition becomes a value provider built with this converter passed as a
		 * supplier; it is the only createValueProvider call here that hands over the converter.
		 */
		@Override
		public void meet(final Filter node) throws Exception {
			mNode = PlanNodes.filter(mFilterBuilder.createValueProvider(mMappings, node.getCondition(), mVarInfo, Suppliers.<AlgebraToPlanNode>ofInstance(this)), convertChild(node.getArg()));
		}

		@Override
		public void meet(final Order node) throws Exception {
			// Order elements keep their query order, each turned into an ascending or descending
			// OrderBy over a value provider.
			List<OrderBy> ordering = Lists.newArrayList();

			for (OrderElem element : node.getElements()) {
				ValueProvider filter = mFilterBuilder.createValueProvider(mMappings, element.getExpr(), mVarInfo);
				ordering.add(element.isAscending() ? OrderBy.asc(filter) : OrderBy.desc(filter));
			}

			mNode = PlanNodes.order().orderBy(ordering).arg(convertChild(node.getArg())).build();
		}
		@Override
		public void meet(final Union node) throws Exception {
			mNode = PlanNodes.union(convertChild(node.getLeftArg()), convertChild(node.getRightArg()));
		}

		@Override
		public void meet(final Difference node) throws Exception {
			mNode = PlanNodes.minus()
					.left(convertChild(node.getLeftArg()))
					.right(convertChild(node.getRightArg()))
					.build();
		}

		/**
		 * The left child is converted and captured by the builder before the right child
		 * overwrites mNode. A null condition, as for inner joins, leaves the condition null.
		 */
		private PlanNode buildJoin(final BinaryTupleOperator node, boolean isOptional, ValueExpr condition) throws Exception {
			return PlanNodes.join()
					.outer(isOptional ? OuterType.LeftOuter : OuterType.None)
					.condition(condition != null ? mFilterBuilder.createValueProvider(mMappings, condition, mVarInfo) : null)
					.left(convertChild(node.getLeftArg()))
					.right(convertChild(node.getRightArg()))
					.build();
		}

		/**
		 * Relies on every visited meet assigning mNode; a handler that left it untouched would
		 * return the previous node.
		 */
		private PlanNode convertChild(TupleExpr expr) throws Exception {
			expr.visit(this);
			return mNode;
		}

		public void meet(final EmptySet emptySet) throws Exception {
			mNode = PlanNodes.empty();
		}

		/**
		 * Collects bindings before converting the child. A bound Var or constant becomes a
		 * constant provider, an unbound Var under another name copies that variable, and the same
		 * name is skipped. Aggregates are skipped too. Any other expression goes through the
		 * factory and fails if no provider results. Example: BIND(?x AS ?y) gives y :=
		 * variable(x); BIND(?x AS ?x) adds nothing, and with no bindings the child node is
		 * returned alone.
		 */
		@Override
		public void meet(final Extension node) throws Exception {
			Map<Integer, ValueProvider> extensions = Maps.newHashMap();

			for (ExtensionElem element : node.getElements()) {
				ValueExpr expr = element.getExpr();

				int variable = mVarInfo.getVarId(element.getName());
				if (expr instanceof ValueConstant) {
					Value value = ((ValueConstant) expr).getValue();
					// Adding the value to the mapping dictionary supplies the id stored with the
					// constant.
					extensions.put(variable, ValueProviders.constant(value, mMappings.add(value)));
				}
				else if (expr instanceof Var) {
					Var v = (Var) expr;
					int exprVar = mVarInfo.getVarId(v.getName());
					if (v.hasValue()) {
						extensions.put(variable, ValueProviders.constant(v.getValue(), mMappings.add(v.getValue())));
					}
					else if (variable != exprVar) {
						extensions.put(variable, ValueProviders.variable(exprVar));
					}
				}
				else if (expr instanceof BNodeGenerator) {
					extensions.put(variable, new FunctionProvider(new BNodeFunction()));
				}
				else if (expr instanceof AggregateOperatorBase) {
					// aggregates are computed by the group node
				}
				else {
					ValueProvider provider = mFilterBuilder.createValueProvider(mMappings, expr, mVarInfo);
					if (provider == null) {
						throw new UnsupportedOperationException("Unsupported extension element: " + expr);
					}
					extensions.put(variable, provider);
				}
			}

			PlanNode child = convertChild(node.getArg());
			if (!extensions.isEmpty()) {
				mNode = PlanNodes.bind().bindAll(extensions).arg(child).build();
			}
			else {
				mNode = child;
			}
		}

		/**
		 * Each VALUES row becomes a map from variable id to value that holds only the names bound
		 * in that row, so an undefined cell has no entry. The declared binding names are passed as
		 * ids alongside the set of rows.
		 */
		@Override
		public void meet(final BindingSetAssignment node) throws Exception {
			Set<IntObjectMap<Value>> bindings = Sets.newHashSet();

			for (BindingSet bs : node.getBindingSets()) {
				IntObjectOpenHashMap<Value> binding = new IntObjectOpenHashMap<Value>();
				for (String name : bs.getBindingNames()) {
					if (bs.hasBinding(name)) {
						binding.put(mVarInfo.getVarId(name), bs.getValue(name));
					}
				}
				bindings.add(binding);
			}

			mNode = PlanNodes.values()
				.setBindings(Iterables.transform(node.getBindingNames(), PlanUtil.nameToIndex(mVarInfo)), bindings)
				.build();
		}

		@Override
		public void meet(final Intersection node) throws Exception {
			// Intersection has no plan node and is rejected.
			throw new UnsupportedOperationException();
		}

		@Override
		public void meet(final Exists node) throws Exception {
			// EXISTS is not expected to reach this visitor directly; meeting one is treated as an
			// illegal state.
			throw new IllegalStateException();
		}

		@Override
		public void meet(final ZeroLengthPath node) throws Exception {
			// The context Var is built as a graph variable and used both to pick active graphs and
			// as the path's context. A zero-length path has minimum length 0 and an empty path
			// child.
			Variable contextVar = createVariable(node.getContextVar(), true);
			mNode = PlanNodes.propertyPath()
							.minLength(0L)
							.path(PlanNodes.empty())
							.pathStart(createVariable(node.getSubjectVar()))
							.pathEnd(createVariable(node.getObjectVar()))
							.activeGraph(selectGraphs(node.getScope(), contextVar))
							.context(contextVar)
							.build();
		}

		@Override
		public void meet(final ArbitraryLengthPath node) throws Exception {
			// The minimum length is taken from the node, and the path expression is converted
			// recursively into the path child.
			Variable contextVar = createVariable(node.getContextVar(), true);
			mNode = PlanNodes.propertyPath()
							.minLength(node.getMinLength())
							.pathStart(createVariable(node.getSubjectVar()))
							.pathEnd(createVariable(node.getObjectVar()))
							.path(convertChild(node.getPathExpression()))
							.activeGraph(selectGraphs(node.getScope(), contextVar))
							.context(contextVar)
							.build();
		}

		@Override
		public void meet(final GroupElem node) throws Exception {
			// Group elements are read directly by meet(Group) and never visited, so reaching one
			// here is an illegal state.
			throw new IllegalStateException();
		}

		@Override
		public void meet(final Service node) throws Exception {
			// SERVICE has no plan node and is rejected.
			throw new UnsupportedOperationException();
		}

		@Override
		public void meet(final org.openrdf.query.algebra.Slice node) throws Exception {
			// A missing offset becomes 0; the limit is passed through as the node reports it.
			mNode = PlanNodes.slice()
							.arg(convertChild(node.getArg()))
							.offset(node.hasOffset() ? node.getOffset() : 0L)
							.limit(node.getLimit())
							.build();
		}

		@Override
		public void meet(final Distinct node) throws Exception {
			mNode = PlanNodes.distinct(convertChild(node.getArg()));
		}

		@Override
		public void meet(final Reduced node) throws Exception {
			mNode = PlanNodes.reduced(convertChild(node.getArg()));
		}

		@Override
		public void meet(final Projection node) throws Exception {
			// A plain projection is a multiplexing projection with a single mapping.
			mNode = PlanNodes.projection(MultiplexingProjection.builder()
									                           .add(projectionMap(node.getProjectionElemList()))
									                           .build())
				.arg(convertChild(node.getArg()))
				.build();
		}

		/**
		 * Maps each source variable id to its target id. Example: SELECT (?a AS ?b) gives {id(a):
		 * id(b)}. A repeated source name keeps only its last target.
		 */
		private Map<Integer, Integer> projectionMap(ProjectionElemList node) {
			Map<Integer, Integer> projections = Maps.newHashMap();
			for (ProjectionElem e : node.getElements()) {
				int from = mVarInfo.getVarId(e.getSourceName());
				int to = mVarInfo.getVarId(e.getTargetName());
				projections.put(from, to);
			}
			return projections;
		}

		@Override
		public void meet(MultiProjection node) throws Exception {
			// Adds one mapping per projection list, so each solution of the argument is projected
			// once for every list.
			MultiplexingProjection.ProjectionBuilder builder = MultiplexingProjection.builder();
			for (ProjectionElemList list : node.getProjections()) {
				builder.add(projectionMap(list));
			}

			mNode = PlanNodes.projection(builder.build())
					.arg(convertChild(node.getArg()))
					.build();
		}

		/**
		 * A new instance is created for each group element, so aggregate starts null. toAggregate
		 * visits the expression, and if no meet below sets aggregate, it fails with PlanException.
		 * An argument the factory converts to null is replaced by a constant null-valued provider,
		 * except in Count.
		 */
		private class AggregateBuilder extends QueryModelVisitorBase<Exception> {

			private Aggregate aggregate;

			public Aggregate toAggregate(ValueExpr expr) throws Exception {
				expr.visit(this);

				if (aggregate == null) {
					throw new PlanException("Unknown or invalid aggregate function: " + expr);
				}

				return aggregate;
			}

			@Override
			public void meet(Avg avg) throws Exception {
				ValueProvider expr = mFilterBuilder.createValueProvider(mMappings, avg.getArg(), mVarInfo);

				aggregate = Aggregates.avg(expr == null ? ValueProviders.constant((Value) null) : expr, avg.isDistinct());
			}

			@Override
			public void meet(Count count) throws Exception {
				ValueProvider expr = mFilterBuilder.createValueProvider(mMappings, count.getArg(), mVarInfo);

				// COUNT(*) has no argument, so the factory yields null and the count uses
				// CountStarValueProvider instead.
				aggregate = Aggregates.count(expr == null ? new CountStarValueProvider() : expr, count.isDistinct());
			}

			@Override
			public void meet(GroupConcat concat) throws Exception {
				ValueProvider expr = mFilterBuilder.createValueProvider(mMappings, concat.getArg(), mVarInfo);
				expr = expr == null ? ValueProviders.constant((Value)null) : expr;
				ValueProvider separator = mFilterBuilder.createValueProvider(mMappings, concat.getSeparator(), mVarInfo);
				separator = separator == null ? ValueProviders.constant((Value)null) : separator;

				aggregate = Aggregates.groupConcat(separator, expr, concat.isDistinct());
			}

			@Override
			public void meet(Min min) throws Exception {
				ValueProvider expr = mFilterBuilder.createValueProvider(mMappings, min.getArg(), mVarInfo);

				aggregate = Aggregates.min(expr == null ? ValueProviders.constant((Value)null) : expr, min.isDistinct());
			}

			@Override
			public void meet(Max max) throws Exception {
				ValueProvider expr = mFilterBuilder.createValueProvider(mMappings, max.getArg(), mVarInfo);

				aggregate = Aggregates.max(expr == null ? ValueProviders.constant((Value)null) : expr, max.isDistinct());
			}

			@Override
			public void meet(Sample sample) throws Exception {
				ValueProvider expr = mFilterBuilder.createValueProvider(mMappings, sample.getArg(), mVarInfo);

				aggregate = Aggregates.sample(expr == null ? ValueProviders.constant((Value)null) : expr, sample.isDistinct());
			}

			@Override
			public void meet(Sum sum) throws Exception {
				ValueProvider expr = mFilterBuilder.createValueProvider(mMappings, sum.getArg(), mVarInfo);

				aggregate = Aggregates.sum(expr == null ? ValueProviders.constant((Value)null) : expr, sum.isDistinct());
			}


			/**
			 * Provider for COUNT(*): get always returns TRUE, so every solution has a bound value
			 * to count. It has no children and no state, so accept does nothing and copy returns
			 * the same instance.
			 */
			private final class CountStarValueProvider extends AbstractValueProvider {
				@Override
				public String toString() {
					return "*";
				}

				@Override
				public void accept(final ValueProviderVisitor visitor) {
				}

				@Override
				public Value get() throws ValueProviderException {
					return Values.TRUE;
				}

				@Override
				public void replaceChildNode(final ValueProvider theOldChild, final ValueProvider theNewChild) {
					throw new UnsupportedOperationException();
				}

				@Override
				public ValueProvider copy() {
					return this;
				}
			}
		}
	}
}
