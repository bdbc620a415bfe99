package com.selrobex.stardog.reasoning.blackout;

import com.carrotsearch.hppc.LongScatterSet;
import com.carrotsearch.hppc.LongSet;
import com.clarkparsia.blackout.TermType;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.hierarchy.HierarchyNode;
import com.clarkparsia.pellet.rdf.RDFTerm;
import com.clarkparsia.pellet.stark.StarkRDFFactory;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.CloseableIterator.AbstractCloseableIterator;
import com.selrobex.common.base.Pair;
import com.selrobex.common.base.Streams;
import com.selrobex.common.collect.LongIterators;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingLongIterator;
import com.selrobex.stardog.index.IndexOrder;
import com.selrobex.stardog.index.IndexReader;
import com.selrobex.stardog.index.IndexUtils;
import com.selrobex.stardog.index.Indexes;
import com.selrobex.stardog.index.UnaryCount;
import com.selrobex.stardog.index.UnaryCounts;
import com.selrobex.stardog.index.dictionary.MappingDictionary;
import com.selrobex.stardog.plan.Plan;
import com.selrobex.stardog.plan.PlanNode;
import com.selrobex.stardog.plan.PlanNodes;
import com.selrobex.stardog.plan.PlanUtil;
import com.selrobex.stardog.plan.QueryDataset;
import com.selrobex.stardog.plan.QueryTerm;
import com.selrobex.stardog.plan.ScopedDataset;
import com.selrobex.stardog.plan.SortType;
import com.selrobex.stardog.plan.cache.CachedActiveGraph;
import com.selrobex.stardog.plan.eval.ExecutionContext;
import com.selrobex.stardog.plan.eval.ExecutionException;
import com.selrobex.stardog.plan.eval.operator.Operator;
import com.selrobex.stardog.plan.eval.operator.Solution;
import com.selrobex.stardog.plan.eval.operator.SolutionIterator;
import com.selrobex.stardog.plan.filter.Expressions;
import com.selrobex.stardog.plan.filter.expr.Constant;
import com.selrobex.stardog.plan.filter.expr.Variable;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.inject.Inject;
import com.stardog.stark.IRI;
import com.stardog.stark.Value;
import com.stardog.stark.Values;
import com.stardog.stark.vocabs.RDF;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.function.LongPredicate;
import java.util.stream.LongStream;
import java.util.stream.Stream;

import static com.clarkparsia.pellet.api.term.TermFactory.namedClass;
import static com.selrobex.common.base.Disposables.markCreated;
import static com.selrobex.common.base.Disposables.markReleased;
import static com.selrobex.stardog.plan.eval.operator.impl.Solutions.copy;
import static com.selrobex.stardog.plan.filter.Expressions.constant;
import static com.selrobex.stardog.reasoning.blackout.ReasoningOperatorUtils.getClasses;
import static com.selrobex.stardog.reasoning.blackout.ReasoningOperatorUtils.getDataPropertyCharacteristics;
import static com.selrobex.stardog.reasoning.blackout.ReasoningOperatorUtils.getMetaClass;
import static com.selrobex.stardog.reasoning.blackout.ReasoningOperatorUtils.getObjectPropertyCharacteristics;
import static com.google.common.collect.Maps.newIdentityHashMap;
import static com.google.common.collect.Queues.newArrayDeque;
import static com.stardog.stark.OWL.ANNOTATIONPROPERTY;
import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.mapping;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Stream.concat;

/**
 * Evaluates a type assertion in the reasoner.  Does not make use of memoized information and computes the type relation realtime.
 */
final class TypeOp extends AbstractReasoningOperator {

	static final IRI DIRECT_TYPE = (IRI) StarkRDFFactory.INSTANCE.getPredicate(RDFTerm.SPARQL_directType);

	private final boolean mDirect;

	private final Constant mRDFType = Expressions.constant(RDF.TYPE, getVocabularyId(RDF.TYPE));

	private final LongSet mNonIndividuals;

	@Inject
	protected TypeOp(final boolean theDirect, final KnowledgeBase theKB, final BlackoutReasonerState theState, final ExecutionContext theConn, final List<QueryTerm> theTerms,
	                 final QueryTerm theCtx, final ScopedDataset theAG, final Operator theArg,
	                 final TermType theType, final LongSet theNonIndividuals) {
		super(theKB, theState, theConn, theTerms, theCtx, theAG, theArg, theType);
		mDirect = theDirect;
		mNonIndividuals = theNonIndividuals;
	}


