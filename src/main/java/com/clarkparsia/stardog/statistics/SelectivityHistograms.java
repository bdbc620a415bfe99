/*
 * Builds and stores, for each of the six triple index orders, a histogram of buckets over
 * contiguous key ranges, and uses it to estimate how selective a join of two triple patterns is.
 * rebuild opens a reader, and build sizes the buckets for each order from its pair-count index on
 * a six-thread pool. Once every task ends, build fills each bucket's pair, single and join counts
 * on the calling thread, because getBucketStats reuses shared counter fields. Subclasses supply
 * the join counts through setJoinCardinalities. write and read persist the sizes and all six
 * arrays in one fixed order.
 */
package com.clarkparsia.stardog.statistics;

import com.clarkparsia.stardog.index.BinaryIndex;
import com.clarkparsia.stardog.index.Index;
import com.clarkparsia.stardog.index.IndexComparators;
import com.clarkparsia.stardog.index.IndexConnection;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.LongCounter;
import com.clarkparsia.stardog.index.Quad;
import com.clarkparsia.stardog.index.QuadImpl;
import com.clarkparsia.stardog.index.TertiaryIndex;
import com.clarkparsia.stardog.index.Variable;
import com.clarkparsia.stardog.index.statistics.AbstractStatistics;
import com.clarkparsia.stardog.index.statistics.SelectivityStatistics;
import com.clarkparsia.stardog.io.ByteReader;
import com.clarkparsia.stardog.io.ByteWriter;
import com.clarkparsia.stardog.io.Persistable;
import com.clarkparsia.stardog.util.ArrayUtil;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.math.stat.StatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Selectivity histograms
 * </p>
 */
public abstract class SelectivityHistograms extends AbstractStatistics implements Persistable, SelectivityStatistics {

	private static final Logger LOGGER = LoggerFactory.getLogger(SelectivityHistograms.class);

	/**
	 * Returned by getBucket when no bucket covers a quad, so it is one shared instance; the
	 * private getBucket copies its result before normalizing so this and the stored buckets keep
	 * their counts.
	 */
	private static final Bucket EMPTY_BUCKET = new Bucket(Quad.MIN, Quad.MAX);

	protected static final int DEFAULT_NUMBER_BUCKETS = 1000;

	/**
	 * maximum number of buckets per index order
	 */
	private int mMaxBuckets;

	/**
	 * Keyed only by the six triple orders, filled by build or read; each array is sorted by bucket
	 * start under that order's quad comparator, which the binary search in getBucket relies on.
	 */
	private final EnumMap<IndexOrder, Bucket[]> mBuckets;

	/**
	 * total index size
	 */
	protected long mSize;

	public SelectivityHistograms(final Index theIndex) {
		this(theIndex, DEFAULT_NUMBER_BUCKETS);
	}

	public SelectivityHistograms(final Index theIndex, final int theMaximumNumberOfBuckets) {
		super(theIndex);

		mMaxBuckets = theMaximumNumberOfBuckets;
		mBuckets = Maps.newEnumMap(IndexOrder.class);
	}

