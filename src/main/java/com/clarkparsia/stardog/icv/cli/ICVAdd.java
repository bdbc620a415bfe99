package com.clarkparsia.stardog.icv.cli;

import com.clarkparsia.stardog.cli.ConnCmd;

import java.io.File;

import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Man;
import uk.co.flamingpenguin.jewel.cli.Option;
import uk.co.flamingpenguin.jewel.cli.Unparsed;

/**
 * A Command line interface for adding integrity constraints to a database.
 * 
 * @see ICVAddImpl
 */
@Man(text = "Integrity Constraint Validation command that supports adding constraints to a database." )
@CommandLineInterface(application = "icv add" )
public interface ICVAdd extends ConnCmd  {

	/**
	 * Return a format of the RDF file to add
	 * @return the format
	 */
	@Option(shortName = "f", longName = "format", description = "RDF Format [N-TRIPLES, RDF/XML, TURTLE, TRIG] for the data." )
	public String getFormat();

	/**
	 * Return true if a format of RDF file is set
	 * @return true if a format of RDF file is set
	 */
	public boolean isFormat();

	/**
	 * Return the file containing the RDF data to be added
	 * @return the file
	 */
	@Unparsed
	public File getFile();

	/**
	 * Return true if a file containing the RDF data is set
	 * @return true if the file is set, false otherwise
	 */
	public boolean isFile();
}