	/**
	 * Return an iterator over all the inferences for the provided subject's type.
	 *
	 * @param theSubjectIndex the string index of the subject for which a type inference is needed.  Can be 0, in which case it is unbound.
	 * @param theTypeIndex the string index of the type of the subject.  Can be 0 in which case it is unbound.
	 */
	private Stream<long[]> getTypeInferences(final long theSubjectIndex, final long theTypeIndex) {
		final QueryTerm aSubject = (theSubjectIndex != 0) ? constant(getMappings().getValue(theSubjectIndex), theSubjectIndex) : mSubject;
		final QueryTerm aType = (theTypeIndex != 0) ? constant(getMappings().getValue(theTypeIndex), theTypeIndex) : mObject;

		switch (mOpType) {
			case PROPERTY_TYPE_ASSERTION:
				return new NaivePropertyTypeReasoner(aSubject, aType).getTypeInferences();
			case CLASS_TYPE_ASSERTION:
				return new NaiveClassTypeReasoner(aSubject, aType).getTypeInferences();
			case TYPE_ASSERTION:
			case DIRECT_TYPE_ASSERTION:
				// Bound type: scan its instances, or test the one bound individual. Both unbound:
				// direct mode walks every individual, otherwise every class is scanned. Bound
				// subject only: walk the class hierarchy for it.
				if (theTypeIndex != 0) {
					if (theSubjectIndex == 0) {
						return new UnboundIndividualBoundTypeReasoner((Variable) aSubject, (Constant) aType).getTypeInferences();
					}
					else {
						return new BoundIndividualBoundTypeReasoner((Constant) aSubject, (Constant) aType).getTypeInferences();
					}
				}
				else if (theSubjectIndex == 0) {
					if (mDirect) {
						return new UnboundIndividualUnboundTypeReasoner().getTypeInferences();
					}
					else {
						return new NaiveInstanceTypeReasoner(aSubject, aType).getTypeInferences();
					}
				}
				else {
					return new BoundIndividualTypeReasoner((Constant) aSubject).getTypeInferences();
				}
			default:
				throw new IllegalArgumentException("Invalid use of the type operator: " + mOpType);
		}
	}


	@Override
	protected SolutionIterator<?> getSolutions(final Solution theSolution) throws Exception {

		// A subject or object index of 0 is treated as unbound by getTypeInferences.
		long aSubjectIndex = mSubject.isConstant() ? mSubject.getIndex() : theSolution.get(mSubject.getName());
		long aObjectIndex = mObject.isConstant() ? mObject.getIndex() : theSolution.get(mObject.getName());

		final Stream<long[]> aSubjectTypes = getTypeInferences(aSubjectIndex, aObjectIndex);

		// The subject is written only when it was unbound on input; the object whenever it is not
		// a constant.
		final Stream<Solution> aSolutions = aSubjectTypes.map(thePair -> typeTripleToSolution(thePair, theSolution,
		                                                                                      aSubjectIndex == 0L));

		return SolutionIterator.of(aSolutions);
	}

	/**
	 * Given a set of possible direct types, for each subject prune the type set to remove types which are implied in the hierarchy.
	 *
	 * @param theSubjectTypes the set of possible direct types
	 * @return a set of type inferences with all indirect types removed.
	 */
	private Stream<long[]> pruneIndirectTypes(final Stream<long[]> theSubjectTypes) {
		// Grouping consumes the whole input stream before any pruned pair is produced. Only the
		// subject and type are kept, so a third (context) entry is not carried into the result.
		final Map<Long, List<Long>> aSubjectTypeMap = theSubjectTypes.collect(groupingBy(thePair -> thePair[0],
		                                                                                 mapping(thePair -> thePair[1], toList())));

		return aSubjectTypeMap.entrySet().stream().flatMap(theEntry -> {
			final Collection<Long> aAllTypes = theEntry.getValue();
			return pruneIndirect(aAllTypes).map(theDirectType -> new long[]{
				theEntry.getKey(), theDirectType
			});
		});
	}

	private Solution typeTripleToSolution(final long[] theLongs, final Solution theSourceSolution,
	                                      final boolean theSetSubject) {
		final Solution aSolution = createNewSolution();
		copy(aSolution, theSourceSolution);
		aSolution.setMultiplicity(theSourceSolution.getMultiplicity());
		if (theSetSubject) {
			aSolution.set(mSubject.getName(), theLongs[0]);
		}
		if (!mObject.isConstant()) {
			aSolution.set(mObject.getName(), theLongs[1]);
		}
		// The context is written only for three-element rows, so two-element rows leave it unset.
		if (mContext != null && !mContext.isConstant() && theLongs.length > 2) {
			aSolution.set(mContext.getName(), theLongs[2]);
		}
		return aSolution;
	}

