/*
 * Runs the namespace remove command. It removes the given prefix from the connection's namespace
 * registry and prints a localized message chosen by whether the removal call returned true.
 */
package com.clarkparsia.stardog.cli.impl;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.cli.PasswordReader;
import com.clarkparsia.stardog.cli.admin.NamespaceRemove;
import com.google.inject.Inject;

import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;

@CommandLineInterface(application = "namespace remove")
final class NamespaceRemoveImpl extends StardogConnCmd<NamespaceRemove> {

    @Inject
    protected NamespaceRemoveImpl(PasswordReader reader) {
        super(NamespaceRemove.class, reader);
    }

    @Override
    protected void execute(NamespaceRemove cmd, Connection aConn) throws StardogException {
        String prefix = cmd.getPrefix();

        boolean res = aConn.namespaces().remove(prefix);

        // The boolean from remove picks the key suffix: true gives namespace.remove.success and
        // false gives namespace.remove.fail. The prefix fills both messages.
        String msg = res ? "success" : "fail";

        System.out.println(get("namespace.remove." + msg, prefix));
    }
}
