/*
 * Checks whether the database, or the named graphs given as trailing arguments, violates integrity
 * constraints, and prints either a valid message or the constraint of each violation. Constraints
 * come from a file when one is given; otherwise the one-argument getViolationBindings is used. The
 * violation iteration is passed to closeQuietly in the finally block. File, parse and URI errors
 * become CliExceptions.
 */
package com.clarkparsia.stardog.icv.cli.impl;

import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.common.iterations.Iterations;
import com.clarkparsia.stardog.ContextSets;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.cli.CliException;
import com.clarkparsia.stardog.cli.PasswordReader;
import com.clarkparsia.stardog.cli.impl.StardogConnCmd;
import com.clarkparsia.stardog.icv.Constraint;
import com.clarkparsia.stardog.icv.ConstraintViolation;
import com.clarkparsia.stardog.icv.api.ICVConnection;
import com.clarkparsia.stardog.icv.cli.ICVValidate;
import com.google.common.collect.Iterables;
import com.google.inject.Inject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Set;

import org.openrdf.model.URI;
import org.openrdf.query.BindingSet;
import org.openrdf.rio.RDFParseException;

/**
 * Command line interface to see if a database (or a subset of it defined by the named graphs) is valid with respect to the integrity constraints defined in a file.
 * 
 * @see ICVValidate
 */
final class ICVValidateImpl extends StardogConnCmd<ICVValidate> {

	@Inject
	ICVValidateImpl(final PasswordReader thePwReader) {
		super(ICVValidate.class, thePwReader);
	}

	@Override
	protected void execute(final ICVValidate theMsg, final Connection theConnection) throws StardogException {
		ICVConnection aICVConnection = theConnection.as(ICVConnection.class);

		// Declared outside the try so the finally block can reach it. It is still null there if
		// reading the file or parsing the contexts fails before any query runs.
		Iteration<ConstraintViolation<BindingSet>, StardogException> aResult = null;
		try {

			Set<Constraint> aConstraints = null;
			
			if (theMsg.isFile()) {
				aConstraints = ICVCLIUtil.readConstraints(theMsg.getFile(), theMsg.isFormat() ? theMsg.getFormat() : null);
							
				// A file that yields no constraints is rejected instead of being validated
				// against.
				if (aConstraints.isEmpty()) {
					throw new CliException(get("icv.error.emptyconstraintsfile", theMsg.getFile()));
				}
			}
			
						
			final Set<URI> aSubset = theMsg.isContexts() ? ICVCLIUtil.toUris(theMsg.getContexts()) : ContextSets.ALL;

			// aConstraints stays null only when no file was given, which selects the overload
			// without explicit constraints.
			aResult = aConstraints == null ? aICVConnection.getViolationBindings(aSubset) : aICVConnection.getViolationBindings(aSubset,Iterables.toArray(aConstraints,Constraint.class));
			
			// A single hasNext call decides validity. The loop below then drains the same
			// iteration, printing each violation's constraint.
			boolean aValid = !aResult.hasNext();

			if (aValid) {
				System.out.println(get("icv.msg.valid"));
			}
			else {
				System.out.println(get("icv.msg.invalid"));
				System.out.println(get("icv.msg.violations"));
				while (aResult.hasNext()) {
					ConstraintViolation aViolation = aResult.next();
					
					System.out.println(aViolation.getConstraint());
				}
			}
		}
		catch (FileNotFoundException e) {
			throw new CliException(get("icv.error.noconstraintsfilefound", theMsg.getFile()));
		}
		catch (IOException e) {
			throw new CliException(get("icv.error.problemswithreadingconstraintsfile", theMsg.getFile()));
		}
		catch (RDFParseException e) {
			throw new CliException(get("icv.error.problemswithreadingconstraintsfile", theMsg.getFile()));
		}
		catch (URISyntaxException e) {
			throw new CliException(get("icv.error.invalid.context", e.getInput()));
		}
		finally {
			Iterations.closeQuietly(aResult);
		}
	}
}
