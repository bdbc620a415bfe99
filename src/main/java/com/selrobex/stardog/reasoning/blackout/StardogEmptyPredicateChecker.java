package com.selrobex.stardog.reasoning.blackout;

import com.carrotsearch.hppc.LongArrayList;
import com.clarkparsia.blackout.EmptyPredicateChecker;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.NamedProperty;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.stardog.index.BinaryCount;
import com.selrobex.stardog.index.BinaryCounts;
import com.selrobex.stardog.index.ID;
import com.selrobex.stardog.index.IndexException;
import com.selrobex.stardog.index.IndexReader;
import com.selrobex.stardog.index.IndexUtils;
import com.selrobex.stardog.index.MutableBinaryCount;
import com.selrobex.stardog.index.MutableUnaryCount;
import com.selrobex.stardog.index.UnaryCount;
import com.selrobex.stardog.index.UnaryCounts;
import com.selrobex.stardog.index.dictionary.MappingDictionary;
import com.google.common.base.Predicate;
import com.google.common.collect.Maps;
import com.stardog.stark.Values;
import com.stardog.stark.vocabs.RDF;

import java.util.Arrays;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * An {@code EmptyPredicateChecker} implementation that works with an index. This implementation is configured with a
 * single index, and the notion of emptiness is relative to that specific index.
 * </p>
 * <p>
 * The key piece of this class is really the {@code computeEmptyPredicatesMap(...)} method which is called at
 * construction time. At that time, a few simple queries are sent to the index to figure out which predicates are empty.
 * We cache this information in a {@link Map}, so that later calls to {@code isEmpty()} don't need to go back to the
 * index.
 * </p>
 *
 */
public final class StardogEmptyPredicateChecker implements EmptyPredicateChecker {

	private static final Logger LOGGER = LoggerFactory.getLogger(StardogEmptyPredicateChecker.class);

	/**
	 * A class or property seen in this many graphs or more is not tracked and always counts as
	 * non-empty.
	 */
	private static final int NAMED_GRAPH_LIMIT = 100;

	/**
	 * A {@code Map} that contains, for every possibly empty class or property, a predicate that returns true if the
	 * class or property is empty in a given graph. Classes and properties that are <i>not</i> empty are not present in
	 * this map.
	 */
	private final Map<String, Predicate<long[]>> mEmptyPredicatesMap;
	/**
	 * The active graphs that are used to query to determine empty. This is initially set to {@link ID#ALL_GRAPHS}, but can
	 * be changed via a call to {@link #getView(long[])} in order to simulate a specific graph configuration.
	 */
	private final long[] mActiveGraphs;

	/**
	 * <p>
	 * Creates a new {@code StardogEmptyPredicateChecker}, using the provided {@link IndexReader} and
	 * {@link KnowledgeBase}.
	 * </p>
	 * <p>
	 * Note, this does a lot of processing and querying at instantiation time, so you only want to call this once per
	 * instance of {@code StardogEmptyPredicateChecker}. Instances should be cached for further re-use.
	 * </p>
	 * 
	 * @param theConnection the index connection
	 * @param theKnowledgeBase the knowledge base
	 * @throws IndexException if there is an error using the index
	 */
	public StardogEmptyPredicateChecker(final IndexReader theConnection, final KnowledgeBase theKnowledgeBase)
			throws IndexException {
		mEmptyPredicatesMap = computeEmptyPredicatesMap(theConnection, theKnowledgeBase);
		// With the default wildcard graphs, graph-list checkers return false, so only always-empty
		// entries report empty.
		mActiveGraphs = ID.ALL_GRAPHS;
	}

	/**
	 * <p>
	 * Private constructor that constructs a view of a parent checker. This allows returning multiple views on a parent,
	 * with alternate values for {@code mActiveGraphs}, but without processing the index again.
	 * </p>
	 * 
	 * @param theEmptyPredsMap the predicate map to share across the view and this instance
	 * @param theActiveGraphs the active graphs to use in the view
	 */
	private StardogEmptyPredicateChecker(final Map<String, Predicate<long[]>> theEmptyPredsMap,
			final long[] theActiveGraphs) {
		mEmptyPredicatesMap = theEmptyPredsMap;
		mActiveGraphs = theActiveGraphs;
	}

