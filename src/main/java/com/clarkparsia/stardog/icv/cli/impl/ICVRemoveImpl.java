/*
 * Removes from the database the integrity constraints listed in an RDF file, mirroring the add
 * command. It resolves the format from the option, then the file name, then Turtle. It streams the
 * file through removeConstraints between begin and commit, and reports the elapsed time.
 */
package com.clarkparsia.stardog.icv.cli.impl;

import com.clarkparsia.common.timer.DurationFormat;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.api.IO;
import com.clarkparsia.stardog.cli.CliException;
import com.clarkparsia.stardog.cli.PasswordReader;
import com.clarkparsia.stardog.cli.impl.StardogConnCmd;
import com.clarkparsia.stardog.icv.api.ICVConnection;
import com.clarkparsia.stardog.icv.cli.ICVRemove;
import com.google.inject.Inject;

import java.io.File;

import org.openrdf.rio.RDFFormat;

/**
 * Command line interface which allows to remove integrity constraints given in a file from a database.
 * 
 * @see ICVRemove
 */
final class ICVRemoveImpl extends StardogConnCmd<ICVRemove> {

	@Inject
	ICVRemoveImpl(final PasswordReader thePwReader) {
		super(ICVRemove.class, thePwReader);
	}

	@Override
	protected void execute(final ICVRemove theMsg, final Connection theConnection) throws StardogException {
		// Without the trailing file argument there is nothing to remove, so the command fails
		// before starting a transaction.
		if (!theMsg.isFile()) {
			throw new CliException(get("icv.error.nofile"));
		}
		final File aFile = theMsg.getFile();

		RDFFormat aFormat = null;
		if (!theMsg.isFormat()) {
			aFormat = RDFFormat.forFileName(aFile.getName());
		} else {
			aFormat = RDFFormat.valueOf(theMsg.getFormat());
		}

		// Null when no option was given and the extension is unknown, or when the given format
		// name matches none.
		if (aFormat == null) {
			System.out.println(get("icv.msg.noformat", "Turtle"));
			aFormat = RDFFormat.TURTLE;
		}

		final ICVConnection aICVConnection = theConnection.as(ICVConnection.class);

		aICVConnection.begin();
		final IO aIO = aICVConnection.removeConstraints();

		// The clock starts after removeConstraints, so the time covers loading the file and the
		// commit.
		long aStart = System.currentTimeMillis();

		aIO.format(aFormat).file(aFile);

		aICVConnection.commit();

		final long aEnd = System.currentTimeMillis();

		System.out.println(get("icv.msg.success", "removed", DurationFormat.MEDIUM.format(aEnd - aStart)));
	}
}
