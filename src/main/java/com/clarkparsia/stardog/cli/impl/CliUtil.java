/*
 * Collects static helpers shared by the command implementations: turning a format name into an RDF
 * format, working out the login credentials, reading a password, tidying a query string, writing
 * statements to standard output and adding namespace prefixes to a query. User-facing messages
 * come from one resource bundle, loaded once when the class loads. None of the helpers keeps any
 * state between calls.
 */
package com.clarkparsia.stardog.cli.impl;

import com.clarkparsia.common.base.FormattingResourceBundle;
import com.clarkparsia.stardog.Stardog;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.cli.CliException;
import com.clarkparsia.stardog.cli.PasswordReader;
import com.clarkparsia.stardog.security.StardogAuthenticationException;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import info.aduna.iteration.Iteration;
import info.aduna.iteration.IteratorIteration;

import java.io.IOException;
import java.net.PasswordAuthentication;
import java.util.Map;
import java.util.Set;

import org.openrdf.model.Namespace;
import org.openrdf.model.Statement;
import org.openrdf.query.parser.sparql.ast.ASTPrefixDecl;
import org.openrdf.query.parser.sparql.ast.SyntaxTreeBuilder;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFWriter;
import org.openrdf.rio.RDFWriterRegistry;

/**
 * <p>CLI Utility class. </p>
 *
 */
public final class CliUtil {

	/**
	 * Fallback names for formats whose official names contain punctuation, such as RDF/XML, and so
	 * do not match the short names users type.
	 */
	private static Map<String, RDFFormat> formatsByName = ImmutableMap.<String, RDFFormat>builder()
		.put("RDFXML", RDFFormat.RDFXML)
		.put("NTRIPLES", RDFFormat.NTRIPLES)
		.put("NQUADS", RDFFormat.NQUADS)
		.build();

    private static final FormattingResourceBundle resourceBundle = new FormattingResourceBundle("com.clarkparsia.stardog.cli.impl.CLI");

    private CliUtil() {
    }

	/**
	 * Requires a non-null name. RDFFormat.valueOf is tried first, with the name upper-cased, and
	 * the short-name map is tried second with the name exactly as typed. So 'turtle' resolves by
	 * its official name and 'RDFXML' through the map, while 'rdfxml' finds nothing and returns
	 * null.
	 */
	public static RDFFormat getFormat(String name) {
		RDFFormat f = RDFFormat.valueOf(name.toUpperCase());
		if (f == null) {
			f = formatsByName.get(name);
		}
		return f;
	}

    /**
     * Works out the credentials for a connection. With security off, any name other than anonymous
     * draws a notice, and the login becomes admin/admin. With security on, a user name is
     * required. A password prompt overrides both the given password and the admin default. Without
     * a prompt or a password, admin and anonymous default to their own names. Example: security
     * on, user 'bob', no password and no prompt gives a null pass, which ends in an exception.
     */
    public static PasswordAuthentication getUserAndPassword(final String username,
                                                            final String password,
                                                            final boolean promptPassword,
                                                            final PasswordReader reader) throws CliException {
        String user = username;
        String pass = password;

        if (!Stardog.isSecurityEnabled()) {

            if (username != null && !username.equals("anonymous")) {
                System.out.println(resourceBundle.get("auth.ignoring.provided.user", user));
            }

            // used when security is disabled
            user = "admin";
            pass = "admin";
        } else {
            if (user == null) {
                throw new CliException(new StardogAuthenticationException(resourceBundle.get("auth.no.user")));
            }
        }

        if (promptPassword) {
            pass = new String(readPassword(reader, resourceBundle.get("auth.password", user)));
        } else if (password == null) {
            if ("admin".equals(user)) {
                pass = "admin";
            } else if ("anonymous".equals(user)) {
                pass = "anonymous";
            }
    
        }

        if (pass == null) {
            throw new CliException(resourceBundle.get("auth.no.password"));
        }

        return new PasswordAuthentication(user, pass.toCharArray());
    }

