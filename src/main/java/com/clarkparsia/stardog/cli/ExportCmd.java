/*
 * The 'export' command. Options pick a single named graph and an RDF format, and the unparsed
 * argument names the output file. Per the manual text, a missing format is taken from the file
 * name and otherwise from DEFAULT_FORMAT.
 */
package com.clarkparsia.stardog.cli;

import java.io.File;

import org.openrdf.rio.RDFFormat;

import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Man;
import uk.co.flamingpenguin.jewel.cli.Option;
import uk.co.flamingpenguin.jewel.cli.Unparsed;

@CommandLineInterface(application = "export")
@Man(text = "Exports database contents in the specified format to the specified output file, else to STDOUT.\n\n" +
           "If no format is specified, the format is determined from the output file name; else, TURTLE is the default.\n\n" +
           "If one of TRIG, TRIX, or NQUADS is specified, then all named graphs data is preserved on export; else only the default (unnamed) graph will be exported.\n\n" +
           "If graph-uri is specified, only the contents of that named graph will be exported.\n")
public interface ExportCmd extends ConnCmd {
    /**
     * TURTLE is the format the manual text names as the fallback when neither -f nor the file name
     * gives one.
     */
    public static final RDFFormat DEFAULT_FORMAT = RDFFormat.TURTLE;

    @Option(shortName = "g", longName = "graph-uri", description = "The named graph to export.")
    public String getGraph();

    public boolean isGraph();

    @Option(shortName = "f", longName = "format", description = "RDF Format [" + SUPPORTED_RDF_FORMATS + "] for the data.")
    public String getRDFFormat();

    public boolean isRDFFormat();

    @Unparsed
    public File getFile();

    public boolean isFile();
}