	private Stream<Long> pruneIndirect(final Collection<Long> theTypes) throws ExecutionException {
		LongSet indirect = new LongScatterSet(theTypes.size() * 2);
		// Only types that are a proper superclass of another type in the collection are dropped.
		// With {A, B} and B under A, A is removed in either iteration order. A type listed twice
		// and not dropped is kept twice.
		for (long aType : theTypes) {
			//If type is already be removed as a parent on prior loop run then we already have our ancestors
			if (!indirect.contains(aType)) {
				getProperSuperClasses(aType).forEach(indirect::add);
			}
		}
		return theTypes.stream().filter(theType -> !indirect.contains(theType));
	}

	/**
	 * Return all the proper superclasses of the given class as a stream of long ids representing them.
	 *
	 * @param theClass the ordinal of the subclass
	 * @return all of the proper superclasses of theClass
	 */
	private LongStream getProperSuperClasses(final long theClass) {
		final MappingDictionary aMappings = getExecutionContext().getMappings();

		final Value aClassIRI = getMappings().getValue(theClass);
		// The value at this index is read as a class IRI to find its node in the hierarchy.
		final NamedClass aSubClass = namedClass(aClassIRI.toString());

		// getSupers excludes the node of the class itself, so classes equivalent to it are never
		// pruned against each other. Each super node can hold several equivalent classes, and all
		// of them are returned.
		return Streams.stream(mKB.getClassHierarchy().getSupers(aSubClass))
		              .flatMap(theNode -> theNode.getElements().stream())
		              .mapToLong(theSuper -> aMappings.getID(Values.iri(theSuper.getName())));
	}


	/**
	 * Return an iterator over the type assertions which have the provided subject and type.
	 *
	 * @param theReader the reader for the database
	 * @param theSubject the subject of the type assertion
	 * @param theType the type of the type assertion
	 * @return an iterator over zero or more type assertions
	 */
	private SolutionIterator<?> getTypeSolutions(final IndexReader theReader, final QueryTerm theSubject,
	                                             final QueryTerm theType) {
		/**
		 * If the type in question is a URI resource (not a blank node or literal) then translate the query to the database to retrieve the specified
		 * subject and type resource and their type assertions.
		 */
		if (!theType.isConstant() || theType.getValue().value() instanceof IRI) {
			// The last argument is true when the reader does not hold multiple contexts.
			final IndexOrder anOrder = PlanUtil.selectOrder(theReader.getOrders(), theSubject, mRDFType, theType,
			                                                mContext, SortType.UNSORTED, PlanUtil.NO_INFO,
			                                                !Indexes.multipleContexts(theReader));

			final PlanNode aScanNode = PlanNodes.scan().subject(theSubject).predicate(mRDFType).object(theType)
			                                    .context(mContext).order(anOrder).build();

			// The caller owns the returned iterator and must close it.
			return mExecutionContext.exec(Plan.create(aScanNode, mActiveGraph.getQueryDataset()));
		}

		return SolutionIterator.empty();
	}

	/**
	 * This checks only that at least one assertion exists; the scan is closed on return.
	 */
	private boolean isInstanceOf(final Constant theCandidate, final Constant theSubject, final IndexReader theReader) {
		try (SolutionIterator<? extends Solution> aSolutions = getTypeSolutions(theReader, theSubject, theCandidate)) {
			return aSolutions.hasNext();
		}
	}

	/**
	 * add assigns an id to a class not yet in the dictionary; NaiveClassTypeReasoner at line 375
	 * uses getID instead.
	 */
	private long getClassId(final MappingDictionary theDictionary, final NamedClass theClass) {
		return theDictionary.add(getClassIri(theClass));
	}

	private Constant getClassConstant(final MappingDictionary theDictionary, final NamedClass theClass) {
		final IRI aIri = getClassIri(theClass);
		return constant(aIri, theDictionary.add(aIri));
	}

	private Constant getIndividualConstant(final MappingDictionary theDictionary, final long theIndex) {
		return constant(theDictionary.getValue(theIndex), theIndex);
	}

	private IRI getClassIri(final NamedClass theClass) {
		return Values.iri(theClass.getName());
	}

	private HierarchyNode<NamedClass> getClassNode(final Constant theClass) {
		return mKB.getClassHierarchy().get(namedClass(theClass.getValue().value().toString()));
	}

	/**
	 * Given a data set, add the inferences implied by the classes in of those data.  Will directly look up against stardog to retrieve all the type assertions of all types implied by the given data and extract those into a stream so they can be added to the data set.
	 */
	private abstract class NaiveTypeReasoner implements TypeReasoner {

		private final QueryTerm mType;

		private final QueryTerm mIndividualTerm;

		NaiveTypeReasoner(final QueryTerm theIndividualTerm, final QueryTerm theType) {
			mIndividualTerm = theIndividualTerm;
			mType = theType;
		}

		/**
		 * Return the stream of all the types in the reasoner.  Can be classes or properties but all of them are needed for the inference in question.
		 */
		abstract Stream<Constant> getAllTypes();

