/*
 * Parses key=value options into a metadata object, then applies each configuration property in it
 * to the named database through the admin DBMS. Every option is parsed before any is applied, so
 * one bad option leaves the database unchanged.
 */
package com.clarkparsia.stardog.cli.impl;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.cli.CliException;
import com.clarkparsia.stardog.cli.PasswordReader;
import com.clarkparsia.stardog.cli.admin.Set;
import com.clarkparsia.stardog.metadata.ConfigProperty;
import com.clarkparsia.stardog.metadata.Metadata;
import com.clarkparsia.stardog.metadata.MetadataIO;
import com.clarkparsia.stardog.security.StardogSecurityException;
import com.google.common.collect.Iterables;
import com.google.inject.Inject;

import uk.co.flamingpenguin.jewel.cli.ArgumentValidationException;

final class SetImpl extends AdminSecureCmd<Set> {

	@Inject
	protected SetImpl(final PasswordReader reader) {
		super(Set.class, reader);
	}

	@Override
	protected void runAdmin(final Set cli) throws ArgumentValidationException, StardogSecurityException, CliException {

		final Metadata meta = Metadata.create();

		for (final String opt : cli.getOptions()) {
			// Splitting on every "=" rejects values containing "=": "a=b=c" yields three parts.
			// "a=" yields one part, because split drops trailing empty strings.
			final String[] keyVal = opt.split("=");
			if (keyVal.length != 2) {
				throw new CliException("Invalid option argument: " + opt);
			}
			if (!MetadataIO.read(meta, keyVal[0], keyVal[1])) {
				throw new CliException("Invalid option value: " + opt);
			}
		}

		final String name = cli.getName();
		try {
			// Only ConfigProperty entries are applied, and any other metadata read from the
			// options is skipped.
			for (final ConfigProperty prop : Iterables.filter(meta,ConfigProperty.class)) {
				getDbms().set(name, prop, meta.get(prop));
			}
		} catch (StardogException e) {
			throw new CliException(e.getMessage());
		}
	}
}
