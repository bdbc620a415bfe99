/*
 * Answers DataSourceOracle emptiness checks for classes and properties from a map of context ID to
 * the predicate URIs known to be empty in that context. The map is supplied through
 * setEmptyPredicates. isEmpty checks a term's URI against every context in the map. getOracleView
 * builds a new oracle on the same reader whose map is restricted to the chosen contexts.
 */
package com.clarkparsia.stardog.reasoning.blackout;

import com.clarkparsia.owl.api.model.expression.AtomicClass;
import com.clarkparsia.owl.api.model.expression.DataProperty;
import com.clarkparsia.owl.api.model.expression.Expression;
import com.clarkparsia.owl.api.model.expression.ObjectProperty;
import com.clarkparsia.blackout.DataSourceOracle;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.google.common.base.Predicate;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openrdf.model.URI;
import org.openrdf.model.ValueFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StardogStatisticsOracle extends DataSourceOracle {

	private static final Logger LOG = LoggerFactory.getLogger(StardogStatisticsOracle.class);

	private static final ValueFactory VALUE_FACTORY = StardogValueFactory.instance();

	private final IndexReader reader;

	/**
	 * Starts empty; with no contexts, isEmpty returns true for any term whose name converts to a
	 * URI.
	 */
	private Map<Long, Set<URI>> emptyPredicates = Maps.newHashMap();

	public StardogStatisticsOracle(IndexReader reader) {
        this.reader = reader;
    }

	public void setEmptyPredicates(Map<Long, Set<URI>> emptyPreds) {
		emptyPredicates = emptyPreds;
	}

	@Override
	public boolean isEmpty(final Expression theTerm) {
		try {
			// The name is taken from an AtomicClass or ObjectProperty; any other expression is
			// cast to DataProperty. Any exception, such as a failed cast or URI creation, makes
			// the result false.
			URI aURI = VALUE_FACTORY.createURI(theTerm instanceof AtomicClass ? ((AtomicClass) theTerm).getName()
			                                   : theTerm instanceof ObjectProperty ? ((ObjectProperty) theTerm).getName()
			                                   : ((DataProperty) theTerm).getName());
			final Set<URI> aPreds = Sets.newHashSet();

			// Empty only if every context with a non-null set lists the URI: with {1:{p}, 2:{q}},
			// p is not empty because context 2 lacks it.
			for(Long aCID : emptyPredicates.keySet()) {
				final Set<URI> curSet = emptyPredicates.get(aCID);

				if (curSet == null) {
					continue;
				}

				if (!curSet.contains(aURI)) {
					return false;
				}
			}

			return true;

		} catch (Exception e) {
			// ignore
			return false;
		}
    }

	/**
	 * Return a view of only the given contexts
	 *
	 * @param theCIDs the context IDs which must be included
	 * @return a view of those contexts only
	 */
	public StardogStatisticsOracle getOracleView(final List<Long> theCIDs) {
		Map<Long, Set<URI>> aFiltered = null;

		// the context IDs -2 and 0 keep all contexts unfiltered
		if (theCIDs.contains(-2L) || theCIDs.contains(0L)) {
			// The view shares this map instance rather than copying it.
			aFiltered = emptyPredicates;
		}
		else {
			// Maps.filterKeys returns a live view, so later changes to the backing map show
			// through in the view.
			aFiltered = Maps.filterKeys(emptyPredicates, new Predicate<Long>() {
				@Override
				public boolean apply(final Long theID) {
					return theCIDs.contains(theID);
				}
			});
		}

		StardogStatisticsOracle aView = new StardogStatisticsOracle(reader);
		aView.setEmptyPredicates(aFiltered);
		return aView;
	}
}