		/**
		 * Prune any implied types.  Will be overriden by instance reasoner only because all others are base.
		 */
		Stream<long[]> pruneIndirectTypes(final Stream<long[]> theTypes) {
			return theTypes;
		}

		/**
		 * The row is [subject, type] when the context is absent or constant, and [subject, type,
		 * context] when it is a variable.
		 */
		private long[] solutionToArray(final Solution theSolution, final Constant theType) {
			long aSubj = mIndividualTerm.isConstant() ? mIndividualTerm.getIndex() : theSolution.get(mIndividualTerm.getName());
			return mContext == null || mContext.isConstant() ? new long[]{
				aSubj, theType.getIndex()
			} : new long[]{
				aSubj, theType.getIndex(), theSolution.get(mContext.getName())
			};
		}

		@Override
		public Stream<long[]> getTypeInferences() {
			final IndexReader aReader = getReader();

			// Each type's scan is closed through onClose when flatMap finishes with its inner
			// stream.
			Stream<long[]> theTypes = getAllTypes().flatMap(theType -> {
				final SolutionIterator<? extends Solution> aSolutions = getTypeSolutions(aReader, mIndividualTerm, theType);

				return Streams.stream(aSolutions)
				              .map(theSolution -> solutionToArray(theSolution, theType))
				              .onClose(aSolutions::close);
			});

			// Only NaiveInstanceTypeReasoner prunes; the property and class reasoners pass the
			// stream through unchanged.
			theTypes = mDirect ? pruneIndirectTypes(theTypes) : theTypes;

			// The type filter runs after pruning so that directness is judged against all of the
			// subject's types. Filtering first would leave a single type, which pruning would
			// always keep.
			if (mType.isConstant()) {
				theTypes = theTypes.filter(thePair -> thePair[1] == mType.getIndex());
			}
			return theTypes;
		}
	}

	/**
	 * Produce all instance information for a given set of data by using stardog to actually retrieve those values.
	 */
	private class NaiveInstanceTypeReasoner extends NaiveTypeReasoner {

		NaiveInstanceTypeReasoner(final QueryTerm theIndividualTerm, final QueryTerm theTypeTerm) {
			super(theIndividualTerm, theTypeTerm);
		}

		@Override
		Stream<long[]> pruneIndirectTypes(final Stream<long[]> theTypes) {
			return TypeOp.this.pruneIndirectTypes(theTypes);
		}

		@Override
		Stream<Constant> getAllTypes() {
			return getClasses(mKB).stream().map(input -> constant(input, getMappings().add(input)));
		}
	}

	private class NaivePropertyTypeReasoner extends NaiveTypeReasoner {

		NaivePropertyTypeReasoner(final QueryTerm theIndividualTerm, final QueryTerm theTypeTerm) {
			super(theIndividualTerm, theTypeTerm);
		}

		@Override
		Stream<Constant> getAllTypes() {
			final Stream<IRI> aSource = Stream.concat(Stream.of(ANNOTATIONPROPERTY),
			                                          concat(getObjectPropertyCharacteristics().stream(), getDataPropertyCharacteristics().stream()));
			return aSource.map(input -> constant(input, getMappings().add(input)));
		}
	}

	private class NaiveClassTypeReasoner extends NaiveTypeReasoner {

		NaiveClassTypeReasoner(final QueryTerm theIndividualTerm, final QueryTerm theTypeTerm) {
			super(theIndividualTerm, theTypeTerm);
		}

		@Override
		Stream<Constant> getAllTypes() {
			return getMetaClass().stream().map(input -> constant(input, getMappings().getID(input)));
		}
	}

	/**
	 * An empty list means "not an instance". Emptiness is the only test used for that.
	 */
	private static final List<Long> IS_NOT_TYPE = ImmutableList.of();

	/**
	 * The single 0 marks "is an instance" with no graph. expandUnderEquivalences reads a context
	 * of 0 as "no context" and emits two-element rows.
	 */
	private static final List<Long> IS_TYPE = ImmutableList.of(0L);

	/**
	 * Produce all the inferences which involve only bound individuals.
	 */
	private class BoundIndividualTypeReasoner implements TypeReasoner {

		private final Constant mIndividual;

		private final boolean mOccursInActiveGraph;

		BoundIndividualTypeReasoner(final Constant theIndividual) {
			this(theIndividual, false);
		}

		/**
		 * Passing true bypasses the active-graph lookup in occursInActiveGraph.
		 */
		BoundIndividualTypeReasoner(final Constant theIndividual, boolean theOccurs) {
			mIndividual = theIndividual;
			mOccursInActiveGraph = theOccurs;
		}

