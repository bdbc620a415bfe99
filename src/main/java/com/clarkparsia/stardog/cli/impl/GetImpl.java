/*
 * Prints database metadata as a table on standard output. It reads either every known property or
 * only those named on the command line from the DBMS for the named database, and
 * MetadataIO.writeTable writes the result.
 */
package com.clarkparsia.stardog.cli.impl;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.cli.CliException;
import com.clarkparsia.stardog.cli.PasswordReader;
import com.clarkparsia.stardog.cli.admin.Get;
import com.clarkparsia.stardog.metadata.MetaProperties;
import com.clarkparsia.stardog.metadata.MetadataIO;
import com.clarkparsia.stardog.security.StardogSecurityException;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import uk.co.flamingpenguin.jewel.cli.ArgumentValidationException;

/**
 * Prints the metadata properties of a database
 */
final class GetImpl extends AdminSecureCmd<Get> {
	@Inject
	protected GetImpl(final PasswordReader thePasswordReader) {
		super(Get.class, thePasswordReader);
	}

	@Override
	protected void runAdmin(final Get theCmd) throws ArgumentValidationException, StardogSecurityException, CliException {
		Iterable aProps;
		if (!theCmd.isOptions()) {
			aProps = MetaProperties.allProperties();
		}
		else {
			// Option names are mapped to properties through MetaProperties.NAME_TO_PROP, and the
			// result is copied into a list so the lazy transform runs once, here.
			aProps = Lists.newArrayList(Iterables.transform(theCmd.getOptions(), MetaProperties.NAME_TO_PROP));
		}
		
		String aDB = theCmd.getName();

		try {
			MetadataIO.writeTable(getDbms().get(aDB, aProps), System.out);
		}
		catch (StardogException ex) {
			// Only the message of the database error is kept in the CliException.
			throw new CliException(ex.getMessage());
		}
	}
}
