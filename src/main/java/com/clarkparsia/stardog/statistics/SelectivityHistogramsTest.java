/*
 * Parameterized JUnit test that checks selectivity histograms built over random in-memory quad
 * indexes. Each run takes one histogram factory and one index size, and the constructor loads the
 * index, opens a connection and rebuilds the statistics before any test method runs. checkBuckets
 * asserts that each index order has at most ten buckets, and that every stored quad and its
 * prefix-restricted forms fall inside a bucket under that order's comparator.
 * checkJoinSelectivities asserts that join selectivity is non-negative for every pair of eight
 * triple patterns. after closes the connection, then the index.
 */
package com.clarkparsia.stardog.statistics;

import com.clarkparsia.stardog.TestUtil;
import com.clarkparsia.stardog.index.Index;
import com.clarkparsia.stardog.index.IndexBulkLoader;
import com.clarkparsia.stardog.index.IndexComparators;
import com.clarkparsia.stardog.index.IndexConnection;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.Quad;
import com.clarkparsia.stardog.index.QuadImpl;
import com.clarkparsia.stardog.index.TertiaryIndex;
import com.clarkparsia.stardog.index.Variable;
import com.clarkparsia.stardog.index.statistics.SelectivityStatistics;
import com.clarkparsia.stardog.utils.GenerationUtils;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.openrdf.model.impl.LiteralImpl;

/**
 * Tests for SelectivityHistograms
 *
 */
@RunWith(Parameterized.class)
public class SelectivityHistogramsTest {

	/**
	 * Upper bound on the bucket count for each index order, asserted in checkBuckets.
	 */
	private static final int MAX_NUMBER_BUCKETS = 10;
	private final Index mIndex;
	private final SelectivityHistograms mStats;
	private final IndexConnection mReader;

	@Parameterized.Parameters
	public static Collection FACTORIES() {
		// Each factory here is paired with every size below, and the two entries must stay in the
		// order the constructor takes them: factory, then size.
		Object[] aFactories = { new HashSelectivityHistograms.Factory(), new RangeSelectivityHistograms.Factory() };

		// Sizes run from 0 to 29, so the two factories give 2 × 30 = 60 runs, and the size-0 run
		// covers an empty index.
		int nLoad = 30;
		List<Object[]> aParams = Lists.newArrayList();
		for (Object o : aFactories) {
			for (int i = 0; i < nLoad; i++) {
				aParams.add(new Object[] { o, i });
			}
		}
		return aParams;
	}

	/**
	 * Statistics are rebuilt here so that each test reads buckets built over this run's data; the
	 * cast throws ClassCastException if a factory returns some other SelectivityStatistics type.
	 */
	public SelectivityHistogramsTest(SelectivityStatistics.Factory theFactory, int theSize) throws Exception {
		mIndex = load(theSize);
		mReader = mIndex.openConnection();
		mStats = (SelectivityHistograms) theFactory.create(mIndex);
		mStats.rebuild();
	}

	@After
	public void after() throws IndexException {
		// The connection is closed before the index it was opened on.
		mReader.close();
		mIndex.close();
	}

	/**
	 * Only the x, y and z positions of each generated quad reach the bulk loader.
	 */
	public Index load(int theSize) throws Exception {
		IndexBulkLoader aBuilder = TestUtil.createMemLoader();
		Iterator<Quad> aQuads = GenerationUtils.random(theSize);
		while (aQuads.hasNext()) {
			Quad n = aQuads.next();
			aBuilder.add(n.getX(), n.getY(), n.getZ());
		}
		return aBuilder.build();
	}