	/**
	 * <p>
	 * Returns the count of entities that are possibly empty.
	 * </p>
	 * 
	 * @return the count of entities that are possibly empty
	 */
	public int getEmptyPredicatesCount() {
		return mEmptyPredicatesMap.size();
	}

	/**
	 * <p>
	 * Creates a new {@code StardogEmptyPredicateChecker} modeled after this instance, but parameterized around the
	 * actives graphs provided. This will make it so queries to {@link #isEmpty(String)} are executed with the
	 * designated graph configuration.
	 * </p>
	 * <p>
	 * Note that the heavy-weight computations performed at construction time are <b>not</b> executed by this method, so
	 * this is quite cheap to call.
	 * </p>
	 * 
	 * @param theContexts the contexts of the returned view
	 * @return a {@link StardogEmptyPredicateChecker} with the provided active graphs
	 */
	public StardogEmptyPredicateChecker getView(final long[] theContexts) {
		// The view shares the same map instance, so the map must not change after construction.
		return new StardogEmptyPredicateChecker(mEmptyPredicatesMap, theContexts);
	}

	@Override
	public boolean isEmpty(final String theEntity) {
		final Predicate<long[]> aEmptyChecker = mEmptyPredicatesMap.get(theEntity);
		// No entry means non-empty or untracked.
		return aEmptyChecker != null && aEmptyChecker.apply(mActiveGraphs);
	}

	/**
	 * <p>
	 * Returns an {@code Map} containing all entities in the provided {@link KnowledgeBase} that are empty
	 * according to the provided {@link IndexReader}. We also return some additional extensional information to make
	 * {@code isEmpty(...)} calls as fast as we can.
	 * </p>
	 * 
	 * @param theConnection the {@link IndexReader} to query against
	 * @param theKnowledgeBase the knowledge base
	 * @return a {@link Map} containing empty entities, and additional information to help run {@code isEmpty(...)}
	 *         calls quickly
	 * @throws IndexException if there is an error using the index
	 */
	private static Map<String, Predicate<long[]>> computeEmptyPredicatesMap(final IndexReader theConnection, final KnowledgeBase theKnowledgeBase)
			throws IndexException {

		final Map<String, Predicate<long[]>> aResult = Maps.newHashMap();

		long s = System.currentTimeMillis();
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Compute Empty Predicates");
		}

		// Classes must be computed before properties, because the property pass resolves name
		// clashes against class entries already in the map.
		computeEmptyClasses(theConnection, theKnowledgeBase.getClasses(), aResult);

		computeEmptyProperties(theConnection, theKnowledgeBase, theKnowledgeBase.getObjectProperties(), aResult);

		computeEmptyProperties(theConnection, theKnowledgeBase, theKnowledgeBase.getDataProperties(), aResult);

