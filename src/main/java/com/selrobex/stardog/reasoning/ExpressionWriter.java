/*
 * Renders statements as text by converting them to Pellet axioms and writing those with a Terp
 * writer configured with a fixed prefix mapping. Output accumulates in an internal StringWriter
 * across write, writeAll and writeAxioms calls until reset clears it, and toString returns the
 * collected text. The static toString helpers build a fresh writer per call, defaulting to
 * Namespaces.DEFAULT. formatURI abbreviates IRIs with the same prefixes used for the axioms.
 */
package com.selrobex.stardog.reasoning;

import com.clarkparsia.pellet.api.io.OntologyWriter;
import com.clarkparsia.pellet.api.io.OntologyWriterFactory;
import com.clarkparsia.pellet.api.io.OntologyWriterOptions;
import com.clarkparsia.pellet.api.io.impl.TerpWriterFactory;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.model.RuleVocab;
import com.selrobex.common.util.PrefixMapping;
import com.google.common.collect.Iterables;
import com.stardog.stark.Namespace;
import com.stardog.stark.Namespaces;
import com.stardog.stark.Statement;
import com.stardog.stark.Value;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;

import org.apache.commons.lang3.SystemUtils;

/**
 * <p>Utility class for writing a Stardog Term's (in Pellet's Axiom form) in the appropriate API representation.  Most
 * useful for creating Axiom based apis.  This is a wrapper around Pellet's functionality in order to keep the Pellet API
 * from being exposed at the surface API.</p>
 *
 *
 */
public final class ExpressionWriter {

	public static String toString(final Statement... theStmts) {
		return toString(Arrays.asList(theStmts));
	}

	public static String toString(final Iterable<Namespace> theNamespaces, final Statement... theStmts) {
		return toString(theNamespaces, Arrays.asList(theStmts));
	}

	public static String toString(final Iterable<Statement> theStmts) {
		return toString(Namespaces.DEFAULT, theStmts);
	}

	public static String toString(final Iterable<Namespace> theNamespaces, Iterable<Statement> theStmts) {
		return new ExpressionWriter(theNamespaces).write(theStmts).toString();
	}

	private static final OntologyWriterFactory FACTORY = new TerpWriterFactory();

	/**
	 * Filled once from the given namespaces and shared by the axiom writer and formatURI.
	 */
	private final PrefixMapping aPrefixMapping = new PrefixMapping(false);

	private OntologyWriter writer;

	private StringWriter sw;

	public ExpressionWriter() {
		this(Namespaces.DEFAULT);
	}

	public ExpressionWriter(final Iterable<Namespace> theNamespaces) {
		this(theNamespaces, Options.empty());
	}

	public ExpressionWriter(final Iterable<Namespace> theNamespaces, final Options theOptions) {

		// Every namespace is registered before the writer is created, because the mapping is
		// handed to it just below.
		for (final Namespace aNamespace : theNamespaces) {
			aPrefixMapping.setMapping(aNamespace.prefix(), aNamespace.iri());
		}

		// The prefix mapping and the disabled prefix generation are set on the result of
		// theOptions.copy() rather than on theOptions itself.
		writer = FACTORY.create(theOptions
		                              .copy()
		                              .set(OntologyWriterOptions.PREFIX_MAPPING, aPrefixMapping)
		                              .set(OntologyWriterOptions.AUTO_GENERATE_PREFIXES, false));
		sw = new StringWriter();
	}

	public String formatURI(final String theURI) {
		return aPrefixMapping.qname(theURI, false);
	}

	public ExpressionWriter write(final Iterable<Statement> theStmts) {
		// Axioms are written first; statements whose predicate is RuleVocab.content are then
		// appended as their object's lexical form, one per line, after all the axioms.
		writeAxioms(ReasoningUtils.convertToAxioms(theStmts));

		// handle the non-axiom statements
		for (final Statement aStmt : theStmts) {
			if (aStmt.predicate().equals(RuleVocab.content)) {
				sw.append(Value.lex(aStmt.object()));
				sw.append(SystemUtils.LINE_SEPARATOR);
			}
		}

		return this;
	}

	public ExpressionWriter writeAll(final Iterable<? extends Iterable<Statement>> theStmts) {
		// Unlike write, this path writes only the converted axioms and appends no rule content
		// statements.
		return writeAxioms(ReasoningUtils.convertToAxioms(Iterables.concat(theStmts)));
	}

	protected ExpressionWriter writeAxioms(final Iterable<Axiom> theAxioms) {
		try {
			writer.write(theAxioms, sw);
		}
		catch (IOException e) {
			// The checked IOException is rethrown unchecked so the fluent methods need no throws
			// clause.
			throw new RuntimeException(e);
		}

		return this;
	}

	public ExpressionWriter reset() {

		// Truncates the shared buffer so the next write starts empty; ProofWriter does this before
		// each node it prints.
		sw.getBuffer().setLength(0);

		return this;
	}

	@Override
    public String toString() {
		return sw.toString();
	}

}
