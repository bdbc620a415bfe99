/*
 * Prints, for one triple pattern, the cardinality estimated from index statistics next to the
 * actual number of matching triples. main opens the index named by the first argument and checks
 * the pattern whose only bound position is the foaf:name predicate. printCard opens a connection
 * and reader, gets the estimate from getCardinalityEstimation and counts the FindCommand results,
 * then closes the reader and the connection.
 */
package com.clarkparsia.stardog.index;

import com.clarkparsia.common.base.Numbers;
import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.Contexts;
import com.clarkparsia.stardog.TestUtil;
import com.clarkparsia.stardog.index.statistics.EstimateCardinality;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.google.common.collect.Iterators;

import java.io.File;

import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;

/**
 * <p>
 * Standalone program to print the estimated and actual cardinality of a triple pattern in an index.
 * </p>
 */
public class PrintCardinalityInfo {
    public static final ValueFactory FACTORY = StardogValueFactory.instance();

    public static void main(final String[] args) throws Exception {
        if( args.length == 0 ) {
            System.err.println("Usage: " + PrintCardinalityInfo.class.getSimpleName() + " index-directory s p o g");
            System.err.println();
            System.exit( 1 );
        }

        Index aIndex = TestUtil.getIndexIO().read(new File(args[0]));
        
        System.out.format("Location: %s%n", aIndex.getLocation());
        
        String bsbm = "http://www4.wiwiss.fu-berlin.de/bizer/bsbm/v01/vocabulary/";
        String data = "http://www4.wiwiss.fu-berlin.de/bizer/bsbm/v01/instances/";

        printCard(aIndex, null, Values.uri("http://xmlns.com/foaf/0.1/name"), null, null);


        aIndex.close();
    }

    public static void printCard(final Index theIndex, final Resource theSubj, final URI thePred, final Value theObj, final Resource theContext) throws IndexException {
        IndexConnection aConn = theIndex.openConnection();
        IndexReader aReader = aConn.getReader();

        try {
            System.out.format("pattern: %s %s %s %s%n", theSubj, thePred, theObj, theContext);
            FindCommand aCmd = new FindCommand(theSubj, thePred, theObj, theContext);
            printSize("estimate", getCardinalityEstimation(aReader, theSubj, thePred, theObj, theContext));
            // The actual count walks every matching triple. Its label is padded to eight
            // characters so it lines up with "estimate".
            printSize("actual  ", Iterators.size(aCmd.apply(aReader)));
        }
        finally {
            aReader.close();
            aConn.close();
        }

    }

    /**
     * Maps one pattern position to a Variable. A null value is kept with the caller's default id,
     * the default-context and all-contexts markers get -1 and -2, and any other value gets its id
     * from the reader's mapping dictionary.
     */
    public static Variable createVar(final int theName, final Value theValue, final IndexReader theIndexReader, final long theDefault) {
        if (theValue == null) {
            return new Variable(theName, null, theDefault);
        } else if (theValue.equals(Contexts.DEFAULT)) {
            return new Variable(theName, theValue, -1L);
        } else if( theValue.equals(Contexts.ALL) ) {
            return new Variable(theName, theValue, -2L);
        } else {
            return new Variable(theName, theValue, theIndexReader.getMappings().getID(theValue));
        }
    }

    public static long getCardinalityEstimation(final IndexReader theIndexReader, final Resource theSubj, final URI thePred, final Value theObj, final Resource theContext) {
        final Variable s = createVar(1, theSubj, theIndexReader, 0);
        final Variable p = createVar(2, thePred, theIndexReader, 0);
        final Variable o = createVar(3, theObj, theIndexReader, 0);
        // The context default is -2, the same id an explicit Contexts.ALL receives. A null
        // subject, predicate or object gets 0.
        final Variable c = createVar(4, theContext, theIndexReader, -2L);

        return EstimateCardinality.getCardinality(theIndexReader, s, p, o, new long[]{ c.getIndex() });
    }

    public static void printSize(final String name, final long size) {
        // Prints the readable form followed by the exact count with grouping separators, e.g.
        // (1,234,567).
        System.out.format("%s: %s (%,d)%n", name, Numbers.readable(size), size);
    }
}
