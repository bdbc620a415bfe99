/*
 * Times one full pass over the SPO-ordered tertiary index of a disk index, then prints the elapsed
 * milliseconds and the global timer report. main reads the index from the path in its first
 * argument, or calls load when there is none, and opens a connection to get the iterator. The
 * timers are reset just before the pass, so the printed report covers only the iteration.
 */
package com.clarkparsia.stardog.index.disk.store;

import com.clarkparsia.common.timer.GlobalTimer;
import com.clarkparsia.stardog.TestUtil;
import com.clarkparsia.stardog.index.Index;
import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.Quad;
import com.clarkparsia.stardog.index.SkippingIterator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * B+ Tree Iterator speed test
 */
public class BPlusTreeSkippingIteratorEval {

	public static Index load() throws Exception {
		return TestUtil.getIndexIO().read(new File("/Users/jdoe/work/CP/stardog/sp2b_5m_novlong_unsort"));
	}


	/**
	 * Drains the iterator to collect the distinct X values, shuffles them, and returns the first
	 * num of them, or all of them if there are fewer, sorted ascending; e.g. num 3 with 10
	 * distinct Xs gives three random Xs in order.
	 */
	private static long[] pickRandomQuads(int num, Iterator<Quad> theIter) {
		Set<Long> allXs = new HashSet<Long>(5000000);
		  while (theIter.hasNext()) {
			  allXs.add(theIter.next().getX());
		  }
		List<Long> xList = new ArrayList<Long>(allXs);
		Collections.shuffle(xList);
		long[] aRndXs = new long[Math.min(num, xList.size())];
		for (int i = 0; i < Math.min(num, xList.size()); i++) {
			aRndXs[i] = xList.get(i);
		}
		System.out.println("Picked " + aRndXs.length + " Xs");
		Arrays.sort(aRndXs);
		return aRndXs;
	}

	public static void main(String[] args) throws Exception {
		Index aIndex = args.length > 0 ? TestUtil.getIndexIO().read(new File(args[0])) : load();
		SkippingIterator<Quad> aIter = aIndex.openConnection().getReader().getTertiaryIndex(IndexOrder.SPO).iterator();

		System.out.println("Picking random Xs");
		Set<Quad> aQuads = new HashSet<Quad>(100000);

		System.out.println("Iterating and skipping");
		long ts = System.currentTimeMillis();
		GlobalTimer.timers.resetAll();
		while (aIter.hasNext()) {
			aIter.next();
		}
		System.out.println("Iteration done in " + (System.currentTimeMillis() - ts) + " ms");
		System.out.println(aQuads.size());

		GlobalTimer.timers.print();
	}
}
