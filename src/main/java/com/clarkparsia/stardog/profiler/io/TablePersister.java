/*
 * Prints profiling results as a fixed-width text table to a stream supplied by the caller, one row
 * per query. The three timing columns are turned into text by a pluggable formatter, and the two
 * ready-made formatters cover nanosecond timings and percentages.
 */
package com.clarkparsia.stardog.profiler.io;

import com.clarkparsia.stardog.profiler.ProfilingResults;
import com.clarkparsia.stardog.profiler.QueryTest;
import com.google.common.base.Function;

import java.io.IOException;
import java.io.PrintStream;
import java.text.DecimalFormat;

public class TablePersister implements ProfilingResultsPersister {

    /**
     * Divides by one million and keeps three decimals, so 2500000 becomes 2.500; formatting uses
     * the default locale.
     */
    public static final Function<Double, String> NANOSECOND_FORMATTER = new Function<Double, String>() {

        @Override
        public String apply(Double aVal) {
            return String.format("%1.3f", aVal / 1000000);
        }
    };
    
    /**
     * Rounds to a whole number and appends a percent sign, so 42.6 becomes 43%.
     */
    public static final Function<Double, String> PERCENTAGE_FORMATTER = new Function<Double, String>() {

        @Override
        public String apply(Double aVal) {
            return String.format("%1.0f%%", aVal);
        }
    };

    private final PrintStream mStream;
    private final Function<Double, String> mFormatter;

    public TablePersister(PrintStream theStream, Function<Double, String> theFormatter) {
        mStream = theStream;
        mFormatter = theFormatter;
    }

    @Override
    public void persist(ProfilingResults theResults) throws IOException {

        // Prints the count with at most two decimals and no trailing zeros: 12.0 becomes 12 and
        // 3.456 becomes 3.46.
        DecimalFormat df = new DecimalFormat("0.##");

        // The header and each row use the same format string so the columns line up; the timing
        // columns here run min, max, mean.
        mStream.format("%-8s %12s %12s %10s %16s %16s %16s%n", "Query", "Results","Iterations", "Success", "Min", "Max", "Mean");

        for (QueryTest aTest : theResults) {
        	// The table shows success, which is the inverse of the stored failure flag.
        	String aSuccess = aTest.isFailure() ? "No" : "Yes";
            mStream.format("%-8s %12s %12s %10s %16s %16s %16s%n", aTest.getName(), df.format(aTest.getCount()),aTest.getExecutionNumber(),aSuccess,
                           mFormatter.apply(aTest.getMinTime()),
                           mFormatter.apply(aTest.getMaxTime()),
                           mFormatter.apply(aTest.getMeanTime()));
        }

        // A blank line ends the table. The stream is not closed, so the caller still owns it.
        mStream.println();
    }
}