		long e = System.currentTimeMillis();

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Computing empty predicates complete in {} ms", (e - s));
		}

		return aResult;
	}

	/**
	 * <p>
	 * Analyze the index and compute which, if any, of the provided classes are empty.
	 * </p>
	 * 
	 * @param theReader the index to query
	 * @param theClasses the classes to analyze
	 * @param theEmptyPredicates the map to add empty entities to
	 * @throws IndexException if there is an error using the index
	 */
	private static void computeEmptyClasses(final IndexReader theReader, final Iterable<NamedClass> theClasses,
			final Map<String, Predicate<long[]>> theEmptyPredicates) throws IndexException {

		final MappingDictionary aDict = theReader.getMappings();

		final LongArrayList aNonEmptyGraphs = new LongArrayList();

		final long rdfTypeIndex = aDict.getID(RDF.TYPE);

		// all classes can be queried reused object
		MutableBinaryCount aSkipTarget = BinaryCounts.mutable(rdfTypeIndex, 0, 0);

		try (final SkippingIterator<BinaryCount> itClasses = IndexUtils.types(theReader, ID.ALL_GRAPHS)) {
			for (final NamedClass c : theClasses) {
				final String aName = c.getName();

				final long aID = aDict.getID(Values.iri(aName));

				// The list and the iterator are shared across classes and must be cleared and
				// rewound for each one.
				aNonEmptyGraphs.clear();

				itClasses.reset();

				BinaryCount aCount;

				/* This will skip to all entries with the specified class. Counts with the same class appear next to each other,
				 * so all returned results come from the Y range specified at skip time.
				 */
				aSkipTarget.setY(aID);

				aCount = itClasses.skipTo(aSkipTarget);

				/* iterate until there are no more values or we've matched the requested class name */
				while (aCount != null && aCount.getY() == aID) {
					/* too many contexts to track. this class can only be run against all graphs */
					if (aNonEmptyGraphs.size() >= NAMED_GRAPH_LIMIT) {
						// At exactly NAMED_GRAPH_LIMIT entries the checker is null and the class
						// is left out of the map.
						break;
					}

					// Each count entry adds its context. For example, a class seen in graphs 7 and
					// 3 gives [7, 3], which is later sorted to [3, 7].
					aNonEmptyGraphs.add(aCount.getContext());

					aCount = itClasses.hasNext() ? itClasses.next() : null;
				}

				/* add the check results to the result map */
				Predicate<long[]> aEmptyChecker = createEmptyChecker(aNonEmptyGraphs);
				if (aEmptyChecker != null) {
					theEmptyPredicates.put(aName, aEmptyChecker);
				}
			}
		}
	}

	/**
	 * <p>
	 * Analyze the index and compute which, if any, of the provided properties are empty.
	 * </p>
	 * 
	 * @param theReader the index to query
	 * @param theKB the knowledge base
	 * @param theProperties the set of properties to check for emptiness
	 * @param theEmptyPredicates the map to add empty entities to
	 * @throws IndexException if there is an error using the index
	 */
	private static void computeEmptyProperties(final IndexReader theReader, final KnowledgeBase theKB,
			final Iterable<? extends NamedProperty> theProperties, final Map<String, Predicate<long[]>> theEmptyPredicates)
			throws IndexException {

		final MappingDictionary aDict = theReader.getMappings();

		final LongArrayList aNonEmptyGraphs = new LongArrayList();

		// all properties can be queried reused object
		MutableUnaryCount aSkipTarget = UnaryCounts.mutable(0, 0);

		try (final SkippingIterator<UnaryCount> itClasses = IndexUtils.predicates(theReader, ID.ALL_GRAPHS)) {
			for (final NamedProperty p : theProperties) {
				final String aName = p.getName();

				final long aID = aDict.getID(Values.iri(aName));

				aNonEmptyGraphs.clear();

				itClasses.reset();

				UnaryCount aCount;

				/* This will skip to all entries with the specified predicate. Counts with the same predicate appear next to each other,
				 * so all returned results come from the X range specified at skip time.
				 */

				aSkipTarget.setX(aID);

				aCount = itClasses.skipTo(aSkipTarget);

				/* iterate until there are no more values or we've matched the requested predicate name */
				while (aCount != null && aCount.getX() == aID) {
					/* too many contexts to track. this property can only be run against all graphs */
					if (aNonEmptyGraphs.size() >= NAMED_GRAPH_LIMIT) {
						break;
					}

					aNonEmptyGraphs.add(aCount.getContext());

					aCount = itClasses.hasNext() ? itClasses.next() : null;
				}

				Predicate<long[]> aEmptyChecker = createEmptyChecker(aNonEmptyGraphs);
				if (aEmptyChecker == null) {
					// not tracked; drop any entry recorded earlier under the same name
					theEmptyPredicates.remove(aName);

					continue;
				}

				/* add the check results to the result map */
				Predicate<long[]> aPreviousChecker = theEmptyPredicates.put(aName, aEmptyChecker);
				/* an entry with the same name already exists; keep it only if both are always empty */
				if(aPreviousChecker != null) {
					// The instances are compared by reference. A clash is kept only when both
					// entries are ALWAYS_EMPTY, and otherwise the name counts as non-empty.
					if(aEmptyChecker == ALWAYS_EMPTY && aPreviousChecker == ALWAYS_EMPTY) {
						continue;
					}
					theEmptyPredicates.remove(p.getName());
				}
				else {
					//if there is a class with the same name, we may need to hide it
					if(theKB.contains(TermFactory.namedClass(aName))) {
						theEmptyPredicates.remove(p.getName());
					}
				}
			}
		}
	}

	/**
	 * <p>
	 * Creates a new {@link Predicate} from the provided set of graphs where the property or class exists.
	 * </p>
	 * 
	 * @param aNonEmptyGraphs the non-empty graphs
	 * @return a predicate instance
	 */
	private static final Predicate<long[]> createEmptyChecker(final LongArrayList aNonEmptyGraphs) {
		final int aNonEmptyGraphCount = aNonEmptyGraphs.size();

		// A null return means untracked, and callers leave the entity out of the map.
		if (aNonEmptyGraphCount >= NAMED_GRAPH_LIMIT) {
			return null;
		}
		// Zero graphs gives the shared ALWAYS_EMPTY instance, which the property pass compares by
		// reference.
		return aNonEmptyGraphCount == (0) ? ALWAYS_EMPTY : notEmptyInGraphs(aNonEmptyGraphs);
	}

	/**
	 * <p>
	 * Creates a new {@link Predicate} from the provided set of graphs where the property or class is NOT empty.
	 * </p>
	 * 
	 * @param theNotEmptyGraphs the non-empty graphs
	 * @return a predicate instance
	 */
	private static final Predicate<long[]> notEmptyInGraphs(final LongArrayList theNotEmptyGraphs) {
		final long[] graphs = theNotEmptyGraphs.toArray();

		// binarySearch needs a sorted array. The copy is sorted, so the list can be reused
		// afterwards.
		Arrays.sort(graphs); /* sort to allow binary lookup in the test */

		return new Predicate<long[]>() {

			@Override
			public boolean apply(final long[] theActiveGraphs) {

				// A wildcard covers the graphs where the entity occurs, so it is never empty
				// there.
				if (ID.isWildcard(theActiveGraphs)) {
					return false;
				}

				boolean notEmpty = false;

				for (final long aGraph : theActiveGraphs) {
					// Empty only if no active graph is in the list. With [3, 7], active {5} gives
					// empty and {5, 7} gives non-empty. An empty active array gives empty.
					notEmpty |= Arrays.binarySearch(graphs, aGraph) >= 0;
				}

				return !notEmpty;
			}

			@Override
			public String toString() {
				return "notEmptyInGraphs" + Arrays.toString(graphs);
			}
		};
	}

	/**
	 * <p>
	 * Creates a new {@link Predicate} from the provided set of graphs where the property or class IS empty.
	 * </p>
	 * 
	 * @param theEmptyGraphs the empty graphs
	 * @return a predicate instance
	 */
	private static final Predicate<long[]> emptyInGraphs(final long[] theEmptyGraphs) {
		// theEmptyGraphs must be sorted for binarySearch. The entity is empty only if every active
		// graph is listed, and an empty active array gives true.
		return new Predicate<long[]>() {

			@Override
			public boolean apply(final long[] theActiveGraphs) {

				if (ID.isWildcard(theActiveGraphs)) {
					return false;
				}

				boolean isEmpty = true;

				for (final long aGraph : theActiveGraphs) {
					isEmpty &= Arrays.binarySearch(theEmptyGraphs, aGraph) >= 0;
				}

				return isEmpty;
			}

			@Override
			public String toString() {
				return "emptyInGraphs" + Arrays.toString(theEmptyGraphs);
			}
		};
	}

	/**
	 * An {@link Predicate} that always returns {@code true}. During computation this object is used for pointer
	 * comparisons, so it must be a single shared instance.
	 */
	private static final Predicate<long[]> ALWAYS_EMPTY = new Predicate<long[]>() {

		@Override
		public boolean apply(final long[] theActiveGraphs) {
			// This is true for any graphs, including the wildcard.
			return true;
		}

		@Override
		public String toString() {
			return "alwaysEmpty";
		}
	};
}