	@Test
	public void checkBuckets() throws Exception {
		Assert.assertTrue(mStats.getBuckets(IndexOrder.SPO).length <= MAX_NUMBER_BUCKETS);
		Assert.assertTrue(mStats.getBuckets(IndexOrder.SOP).length <= MAX_NUMBER_BUCKETS);
		Assert.assertTrue(mStats.getBuckets(IndexOrder.PSO).length <= MAX_NUMBER_BUCKETS);
		Assert.assertTrue(mStats.getBuckets(IndexOrder.POS).length <= MAX_NUMBER_BUCKETS);
		Assert.assertTrue(mStats.getBuckets(IndexOrder.OPS).length <= MAX_NUMBER_BUCKETS);
		Assert.assertTrue(mStats.getBuckets(IndexOrder.OSP).length <= MAX_NUMBER_BUCKETS);
		// The reader is closed in the finally block even when an assertion inside fails.
		IndexReader aReader = mReader.getReader();

		try {
			checkForBuckets(aReader.getTertiaryIndex(IndexOrder.SPO), IndexOrder.SPO, mStats, 
			                     IndexComparators.Quads.get(IndexOrder.SPO));
			checkForBuckets(aReader.getTertiaryIndex(IndexOrder.SOP), IndexOrder.SOP, mStats, 
			                     IndexComparators.Quads.get(IndexOrder.SOP));
			checkForBuckets(aReader.getTertiaryIndex(IndexOrder.POS), IndexOrder.POS, mStats, 
			                     IndexComparators.Quads.get(IndexOrder.POS));
			checkForBuckets(aReader.getTertiaryIndex(IndexOrder.PSO), IndexOrder.PSO, mStats, 
			                     IndexComparators.Quads.get(IndexOrder.PSO));
			checkForBuckets(aReader.getTertiaryIndex(IndexOrder.OPS), IndexOrder.OPS, mStats, 
			                     IndexComparators.Quads.get(IndexOrder.OPS));
			checkForBuckets(aReader.getTertiaryIndex(IndexOrder.OSP), IndexOrder.OSP, mStats, 
			                     IndexComparators.Quads.get(IndexOrder.OSP));			
		}
		finally {
			aReader.close();
		}
	}
	
	/**
	 * Groups an index order with the three variables of one triple pattern for the join checks.
	 */
	private class Params {
		public IndexOrder order;
		public Variable one, two, three;

		public Params(final IndexOrder theOrder, final Variable theOne, final Variable theTwo, final Variable theThree) {
			order = theOrder;
			one = theOne;
			two = theTwo;
			three = theThree;
		}
	}

	@Test 
	public void checkJoinSelectivities() throws Exception {

		// Eight patterns mixing bounded and unbounded positions across all six orders; the nested
		// loops check all 8 × 8 = 64 ordered pairs, each pattern with itself included.
		List<Params> aLists = Lists.newArrayList();
		aLists.add(new Params(IndexOrder.SPO, bounded(), bounded(), bounded()));
		aLists.add(new Params(IndexOrder.SPO, bounded(), bounded(), unbounded()));
		aLists.add(new Params(IndexOrder.SPO, bounded(), unbounded(), unbounded()));
		aLists.add(new Params(IndexOrder.POS, unbounded(), bounded(), bounded()));
		aLists.add(new Params(IndexOrder.OPS, unbounded(), unbounded(), bounded()));
		aLists.add(new Params(IndexOrder.OSP, unbounded(), unbounded(), unbounded()));
		aLists.add(new Params(IndexOrder.SOP, bounded(), unbounded(), bounded()));
		aLists.add(new Params(IndexOrder.PSO, unbounded(), bounded(), unbounded()));

		for (Params a : aLists) {
			for (Params b : aLists) {
				// Null is passed as the fourth variable on both sides of every join.
				double sel = mStats.getJoinSelectivity(a.order, a.one, a.two, a.three, null, b.order, b.one, b.two,
				                                       b.three, null);
				// Only non-negativity is asserted; the size of the estimate is not checked.
				Assert.assertTrue(sel >= 0);
			}
		}
		
	}

	private Variable bounded() {
		// Uses the three-argument Variable form, with an empty literal and 1L, unlike the
		// one-argument form in unbounded.
		return new Variable(0, new LiteralImpl(""), 1L);
	}

	private Variable unbounded() {
		return new Variable(0);
	}

	private void checkForBuckets(TertiaryIndex theReader, IndexOrder theOrder, SelectivityHistograms theStats, 
	                                 Comparator<Quad> theComparator) {

		// Every quad stored in the tertiary index for this order is checked against that same
		// order's buckets.
		for (Quad aQuad : theReader)
		{
			checkTriple(theOrder, theStats, aQuad, theComparator);

			// create permutations so that prefixes are restricted and check that the histogram contains it
			checkTriple(theOrder, theStats, new QuadImpl(aQuad.getX(), 0L, 0L), theComparator);
			// Zeroes only the third position, so with the line above, the one-position and
			// two-position prefixes of each quad are also looked up.
			checkTriple(theOrder, theStats, new QuadImpl(aQuad.getX(), aQuad.getY(), 0L), theComparator);

		}
	}

	private void checkTriple(IndexOrder theOrder, SelectivityHistograms theStats, Quad theQuad, Comparator<Quad> theComparator) {
		// The lookup must find a bucket whose range is half-open: a quad equal to start passes
		// (compare gives 0), while a quad equal to end fails the second check.
		Bucket aBucket = theStats.getBucket(theOrder, theQuad);
		Assert.assertNotNull(aBucket);
		Assert.assertTrue(theComparator.compare(aBucket.start, theQuad) <= 0);
		Assert.assertTrue(theComparator.compare(aBucket.end, theQuad) > 0);
	}
}
