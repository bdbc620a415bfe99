/*
 * Opens the index in the directory given as the first argument, runs its optimize step under a
 * timer and prints the time taken. If the index data is aggregate, it first prints the base,
 * pending-add and pending-remove sizes of the SPO tertiary index.
 */
package com.clarkparsia.stardog.index;

import com.clarkparsia.common.timer.Timer;
import com.clarkparsia.stardog.TestUtil;

import java.io.File;

/**
 * <p>
 * Utility for optimizing an existing index
 * </p>
 *
 */
public class OptimizeIndex {

    public static void main(final String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("Usage: " + OptimizeIndex.class.getSimpleName() + " index-directory");
            System.err.println();
            System.err.println("WARNING: contents of directory will be erased completely!" +
                               " If no directory given memory index will be used");
            System.exit(1);
        }


        Index aIndex = null;
        IndexData aData = null;
        long aBase;
        long aAdds = 0L;
        long aRemoves = 0L;

        aIndex = TestUtil.getIndexIO().read(new File(args[0]));

        aData = ((AbstractIndex)aIndex).getData();

        // Only aggregate data keeps separate add and remove sets. For any other data, aAdds and
        // aRemoves stay 0, so the rate printed below is 0.
        if (aData instanceof AggregateIndexData) {
            AggregateTertiaryIndex aTertiary = (AggregateTertiaryIndex)aData.getTertiaryIndex(IndexOrder.SPO);

            aBase = aTertiary.mBaseIndex.size();
            aAdds = aTertiary.mAdds.size();
            aRemoves = aTertiary.mRemoves.size();

            System.out.format("Index Base: %,d Adds: %,d Removes: %,d%n", aBase, aAdds, aRemoves);
        }

        Timer aTimer = new Timer();
        aTimer.start();
        aIndex.optimize();
        aTimer.stop();
        // The rate divides the pending adds plus removes counted above by the timer's total.
        System.out.format("Optimized in %s (%1.1fK triples/sec)%n",
                          aTimer.format(),
                          (float)(aAdds + aRemoves)/aTimer.getTotal());
        aIndex.close();
    }
}
