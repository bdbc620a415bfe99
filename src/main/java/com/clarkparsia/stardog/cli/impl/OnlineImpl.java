/*
 * Runs the online admin command, bringing a named database online through the DBMS from the base
 * class. A blank name, or both mode flags given together, prints a localized error and returns
 * without a server call. Otherwise the normal flag selects WAIT, the fast flag NO_WAIT, and
 * neither flag selects the configured default strategy. Unlike offline, no timeout is passed. A
 * StardogException prints a failure message and is rethrown inside CliException.
 */
package com.clarkparsia.stardog.cli.impl;

import com.clarkparsia.stardog.DatabaseOptions;
import com.clarkparsia.stardog.OnlineOfflineStrategyType;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.cli.CliException;
import com.clarkparsia.stardog.cli.PasswordReader;
import com.clarkparsia.stardog.cli.admin.Online;
import com.clarkparsia.stardog.security.StardogSecurityException;
import com.google.inject.Inject;

import uk.co.flamingpenguin.jewel.cli.ArgumentValidationException;
import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;

@CommandLineInterface(application = "online")
final class OnlineImpl extends AdminSecureCmd<Online> {
    @Inject
    protected OnlineImpl(PasswordReader reader) {
        super(Online.class, reader);
    }

    /**
     * @see AdminSecureCmd#runAdmin(com.clarkparsia.stardog.cli.admin.AdminSecure)
     */
    @Override
    protected void runAdmin(Online aCommand) throws ArgumentValidationException,
            StardogSecurityException, CliException {
        String name = aCommand.getName();

        if (name == null || name.trim().equals("")) {
            System.out.println(get("online.error.noname"));
            return;
        }

        // Because both flags together are rejected here, exactly one of the three strategy calls
        // below runs.
        if ( aCommand.isNormal() && aCommand.isFast() ) {
            System.out.println( get("online.error.nonuniquemode") );
            return;
        }

        try {
        	if( aCommand.isNormal() ) {
        		getDbms().online(name, OnlineOfflineStrategyType.WAIT);
        	}
        	
        	if( aCommand.isFast() ) {
        		getDbms().online(name, OnlineOfflineStrategyType.NO_WAIT);
        	}
        	
        	if( !aCommand.isNormal() && !aCommand.isFast() ) {
        		getDbms().online(name, DatabaseOptions.DEFAULT_ONLINE_STRATEGY_TYPE);
        	}
        	
            // Printed only after the single online call has returned without throwing.
            System.out.println(get("online.success", name));
        } catch (StardogException e) {
            System.out.println(get("online.fail", name));
            throw new CliException(e);
        }
    }
}
