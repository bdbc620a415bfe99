/*
 * The two-word 'explain plan' command, which matches only when both tokens are given. The query
 * comes from -q, and a file may be given as the unparsed argument.
 */
package com.clarkparsia.stardog.cli;

import java.io.File;
import java.util.regex.Pattern;

import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Man;
import uk.co.flamingpenguin.jewel.cli.Option;
import uk.co.flamingpenguin.jewel.cli.Unparsed;

@CommandLineInterface(application = "explain plan")
@Man(text = "Returns query plan for the query given by -q or --query.")
public interface ExplainCmd extends ConnCmd {

    /**
     * DOTALL lets '.*' match newlines, so a multi-line query passes pattern validation.
     */
    @Option(shortName = "q", longName = "query", description = "The SPARQL query string to explain", pattern = ".*", flags=Pattern.DOTALL)
    public String getQuery();

    public boolean isQuery();

    @Unparsed
    public File getFile();

    public boolean isFile();
}
