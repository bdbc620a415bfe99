/*
 * Prints the size of every index order kept for a system index, then the dictionary size and the
 * selectivity statistics. main reads the index through the debug IndexIO from the first argument.
 * Aggregate indexes also show their pending add, remove or update counts beside the size.
 * printStatsInfo lists characteristic sets when the statistics use them, then the two object
 * cardinalities, then per-property statistics, turning ids into names through the dictionary.
 */
package com.clarkparsia.stardog.index;

import com.carrotsearch.hppc.LongOpenHashSet;
import com.clarkparsia.common.base.Numbers;
import com.clarkparsia.common.util.PrefixMapping;
import com.clarkparsia.stardog.StardogDebug;
import com.clarkparsia.stardog.index.io.IndexIO;
import com.clarkparsia.stardog.index.statistics.AbstractCharacteristicSet;
import com.clarkparsia.stardog.index.statistics.AbstractCharacteristicSetStatistics;
import com.clarkparsia.stardog.index.statistics.AbstractCharacteristicSets;
import com.clarkparsia.stardog.index.statistics.PropertyStatistics;
import com.clarkparsia.stardog.index.statistics.SelectivityStatistics;
import com.clarkparsia.stardog.metadata.MetadataIO;
import com.clarkparsia.stardog.util.TextTabularOutput;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.primitives.Longs;

import java.io.File;

/**
 * <p>
 * Standalone program to print basic statistics of an index.
 * </p>
 */
public class PrintIndexInfo {
    /**
     * Shared by both statistics tables to print dictionary names in prefixed qname form.
     */
    private static PrefixMapping PREFIX_MAPPING = new PrefixMapping(true);

    public static void main(final String[] args) throws Exception {
        if( args.length == 0 ) {
            System.err.println("Usage: " + PrintIndexInfo.class.getSimpleName() + " index-directory [verify]");
            System.err.println("Prints the size of each index. Optionally, if the second parameter is given it will verify the size by iterating over each index.");
            System.err.println();
            System.exit( 1 );
        }

        Index aIndex = StardogDebug.create( IndexIO.class ).readSystemIndex(new File(args[0]));
        // Only the presence of a second argument matters; its value is never read.
        boolean verify = args.length > 1;
        IndexData aData = ((AbstractIndex)aIndex).getData();

        System.out.format("Location: %s%n", aIndex.getLocation());
        System.out.format("Verify: %s%n", verify);
        System.out.format("Metadata:%n");
        MetadataIO.writeTable(aIndex.getOptions(), System.out);

        System.out.format("%nIndex:%n");

        // Each order the index strategy keeps is printed according to its arity. An order that is
        // neither tertiary, binary nor unary is treated as the context index.
        for (IndexOrder aOrder : aIndex.getOptions().get(IndexOptions.INDEX_STRATEGY).getOrders()) {
            if( aOrder.isTertiary() ) {
                printNaryIndexSize(aData.getTertiaryIndex( aOrder ), verify);
            }
            else if( aOrder.isBinary() ) {
                printNaryIndexSize(aData.getBinaryIndex( aOrder ), verify);
            }
            else if( aOrder.isUnary() ) {
                printNaryIndexSize(aData.getUnaryIndex( aOrder ), verify);
            }
            else {
                printNaryIndexSize(aData.getContextIndex(), verify);
            }
        }

        System.out.format("%nDictionary: %s%n", formatNumber(aIndex.getMappings().size()));

        printStatsInfo(aIndex);

        aIndex.close();

        StardogDebug.shutdown();
    }

