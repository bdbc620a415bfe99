/*
 * Root of the command interfaces. It supplies the -h/--help request option and the RDF format list
 * quoted in option descriptions.
 */
package com.clarkparsia.stardog.cli;

import uk.co.flamingpenguin.jewel.cli.Option;

public interface Help {

    public static final String SUPPORTED_RDF_FORMATS =  "NTRIPLES, RDFXML, TURTLE, TRIG, TRIX, N3, NQUADS";
    
    @Option(shortName = "h", longName = "help", description = "Display usage information", helpRequest = true)
    public boolean getHelp();
}
