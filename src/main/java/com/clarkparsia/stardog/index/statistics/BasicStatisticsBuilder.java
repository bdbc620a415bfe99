/*
 * Builds property and object statistics by scanning sorted index iterators. Property statistics
 * come from two scans run concurrently that write into one shared PropertyStatistics, each locking
 * on it for every write. One scan, over PSC, marks properties whose entry count is close to their
 * summed counts as quasi-functional. The other, over POC, sums squared per-object counts for each
 * property. Object statistics come from a single merge-style walk of the OC and SC iterators. A
 * failure in either concurrent scan surfaces as an IndexException.
 */
package com.clarkparsia.stardog.index.statistics;

import com.clarkparsia.common.timer.Timer;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.IndexUtils;
import com.clarkparsia.stardog.index.Quad;
import com.clarkparsia.stardog.index.SkippingIterator;
import com.clarkparsia.stardog.index.Triple;
import com.clarkparsia.stardog.index.TripleImpl;
import com.clarkparsia.stardog.index.disk.store.compression.QuadTransformer;
import com.clarkparsia.stardog.index.disk.store.compression.QuadTransformers;
import com.clarkparsia.stardog.util.ExecutionGroup;
import com.clarkparsia.stardog.util.ProgressMonitor;

import java.util.Iterator;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BasicStatisticsBuilder {
    protected static final Logger LOGGER = LoggerFactory.getLogger(BasicStatisticsBuilder.class);

    /**
     * The same PropertyStatistics instance is filled by both tasks and returned once
     * executeAndWait completes.
     */
    PropertyStatistics buildPropertyStatistics(IndexReader ir, ProgressMonitor prog) throws IndexException {
        PropertyStatistics propStats = new PropertyStatistics();

        try {
            ExecutionGroup.concurrent()
                          .add(new FindFuncProperties(propStats, ir, prog))
                          .add(new ComputeOOCardinalities(propStats, ir, prog))
                          .executeAndWait();
            return propStats;
        } catch (Exception e) {
            throw new IndexException(e);
        }
    }

    ObjectStatistics buildObjectStatistics(IndexReader ir, ProgressMonitor prog) throws IndexException {
        // TODO: only select the most "important" types and cardinalities to keep this in memory
        Timer t = new Timer("char_set_obj.stats");
        t.start();

        Iterator<Triple> objs = IndexUtils.selectIterator(ir, IndexOrder.OC)
                                          .context(-2L).iterator();
        SkippingIterator<Triple> subjs = IndexUtils.selectIterator(ir, IndexOrder.SC)
                                                   .context(-2L)
                                                   .iterator();

        double sum = 0;
        double sumTimesSubjs = 0;
        Triple lastSubjectTriple = null;
        Triple curObj;
        // The OC and SC iterators both ascend by node id X, so they are walked like a merge join.
        // The subject iterator only moves forward, while the previous subject sits below the
        // current object.
        while (objs.hasNext()) {
            curObj = objs.next();
            Triple subjTriple;
            long objX = curObj.getX();

            // Advance subjs iterator as far as we can
            if (subjs.hasNext()
                && (lastSubjectTriple == null || lastSubjectTriple.getX() < objX)) {
                // Skip to either the first element or the element matching the current obj
                subjTriple = subjs.skipTo(new TripleImpl(objX, 0L, -2L));
            } else
            // If no new object was found, last object is still valid
            {
                // The previous subject is at or past objX, so skipping again could pass over a
                // match; reuse it, or keep null if nothing was found yet.
                subjTriple = lastSubjectTriple;
            }

            if (subjTriple != null && subjTriple.getX() == objX) {
                // A node that occurs as both object and subject adds the product of its two
                // counts, for example object count 3 and subject count 4 give 12.
                sumTimesSubjs += (subjTriple.getY() * curObj.getY());
            }

            // Every object contributes its count squared, so count 3 adds 9 to sum whether or not
            // a subject matched.
            sum += Math.pow(curObj.getY(), 2);
            prog.increment(1L);

            lastSubjectTriple = subjTriple;
        }
        t.stop();
        LOGGER.debug("{} finished in {}", t.getName(), t.format());
        return new ObjectStatistics(sum, sumTimesSubjs);
    }

    /**
     * Scans PSC entries grouped by property. For each property it counts the entries and sums
     * their counts, then calls the property quasi-functional when the two differ by under 5
     * percent.
     */
    private static class FindFuncProperties implements Callable<PropertyStatistics> {
        final PropertyStatistics statistics;
        final IndexReader ir;
        final ProgressMonitor prog;


        FindFuncProperties(PropertyStatistics statistics, IndexReader ir, ProgressMonitor prog) {
            this.statistics = statistics;
            this.ir = ir;
            this.prog = prog;
        }

        /**
         * Example: 100 entries whose counts total 103 give 3/103, about 0.029, so the property is
         * marked. A total of 110 gives 10/110, about 0.091, so it is not.
         */
        @Override
        public PropertyStatistics call() throws Exception {
            Timer t = new Timer("char_set_prop.func");
            t.start();

            Iterator<Quad> propsIte = IndexUtils.selectIterator(ir, IndexOrder.PSC)
                                                .context(-2L).iterator();
            QuadTransformer transformer = QuadTransformers.getTransformer(IndexOrder.PSC);

            long currentProperty = -1;
            long pSCCount = 0;
            long currentAvgObjCount = 0;
            double propError;

            while (propsIte.hasNext()) {
                Quad nextQuad = propsIte.next();
                long nextCount = transformer.getZ(nextQuad);
                long nextProperty = transformer.getX(nextQuad);

                // Init for the first pass
                if (currentProperty < 0) {
                    // -1 means no property seen yet; adopting the first id avoids closing an empty
                    // group on the first row.
                    currentProperty = nextProperty;
                }

                // The iterator is sorted by property, so a larger id means the previous group is
                // complete.
                boolean nextPropertyGreater = nextProperty > currentProperty;
                if (nextPropertyGreater) {
                    // The group always has at least one entry here, so the max in the denominator
                    // is positive.
                    boolean func = (1.d * Math.abs(pSCCount - currentAvgObjCount)) / Math.max(pSCCount, currentAvgObjCount) < 0.05;
                    if (func) {
                        markFunctional(currentProperty);
                    }

                    // Reset values
                    pSCCount = 0;
                    currentAvgObjCount = 0;

                    currentProperty = nextProperty;
                    prog.increment(1L);
                }

                pSCCount++;
                currentAvgObjCount += nextCount;
            }

            // Flushes the last group, which the loop never closes; an empty iterator leaves
            // currentProperty at -1 and skips this.
            if (currentProperty > 0) {
                propError = (1.d * Math.abs(pSCCount - currentAvgObjCount)) / Math.max(pSCCount, currentAvgObjCount);
                if (propError < 0.05) {
                    markFunctional(currentProperty);
                }
                prog.increment(1L);
            }

            t.stop();
            LOGGER.debug("{} finished in {}", t.getName(), t.format());

            return statistics;
        }

        /**
         * Locks the shared statistics because ComputeOOCardinalities writes to it at the same
         * time.
         */
        private void markFunctional(long currentProp) {
            synchronized (statistics) {
                statistics.setQuasiFunctional(currentProp, true);
            }
        }
    }

    /**
     * Scans POC entries grouped by property, then by object. For each property it records the sum
     * over objects of that object's total count squared. Example: object A rows with counts 2 and
     * 1, and object B with 3, give (2+1)^2 + 3^2 = 18.
     */
    private static class ComputeOOCardinalities implements Callable<PropertyStatistics> {
        final PropertyStatistics statistics;
        final IndexReader ir;
        final ProgressMonitor prog;


        ComputeOOCardinalities(PropertyStatistics statistics, IndexReader ir, ProgressMonitor prog) {
            this.statistics = statistics;
            this.ir = ir;
            this.prog = prog;
        }

        @Override
        public PropertyStatistics call() throws Exception {
            Timer t = new Timer("char_set_prop.oo_card");
            t.start();

            Iterator<Quad> pocIte = IndexUtils.selectIterator(ir, IndexOrder.POC)
                                              .context(-2L).iterator();
            QuadTransformer transformer = QuadTransformers.getTransformer(IndexOrder.POC);

            // Marker for first instance
            long currentPropName = -3;
            long currentPropVal = -3;
            long propOCount = 0;
            double cardinality = 0;
            long nextCount = 0;
            while (pocIte.hasNext()) {
                Quad nextQuad = pocIte.next();
                nextCount = transformer.getZ(nextQuad);
                long nextPropVal = transformer.getY(nextQuad);
                long nextPropName = transformer.getX(nextQuad);

                // If new property name
                if (nextPropName != currentPropName) {
                    // The first row finds the -3 marker, so there is no earlier property to flush.
                    if (currentPropName != -3) {
                        recordCardinality(currentPropName, cardinality + (propOCount * propOCount));
                        prog.increment(1L);
                    }
                    cardinality = 0;
                    currentPropName = nextPropName;
                    // Setting the current object to the new row's object, with propOCount at zero,
                    // makes the check below add this row instead of squaring an empty run.
                    currentPropVal = nextPropVal;
                    propOCount = 0;
                }

                if (nextPropVal == currentPropVal) {
                    propOCount += nextCount;
                } else {
                    // The object changed, so square the finished run and start a new one from this
                    // row's count.
                    cardinality += (propOCount * propOCount);
                    propOCount = nextCount;
                }
                // Update
                currentPropVal = nextPropVal;
            }


            // Flushes the last property; when the iterator was empty, currentPropName stays -3 and
            // nothing is recorded.
            if (currentPropName > 0) {
                recordCardinality(currentPropName, cardinality + (propOCount * propOCount));
                prog.increment(1L);
            }

            t.stop();
            LOGGER.debug("{} finished in {}", t.getName(), t.format());
            return statistics;
        }

        /**
         * Locks the shared statistics because FindFuncProperties writes to it concurrently.
         */
        private void recordCardinality(long currentPropName, double cardinality) {
            synchronized (statistics) {
                statistics.setObjectObjectCardinality(currentPropName, cardinality);
            }
        }
    }
}
