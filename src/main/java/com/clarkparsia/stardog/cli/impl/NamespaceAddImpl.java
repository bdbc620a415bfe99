/*
 * Runs the namespace add command over an open connection. It registers the given prefix for the
 * namespace through the connection's namespace registry, then prints a localized message chosen by
 * the result of that call.
 */
package com.clarkparsia.stardog.cli.impl;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.cli.PasswordReader;
import com.clarkparsia.stardog.cli.admin.NamespaceAdd;
import com.google.inject.Inject;

import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;

@CommandLineInterface(application = "namespace add")
final class NamespaceAddImpl extends StardogConnCmd<NamespaceAdd> {
    @Inject
    protected NamespaceAddImpl(PasswordReader reader) {
        super(NamespaceAdd.class, reader);
    }

    @Override
    protected void execute(NamespaceAdd cmd, Connection aConn) throws StardogException {
        String prefix = cmd.getPrefix();

        String ns = cmd.getNamespace();

        boolean res = aConn.namespaces().add(prefix, ns);

        // The boolean from add picks the message key suffix: true gives namespace.add.success and
        // false gives namespace.add.fail. Both messages are formatted with the prefix.
        String msg = res ? "success" : "fail";

        System.out.println(get("namespace.add." + msg, prefix));
    }
}