    public static void printStatsInfo(final Index theIndex) throws IndexException {
        IndexData aData = ((AbstractIndex)theIndex).getData();
        SelectivityStatistics aStats = theIndex.getStatistics();
        final MappingDictionary aDict = theIndex.getMappings();

        System.out.format("%nStats: %s%n", aStats.getClass());
        // Characteristic sets are listed only for statistics of this kind. Each row shows the
        // set's id, its distinct subject count and its property ids as qnames, and the distinct
        // counts are summed into the subject count.
        if (aStats instanceof AbstractCharacteristicSetStatistics) {
            AbstractCharacteristicSets aCharSets = ((AbstractCharacteristicSetStatistics) aStats).getCharacteristicSets();

            System.out.println("Char Sets: " + aCharSets.size());

            long aSubjectCount = 0;

            TextTabularOutput aTable = new TextTabularOutput(System.out, new String[] {"ID", "Subject Count", "Props"});
            aTable.setMaxColWidth(200);

            for (AbstractCharacteristicSet aCharSet : aCharSets) {
                // Signature keys are property ids; each one is looked up in the dictionary,
                // shortened to a qname and joined with commas.
                String signature = Joiner.on(", ").join(Iterables.transform(Longs.asList(aCharSet.getSignature().getKeys()), new Function<Long, String>() {
                   @Override
                   public String apply(final Long aProp) {
                       return PREFIX_MAPPING.qname(aDict.getValue(aProp).stringValue()) ;
                   }
                }));

                aTable.addRow(aCharSet.getID(), Numbers.readable(aCharSet.getDistinct()), signature);

                aSubjectCount += aCharSet.getDistinct();
            }

            aTable.output();

            System.out.println("Subject Count: " + Numbers.readable(aSubjectCount));
        }

        System.out.format("Obj-Obj Card : %.2e%n", aStats.getObjectStatistics().getObjectObjectCardinality());
        System.out.format("Obj-Subj Card: %.2e%n", aStats.getObjectStatistics().getObjectSubjectCardinality());

        System.out.println("Prop Stats: ");

        PropertyStatistics aPropStats = aStats.getPropertyStatistics();
        LongOpenHashSet aProcessed = new LongOpenHashSet();
        TextTabularOutput aTable = new TextTabularOutput(System.out, new String[] {"Prop ID", "Functional", "Obj-Obj Card", "Prop"});
        aTable.setMaxColWidth(100);

        // Reads property ids from the X of each triple in the unary index chosen for the PC order.
        // aProcessed keeps the table to one row per distinct id.
        for (Triple aPropCount : aData.getUnaryIndex(IndexUtils.selectOrder(aData.getOrders(), IndexOrder.PC, false))) {
            long aProp = aPropCount.getX();

            if (!aProcessed.add(aProp)) {
                continue;
            }

            aTable.addRow(aProp,
                          aPropStats.isQuasiFunctional(aProp),
                          Numbers.readable((long)aPropStats.getObjectObjectCardinality(aProp)),
                          PREFIX_MAPPING.qname(aDict.getValue(aProp).stringValue()));

            // The check runs after addRow, so 1001 property rows are printed before the ellipsis
            // row, and then the loop ends.
            if (aProcessed.size() > 1000) {
                aTable.addRow("...", "...", "...", "*Too many properties*");                
                break;
            }
        }

        aTable.output();
    }

    /**
     * Prints one line per index: the order name and size, then pending-change counts for aggregate
     * indexes, then an error note if verification finds a different iteration count. The final
     * println ends the line.
     */
    public static void printNaryIndexSize(NaryIndex<?> theIndex, boolean theVerify) {
        String name = theIndex.order().toString();
        long size = theIndex.size();

        System.out.format("%s: %s ", name, formatNumber(size));

        if (theIndex instanceof AggregateTertiaryIndex) {
            long add = ((AggregateTertiaryIndex)theIndex).mAdds.size();
            long rem = ((AggregateTertiaryIndex)theIndex).mRemoves.size();
            System.out.format("add: %s rem: %s ", formatNumber(add), formatNumber(rem));
        }
        else if (theIndex instanceof AggregateBinaryIndex){
            long updates = ((AggregateBinaryIndex)theIndex).mUpdates.size();
            System.out.format("upd: %s ", formatNumber(updates));
        }
        else if (theIndex instanceof AggregateUnaryIndex){
            long updates = ((AggregateUnaryIndex)theIndex).mUpdates.size();
            System.out.format("upd: %s ", formatNumber(updates));
        }
        else if (theIndex instanceof AggregateContextIndex){
            long updates = ((AggregateContextIndex)theIndex).mUpdates.size();
            // Same text that formatNumber produces, written inline.
            System.out.format("upd: %s (%,d) ", Numbers.readable(updates), updates);
        }

        if( theVerify ) {
            try {
                // Verification iterates the whole index. An exception is printed to stdout and the
                // line is still finished below.
                long iterationSize = Iterables.size(theIndex);
                if( iterationSize != size ) {
                    System.out.print("ERROR: iteration count does not match: " + formatNumber(iterationSize));
                }
            }
            catch( Exception e ) {
                e.printStackTrace(System.out);
            }
        }

        System.out.println();
    }

    /**
     * Gives the readable form followed by the exact value with grouping separators, e.g. 1234567
     * ends in (1,234,567).
     */
    public static String formatNumber(long size) {
        return String.format("%s (%,d)", Numbers.readable(size), size);
    }
}
