/*
 * Runs the passwd admin command, changing a user's password through the DBMS user manager. The
 * target is the named user when one is given, otherwise the user logged in for this command. The
 * new password comes from the arguments when it is non-empty; otherwise it is read twice through
 * the injected password reader, and both entries must match. A missing user is reported as a
 * CliException naming that user.
 */
package com.clarkparsia.stardog.cli.impl;

import com.clarkparsia.stardog.cli.CliException;
import com.clarkparsia.stardog.cli.PasswordReader;
import com.clarkparsia.stardog.cli.admin.Passwd;
import com.clarkparsia.stardog.security.ResourceNotFoundException;
import com.clarkparsia.stardog.security.StardogSecurityException;
import com.google.inject.Inject;

import java.util.Arrays;

import uk.co.flamingpenguin.jewel.cli.ArgumentValidationException;
import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;

@CommandLineInterface(application = "passwd")
final class PasswdImpl extends AdminSecureCmd<Passwd> {
    @Inject
    protected PasswdImpl(PasswordReader reader) {
        super(Passwd.class, reader);
    }

    /**
     * @see AdminSecureCmd#runAdmin(com.clarkparsia.stardog.cli.admin.AdminSecure)
     */
    @Override
    protected void runAdmin(Passwd aCommand) throws ArgumentValidationException,
            StardogSecurityException, CliException {
        String targetUser = null;
        char[] password = null;

        // A null or empty target name falls back to the username held by the base class, so by
        // default the logged-in user changes their own password.
        if (aCommand.getTargetUsername() != null
                && !"".equals(aCommand.getTargetUsername())) {
            targetUser = aCommand.getTargetUsername();
        } else {
            targetUser = getUsername();
        }

        if (aCommand.getNewPassword() != null
                && !"".equals(aCommand.getNewPassword())) {
            password = aCommand.getNewPassword().toCharArray();
        } else {
            // Both prompts include the target user's name, so the user can see whose password is
            // being set.
            password = CliUtil.readPassword(mReader, get("passwd.new.password", targetUser));

            char[] password2 = CliUtil.readPassword(mReader, get("passwd.new.password.confirm", targetUser));

            // Arrays.equals compares the characters one by one. For example, entries abc and abd
            // differ, and the command stops here before any server call.
            if (!Arrays.equals(password, password2)) {
                throw new CliException(get("passwd.confirmation.no.match"));
            }
        }

        try {
            // Security exceptions from changePassword are not caught here and propagate as the
            // method declares.
            getDbms().getUserManager().changePassword(targetUser, password);

            System.out.println(get("passwd.success", targetUser));
        } catch (ResourceNotFoundException e) {
            throw new CliException(get("passwd.no.such.user", targetUser));
        }
    }
}