		@Override
		public Stream<long[]> getTypeInferences() {
			final CloseableIterator<long[]> aInferenceIterator = getTypeInferenceIterator();
			return Streams.stream(aInferenceIterator)
			              .onClose(aInferenceIterator::close);
		}

		private CloseableIterator<long[]> getTypeInferenceIterator() {
			/**
			 * For every class in the hierarchy, in topological order,
			 * determine if the subject of interest has an instantiation.
			 */
			final Queue<HierarchyNode<NamedClass>> aToDo = newArrayDeque();

			/**
			 * An index over the class hierarchy which maintains whether or not the given individual has been asserted.  If not visited, then assumed not an instance.
			 */
			final Map<HierarchyNode<NamedClass>, List<Long>> aVisited = newIdentityHashMap();

			final MappingDictionary aDictionary = getMappings();

			final IndexReader aReader = getReader();

			final HierarchyNode<NamedClass> aTopNode = mKB.getClassHierarchy().getTop();

			// Traversal starts below top; top itself is handled in the initializer below.
			aToDo.addAll(aTopNode.getSubs());

			// Bottom is pre-marked as not a type, so it is never queried and never expanded.
			aVisited.put(mKB.getClassHierarchy().getBottom(), IS_NOT_TYPE);

			// When the context is a variable, visited lists hold the graph ids of each type
			// assertion instead of the IS_TYPE marker.
			final boolean isSetContext = mContext != null && mContext.isVariable();

			return (CloseableIterator<long[]>) markCreated(new AbstractCloseableIterator<long[]>() {

				/**
				 * The current set of instance type information.
				 */
				CloseableIterator<long[]> mInstanceTypes = CloseableIterator.empty();

				/**
				 * If computing direct types, contains the total set of candidate types for a class.
				 */
				final Multimap<HierarchyNode<NamedClass>, HierarchyNode<NamedClass>> mCandidateMap;

				{
					if (mDirect) {
						mCandidateMap = HashMultimap.create();

						/**
						 * Set the top for the class hierarchy, the universal set, as matching anything which is asserted in an active graph in a quad.
						 */

						try (SkippingLongIterator aLongIterator = getAllContexts(mIndividual)) {
							// Without a context variable, top is assumed to hold whether or not
							// the individual occurs. In direct mode top is not emitted here; its
							// children become its candidates.
							aVisited.put(aTopNode, !isSetContext ? IS_TYPE : LongIterators.toList(aLongIterator));
						}
						/**
						 * Add all the direct subclasses of the total set as the candidate set.
						 */
						aTopNode.getSubs().forEach(theSub -> mCandidateMap.put(aTopNode, theSub));
					}
					else {
						mCandidateMap = null;
						aVisited.put(aTopNode, IS_TYPE);

						long aTopId = getClassId(aDictionary, (NamedClass) aTopNode.getElement());
						// In non-direct mode top is emitted only if the individual occurs in the
						// active graph, with one row per context when the context is a variable.
						Stream<long[]> aTypes = !isSetContext
						                        ? (occursInActiveGraph(mIndividual)
						                           ? Stream.of(new long[]{mIndividual.getIndex(), aTopId})
						                           : Stream.empty())
						                        : getContextRows(mIndividual, aTopId);
						if (aTopNode.getElements().size() > 1) {
							// Check for equivalent class mappings if any
							aTypes = aTypes.flatMap(theSoln -> expandUnderEquivalences(aTopNode, mIndividual.getIndex(),
							                                                           theSoln.length > 2 ? theSoln[2] : 0L));
						}
						mInstanceTypes = CloseableIterator.toCloseable(aTypes);
					}
				}

				@Override
				public void close() throws RuntimeException {
					mInstanceTypes.close();
					markReleased(this);
				}

				@Override
				protected long[] computeNext() {
					//If next type node has no more pending types then move forward to the next one
					while (!mInstanceTypes.hasNext()) {
						mInstanceTypes.close();
						/**
						 * If there is no more work to do, do not compute any additional inferences.
						 */
						final HierarchyNode<NamedClass> aNext = aToDo.poll();
						if (aNext == null) {
							return endOfData();
						}
						List<Long> aTypeGraphs = aVisited.get(aNext);

						/**
						 * If the current node has already been visited, skip it.
						 * The check is necessary since nodes can be reached by multiple paths.
						 */
						if (aTypeGraphs != null) {
							continue;
						}

						/**
						 * If we're generating direct types and the types of each super have not all been visited, then add it back
						 * to the todo list after adding all of its parents.
						 */
						if (mDirect) {
							boolean aAllParentsVisited = true;
							for (HierarchyNode<NamedClass> aSuper : aNext.getSupers()) {
								if (!aVisited.containsKey(aSuper)) {
									aAllParentsVisited = false;
									aToDo.add(aSuper);
								}
							}

							if (!aAllParentsVisited) {
								aToDo.add(aNext);
								continue;
							}
						}

						/**
						 * Determine if a solution involving the type of the current node is available in the queried dataset.  If so,
						 * then add the implied type to the inferences.
						 */
						final NamedClass aCandidate = (NamedClass) aNext.getElement();
						final Constant aTypeConstant = getClassConstant(aDictionary, aCandidate);

						try (SolutionIterator<? extends Solution> aSolutions = getTypeSolutions(aReader, mIndividual, aTypeConstant)) {
							if (!aSolutions.hasNext()) {
								// With a context variable, one entry is added per solution, so a
								// graph appearing in several solutions is listed more than once.
								aTypeGraphs = IS_NOT_TYPE;
							}
							else {
								if (!isSetContext) {
									aTypeGraphs = IS_TYPE;
								}
								else {
									aTypeGraphs = Lists.newArrayList();
									while (aSolutions.hasNext()) {
										aTypeGraphs.add(aSolutions.next().get(mContext.getName()));
									}
								}
							}
						}
						aVisited.put(aNext, aTypeGraphs);

						/**
						 * The current type is not asserted in the queried data set.  If we're computing non-direct types, skip
						 * to the next candidate.  Otherwise, this type is not directly below a bound type since subclasses will
						 * be skipped in this case.  Therefore, the parent's need to be checked against the currently visited list
						 * to determine if the current candidate should be added to the list of direct types.
						 */
						if (aTypeGraphs.isEmpty()) {
							mInstanceTypes = CloseableIterator.empty();
							//In a direct case must check to see if any constraints with parent of non-direct type should create new direct type
							if (mDirect) {
								// In direct mode a non-type still matters: it removes itself from
								// each parent's candidate set, and a parent whose set becomes
								// empty is emitted as a direct type.
								mInstanceTypes = getDirectTypes(aNext, IS_NOT_TYPE);
							}
							continue;
						}

						//If not computing only direct types then expand current node
						if (!mDirect) {
							Stream<long[]> aTypes = isSetContext
							                        ? aTypeGraphs.stream().map(cxt -> new long[]{
								mIndividual.getIndex(), aTypeConstant.getIndex(), cxt
							})
							                        : Stream.of(new long[]{
								                        mIndividual.getIndex(), aTypeConstant.getIndex()
							                        });
							// Check for equivalent class mappings if any
							if (aNext.getElements().size() > 1) {
								aTypes = aTypes.flatMap(theSoln -> expandUnderEquivalences(aNext, theSoln[0],
								                                                           theSoln.length > 2 ? theSoln[2] : 0L));
							}
							mInstanceTypes = CloseableIterator.toCloseable(aTypes);
						}
						//If computing only direct types then query for them given current node
						else {
							// Nodes for which isAboveBottom holds register no candidates;
							// getDirectTypes emits them directly at line 642.
							if (!aNext.isAboveBottom()) {
								aNext.getSubs().forEach(theSub -> mCandidateMap.put(aNext, theSub));
							}
							mInstanceTypes = getDirectTypes(aNext, aTypeGraphs);
						}

						/**
						 * Add any child classes that have not already been visited to the todo list.
						 */
						FluentIterable.from(aNext.getSubs()).filter(theSub -> !aVisited.containsKey(theSub)).forEach(aToDo::add);
					}
					return mInstanceTypes.next();
				}

				/**
				 * Compute the direct types offered by the candidate node.  Must filter the candidates by checking the set of non-directly typed parents of
				 * candidate and only adding types with a parent who has passed the direct requirements as being a direct type
				 * @param theNode the node
				 * @param theTypeGraphs the type graphs of the node
				 */
				private CloseableIterator<long[]> getDirectTypes(HierarchyNode<NamedClass> theNode, List<Long> theTypeGraphs) {
					// Worked example without a context variable: top's candidates are {A, B}, and
					// the individual is a B but not an A. Visiting A (not a type) removes A from
					// top's set. Visiting B (a type) leaves B in top's set, so top never becomes
					// direct. If B's only child C is then found not to be a type, C is removed
					// from B's set, which empties it, and B is emitted as direct.
					List<HierarchyNode<NamedClass>> aDirectTypes = null;

					boolean isType = !theTypeGraphs.isEmpty();

					//Purpose of mCandidateMap is to track candidates and to cover some aspects of the usual purpose of the
					// aVisited map. Items are added as subs of a node only when we really know that they are types.
					// So, when we update aVisited as known non-types we want to update the mCandidateMap that
					// a candidate should be removed as a candidate of one of its parents.
					// This way all that is left pointing to a node are its direct type parents and when
					// all of the parents have been determined to be non-types of the candidate, then we have the type is direct.

					for (HierarchyNode<NamedClass> aSuper : theNode.getSupers()) {
						Collection<HierarchyNode<NamedClass>> aSubs = mCandidateMap.get(aSuper);
						if (isType) {
							//Only treat parents that have not themselves been the target of a direct type expansion
							// as a constraint to enable a direct type here
							boolean isParentNotDirectType = true;
							//Now need to check if the parent is a not-type of the candidate just as we check if it is a type
							// to see if the candidate is a direct type.
							if (isSetContext) {
								// With a context variable, the node's graphs are removed in place
								// from the parent's stored list, so any later read of that parent
								// sees the reduced list. A parent typed in {g1, g2} whose child is
								// typed only in {g1} keeps {g2}. The child then drops out of its
								// candidates, and once they are empty the parent is emitted for g2
								// only.
								List<Long> aSuperTypeGraphs = aVisited.get(aSuper);
								aSuperTypeGraphs.removeAll(theTypeGraphs);
								isParentNotDirectType = aSuperTypeGraphs.isEmpty();
							}

							if (isParentNotDirectType) {
								continue;
							}
						}

						aSubs.remove(theNode);
						//All single constraints on parent types have been handled so curr type is a direct type
						if (aSubs.isEmpty()) {
							aDirectTypes = addToList(aDirectTypes, aSuper);
						}
					}
					// If at least one constraint on this node and it is above bottom then the curr type is also a direct type
					if (isType && theNode.isAboveBottom()) {
						aDirectTypes = addToList(aDirectTypes, theNode);
					}
					// This emits one row per direct node, per stored graph, per equivalent class
					// in the node. A node stored with IS_TYPE yields two-element rows because its
					// only entry is 0.
					return aDirectTypes == null ? CloseableIterator.empty() :
					       CloseableIterator.toCloseable(aDirectTypes.stream()
					                                                 .flatMap(theDirect -> aVisited.get(theDirect).stream()
					                                                                               .map(theCxt -> Pair.create(theDirect, theCxt)))
					                                                 .flatMap(thePair -> expandUnderEquivalences(thePair.first, mIndividual.getIndex(),
					                                                                                             isSetContext ? thePair.second : 0L)).iterator());
				}

				private <T> List<T> addToList(List<T> theList, T theElem) {
					if (theList == null) {
						theList = Lists.newArrayList();
					}
					theList.add(theElem);
					return theList;
				}

				Stream<long[]> expandUnderEquivalences(HierarchyNode<NamedClass> theNode, long theIndividual, long theContext) {
					// A context of 0 means no context: the row is [individual, class]; otherwise
					// it is [individual, class, context].
					return theNode.getElements().stream().map(theType -> theContext == 0L
					                                                     ? new long[]{theIndividual, getClassId(aDictionary, theType)}
					                                                     : new long[]{theIndividual, getClassId(aDictionary, theType), theContext});
				}
			});
		}

