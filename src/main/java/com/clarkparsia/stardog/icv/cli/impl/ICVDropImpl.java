/*
 * Clears the database's integrity constraints by calling clearConstraints between begin and commit
 * on the connection's ICV view, then prints a success message. The command takes no options beyond
 * the connection ones.
 */
package com.clarkparsia.stardog.icv.cli.impl;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.cli.PasswordReader;
import com.clarkparsia.stardog.cli.impl.StardogConnCmd;
import com.clarkparsia.stardog.icv.api.ICVConnection;
import com.clarkparsia.stardog.icv.cli.ICVDrop;
import com.google.inject.Inject;

/**
 * Command line interface which allows to drop the integrity constraints from a database.
 * 
 * @see ICVDrop
 */
final class ICVDropImpl extends StardogConnCmd<ICVDrop> {

	@Inject
	ICVDropImpl(final PasswordReader thePwReader) {
		super(ICVDrop.class, thePwReader);
	}

	@Override
	protected void execute(final ICVDrop theMsg, final Connection theConnection) throws StardogException {
		final ICVConnection aICVConnection = theConnection.as(ICVConnection.class);

		aICVConnection.begin();
		aICVConnection.clearConstraints();
		aICVConnection.commit();
		
		// Printed only after commit has returned.
		System.out.println(get("icv.msg.drop.success"));
	}
}
