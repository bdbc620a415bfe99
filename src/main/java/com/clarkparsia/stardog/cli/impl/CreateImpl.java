/*
 * Builds a new database from layered settings held in one Metadata object: first a properties
 * file, then -o key=value options, then the name and index-type flags, each later layer
 * overwriting the same keys. The finished metadata becomes a DatabaseBuilder, further flags turn
 * on persistence, durable transactions, search and triples-only indexing, and the database is
 * created either empty or loaded from the given files.
 */
package com.clarkparsia.stardog.cli.impl;

import com.clarkparsia.stardog.DatabaseBuilder;
import com.clarkparsia.stardog.DatabaseOptions;
import com.clarkparsia.stardog.StardogConfiguration;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.cli.CliException;
import com.clarkparsia.stardog.cli.PasswordReader;
import com.clarkparsia.stardog.cli.admin.Create;
import com.clarkparsia.stardog.index.IndexOptions;
import com.clarkparsia.stardog.metadata.Metadata;
import com.clarkparsia.stardog.metadata.MetadataIO;
import com.clarkparsia.stardog.security.StardogSecurityException;
import com.google.common.base.Joiner;
import com.google.common.io.Closeables;
import com.google.inject.Inject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import uk.co.flamingpenguin.jewel.cli.ArgumentValidationException;
import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;

/**
 * CLI for creating a Stardog database
 */
@CommandLineInterface(application="create")
final class CreateImpl extends AdminSecureCmd<Create> {
	@Inject
	protected CreateImpl(final PasswordReader thePasswordReader) {
		super(Create.class, thePasswordReader);
	}

	/**
	 * Turns a StardogException from the DBMS into a CliException, which matches the exceptions
	 * runAdmin declares.
	 */
	private DatabaseBuilder getBuilder(final Metadata theData) throws CliException {
		try {
			return getDbms().builder(theData);
		}
		catch (StardogException e) {
			throw new CliException(e);
		}
	}
	
	@Override
	protected void runAdmin(final Create theCmd) throws ArgumentValidationException, StardogSecurityException, CliException {
		final Metadata d = Metadata.create();
		
		// If any config properties are specified, read those in first
		if (theCmd.isConfig()) {
			FileInputStream aIn = null;
			try {
				aIn = new FileInputStream(theCmd.getConfig());
				MetadataIO.readProperties(d, aIn);
			} catch (FileNotFoundException e) {
				throw new CliException(get("create.config.file.missing", theCmd.getConfig()));
			} catch (IOException e) {
				throw new CliException(get("create.config.file.error", theCmd.getConfig()));
			} finally {
				// closeQuietly also runs when opening the file failed and aIn is still null.
				Closeables.closeQuietly(aIn);
			}
		}
		
		if (theCmd.isOptions()) {
			// A value may hold several options separated by whitespace, as in -o "a=b c=d".
			for (String str : Joiner.on(' ').join(theCmd.getOptions()).trim().split("\\s+")) {
				// Each token must split into exactly two parts: "a=b=c" gives three parts and "a"
				// gives one, and both are rejected with the token quoted.
				String[] toks = str.trim().split("=");
				
				if (toks.length != 2) {
					throw new CliException(get("create.config.option.invalid", str));
				}
				
				// A false result from MetadataIO.read is reported with the same invalid-option
				// message.
				if (! MetadataIO.read(d, toks[0].trim(), toks[1].trim())) {
					throw new CliException(get("create.config.option.invalid", str));
				}
			}
		}
		
		// these come at major precedence so we process separately
		if (theCmd.isName()) {
			d.set(DatabaseOptions.NAME, theCmd.getName());
		}
		
		if (theCmd.isType()) {
			// Any type other than "M" (in any case), such as "D" or "x", selects disk indexing.
			final boolean aInMem = theCmd.getType().equalsIgnoreCase("M");
			
			d.set(IndexOptions.INDEX_TYPE, aInMem ? IndexOptions.IndexType.Memory : IndexOptions.IndexType.Disk);
		}
		
		// The name may come from the config file, an option or the name flag; if none of them set
		// it, nothing is created.
		if (! d.contains(DatabaseOptions.NAME)) {
			throw new CliException(get("create.error.name.missing"));
		}

		DatabaseBuilder aBuilder = getBuilder(d);
		
		aBuilder.reporter(System.out);
		// Persistence is forced on after the metadata has been applied, so it overrides any
		// PERSIST value from the file or the options.
		aBuilder.set(IndexOptions.PERSIST, true);

		if (theCmd.isDurable()) {
			aBuilder.durableTransactions(true);
		}

		if (theCmd.isSearchable()) {
			// When search support is not installed, the search flag only prints a notice, and
			// creation goes on without search.
			if (!StardogConfiguration.get().WALDO_INSTALLED) {
				System.out.println(get("create.msg.nowaldo"));
			}
			else {
				aBuilder.searchable(true);
			}
		}
		
		if (theCmd.isIndexTriplesOnly()) {
			aBuilder.set(IndexOptions.INDEX_NAMED_GRAPHS, false);
		}
		
		try {
			if (theCmd.isFiles()) {
				aBuilder.create(theCmd.getFiles().toArray(new File[theCmd.getFiles().size()]));
			}
			else {
				aBuilder.create();
			}
		}
		catch (StardogSecurityException ex) {
			throw ex;
		}
		catch (StardogException ex) {
			throw new CliException(ex.getMessage());
		}
	}
}
