/*
 * Runs the migrate admin command. It takes the database name from the parsed arguments, asks the
 * DBMS supplied by the base class to migrate it, and prints a localized success message. Each kind
 * of failure is handled by whichever catch clause matches it first.
 */
package com.clarkparsia.stardog.cli.impl;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.cli.CliException;
import com.clarkparsia.stardog.cli.PasswordReader;
import com.clarkparsia.stardog.cli.admin.Migrate;
import com.clarkparsia.stardog.security.ResourceNotFoundException;
import com.clarkparsia.stardog.security.StardogSecurityException;
import com.google.inject.Inject;

import uk.co.flamingpenguin.jewel.cli.ArgumentValidationException;
import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;

@CommandLineInterface(application = "migrate")
final class MigrateImpl extends AdminSecureCmd<Migrate> {
    @Inject
    MigrateImpl(PasswordReader reader) {
        super(Migrate.class, reader);
    }

    /**
     * @see AdminSecureCmd#runAdmin(AdminSecure)
     */
    @Override
    protected void runAdmin(final Migrate cmd) throws ArgumentValidationException, StardogSecurityException, CliException {
        final String database = cmd.getName();
        try {
            getDbms().migrate(database);
            System.out.println(get("migrate.msg.success", database));
        }
        catch (ResourceNotFoundException e) {
            throw new CliException(get("migrate.error.unknown", database));
        }
        catch (StardogSecurityException e) {
            // Rethrown unchanged, so the caller gets the security exception itself rather than a
            // message-keyed CliException.
            throw e;
        }
        catch (StardogException e) {
            // Other Stardog failures become a CliException whose message names only the database;
            // the cause is not attached.
            throw new CliException(get("migrate.msg.failure", database));
        }
    }
}
