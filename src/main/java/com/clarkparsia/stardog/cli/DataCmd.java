/*
 * Options shared by the commands that load or remove RDF files: target graph, input format,
 * parsing strictness and the list of unparsed file arguments.
 */
package com.clarkparsia.stardog.cli;

import java.io.File;
import java.util.List;

import uk.co.flamingpenguin.jewel.cli.Option;
import uk.co.flamingpenguin.jewel.cli.Unparsed;

public interface DataCmd extends ConnCmd {

    @Option(shortName = "g", longName = "graph-uri", description = "The target named graph")
    public String getGraph();

    public boolean isGraph();

    @Option(shortName = "f", longName = "format", description = "Input data format: " + SUPPORTED_RDF_FORMATS)
    public String getRDFFormat();

    public boolean isRDFFormat();

    /**
     * This is a String with the default 'true' rather than a flag, so the user passes an explicit
     * value.
     */
    @Option(longName = "strict-parsing", description = "Sets strict parsing for input files; fails on data errors if true; else: skips malformed literals.  Default is 'true'", defaultValue = "true")
    public String getStrict();

    @Unparsed
    public List<File> getFiles();

    public boolean isFiles();
}
