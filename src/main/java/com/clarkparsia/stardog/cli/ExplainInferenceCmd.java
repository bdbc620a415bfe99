/*
 * The two-word 'explain inference' command. It reads one unparsed file holding a single axiom,
 * takes that file's input format, and takes an optional output format for the explanation.
 */
package com.clarkparsia.stardog.cli;

import java.io.File;

import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Man;
import uk.co.flamingpenguin.jewel.cli.Option;
import uk.co.flamingpenguin.jewel.cli.Unparsed;

@CommandLineInterface(application = "explain inference")
@Man(text = "Returns the explanation for the inference in the given file. The file should contain a single axiom.")
public interface ExplainInferenceCmd extends ConnCmd {

    @Option(shortName = "f", longName = "format", description = "Input data format: " + SUPPORTED_RDF_FORMATS)
    public String getRDFFormat();

    public boolean isRDFFormat();

    /**
     * When isOutputRDFFormat is false, no output format was given, and the manual text says the
     * explanation is then rendered in a concise, human-readable form.
     */
    @Option(shortName = "o", longName = "output-format", description = "Output format for the explanation: [" + SUPPORTED_RDF_FORMATS + "]. If no format is specified, explanation is rendered in a concise, human-readable format.")
    public String getOutputRDFFormat();

    public boolean isOutputRDFFormat();

    @Unparsed
    public File getFile();
}
