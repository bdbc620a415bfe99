package com.clarkparsia.stardog.icv.cli;

import com.clarkparsia.stardog.cli.ConnCmd;

import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;
import uk.co.flamingpenguin.jewel.cli.Man;

/**
 * A Command line interface for dropping integrity constraints associated to a database.
 * 
 * @see ICVDropImpl
 */
@Man(text = "Integrity Constraint Validation command that supports dropping the constraints associated to the database.")
@CommandLineInterface(application = "icv drop")
public interface ICVDrop extends ConnCmd {

}