	/**
	 * Builds the buckets for all six triple index orders in parallel, then computes their statistics
	 * using the given reader
	 */
	private void build(IndexReader theConn) {

		// One builder per triple order, each paired with the two-key index that shares its leading
		// positions, for example SPO with SP.
		BucketBuilderThread[] aBucketThreads = new BucketBuilderThread[6];

		mSize = theConn.size();

		aBucketThreads[0] = new BucketBuilderThread(IndexOrder.SPO, theConn.getTertiaryIndex(IndexOrder.SPO),
				theConn.getBinaryIndex(IndexOrder.SP));

		aBucketThreads[1] = new BucketBuilderThread(IndexOrder.SOP, theConn.getTertiaryIndex(IndexOrder.SOP),
				theConn.getBinaryIndex(IndexOrder.SO));

		aBucketThreads[2] = new BucketBuilderThread(IndexOrder.PSO, theConn.getTertiaryIndex(IndexOrder.PSO),
				theConn.getBinaryIndex(IndexOrder.PS));

		aBucketThreads[3] = new BucketBuilderThread(IndexOrder.POS, theConn.getTertiaryIndex(IndexOrder.POS),
				theConn.getBinaryIndex(IndexOrder.PO));

		aBucketThreads[4] = new BucketBuilderThread(IndexOrder.OPS, theConn.getTertiaryIndex(IndexOrder.OPS),
				theConn.getBinaryIndex(IndexOrder.OP));

		aBucketThreads[5] = new BucketBuilderThread(IndexOrder.OSP, theConn.getTertiaryIndex(IndexOrder.OSP),
				theConn.getBinaryIndex(IndexOrder.OS));

		// One pool thread per order, so all six bucket splits run at the same time.
		ExecutorService aExecutor = Executors.newFixedThreadPool(6);

		for (BucketBuilderThread aThread : aBucketThreads) {
			aExecutor.execute(aThread);
		}

		// shutdown accepts no more tasks, and the near-unbounded wait blocks until all six
		// builders finish, so their arrays are set before the loop below reads them.
		aExecutor.shutdown();
		LOGGER.debug("Shutting down the executor and awaiting the termination...");
		try {
			aExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
		} catch (InterruptedException e) {
			throw new RuntimeException("Interrupted while building buckets");
		}

		// Stats are computed one order after another on this thread because getBucketStats clears
		// and refills the subjects, predicates and objects fields on every call.
		for (BucketBuilderThread aThread : aBucketThreads) {
			long ts = System.currentTimeMillis();
			Bucket[] aBuckets = aThread.getBuckets();

			for (int i = 0; i < aBuckets.length; i++) {
				aBuckets[i] = getBucketStats(theConn, aBuckets[i], aThread.getTrindex(), aThread.getIndexOrder());
			}

			LOGGER.debug("Calculating stats for " + aThread.getIndexOrder() + ": " + (System.currentTimeMillis() - ts)
					+ " ms");

			mBuckets.put(aThread.getIndexOrder(), aBuckets);
		}
	}

	public void rebuild() throws IndexException {
		// Connection and reader are closed in reverse order of opening, even when building throws.
		IndexConnection aConn = getIndex().openConnection();
		try {
			IndexReader aReader = aConn.getReader();
			try {
				build(aReader);
			} finally {
				aReader.close();
			}
		} finally {
			aConn.close();
		}
	}

	/**
	 * Returns the bucket of the given order whose range contains the given quad, or an empty bucket if
	 * there is none
	 */
	public Bucket getBucket(final IndexOrder theOrder, final Quad theQuad) {
		// Null for any order that was never built or read, such as the two-key orders.
		Bucket[] aBuckets = mBuckets.get(theOrder);

		if (aBuckets != null) {
			int index = search(aBuckets, theQuad, IndexComparators.Quads.get(theOrder));

			// A negative result encodes the insertion point as -point - 1, and a quad that is not
			// a bucket start belongs to the bucket just before that point.
			if (index < 0) {
				index = -index - 2;
			}
			// With starts A, C, E and quad D, search returns -3, giving index 1 (bucket C); a quad
			// before A gives -1, so the index turns -1 and the empty bucket is returned.
			if (index >= 0) {
				return aBuckets[index];
			}
		}

		return EMPTY_BUCKET;
	}

	/**
	 * Binary search on bucket starts; on a miss it returns minus the insertion point minus one.
	 */
	private int search(final Bucket[] theArray, final Quad toFind, final Comparator<Quad> theComparator) {
		int aLow = 0;
		int aHigh = theArray.length - 1;
		int aMid = 0;

		while (aLow <= aHigh) {
			aMid = (aLow + aHigh) >>> 1;
			int aResult = theComparator.compare(theArray[aMid].start, toFind);

			if (aResult == 0) {
				return aMid;
			}

			if (aResult > 0) {
				aHigh = aMid - 1;
			}
			else {
				// Moving aMid past the probe keeps it at the insertion point when the loop ends
				// without a match.
				aLow = ++aMid;
			}
		}

		return -aMid - 1;
	}

