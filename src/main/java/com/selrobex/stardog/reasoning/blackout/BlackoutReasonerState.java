/*
 * Holds what is needed to answer Blackout queries against one TBox: the TBox knowledge base, its
 * clausification, a consistency result, an empty-predicate checker, a set of non-individual ids
 * and a bidirectional id-to-IRI vocabulary map. It also caches ABox knowledge bases keyed by the
 * set of graph ids they were drawn from. getABox builds each ABox on first request and reuses it
 * afterwards. Each instance gets a random UUID at construction.
 */
package com.selrobex.stardog.reasoning.blackout;

import com.carrotsearch.hppc.LongSet;
import com.clarkparsia.blackout.ClausificationResult;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.kb.PelletReasoningOptions;
import com.selrobex.stardog.index.IndexException;
import com.selrobex.stardog.index.IndexReader;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.primitives.Longs;
import com.stardog.stark.IRI;

import java.util.Map;
import java.util.UUID;

/**
 * <p>Manages state needed to evaluate a Blackout query, including the transformed TBox and blackout clausification
 * of the TBox</p>
 */
public final class BlackoutReasonerState {
	/**
	 * The ID is random per instance, so two states built from the same inputs still have different
	 * IDs.
	 */
	private final UUID mID = UUID.randomUUID();
	private final KnowledgeBase mKB;
	private final LongSet mNonIndividuals;
	private final StardogEmptyPredicateChecker mEmptyPredicateChecker;
	private final ConsistencyResult mConsistencyResult;
	private final ClausificationResult mClausificationResult;
	/**
	 * Keys are unordered sets of graph ids, and this class only adds entries, never removes them.
	 */
	private final Map<ImmutableSet<Long>, KnowledgeBase> mABoxes;
	private final BiMap<Long, IRI> mVocabularyMappings;

	BlackoutReasonerState(final ConsistencyResult theConsistencyResult,
							final KnowledgeBase theKb,
							final ClausificationResult theResult,
							final StardogEmptyPredicateChecker theEmptyPredicateChecker,
							final LongSet theNonIndividuals,
							final BiMap<Long, IRI> theVocabularyMappings) {
		// Delegates with a null ABox, so the cache starts empty.
		this(theConsistencyResult, theKb, null, theResult, theEmptyPredicateChecker,
			  theNonIndividuals, theVocabularyMappings);
	}

	BlackoutReasonerState(final ConsistencyResult theConsistencyResult,
							final KnowledgeBase theTBox,
							final KnowledgeBase theABox,
							final ClausificationResult theResult,
							final StardogEmptyPredicateChecker theEmptyPredicateChecker,
							final LongSet theNonIndividuals,
							final BiMap<Long, IRI> theVocabularyMappings) {
		mConsistencyResult = theConsistencyResult;
		mKB = theTBox;
		mClausificationResult = theResult;
		mEmptyPredicateChecker = theEmptyPredicateChecker;
		mNonIndividuals = theNonIndividuals;
		mVocabularyMappings = theVocabularyMappings;
		mABoxes = Maps.newHashMap();

		// A supplied ABox is stored under the dataset holding only graph id 0, so getABox(reader,
		// 0L) returns it without extracting anything.
		if (theABox != null) {
			mABoxes.put(ImmutableSet.of(0L), theABox);
		}
	}

	public BiMap<Long, IRI> getVocabularyMappings() {
		return mVocabularyMappings;
	}

	ClausificationResult getClausificationResult() {
		return mClausificationResult;
	}

	KnowledgeBase getKb() {
		return mKB;
	}

	KnowledgeBase getABox(final IndexReader theReader, final long... theGraphs) throws IndexException {
		// The key ignores order and duplicates, so graphs {2, 1, 1} and {1, 2} share one entry,
		// and an empty array gives an empty-set key.
		final ImmutableSet<Long> aDataset = ImmutableSet.copyOf(Longs.asList(theGraphs));

		KnowledgeBase aABox = mABoxes.get(aDataset);

		// On a miss, the ABox is extracted from the reader for the given graphs against the TBox.
		// It takes all TBox options and then has rule reasoning turned on whatever the TBox set,
		// before being cached for later calls with the same graph set.
		if (aABox == null) {
			aABox = BlackoutReasonerUtils.extractABox(theReader, mKB, theGraphs);
			aABox.getOptions().setAll(mKB.getOptions());
			// TODO: somehow we need to ensure that reasoner options are appropriately propagated to this KB
			aABox.getOptions().set(PelletReasoningOptions.RULE_REASONING, true);

			mABoxes.put(aDataset, aABox);
		}

		return aABox;
	}

	LongSet getNonIndividuals() {
		return mNonIndividuals;
	}

	ConsistencyResult getConsistency() {
		return mConsistencyResult;
	}

	StardogEmptyPredicateChecker getEmptyPredicateChecker() {
		return mEmptyPredicateChecker;
	}

	UUID getID() {
		return mID;
	}
}
