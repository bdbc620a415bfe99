/*
 * The 'query' command. The query text is given with -q or as the unparsed file argument, -f picks
 * an RDF or SPARQL result format, and -b supplies variable bindings applied before execution.
 */
package com.clarkparsia.stardog.cli;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Man;
import uk.co.flamingpenguin.jewel.cli.Option;
import uk.co.flamingpenguin.jewel.cli.Unparsed;

@CommandLineInterface(application = "query")
@Man(text = "Executes query against specified database; prints query results on STDOUT.")
public interface QueryCmd extends ConnCmd {

    /**
     * These formats are named in the -f description next to the RDF formats.
     */
    public static final String SUPPORTED_SPARQL_FORMATS = "SPARQL, JSON, TEXT, CSV, TSV, HTML";

    /**
     * DOTALL lets '.*' match newlines, so a multi-line query string passes pattern validation.
     */
    @Option(shortName = "q", longName = "query", description = "The SPARQL query string to execute", pattern = ".*", flags=Pattern.DOTALL)
    public String getQuery();

    public boolean isQuery();

    @Option(shortName = "f", longName = "format", description = "Result format for RDF [" + SUPPORTED_RDF_FORMATS + "] or SPARQL [" + SUPPORTED_SPARQL_FORMATS + "].")
    public String getFormat();

    public boolean isFormat();

    @Option(shortName = "b", longName = "bind", description = "One or more variable bindings to apply before executing the query. "
            + "Each binding is provided as a var=value pair; multiple bindings should be separated with whitespace. "
            + "Variables must exist in the query and the value should be a valid RDF term expressed in Turtle syntax. "
            + "Namespaces stored in the database can be used for the values. "
            + "Example: query -b \"s=<http://example.org/test>\" p=ex:name o=\\\"John Doe\\\"' -q \"select * {?s ?p ?o}\"")
    public List<String> getBindVariables();

    public boolean isBindVariables();

    @Unparsed
    public File getFile();

    public boolean isFile();
}
