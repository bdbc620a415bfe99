/*
 * Runs the optimize admin command. It asks the DBMS to optimize the named database and prints
 * whatever that call returns. Failures become CliException: authorization errors and other
 * security errors get fixed localized messages, while all other Stardog errors are wrapped whole.
 */
package com.clarkparsia.stardog.cli.impl;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.cli.CliException;
import com.clarkparsia.stardog.cli.PasswordReader;
import com.clarkparsia.stardog.cli.admin.Optimize;
import com.clarkparsia.stardog.security.StardogAuthorizationException;
import com.clarkparsia.stardog.security.StardogSecurityException;
import com.google.inject.Inject;

import uk.co.flamingpenguin.jewel.cli.ArgumentValidationException;
import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;

@CommandLineInterface(application = "optimize")
final class OptimizeImpl extends AdminSecureCmd<Optimize> {

    @Inject
    protected OptimizeImpl(PasswordReader reader) {
        super(Optimize.class, reader);
    }

    /**
     * @see AdminSecureCmd#runAdmin(com.clarkparsia.stardog.cli.admin.AdminSecure)
     */
    @Override
    protected void runAdmin(Optimize cmd) throws ArgumentValidationException, CliException {

        try {
            // The returned value is printed in its string form, so its wording comes from the DBMS
            // result and not from this command.
            System.out.println(getDbms().optimize(cmd.getName()));
        }
        catch (StardogAuthorizationException e) {
            // Authorization failures get the permission-denied message; the exception's own
            // details are not shown.
            throw new CliException(get("auth.permission.denied"));
        }
        catch (StardogSecurityException e) {
            // Any other security failure is reduced to the generic authentication message.
            throw new CliException(get("auth.generic.failure"));
        }
        catch (StardogException e) {
            throw new CliException(e);
        }
    }
}