	/**
	 * Returns the buckets set for the given index order
	 * 
	 * @param theOrder
	 *            the selectivity index order
	 * @return the buckets set for the order
	 */
	public Bucket[] getBuckets(final IndexOrder theOrder) {
		// Hands out the stored array itself, so writing to its elements changes the histogram.
		return mBuckets.get(theOrder);
	}

	/**
	 * Returns the average full cardinality of the buckets in the histogram of the given order.
	 * 
	 * @param theOrder
	 *            the type of buckets
	 * @return the average bucket size
	 * @see Bucket#fullCardinality
	 */
	public double getAvgHistogramSize(final IndexOrder theOrder) {
		// Averages the unnormalized fullCardinality of every bucket in the order.
		final Bucket[] buckets = getBuckets(theOrder);

		double[] sizes = new double[buckets.length];

		int count = 0;

		for (Bucket b : buckets){
			sizes[count++] = b.fullCardinality;
		}

		return StatUtils.mean(sizes);
	}

	public double getJoinSelectivity(IndexOrder theOrder1, final Variable theSubj1, final Variable thePred1,
			final Variable theObj1, Variable theContext1, IndexOrder theOrder2, final Variable theSubj2,
			final Variable thePred2, final Variable theObj2, Variable theContext2) {

		// Two-key and one-key orders are mapped to the triple order that begins with the same
		// positions.
		theOrder1 = transform(theOrder1);
		theOrder2 = transform(theOrder2);

		// With no triples, or no SPO histogram built or read, the join is treated as not filtering
		// anything.
		if (mSize == 0 || !mBuckets.containsKey(IndexOrder.SPO)) {
			return 1.0;
		}

		Bucket leftBucket = getBucket(theOrder1, theSubj1, thePred1, theObj1);
		Bucket rightBucket = getBucket(theOrder2, theSubj2, thePred2, theObj2);

		double left = getBucketJoinCardinality(leftBucket, theSubj1, thePred1, theObj1, theSubj2, thePred2, theObj2);
		double right = getBucketJoinCardinality(rightBucket, theSubj2, thePred2, theObj2, theSubj1, thePred1, theObj1);

		// Each side's join count is divided by its normalized bucket size and by the total triple
		// count; for example 4 / 2 / 100 = 0.02 on the left and 6 / 3 / 100 = 0.02 on the right
		// average to 0.02.
		double leftSelectivity = (left / leftBucket.fullCardinality / mSize);
		double rightSelectivity = (right / rightBucket.fullCardinality / mSize);

		return (leftSelectivity + rightSelectivity) / 2.0;
	}

	/**
	 * Maps S and SP to SPO, P and PS to PSO, O and OS to OSP, SO to SOP, PO to POS and OP to OPS;
	 * triple orders pass through unchanged.
	 */
	private IndexOrder transform(IndexOrder theOrder) {
		switch (theOrder) {
			case SP:
			case S:
				return IndexOrder.SPO;
			case SO:
				return IndexOrder.SOP;
			case PS:
			case P:
				return IndexOrder.PSO;
			case PO:
				return IndexOrder.POS;
			case OS:
			case O:
				return IndexOrder.OSP;
			case OP:
				return IndexOrder.OPS;
			default:
				return theOrder;
		}
	}

