/*
 * Runs the namespace list command. It walks the connection's namespace registry and adds each
 * prefix and namespace name as a row of a plain-text table, then writes the table to standard
 * output.
 */
package com.clarkparsia.stardog.cli.impl;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.api.Namespaces;
import com.clarkparsia.stardog.cli.PasswordReader;
import com.clarkparsia.stardog.cli.admin.NamespaceList;
import com.clarkparsia.stardog.util.AbstractTabularOutput;
import com.clarkparsia.stardog.util.TextTabularOutput;
import com.google.inject.Inject;

import org.openrdf.model.Namespace;

import uk.co.flamingpenguin.jewel.cli.CommandLineInterface;

@CommandLineInterface(application = "namespace list")
final class NamespaceListImpl extends StardogConnCmd<NamespaceList> {

    @Inject
    protected NamespaceListImpl(PasswordReader reader) {
        super(NamespaceList.class, reader);
    }

    @Override
    protected void execute(NamespaceList cmd, Connection aConn) throws StardogException {
        Namespaces namespaces = aConn.namespaces();

        String[] headers = { "Prefix", "Namespace" };

        // Rows are collected by the table and written only when output() is called after the loop.
        AbstractTabularOutput out = new TextTabularOutput(System.out, headers);

        for (Namespace namespace : namespaces) {
            // Each row must supply one value per header, here the prefix then the full namespace
            // name.
            out.addRow(new Object[] { namespace.getPrefix(), namespace.getName() });
        }

        out.output();
    }
}
