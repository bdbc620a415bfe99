/*
 * Runs the offline admin command, taking a named database offline through the DBMS from the base
 * class. The name and the mode flags are checked first; when either check fails, a localized error
 * is printed and the method returns without contacting the server. The normal flag selects WAIT,
 * the fast flag NO_WAIT, and neither flag selects the configured default strategy. A timeout given
 * in seconds replaces the default timeout for WAIT and for the default strategy. Any
 * StardogException prints a failure message and is rethrown wrapped in CliException.
 */
package com.clarkparsia.stardog.cli.impl;

import com.clarkparsia.stardog.DatabaseOptions;
import com.clarkparsia.stardog.OnlineOfflineStrategyType;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.cli.CliException;
import com.clarkparsia.stardog.cli.PasswordReader;
import com.clarkparsia.stardog.cli.admin.Offline;
import com.clarkparsia.stardog.security.StardogSecurityException;
import com.google.inject.Inject;

import java.util.concurrent.TimeUnit;

import uk.co.flamingpenguin.jewel.cli.ArgumentValidationException;
import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;

@CommandLineInterface(application = "offline")
final class OfflineImpl extends AdminSecureCmd<Offline> {
    @Inject
    protected OfflineImpl(PasswordReader reader) {
        super(Offline.class, reader);
    }

    /**
     * @see AdminSecureCmd#runAdmin(com.clarkparsia.stardog.cli.admin.AdminSecure)
     */
    @Override
    protected void runAdmin(Offline aCommand) throws ArgumentValidationException,
            StardogSecurityException, CliException {
        String name = aCommand.getName();

        // A null, empty or whitespace-only name is rejected here. This path returns normally, so
        // the caller sees no exception.
        if (name == null || name.trim().equals("")) {
            System.out.println(get("offline.error.noname"));
            return;
        }

        // Rejecting both flags together leaves exactly one of the three offline calls in each
        // branch below to run.
        if( aCommand.isNormal() && aCommand.isFast() ) {
            System.out.println(get("offline.error.nonuniquemode"));
            return;
        }       

        try {
            if( aCommand.isTimeout() ) {
                // Seconds are turned into milliseconds and then cast to int. For example, 30
                // becomes 30000. Millisecond counts beyond Integer.MAX_VALUE, over about 2147483
                // seconds, wrap when cast.
                int timeout = (int) TimeUnit.SECONDS.toMillis( aCommand.getTimeout() );

                if( aCommand.isNormal() ) {
                    getDbms().offline(name, OnlineOfflineStrategyType.WAIT, timeout);
                }

                if( aCommand.isFast() ) {
                    // Fast mode passes -1 as the timeout, so a timeout given on the command line
                    // has no effect in this mode.
                    getDbms().offline(name, OnlineOfflineStrategyType.NO_WAIT, -1);
                }

                if( (!aCommand.isNormal() && !aCommand.isFast()) ) {
                    getDbms().offline(name, DatabaseOptions.DEFAULT_OFFLINE_STRATEGY_TYPE, timeout);
                }
            }
            else {
                // Without a timeout option, normal mode uses the default timeout together with the
                // WAIT strategy.
                if( aCommand.isNormal() ) {
                    getDbms().offline(name, OnlineOfflineStrategyType.WAIT, DatabaseOptions.DEFAULT_OFFLINE_TIMEOUT);
                }

                if( aCommand.isFast() ) {
                    getDbms().offline(name, OnlineOfflineStrategyType.NO_WAIT, -1);
                }

                if( (!aCommand.isNormal() && !aCommand.isFast()) ) {
                    getDbms().offline(name, DatabaseOptions.DEFAULT_OFFLINE_STRATEGY_TYPE, DatabaseOptions.DEFAULT_OFFLINE_TIMEOUT);
                }
            }

            System.out.println(get("offline.success", name));
        } catch (StardogException e) {
            // The failure message is printed first; the original exception then travels as the
            // cause of the CliException.
            System.out.println(get("offline.fail", name));
            throw new CliException(e);
        }
    }
}