    /**
     * Read the password using the {@code reader}. Throws an exception if the {@code reader} is {@code null}
     * or cannot read.
     */
    protected static char[] readPassword(PasswordReader reader, String prompt) throws CliException {
        if (reader == null || !reader.canRead()) {
            throw new CliException(resourceBundle.get("auth.no.console.no.password"));
        }

        try {
            final char[] pass = reader.readPassword(prompt);
            // Null means the input ended before a password was given.
            if (pass == null) {
                throw new CliException(resourceBundle.get("auth.password.cannot.read"));
            }
            return pass;
        } catch (IOException e) {
            throw new CliException(resourceBundle.get("auth.password.cannot.read"));
        }
    }

    /**
     * Trims the input, removes one pair of matching outer quotes and trims again. For example, `
     * 'select * { ?s ?p ?o }' ` becomes 'select * { ?s ?p ?o }'. Mismatched quotes such as "x' are
     * left unchanged.
     */
    public static String cleanQuery(String queryString) {
        String query = queryString.trim();

        if (query.startsWith("\"") && query.endsWith("\"")
            || query.startsWith("'") && query.endsWith("'")) {
            query = query.substring(1, query.length()-1);
        }
        
        // clean trailing/leading white spaces
        query = query.trim();

        return query;
    }

    static void writeStatements(final Iterable<Statement> stmts,
                                final RDFFormat format,
                                final Iterable<Namespace> namespaces) throws StardogException {
        // Wraps the iterator so that both overloads share one writer path; the raw cast bridges
        // the differing exception type parameter.
        writeStatements((Iteration) new IteratorIteration<Statement, Exception>(stmts.iterator()), format, namespaces);
    }
    static void writeStatements(final Iteration<Statement, ? extends Exception> stmts,
                                final RDFFormat format,
                                final Iterable<Namespace> namespaces) throws StardogException {
        // The format must have a writer factory registered in the Sesame writer registry; output
        // goes straight to System.out.
        RDFWriter out = RDFWriterRegistry.getInstance().get(format).getWriter(System.out);

        try {
            // Order matters: the writer must be started, then given namespaces before statements
            // so it can abbreviate them, then ended to flush the document.
            out.startRDF();

            for (Namespace n : namespaces) {
                out.handleNamespace(n.getPrefix(), n.getName());
            }

            while (stmts.hasNext()) {
                out.handleStatement(stmts.next());
            }

            out.endRDF();
        }
        catch (Exception e) {
            // Unchecked exceptions are rethrown as they are; checked ones, including those from
            // the iteration, are wrapped in StardogException.
            Throwables.propagateIfPossible(e);
            throw new StardogException(e);
        }
    }

    /**
     * Add prefix declarations for each of the namespaces passed that is not already declared in the query.
     * 
     * @param query the SPARQL query
     * @param namespaces the namespaces
     * @return the updated SPARQL query
     */
    static String prependPrefixes(String query, Iterable<Namespace> namespaces) {
        // Parses the query to collect its declared prefixes, then prepends a PREFIX line for each
        // namespace not already declared. Example: a query that declares foaf, given the
        // namespaces foaf and rdf, gains only 'PREFIX rdf: <...>'. If parsing fails, the query is
        // returned untouched.
        try {
            // The platform line separator keeps each added declaration on its own line ahead of
            // the query text.
            String newline = System.getProperty("line.separator");

            Set<String> declaredPrefixes = Sets.newHashSet();

            for (ASTPrefixDecl decl : SyntaxTreeBuilder.parseQuery(query).getPrefixDeclList()) {
                declaredPrefixes.add(decl.getPrefix());
            }

            StringBuilder prefixes = new StringBuilder();

            for (Namespace ns : namespaces) {
                if (declaredPrefixes.contains(ns.getPrefix())) {
                    continue;
                }

                prefixes.append("PREFIX ").append(ns.getPrefix()).append(": <").append(ns.getName()).append(">")
                    .append(newline);
            }

            prefixes.append(query);

            return prefixes.toString();
        }
        catch (Throwable e) {
            return query;
        }
    }
}