	/**
	 * For each free variable of the first pattern that equals a free variable of the second, reads
	 * the bucket's join count for that pair of positions, such as joinSO when the first subject is
	 * the second object, and keeps the largest.
	 */
	private long getBucketJoinCardinality(final Bucket theBucket, final Variable theSubject1,
			final Variable thePredicate1, final Variable theObject1, final Variable theSubject2,
			final Variable thePredicate2, final Variable theObject2) {
		// Starting at 1 means that patterns with no shared variable give 1, and the result never
		// falls below 1.
		long joinCard = 1;

		// take the largest join cardinality among the shared free variables
		if (!theSubject1.hasValue()) {
			if (!theSubject2.hasValue() && theSubject2.equals(theSubject1)) {
				joinCard = Math.max(joinCard, theBucket.joinSS);
			}
			if (!thePredicate2.hasValue() && thePredicate2.equals(theSubject1)) {
				joinCard = Math.max(joinCard, theBucket.joinSP);
			}
			if (!theObject2.hasValue() && theObject2.equals(theSubject1)) {
				joinCard = Math.max(joinCard, theBucket.joinSO);
			}

		}

		if (!thePredicate1.hasValue()) {
			if (!theSubject2.hasValue() && theSubject2.equals(thePredicate1)) {
				joinCard = Math.max(joinCard, theBucket.joinPS);
			}
			if (!thePredicate2.hasValue() && thePredicate2.equals(thePredicate1)) {
				joinCard = Math.max(joinCard, theBucket.joinPP);
			}
			if (!theObject2.hasValue() && theObject2.equals(thePredicate1)) {
				joinCard = Math.max(joinCard, theBucket.joinPO);
			}
		}

		if (!theObject1.hasValue()) {
			if (!theSubject2.hasValue() && theSubject2.equals(theObject1)) {
				joinCard = Math.max(joinCard, theBucket.joinOS);
			}
			if (!thePredicate2.hasValue() && thePredicate2.equals(theObject1)) {
				joinCard = Math.max(joinCard, theBucket.joinOP);
			}
			if (!theObject2.hasValue() && theObject2.equals(theObject1)) {
				joinCard = Math.max(joinCard, theBucket.joinOO);
			}
		}

		return joinCard;
	}

	/**
	 * Returns a copy of the matching bucket normalized according to the number of bound variables; with
	 * all three variables free, the merge of all buckets of the order is returned.
	 */
	private Bucket getBucket(IndexOrder theOrder, final Variable theFirst, final Variable theSecond,
			final Variable theThird) {

		// Bound variables are counted through hasValue; the count, from 0 to 3, picks the divisor
		// used to normalize the copied bucket.
		int nFreeVariables = 3;

		if (theFirst.hasValue()) {
			nFreeVariables--;
		}
		if (theSecond.hasValue()) {
			nFreeVariables--;
		}
		if (theThird.hasValue()) {
			nFreeVariables--;
		}

		// The lookup quad takes each variable's index in subject, predicate, object position, and
		// copy keeps the normalization below off the stored bucket.
		Bucket bucket = getBucket(theOrder,
				new QuadImpl(theFirst.getIndex(), theSecond.getIndex(), theThird.getIndex())).copy();

		switch (nFreeVariables) {
			case 0:
				return getBucketZeroFree(bucket);
			case 1:
				return getBucketOneFree(bucket);
			case 2:
				return getBucketTwoFree(bucket);
			case 3:
				// With nothing bound, the whole order is summarized by merging all its buckets
				// instead of using the single bucket found.
				return getMasterBucket(theOrder);
			default:
				return EMPTY_BUCKET;
		}
	}

	private Bucket getMasterBucket(final IndexOrder theOrder) {
		// Starts from an empty range at Quad.MIN and folds every bucket of the order in through
		// merge.
		Bucket b = new Bucket(Quad.MIN, Quad.MIN);

		for (Bucket aBucket : getBuckets(theOrder)) {
			b.merge(aBucket);
		}

		return b;
	}

	private Bucket getBucketTwoFree(final Bucket theBucket) {
		// One bound position: counts are divided by the number of distinct leading keys, for
		// example fullCardinality 100 over 4 keys gives 25 per key.
		long aDivisor = theBucket.singleCardinality;
		normalizeBucket(theBucket, aDivisor);

		theBucket.singleCardinality = 1;

		return theBucket;
	}

	private Bucket getBucketOneFree(final Bucket theBucket) {

		// Two bound positions: counts become averages per distinct leading pair, for example 100
		// triples over 20 pairs gives 5.
		long aDivisor = theBucket.pairCardinality;
		normalizeBucket(theBucket, aDivisor);

		theBucket.singleCardinality = 1;
		theBucket.pairCardinality = 1;

		return theBucket;
	}