		private boolean occursInActiveGraph(Constant theIndividual) {
			if (mOccursInActiveGraph) {
				return true;
			}
			// skipTo lands on the first count whose id is at least the individual's; only an exact
			// id match means it occurs in the active graph.
			try (SkippingIterator<UnaryCount> aNodes = IndexUtils.nodesInContexts(mExecutionContext.getReader(), getActiveGraph())) {
				UnaryCount aResult = aNodes.skipTo(UnaryCounts.create(theIndividual.getIndex(), 0L));
				return aResult != null && aResult.getX() == theIndividual.getIndex();
			}
		}
	}

	private class UnboundIndividualUnboundTypeReasoner implements TypeReasoner {

		@Override
		public Stream<long[]> getTypeInferences() {
			final LongPredicate aFilter = IndexUtils.getIRIFilter(getMappings(), mNonIndividuals);
			// The individuals come from the active graph, so the occurrence check in
			// BoundIndividualTypeReasoner is skipped.
			final boolean OCCUR_IN_ACTIVE_GRAPH = true;
			final SkippingIterator<UnaryCount> aIndividuals = getAllIndividuals(getActiveGraph());
			return Streams.stream(aIndividuals).map(UnaryCount::getX).filter(aFilter::test)
			              .flatMap(theIndividual -> {
				              final TypeReasoner aOracle = new BoundIndividualTypeReasoner(getIndividualConstant(getMappings(), theIndividual), OCCUR_IN_ACTIVE_GRAPH);
				              return aOracle.getTypeInferences();
			              })
			              .onClose(aIndividuals::close);
		}
	}

