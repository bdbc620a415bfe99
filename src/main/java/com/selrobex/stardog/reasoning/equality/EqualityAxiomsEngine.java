/*
 * Derives pairs of equal resources from schema axioms and, optionally, from explicit owl:sameAs
 * statements in the index. The constructor builds one query plan per functional property,
 * inverse-functional property and usable key axiom, and it stores them for reuse.
 * getEqualityTuples runs every stored plan and concatenates the results. Each plan joins two scans
 * that share a value, so that variables 0 and 1 bind to two resources the axiom forces to be the
 * same. The projected pairs are then filtered so that only pairs with the lower id first are kept.
 */
package com.selrobex.stardog.reasoning.equality;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.term.NamedTerm;
import com.clarkparsia.pellet.api.term.axiom.HasKey;
import com.clarkparsia.pellet.api.term.axiom.PropertyAxiom;
import com.clarkparsia.pellet.api.term.builtins.Properties;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.NamedProperty;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.entity.Property;
import com.clarkparsia.pellet.util.Vars;
import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.selrobex.stardog.db.ConnectableConnection;
import com.selrobex.stardog.db.ConnectableConnectionCollection;
import com.selrobex.stardog.db.index.ConnectableIndex;
import com.selrobex.stardog.index.IndexConnection;
import com.selrobex.stardog.index.IndexOrder;
import com.selrobex.stardog.index.IndexOrders;
import com.selrobex.stardog.index.IndexReader;
import com.selrobex.stardog.index.Indexes;
import com.selrobex.stardog.index.Quad;
import com.selrobex.stardog.index.impl.UncloseableIndexConnection;
import com.selrobex.stardog.plan.Plan;
import com.selrobex.stardog.plan.PlanNode;
import com.selrobex.stardog.plan.PlanNodes;
import com.selrobex.stardog.plan.PlanUtil;
import com.selrobex.stardog.plan.Projection;
import com.selrobex.stardog.plan.ProjectionExpression;
import com.selrobex.stardog.plan.QueryDataset;
import com.selrobex.stardog.plan.QueryTerm;
import com.selrobex.stardog.plan.ScanNode;
import com.selrobex.stardog.plan.SortType;
import com.selrobex.stardog.plan.eval.ExecutablePlan;
import com.selrobex.stardog.plan.eval.ExecutablePlans;
import com.selrobex.stardog.plan.eval.ExecutionException;
import com.selrobex.stardog.plan.eval.operator.Solution;
import com.selrobex.stardog.plan.eval.operator.SolutionIterator;
import com.selrobex.stardog.plan.filter.Expressions;
import com.selrobex.stardog.reasoning.ConnectableReasonerConnection;
import com.selrobex.stardog.reasoning.ConnectableReasonerConnectionImpl;
import com.selrobex.stardog.reasoning.Reasoner;
import com.selrobex.stardog.reasoning.ReasonerConnection;
import com.selrobex.stardog.reasoning.ReasoningException;
import com.google.common.base.Function;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.stardog.stark.IRI;
import com.stardog.stark.OWL;
import com.stardog.stark.Values;
import com.stardog.stark.vocabs.RDF;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public final class EqualityAxiomsEngine {

	private static final QueryTerm NO_CONTEXT = null;
	private final ConnectableConnection mConn;
	private final IndexReader mReader;
	/**
	 * o1 and o2 are result variables 0 and 1, projected by every plan. s is variable 2 and holds
	 * the shared value in property plans. Key plans also number their value variables from 2 but
	 * never use s, so the two do not clash.
	 */
	private final QueryTerm o1;
	private final QueryTerm o2;
	private final QueryTerm s;
	private final QueryTerm type;
	private final KnowledgeBase mKB;
	/**
	 * Filled once in the constructor and executed again on each getEqualityTuples call.
	 */
	private final List<ExecutablePlan> mExecutablePlans;
	private final boolean mTBoxReasoningEnabled;

	/**
	 * Create a new EqualityEngine
	 *
	 * @param theReasoner the reasoner to use to determine the axioms
	 * @param theTBoxReasoningFlag true if TBox reasoning is enabled; false otherwise
	 */
	public EqualityAxiomsEngine(final IndexConnection theConnection, final Reasoner theReasoner, final Collection<IRI> theSchemaGraphs, final boolean theTBoxReasoningFlag) throws ReasoningException {
		mTBoxReasoningEnabled = theTBoxReasoningFlag;

		// The reasoner connection and the index entry of mConn both get this wrapper, while
		// mReader comes from the unwrapped connection.
		final UncloseableIndexConnection aUncloseableIndexConnection = new UncloseableIndexConnection(theConnection);
		final ReasonerConnection aBlackoutConnection = theReasoner.openConnection(aUncloseableIndexConnection);

		final ConnectableReasonerConnection aConnectableReasonerConnection = new ConnectableReasonerConnectionImpl("equalityReasoningReasonerConnection", aBlackoutConnection);
		mConn = new ConnectableConnectionCollection(Lists.newArrayList(ConnectableIndex.of(aUncloseableIndexConnection), aConnectableReasonerConnection));
		mReader = theConnection.getReader();

		o1 = Expressions.variable(0);
		o2 = Expressions.variable(1);
		s = Expressions.variable(2);
		// The rdf:type constant carries its index id so that key plans can scan type statements.
		type = Expressions.constant(RDF.TYPE, mReader.getMappings().getID(RDF.TYPE));

		mKB = theReasoner.getSchema();
		mExecutablePlans = Lists.newArrayList();

		// For a functional property, one subject with two objects makes those objects equal: s p a
		// and s p b yield the pair (a, b).
		createExecutablePlans(getFunctionalProperties(),
		                      p -> PlanNodes.join(scan(s, p, o1), scan(s, p, o2)));

		// For an inverse-functional property, one object with two subjects makes those subjects
		// equal.
		createExecutablePlans(getInverseFunctionalProperties(),
		                      p -> PlanNodes.join(scan(o1, p, s), scan(o2, p, s)));

		// Two instances of the key class that share a value for every key property are equal. A
		// null result drops the axiom without adding a plan.
		createExecutablePlans(Iterables.filter(mKB.getAxioms(), HasKey.class),
		                      theTerm -> {
		                          // An unnamed key class has no IRI to map to a constant, so no
		                          // plan is built.
		                          if (!theTerm.getKeyClass().isNamed()) {
		                              return null;
		                          }

		                          PlanNode aResult;
		                          final QueryTerm c = mapTerm((NamedClass) theTerm.getKeyClass());
		                          aResult = PlanNodes.join(scan(o1, type, c), scan(o2, type, c));

		                          // Each key property gets its own value variable, counting up
		                          // from 2. For a key (p, q), variables 2 and 3 hold the shared
		                          // values.
		                          int aVar = 2;
		                          for (Property aProp : theTerm.getProperties()) {
		                              final QueryTerm v = Expressions.variable(aVar++);

		                              // An inverse object property resolves to its named property.
		                              // Any property that cannot be resolved drops the whole
		                              // axiom.
		                              final NamedProperty aNamedProp = getNamedProperty(aProp);
		                              if (aNamedProp == null) {
		                                  return null;
		                              }

		                              final QueryTerm p = mapTerm(aNamedProp);
		                              final PlanNode aNewJoin;
		                              // For a named property the shared value is the object. For
		                              // an inverse property the scans are flipped, so o1 and o2
		                              // are the objects of p.
		                              if (aProp.isNamed()) {
		                                  aNewJoin = PlanNodes.join(scan(o1, p, v), scan(o2, p, v));
		                              }
		                              else {
		                                  aNewJoin = PlanNodes.join(scan(v, p, o1), scan(v, p, o2));
		                              }

		                              aResult = PlanNodes.join(aResult, aNewJoin);
		                          }

		                          return aResult;
		                      });
	}

	private Set<QueryTerm> getFunctionalProperties() throws ReasoningException {
		return getFilteredProperties(Vars.OP.functional());
	}

	private Set<QueryTerm> getInverseFunctionalProperties() throws ReasoningException {
		// Combines the data and object property selections. The union lists a property that
		// appears in both only once.
		return Sets.union(getFilteredProperties(Vars.DP.inverseFunctional()),
		                  getFilteredProperties(Vars.OP.inverseFunctional()));
	}

	/**
	 * Asks the schema for named properties that match the axiom pattern, drops built-in properties
	 * and maps each one to an index constant.
	 */
	private ImmutableSet<QueryTerm> getFilteredProperties(final PropertyAxiom theQueryAtom) throws ReasoningException {
		return FluentIterable.from(mKB.selectEntity(theQueryAtom, NamedProperty.class))
		                     .filter(p -> !Properties.isBuiltIn(p))
		                     .transform(p -> mapTerm(p))
		                     .toSet();
	}

	/**
	 * A named property returns itself. An object property recurses on its inverse. Anything else
	 * returns null.
	 */
	private NamedProperty getNamedProperty(final Property p) {
		return p.isNamed() ?
		       (NamedProperty) p :
		       p instanceof ObjectProperty ? getNamedProperty(((ObjectProperty) p).inverse()) :
		       null;
	}

	/**
	 * A transformer result of null skips that value. An ExecutionException raised while creating a
	 * plan is rethrown as a ReasoningException.
	 */
	private <T> void createExecutablePlans(final Iterable<? extends T> theValues, final Function<T, PlanNode> theTransformer) throws ReasoningException {
		try {
			for (T aTerm : theValues) {
				final PlanNode aNode = theTransformer.apply(aTerm);
				if (aNode != null) {
					mExecutablePlans.add(executable(aNode));
				}
			}
		} catch (ExecutionException e) {
			throw new ReasoningException(e);
		}
	}

	/**
	 * The constant carries both the IRI and its id from the reader's mappings.
	 */
	private QueryTerm mapTerm(NamedTerm aTerm) {
		IRI aURI = Values.iri(aTerm.getName());
		return Expressions.constant(aURI, mReader.getMappings().getID(aURI));
	}

	public CloseableIterator<EqualityTuple> getEqualityTuples(final boolean theIncludeExplicitAssertions) throws ExecutionException {
		final List<CloseableIterator<EqualityTuple>> aIterators = Lists.newArrayList();
		// If the index is empty, the result is an empty concatenation and no plan runs.
		if (!mReader.isEmpty()) {
			if (theIncludeExplicitAssertions) {
				aIterators.add(getExplicitAssertions());
			}

			// Plan results are added after the explicit assertions and only when TBox reasoning is
			// enabled. If execution fails, the explicit-assertion iterator that is already open is
			// closed before the exception is rethrown.
			if (mTBoxReasoningEnabled) {
				try {
					aIterators.addAll(executePlans());
				}
				catch (ExecutionException e) {
					for (CloseableIterator<EqualityTuple> aIt : aIterators) {
						AutoCloser.close(aIt);
					}
					throw e;
				}
			}
		}

		return CloseableIterator.concat(aIterators);
	}

	private CloseableIterator<EqualityTuple> getExplicitAssertions() throws ExecutionException {
		// Scans in PSO order with owl:sameAs as the second key and context -2L. Each quad's X and
		// Z values become one tuple.
		CloseableIterator<Quad> aIt = IndexOrders.selectIterator(mReader, IndexOrder.PSO).second(mReader.getMappings().getID(OWL.SAMEAS)).context(-2L).iterator();

		return CloseableIterator.transform(aIt, input -> EqualityTuples.create(input.getX(), input.getZ()));
	}

	/**
	 * Plans run in list order. On failure, only the iterators this method has opened are closed;
	 * earlier ones are left to the caller.
	 */
	private List<CloseableIterator<EqualityTuple>> executePlans() throws ExecutionException {
		final List<CloseableIterator<EqualityTuple>> aIterators = Lists.newArrayList();
		try {
			for (ExecutablePlan aPlan : mExecutablePlans) {
				aIterators.add(transform(aPlan.execute()));
			}
		}
		catch (ExecutionException e) {
			for (CloseableIterator<EqualityTuple> aIt : aIterators) {
				AutoCloser.close(aIt);
			}
			throw e;
		}

		return aIterators;
	}

	private CloseableIterator<EqualityTuple> transform(final SolutionIterator aSolutions) throws ExecutionException {
		return new EqualityTupleAbstractIterator(aSolutions);
	}

	private ExecutablePlan executable(final PlanNode theJoinNode) throws ExecutionException {
		// Only o1 and o2 are projected, by name, so each solution carries just the candidate pair.
		Projection aProjection = new Projection(ProjectionExpression.builder()
		                                                            .add(Expressions.variable(o1.getName()), o1.getName())
		                                                            .add(Expressions.variable(o2.getName()), o2.getName())
		                                                            .build());

		Plan aPlan = Plan.create(PlanNodes.projection(aProjection, theJoinNode), QueryDataset.ALL);
		// The plan covers QueryDataset.ALL and is optimized against mConn, which holds both the
		// index and the reasoner connection.
		ExecutablePlan aExecPlan = ExecutablePlans.createOptimized(mConn, aPlan);
		return aExecPlan;
	}

	private ScanNode scan(final QueryTerm theSubject, final QueryTerm thePredicate, final QueryTerm theObject) {
		// Chooses an index order for this pattern from the reader's available orders, with no sort
		// requirement. The last flag is true when the reader does not hold multiple contexts.
		final IndexOrder anOrder = PlanUtil.selectOrder(mReader.getOrders(),
		                                                theSubject,
		                                                thePredicate,
		                                                theObject,
		                                                NO_CONTEXT,
		                                                SortType.UNSORTED,
		                                                PlanUtil.NO_INFO,
		                                                !Indexes.multipleContexts(mReader));

		return (ScanNode) PlanNodes.scan().subject(theSubject)
		                        .predicate(thePredicate)
		                        .object(theObject)
		                        .context(NO_CONTEXT)
		                        .order(anOrder)
		                        .build();
	}

	/**
	 * Adapts plan solutions into equality tuples. Closing it releases the underlying solution
	 * iterator.
	 */
	private final class EqualityTupleAbstractIterator extends AbstractIterator<EqualityTuple> implements CloseableIterator<EqualityTuple> {
		private final SolutionIterator<?> mSolutions;

		public EqualityTupleAbstractIterator(final SolutionIterator<?> theSolutions) {
			mSolutions = theSolutions;
			Disposables.markCreated(this);
		}

		@Override
		protected EqualityTuple computeNext() {
			while (mSolutions.hasNext()) {
				Solution soln = mSolutions.next();
				// For example, the solutions (5,9), (9,5) and (5,5) yield only (5,9). The
				// self-join of a scan always produces pairs where v1 equals v2.
				long v1 = soln.get(o1.getName());
				long v2 = soln.get(o2.getName());

				// we want only unique pairs and we don't want duplicates
				// everything is equal to itself, so don't add those pairs
				// inverses get normalized to the lower id
				if (v1 < v2) {
					return EqualityTuples.create(v1, v2);
				}
			}

			return endOfData();
		}

		@Override
		public void close() throws RuntimeException {
			Disposables.markReleased(this);
			AutoCloser.close(mSolutions);
		}
	}
}
