package com.clarkparsia.stardog.icv.cli;

import com.clarkparsia.stardog.cli.ConnCmd;

import java.io.File;

import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Man;
import uk.co.flamingpenguin.jewel.cli.Option;
import uk.co.flamingpenguin.jewel.cli.Unparsed;

/**
 * A Command line interface for removing integrity constraints associated to a database.
 * 
 * @see ICVRemoveImpl
 */
@Man(text = "Integrity Constraint Validation command that supports removing constraints from a database.")
@CommandLineInterface(application = "icv remove")
public interface ICVRemove extends ConnCmd {

    /**
     * Return the format of the RDF file containing the constraints
     * @return a format of the RDF file containing the constraints
     */
    @Option(shortName = "f", longName = "format", description = "RDF Format [N-TRIPLES, RDF/XML, TURTLE, TRIG] for the data.")
    public String getFormat();

    /**
     * Return true if a format of the RDF file is given
     * @return true if a format of the RDF file is given, false otherwise
     */
    public boolean isFormat();

    /**
     * Return the RDF file containing the constraints
     * @return the RDF file containing the constraints
     */
    @Unparsed
    public File getFile();

    /**
     * Return true if a file containing the constraints is given
     * @return true if a file is given
     */
    public boolean isFile();
}