	private Stream<long[]> getContextRows(final QueryTerm theIndividual, final long theType) {
		final SkippingLongIterator aContexts = getAllContexts(theIndividual);
		return Streams.stream(LongIterators.toIterator(aContexts, c -> new long[]{theIndividual.getIndex(), theType, c}))
		              .onClose(aContexts::close);
	}

	private SkippingLongIterator getAllContexts(QueryTerm theIndividual) {
		return IndexUtils.contextsForNode(mExecutionContext.getReader(), theIndividual.getIndex(), getContexts());
	}

	private long[] getActiveGraph() {
		return PlanUtil.getActiveGraph(mActiveGraph.getScope(), mContext, CachedActiveGraph.of(mActiveGraph.getQueryDataset()), mExecutionContext.getMappings());
	}

	private SkippingIterator<UnaryCount> getAllIndividuals(long[] theActiveGraph) {
		final LongPredicate aFilter = IndexUtils.getIRIFilter(mExecutionContext.getMappings(), mNonIndividuals);
		return IndexUtils.nodes(mExecutionContext.getReader(), theActiveGraph, aFilter, null);
	}

	private long[] getContexts() {
		final QueryDataset aDataset = mActiveGraph.getQueryDataset();
		return aDataset.getTranslator().translate(aDataset, mActiveGraph.getScope(), mExecutionContext.getMappings());
	}