	private Bucket getBucketZeroFree(final Bucket theBucket) {

		// All three bound: counts are scaled by the bucket's triple total, and all three size
		// counts are then set to 1.
		long aDivisor = theBucket.fullCardinality;
		normalizeBucket(theBucket, aDivisor);

		theBucket.singleCardinality = 1;
		theBucket.pairCardinality = 1;
		theBucket.fullCardinality = 1;

		return theBucket;
	}

	/**
	 * Every size and join count is divided by the same divisor with rounding up, so a zero stays
	 * zero and any positive count stays at least 1.
	 */
	private void normalizeBucket(final Bucket theBucket, final long theDivisor) {

		theBucket.fullCardinality = normalize(theBucket.fullCardinality, theDivisor);
		theBucket.pairCardinality = normalize(theBucket.pairCardinality, theDivisor);
		theBucket.singleCardinality = normalize(theBucket.singleCardinality, theDivisor);

		theBucket.joinSS = normalize(theBucket.joinSS, theDivisor);

		theBucket.joinSP = normalize(theBucket.joinSP, theDivisor);

		theBucket.joinSO = normalize(theBucket.joinSO, theDivisor);

		theBucket.joinPS = normalize(theBucket.joinPS, theDivisor);

		theBucket.joinPP = normalize(theBucket.joinPP, theDivisor);

		theBucket.joinPO = normalize(theBucket.joinPO, theDivisor);

		theBucket.joinOS = normalize(theBucket.joinOS, theDivisor);

		theBucket.joinOP = normalize(theBucket.joinOP, theDivisor);

		theBucket.joinOO = normalize(theBucket.joinOO, theDivisor);
	}

	// division rounded up
	private long normalize(final long theNumber, final long theDivisor) {
		// For example 7 over 2 gives (7 + 1) / 2 = 4.
		return (theNumber + theDivisor - 1) / theDivisor;
	}

	/**
	 * Build the triple buckets for the given index
	 * 
	 * @param theOrder
	 *            the bucket order
	 */

	private Bucket[] buildBuckets(final IndexOrder theOrder, final long theTripleNum, final BinaryIndex thePairIndex) {

		// Walks the pair-count index in order, summing each entry's Z into the open bucket until
		// the bucket reaches a minimum size; it then closes the bucket at the next distinct pair,
		// merges down to mMaxBuckets and sorts by start.
		long ts = System.currentTimeMillis();

		List<Bucket> aBuckets = Lists.newArrayList();
		Iterator<Quad> aPairCounts = thePairIndex.iterator();

		// With 1,000,000 triples and 1000 buckets the average is 1000 and the minimum (1000 + 9) /
		// 10 = 100, a tenth rounded up; with fewer triples than buckets both are 0, so each new
		// pair starts a bucket.
		long avgBucketSize = theTripleNum / mMaxBuckets;

		long minBucketSize = (avgBucketSize + 9) / 10;

		// An empty pair index yields an empty array for the order.
		if (aPairCounts.hasNext()) {
			Quad aQuad = aPairCounts.next();
			Bucket aCurrentBucket = new Bucket();
			aCurrentBucket.fullCardinality = aQuad.getZ();

			// keep track of last pair count
			Quad aLastQuad = aQuad;

			while (aPairCounts.hasNext()) {
				Quad aPairCount = aPairCounts.next();

				// Below the minimum the entry is always absorbed, even if its pair differs from
				// the previous one.
				if (aCurrentBucket.fullCardinality + aPairCount.getZ() < minBucketSize) {
					aCurrentBucket.fullCardinality += aPairCount.getZ();
				}
				else {
					// Consecutive entries with the same X and Y stay in one bucket, so no pair is
					// split across two buckets.
					if (equalsNoContextNoZ(aPairCount, aLastQuad)) {
						aCurrentBucket.fullCardinality += aPairCount.getZ();
					}
					else {
						// The next bucket starts at a quad holding the pair's two keys and zero in
						// the free position, as getBucket builds its lookup quad for a free variable.
						aQuad = getBucketBegin(theOrder, aPairCount.getX(), aPairCount.getY());
						// The closing bucket ends exactly where the next one starts;
						// getBucketStats uses this start and end as its iteration range.
						aCurrentBucket.end = aQuad;
						aBuckets.add(aCurrentBucket);
						// The new bucket stays open up to Quad.MAX until a later pair closes it or
						// the walk ends.
						aCurrentBucket = new Bucket(aQuad, Quad.MAX);
						aCurrentBucket.fullCardinality = aPairCount.getZ();
					}
				}

				aLastQuad = aPairCount;
			}

			// adding last section unconditionally
			aBuckets.add(aCurrentBucket);
		}

		LOGGER.debug("Buckets built for " + theOrder + " (" + thePairIndex.size() + " items) in "
				+ (System.currentTimeMillis() - ts) + " ms");

		// Merging runs before sorting, so it joins buckets in the order the pair index produced
		// them.
		aBuckets = mergeBuckets(aBuckets);

		Bucket[] aArray = new Bucket[aBuckets.size()];

		aArray = aBuckets.toArray(aArray);

		// sort according to the index order, the entry's order varies depending on actual index order
		ArrayUtil.sort(aArray, new BucketIndexOrderComparator(IndexComparators.Quads.get(theOrder)));

		return aArray;
	}

