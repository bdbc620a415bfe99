package com.clarkparsia.stardog.icv.cli;

import com.clarkparsia.stardog.cli.ConnCmd;

import java.io.File;
import java.util.List;

import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Man;
import uk.co.flamingpenguin.jewel.cli.Option;
import uk.co.flamingpenguin.jewel.cli.Unparsed;

/**
 * A Command line interface to convert ICs in a database into queries
 * 
 * @see ICVConvertImpl
 */
@Man(text = "Converts existing or new constraints into SPARQL queries that, when executed, will return validation results. Named graphs should be specified as arguments passed at the end.")
@CommandLineInterface(application = "icv convert")
public interface ICVConvert extends ConnCmd {

	/**
	 * Return the RDF format to use to read the constraints from the file
	 * @return the RDF format
	 */
	@Option(shortName = "f", longName = "format", description = "RDF Format [N-TRIPLES, RDF/XML, TURTLE, TRIG] for the constraints.")
	public String getFormat();

	/**
	 * Return true if the RDF format of the constraint file is set, false otherwise
	 * @return true if the format is set
	 */
	public boolean isFormat();

	/**
	 * Return the file containing the constraints
	 * @return the constraints file
	 */
	@Option(shortName = "C", longName = "constraints", description = "RDF file containing the constraints.")
	public File getFile();

	/**
	 * Return true if the constraints file is given, false otherwise
	 * @return true if the constraints file is set, false otherwise
	 */
	public boolean isFile();

	/**
	 * Return the contexts (named graphs URIs) in which to validate the data against the constraints
	 * @return the list of named graph URIs
	 */
	@Unparsed
	public List<String> getContexts();

	/**
	 * Return true if any subset of the database is selected for the validation
	 * @return true if the contexts are set, false otherwise
	 */
	public boolean isContexts();
}
