/*
 * Removes RDF data inside one transaction. It can clear all data, delete the statements found in
 * files (optionally limited to one named graph), or drop a whole named graph. Strict parsing is
 * set for the whole process before parsing starts. The store size is read before and after the
 * commit to report how many statements were removed. Every early exit and every StardogException
 * rolls the transaction back.
 */
package com.clarkparsia.stardog.cli.impl;

import com.clarkparsia.stardog.StardogConfiguration;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.api.IO;
import com.clarkparsia.stardog.api.Remover;
import com.clarkparsia.stardog.cli.PasswordReader;
import com.clarkparsia.stardog.cli.RemoveCmd;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.google.inject.Inject;

import java.io.File;

import org.openrdf.model.ValueFactory;
import org.openrdf.rio.RDFFormat;

/**
 * <p>Implementation of the "remove" CLI command</p>
 * 
 */
final class RemoveImpl extends StardogDataCmd<RemoveCmd> {

	/**
	 * A single shared factory builds the graph URIs for both the file and the whole-graph
	 * branches.
	 */
	private static final ValueFactory valueFactory = StardogValueFactory.instance();

	@Inject
	RemoveImpl(final PasswordReader reader) {
		super(RemoveCmd.class, reader);
	}

	/** {@inheritDoc} */
	@Override
	protected void execute(final RemoveCmd cmd, final Connection aConnection) throws StardogException {
		// The transaction opens before any check, so each early return below must call rollback to
		// close it.
		aConnection.begin();

		// This changes a global setting and a JVM system property. Both stay in effect after the
		// command ends, so they affect any later parsing in the same process.
		StardogConfiguration.get().STRICT_PARSING = Boolean.parseBoolean(cmd.getStrict());
		System.setProperty("strictParsing", cmd.getStrict());

		// -1 marks an unknown size and selects the success message that has no count.
		long size = -1;

		try {
			try {
				size = aConnection.size();
			}
			catch (StardogException e) {
				// ignore, this means we couldn't get the size
				// that's fine since all we use it for is just to
				// report back. We'll just output that the remove
				// was successful but dont know how many statements
				// were removed.
			}

			final Remover remover = aConnection.remove();

			if (cmd.isAll()) {
				remover.all();
			}
			else if (cmd.isFiles() || !cmd.isGraph()) {
				if (cmd.isFiles() || cmd.isGraph()) {
					final IO io = remover.io();

					if (cmd.isRDFFormat()) {
						final RDFFormat format = CliUtil.getFormat(cmd.getRDFFormat());
						if (format == null) {
							System.out.println(get("query.error.noformat", cmd.getRDFFormat(), "NTRIPLES, RDFXML, TURTLE, TRIG, TRIX, N3, NQUADS"));
							aConnection.rollback();
							return;
						}

						io.format(format);
					}

					if (cmd.isGraph()) {
						io.context(valueFactory.createURI(cmd.getGraph()));
					}

					if (cmd.isFiles()) {
						for (File f : cmd.getFiles()) {

							if (!cmd.isRDFFormat()) {
								// Without an explicit format, each file's format is guessed from
								// its name, and RDF/XML is used when the extension is not
								// recognised.
								io.format(RDFFormat.forFileName(f.getName(), RDFFormat.RDFXML));
							}

							System.out.println(get("remove.msg.info", f));
							io.file(f);
						}
					}
				}
				else {
					System.out.println(get("remove.error.nofiles"));
					aConnection.rollback();
					return;
				}
			}
			else {
				remover.context(valueFactory.createURI(cmd.getGraph()));
			}

			aConnection.commit();

			if (size != -1) {
				// The reported count is the size before minus the size after the commit; for
				// example 100 before and 80 after prints 20.
				System.out.println(get("remove.msg.success", (size - aConnection.size())));
			}
			else {
				System.out.println(get("remove.msg.success.nosize"));
			}
		}
		catch (StardogException e) {
			// The rollback runs before the rethrow, so a failed removal leaves no open
			// transaction.
			aConnection.rollback();
			throw e;
		}
	}
}
