/*
 * Counts a dictionary's values by RDF kind and prints the totals. main prints the dictionary size,
 * then iterates every value, tallying its ValueType and counting down from that size. A non-zero
 * remainder is reported as a size mismatch, and then the per-kind counts are not printed.
 */
package com.clarkparsia.stardog.index;

import com.clarkparsia.common.base.Numbers;
import com.clarkparsia.stardog.TestUtil;
import com.google.common.base.Throwables;

import java.io.File;
import java.util.Arrays;

import org.openrdf.model.BNode;
import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;

/**
 * <p>
 * Standalone program to print basic information of a dictionary.
 * </p>
 */
public class PrintDictInfo {
    enum ValueType {
        URI,
        BNODE,
        LITERAL,
        LANG_LITERAL,
        TYPED_LITERAL;

        /**
         * Any value that is neither a URI nor a blank node is cast to Literal, so other kinds
         * throw a ClassCastException that main's catch reports. Datatype is checked before
         * language, so a literal with both counts as typed.
         */
        static ValueType typeOf(final Value theValue) {
            if (theValue instanceof URI) {
                return URI;
            }
            if (theValue instanceof BNode) {
                return BNODE;
            }
            Literal theLiteral = (Literal) theValue;
            if (theLiteral.getDatatype() != null) {
                return TYPED_LITERAL;
            } 
            else if (theLiteral.getLanguage() != null) {
                return LANG_LITERAL;
            } else {
                return LITERAL;
            }
        }
    }

    public static void main(final String[] args) throws Exception {
        if( args.length == 0 ) {
            System.err.println("Usage: " + PrintDictInfo.class.getSimpleName() + " index-directory");
            System.err.println();
            System.exit( 1 );
        }

        Index aIndex = TestUtil.getIndexIO().read(new File(args[0]));

        System.out.format("Location: %s%n", aIndex.getLocation());

        MappingDictionary aDict = aIndex.getMappings();

        long aCount = aDict.size();

        System.out.format("%-13s: %s (%,d)%n", "Total size", Numbers.readable( aCount ), aCount );

        int[] aTypeCounts = new int[ValueType.values().length];

        Arrays.fill(aTypeCounts, 0);

        try {
            for (Value value : aDict) {
                if (value == null) {
                    System.err.format("Null value at index (%,d)%n", aCount);
                }
                else {
                    ValueType aType = ValueType.typeOf(value);

                    aTypeCounts[aType.ordinal()]++;
                }

                // Null values are counted down as well, so the total is compared against the size,
                // not the sum of the per-kind counts.
                aCount = aCount - 1 ;
            }

            if( aCount != 0 ) {
                System.err.format("Invalid dictionary size. Difference between expected and actual size: %s%n", aCount);
            } 
            else {
                for (ValueType type : ValueType.values()) {
                    aCount = aTypeCounts[type.ordinal()];

                    System.out.format("%-13s: %s (%,d)%n", type, Numbers.readable(aCount), aCount);
                }
            }           
        }
        catch( Exception e ) {
            // aCount holds the number of values not yet reached, so size minus aCount is the
            // failing position. With size 10 and a failure on the fourth value, aCount is 7 and
            // position 3 is printed.
            System.err.format("Invalid value at index (%,d)%n%s%n", aDict.size() - aCount, Throwables.getStackTraceAsString( e ));
        }

        aIndex.close();
    }
}