	/**
	 * Orders buckets by their start quad alone, using the comparator of the order being built.
	 */
	private class BucketIndexOrderComparator implements Comparator<Bucket> {
		private final Comparator<Quad> mComparator;

		private BucketIndexOrderComparator(final Comparator<Quad> theComparator) {
			mComparator = theComparator;
		}

		@Override
		public int compare(final Bucket theBucket, final Bucket theOtherBucket) {
			return mComparator.compare(theBucket.start,theOtherBucket.start);
		}
	}

	/**
	 * Matches on X and Y only, ignoring the count in Z and any context.
	 */
	private boolean equalsNoContextNoZ(final Quad theFirst, final Quad theSecond) {
		return (theFirst.getX() == theSecond.getX() && theFirst.getY() == theSecond.getY());
	}

	/**
	 * getBucketBegin
	 * 
	 * @param theOrder
	 *            order
	 * @param theX
	 *            x
	 * @param theY
	 *            y
	 * @return a quad
	 */
	private Quad getBucketBegin(final IndexOrder theOrder, final long theX, final long theY) {
		// Places the pair's two keys into quad positions that depend on the order and leaves the
		// third position 0; any other order gets Quad.MAX.
		switch (theOrder) {
			case SPO:
				return new QuadImpl(theX, theY, 0);
			case SOP:
				return new QuadImpl(theY, 0, theX);
			case POS:
				return new QuadImpl(0, theX, theY);
			case PSO:
				return new QuadImpl(theX, theY, 0);
			case OSP:
				return new QuadImpl(theY, 0, theX);
			case OPS:
				return new QuadImpl(0, theX, theY);
			default:
				return Quad.MAX;
		}
	}

	/**
	 * Merge buckets trying to bring the number of bucket down to the defined maximum
	 * 
	 * @param theBuckets
	 *            the list of buckets to merge
	 * @return the merged bucket List
	 */
	private List<Bucket> mergeBuckets(final List<Bucket> theBuckets) {
		// Repeats rounds until no more than mMaxBuckets remain; each round picks a size limit from
		// the sums of neighbouring buckets and greedily merges left to right while a run stays
		// within it.
		if (theBuckets.size() <= mMaxBuckets) {
			return theBuckets;
		}

		List<Bucket> aMergedBuckets;

		// The list is copied, but merge still changes the Bucket objects it holds.
		aMergedBuckets = Lists.newArrayList(theBuckets);

		while (aMergedBuckets.size() > mMaxBuckets) {

			List<Long> sums = Lists.newArrayList();

			for (int i = 0; i < aMergedBuckets.size() - 1; i++) {
				sums.add(aMergedBuckets.get(i).fullCardinality + aMergedBuckets.get(i + 1).fullCardinality);
			}

			Collections.sort(sums);

			// With five buckets and a maximum of 2, the four sums are sorted and the one at index
			// 2, the third smallest, becomes the limit; because the list is longer than
			// mMaxBuckets here, the index is never negative.
			long maxSize = sums.get(sums.size() - mMaxBuckets);

			List<Bucket> newMergedBuckets = Lists.newArrayList();

			Bucket currentBucket = aMergedBuckets.get(0);

			for (int i = 1; i < aMergedBuckets.size(); i++) {
				Bucket nextBucket = aMergedBuckets.get(i);

				// A bucket too large to join its neighbour is kept on its own and becomes the next
				// run's start.
				if (currentBucket.fullCardinality + nextBucket.fullCardinality <= maxSize) {
					currentBucket.merge(nextBucket);
				}
				else {
					newMergedBuckets.add(currentBucket);
					currentBucket = nextBucket;
				}
			}

			newMergedBuckets.add(currentBucket);

			aMergedBuckets = newMergedBuckets;
		}

		return aMergedBuckets;
	}

