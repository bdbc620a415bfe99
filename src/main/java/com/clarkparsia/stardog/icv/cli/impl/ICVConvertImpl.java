/*
 * For each integrity constraint, converts it into a violation query over the chosen named graphs
 * and prints the result. Constraints come from a file when one is given and otherwise from the
 * database. The graphs default to ContextSets.ALL. File-reading, parsing and URI errors are turned
 * into CliExceptions with localized messages.
 */
package com.clarkparsia.stardog.icv.cli.impl;

import com.clarkparsia.stardog.ContextSets;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.cli.CliException;
import com.clarkparsia.stardog.cli.PasswordReader;
import com.clarkparsia.stardog.cli.impl.StardogConnCmd;
import com.clarkparsia.stardog.icv.Constraint;
import com.clarkparsia.stardog.icv.api.ICVConnection;
import com.clarkparsia.stardog.icv.cli.ICVConvert;
import com.google.common.collect.Iterables;
import com.google.inject.Inject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Set;

import org.openrdf.model.URI;
import org.openrdf.rio.RDFParseException;

/**
 * Command line interface to convert constraints into queries.
 * 
 * @see ICVConvert
 */
final class ICVConvertImpl extends StardogConnCmd<ICVConvert> {

	@Inject
	ICVConvertImpl(final PasswordReader thePwReader) {
		super(ICVConvert.class, thePwReader);
	}

	@Override
	protected void execute(final ICVConvert theMsg, final Connection theConnection) throws StardogException {
		try {

			ICVConnection aICVConnection = theConnection.as(ICVConnection.class);

			// Passing a null format lets readConstraints guess the format from the file name.
			final Set<Constraint> aConstraints = theMsg.isFile() ? 
					ICVCLIUtil.readConstraints(theMsg.getFile(), theMsg.isFormat() ? theMsg.getFormat() : null) 
					: aICVConnection.getConstraints();

			final Set<URI> aSubset = theMsg.isContexts() ? ICVCLIUtil.toUris(theMsg.getContexts()) : ContextSets.ALL;

			// With an empty set, the count prints 0 and the loop does nothing.
			Constraint[] aCons = Iterables.toArray(aConstraints, Constraint.class);

			System.out.println("Constraints: " + aCons.length);

			for (Constraint aC : aCons) {

				System.out.println("Constraint: " + aC);

				String aViolationQuery;
				aViolationQuery = aICVConnection.convertConstraint(aSubset, aC);

				System.out.println("Query: ");

				// Prints whatever query() returns for the converted string, through its toString.
				System.out.println(aICVConnection.query(aViolationQuery));
			}
		}
		catch (FileNotFoundException e) {
			// FileNotFoundException extends IOException, so this handler must come before the
			// IOException one to be reachable.
			throw new CliException(get("icv.error.noconstraintsfilefound", theMsg.getFile()));
		}
		catch (IOException e) {
			throw new CliException(get("icv.error.problemswithreadingconstraintsfile", theMsg.getFile()));
		}
		catch (RDFParseException e) {
			throw new CliException(get("icv.error.problemswithreadingconstraintsfile", theMsg.getFile()));
		}
		catch (URISyntaxException e) {
			// toUris puts the offending string into the exception's input, so the message names
			// the bad graph URI.
			throw new CliException(get("icv.error.invalid.context", e.getInput()));
		}
	}
}
