/*
 * Implements the add command. Inside one transaction it loads each listed file into the database,
 * optionally into a named graph and with a forced format, then prints how many statements were
 * added. The strict-parsing setting is applied both to the global configuration and as a system
 * property before loading begins. Any early exit or load failure rolls back the transaction that
 * was opened at the start.
 */
package com.clarkparsia.stardog.cli.impl;

import com.clarkparsia.stardog.StardogConfiguration;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.api.IO;
import com.clarkparsia.stardog.cli.AddCmd;
import com.clarkparsia.stardog.cli.PasswordReader;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.google.inject.Inject;

import java.io.File;

import org.openrdf.rio.RDFFormat;

final class AddImpl extends StardogDataCmd<AddCmd> {

	@Inject
	AddImpl(PasswordReader reader) {
		super(AddCmd.class, reader);
	}

	@Override
	protected void execute(AddCmd cli, Connection conn) throws StardogException {
		// The transaction is opened before any check, so each early return below must roll back.
		conn.begin();

        StardogConfiguration.get().STRICT_PARSING = Boolean.parseBoolean(cli.getStrict());
        System.setProperty("strictParsing", cli.getStrict());

		// -1 marks that the size could not be read; the final message then leaves out the count
		// instead of printing a wrong difference.
		long sizeBefore = -1;

		try {
			sizeBefore = conn.size();
		}
		catch (StardogException e) {
			// pass
		}

		try {
			IO io = conn.add().io();

			if (!cli.isFiles()) {
				System.out.println(get("add.error.nofiles"));
				conn.rollback();
				return;
			}

			if (cli.isRDFFormat()) {
				RDFFormat format = CliUtil.getFormat(cli.getRDFFormat());
				if (format == null) {
                    System.out.println(get("query.error.noformat", cli.getRDFFormat(), "NTRIPLES, RDFXML, TURTLE, TRIG, TRIX, N3, NQUADS"));
					conn.rollback();
					return;
				}
				else {
					io.format(format);
				}
			}

          if (cli.isGraph()) {
            io.context(StardogValueFactory.instance().createURI(cli.getGraph()));
          }

			for (File f : cli.getFiles()) {
				if (!cli.isRDFFormat()) {
					// Without --format, each file's format is guessed from its extension, e.g.
					// 'data.ttl' gives Turtle; an unknown extension falls back to RDF/XML.
					io.format(RDFFormat.forFileName(f.getName(), RDFFormat.RDFXML));
				}

				System.out.println(get("add.msg.tofile", f));
				io.file(f);
			}
		}
		catch (StardogException e) {
			// The rollback also undoes files loaded earlier in the loop, so a failure partway
			// through leaves none of this command's data.
			conn.rollback();
			throw e;
		}

		conn.commit();

		if (sizeBefore != -1) {
			// The count is the net growth after commit, e.g. 100 before and 130 after prints 30,
			// not the number of statements parsed.
			System.out.println(get("add.msg.result", conn.size() - sizeBefore));
		}
		else {
			System.out.println(get("add.msg.result.nosize"));
		}
	}

}