	/**
	 * Computes the pair, single and join cardinalities of the given bucket
	 * 
	 * @param theConn
	 *            the read connection
	 * @param theBucket
	 *            the bucket to update
	 * @param theTripleIndex
	 *            the triple index of the order
	 * @param theOrder
	 *            the index order
	 * @return the bucket
	 */
	private Bucket getBucketStats(final IndexReader theConn, final Bucket theBucket,
			final TertiaryIndex theTripleIndex, final IndexOrder theOrder) {
		// Counts distinct leading keys and distinct leading pairs by spotting changes while the
		// triple index is read in sorted order between the bucket's start and end.
		Iterator<Quad> aQuads = theTripleIndex.iterator(theBucket.start, theBucket.end);

		theBucket.pairCardinality = 0;
		theBucket.singleCardinality = 0;

		// Long.MIN_VALUE marks the first quad as new, which assumes no key takes that value.
		long lastX = Long.MIN_VALUE;
		long lastY = Long.MIN_VALUE;

		// These instance counters are shared by every call, so calls must not overlap.
		subjects.clear();
		predicates.clear();
		objects.clear();

		while (aQuads.hasNext()) {
			Quad aQuad = aQuads.next();

			long x = getX(theOrder, aQuad);
			long y = getY(theOrder, aQuad);

			if (x != lastX) {
				theBucket.pairCardinality++;
				theBucket.singleCardinality++;
				lastX = x;
				// lastY is reset with the new leading key so the next quad under it is compared
				// within that key.
				lastY = y;
			}
			else if (y != lastY) {
				theBucket.pairCardinality++;
				lastY = y;
			}

			// The counters take the quad's stored X, Y and Z, not the order-mapped keys from getX
			// and getY.
			subjects.add(aQuad.getX());
			predicates.add(aQuad.getY());
			objects.add(aQuad.getZ());
		}

		// An empty range leaves the join counts as they were.
		if (subjects.size() > 0 && predicates.size() > 0 && objects.size() > 0) {

			setJoinCardinalities(theConn, theBucket, subjects, predicates, objects);
		}

		return theBucket;
	}

	/**
	 * Implementations fill the bucket's nine join fields from the collected counts.
	 */
	protected abstract void setJoinCardinalities(IndexReader theConn, Bucket theBucket, LongCounter theSubjects,
			LongCounter thePredicates, LongCounter theObjects);

	private final LongCounter subjects = new LongCounter();
	private final LongCounter predicates = new LongCounter();
	private final LongCounter objects = new LongCounter();

	/**
	 * Leading key of the order: X for SPO and SOP, Y for POS and PSO, Z for OSP and OPS, else 0.
	 */
	private long getX(final IndexOrder theOrder, final Quad theQuad) {
		switch (theOrder) {
			case SPO:
			case SOP:
				return theQuad.getX();
			case POS:
			case PSO:
				return theQuad.getY();
			case OSP:
			case OPS:
				return theQuad.getZ();
		}

		return 0;
	}

