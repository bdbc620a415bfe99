/*
 * The 'search' command. It takes a Lucene-syntax query with an optional result limit, offset and
 * minimum score threshold.
 */
package com.clarkparsia.stardog.cli;

import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Man;
import uk.co.flamingpenguin.jewel.cli.Option;

@CommandLineInterface(application = "search")
@Man(text = "Searches specified database; prints results on STDOUT.")
public interface SearchCmd extends ConnCmd {

    @Option(shortName = "q", longName = "query", description = "Search query in standard Lucene query syntax.")
    public String getQuery();

    public boolean isQuery();

    /**
     * A boxed Integer with no defaultValue. The 50 and 0 in the descriptions are not set here, so
     * isLimit and isOffset tell whether the user gave a value.
     */
    @Option(shortName = "l", longName = "limit", description = "Max search results; default: 50.")
    public Integer getLimit();

    public boolean isLimit();

    /**
     * In this command the short name -f means offset, not format.
     */
    @Option(shortName = "f", longName = "offset", description = "Offset search results; default: 0.")
    public Integer getOffset();

    public boolean isOffset();

    @Option(shortName = "t", longName = "threshold", description = "Minimum score threshold for results.")
    public Double getThreshold();

    public boolean isThreshold();
}