	private class UnboundIndividualBoundTypeReasoner implements TypeReasoner {

		private final Constant mType;

		private final Variable mIndividual;

		UnboundIndividualBoundTypeReasoner(final Variable theIndividual,
		                                   final Constant theType) {
			mType = theType;
			mIndividual = theIndividual;
		}

		@Override
		public Stream<long[]> getTypeInferences() {
			final MappingDictionary aDictionary = getMappings();
			final SolutionIterator<? extends Solution> aSolutions = getTypeSolutions(getReader(), mIndividual, mType);

			if (mDirect) {
				// In direct mode every individual found is rechecked by a
				// BoundIndividualBoundTypeReasoner. That costs one scan per individual plus one
				// per subclass.
				return Streams.stream(aSolutions).map(theSolution -> getIndividualConstant(aDictionary, theSolution.get(mIndividual.getName())))
				              .flatMap(theIndividual -> new BoundIndividualBoundTypeReasoner(theIndividual, mType).getTypeInferences())
				              .onClose(aSolutions::close);
			}
			else {
				return Streams.stream(aSolutions)
				              .map(theSolution -> new long[]{theSolution.get(mIndividual.getName()), mType.getIndex()})
				              .onClose(aSolutions::close);
			}
		}
	}

	private class BoundIndividualBoundTypeReasoner implements TypeReasoner {

		private final Constant mType;

		private final Constant mIndividual;

		BoundIndividualBoundTypeReasoner(final Constant theIndividual,
		                                 final Constant theType) {
			mType = theType;
			mIndividual = theIndividual;
		}

		@Override
		public Stream<long[]> getTypeInferences() {

			final IndexReader aReader = getReader();
			boolean aHasSolutions;

			// Starting from an empty iterator means the catch block can always close it, even if
			// getTypeSolutions itself threw.
			SolutionIterator<? extends Solution> aSolutions = SolutionIterator.empty();
			boolean isSetContext = mContext != null && mContext.isVariable();

			try {
				aSolutions = getTypeSolutions(aReader, mIndividual, mType);
				aHasSolutions = aSolutions.hasNext();
			}
			catch (Throwable t) {
				aSolutions.close();
				throw t;
			}

			// In direct mode the assertion counts only if no immediate subclass also has the
			// individual as an instance.
			if (aHasSolutions && (!mDirect || isDirectType())) {
				if (!isSetContext) {
					// Without a context variable a single row is enough, so the scan is closed at
					// once.
					aSolutions.close();
					return Stream.of(new long[]{mIndividual.getIndex(), mType.getIndex()});
				}
				else {
					return Streams.stream(aSolutions)
					              .map(theSolution -> new long[]{mIndividual.getIndex(), mType.getIndex(),
					                                             theSolution.get(mContext.getName())})
					              .onClose(aSolutions::close);
				}
			}
			else {
				aSolutions.close();
				return Stream.empty();
			}
		}

		/**
		 * Determine if the specified instance of the given type has already been asserted in a sub class of the given type.  Used to determine if the given
		 * instantiation is a direct instantiation.
		 */
		private boolean isDirectType() {
			// for each subclass c in S, if c and individual is the subject of type assertion in database, then not direct
			final HierarchyNode<NamedClass> aTypeNode = getClassNode(mType);
			// Only the immediate sub nodes are checked, using one representative class per node.
			// Each check is a separate scan.
			return aTypeNode.getSubs().stream().map(HierarchyNode::getElement)
			                .noneMatch(theSubClass -> isInstanceOf(getClassConstant(getMappings(), theSubClass), mIndividual, getReader()));
		}
	}

	private interface TypeReasoner {

		Stream<long[]> getTypeInferences();
	}
}