	/**
	 * Second key of the order: Y for SPO and OPS, Z for SOP and POS, X for PSO and OSP, else 0.
	 */
	private long getY(final IndexOrder theOrder, final Quad theQuad) {
		switch (theOrder) {
			case SPO:
			case OPS:
				return theQuad.getY();
			case SOP:
			case POS:
				return theQuad.getZ();
			case PSO:
			case OSP:
				return theQuad.getX();
		}

		return 0;
	}

	/**
	 * write
	 * 
	 * @param theWriter
	 *            writer
	 * @throws IOException
	 */
	public void write(final ByteWriter theWriter) throws IOException {
		// Layout is the size as a variable-length long, the bucket limit as a variable-length int,
		// then six arrays in the order SPO, SOP, PSO, POS, OSP, OPS; read must follow the same
		// order.
		theWriter.writeVLong(mSize);
		theWriter.writeVInt(mMaxBuckets);

		write(theWriter, mBuckets.get(IndexOrder.SPO));
		write(theWriter, mBuckets.get(IndexOrder.SOP));
		write(theWriter, mBuckets.get(IndexOrder.PSO));
		write(theWriter, mBuckets.get(IndexOrder.POS));
		write(theWriter, mBuckets.get(IndexOrder.OSP));
		write(theWriter, mBuckets.get(IndexOrder.OPS));
	}

	private void write(final ByteWriter theWriter, final Bucket[] theBuckets) throws IOException {
		// Each array is its length followed by its buckets in stored, sorted order.
		theWriter.writeVInt(theBuckets.length);
		for (Bucket bucket : theBuckets) {
			bucket.write(theWriter);
		}
	}

	/**
	 * read
	 * 
	 * @param theReader
	 *            reader
	 * @throws IOException
	 */
	public void read(final ByteReader theReader) throws IOException {
		// Replaces any existing arrays in the same order write used.
		mSize = theReader.readVLong();
		mMaxBuckets = theReader.readVInt();

		read(theReader, IndexOrder.SPO);
		read(theReader, IndexOrder.SOP);
		read(theReader, IndexOrder.PSO);
		read(theReader, IndexOrder.POS);
		read(theReader, IndexOrder.OSP);
		read(theReader, IndexOrder.OPS);
	}

	private void read(final ByteReader theReader, final IndexOrder theOrder) throws IOException {
		mBuckets.put(theOrder, read(theReader, IndexComparators.Quads.get(theOrder)));
	}

	private Bucket[] read(final ByteReader theReader, final Comparator<Quad> theComparator) throws IOException {
		int length = theReader.readVInt();

		Bucket[] buckets = new Bucket[length];
		for (int i = 0; i < length; i++) {
			// Each bucket starts blank and takes every value from the stream.
			Bucket bucket = new Bucket();
			bucket.read(theReader);
			buckets[i] = bucket;
		}

		return buckets;
	}

	/**
	 * <p>
	 * Dedicated bucket builder for an index order
	 * </p>
	 * 
	 */
	class BucketBuilderThread implements Runnable {

		private IndexOrder mOrder = null;
		private TertiaryIndex mTripleIndex = null;
		private BinaryIndex mPairIndex = null;
		/**
		 * Stays null until run completes.
		 */
		private Bucket[] mBuckets = null;

		BucketBuilderThread(final IndexOrder theOrder, final TertiaryIndex theTripleIndex,
				final BinaryIndex thePairIndex) {
			mOrder = theOrder;
			mTripleIndex = theTripleIndex;
			mPairIndex = thePairIndex;
		}

		/**
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() {
			// The triple index size is passed as the triple count that sets the minimum bucket
			// size.
			mBuckets = SelectivityHistograms.this.buildBuckets(mOrder, mTripleIndex.size(), mPairIndex);
		}

		protected Bucket[] getBuckets() {
			return mBuckets;
		}

		protected IndexOrder getIndexOrder() {
			return mOrder;
		}

		/**
		 * Returned so build can scan the same triple index when it fills in bucket stats.
		 */
		protected TertiaryIndex getTrindex() {
			return mTripleIndex;
		}
	}
}
