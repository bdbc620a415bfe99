/*
 * Converts between Stark values, statements and expressions and Pellet terms and axioms. To get
 * Pellet axioms, statements are gathered into a set and read as a graph through RDFAxiomReaders.
 * To get statements, axioms go through an RDFAxiomWriter that appends to a hash set. Both paths
 * share one StarkRDFFactory and a silent progress monitor. The expression conversions chain these
 * two steps, and filterSyntaxTypes drops rdf:type statements whose object is one of a fixed set of
 * OWL and RDFS types.
 */
package com.selrobex.stardog.reasoning;

import com.clarkparsia.pellet.api.io.OntologyReaderOptions;
import com.clarkparsia.pellet.api.io.OntologyWriterOptions;
import com.clarkparsia.pellet.api.kb.PelletReasoningOptions;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.entity.Value;
import com.clarkparsia.pellet.rdf.RDFAxiomReaders;
import com.clarkparsia.pellet.rdf.RDFAxiomWriter;
import com.clarkparsia.pellet.rdf.RDFAxiomWriters;
import com.clarkparsia.pellet.stark.StarkGraphInput;
import com.clarkparsia.pellet.stark.StarkRDFFactory;
import com.clarkparsia.pellet.stark.StarkRDFOutputs;
import com.clarkparsia.pellet.util.progress.SilentProgressMonitor;
import com.selrobex.common.base.Options;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Sets;
import com.stardog.stark.Axioms;
import com.stardog.stark.BNode;
import com.stardog.stark.Datatype;
import com.stardog.stark.IRI;
import com.stardog.stark.Literal;
import com.stardog.stark.OWL;
import com.stardog.stark.Statement;
import com.stardog.stark.vocabs.RDF;
import com.stardog.stark.vocabs.RDFS;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import static com.google.common.collect.Sets.newHashSet;

/**
 * <p>Utilities for converting between value types, statements, and axioms</p>
 *
 */
public final class ReasoningUtils {

	private static final StarkRDFFactory FACTORY = StarkRDFFactory.INSTANCE;

	/**
	 * These are the rdf:type objects that filterSyntaxTypes removes. The set is private and is
	 * only read with contains after it is built.
	 */
	private static final Set<IRI> SYNTAX_TYPES = Sets.newHashSet(OWL.CLASS, OWL.OBJECTPROPERTY, OWL.DATATYPEPROPERTY, OWL.THING, OWL.NAMED_INDIVIDUAL, RDFS.DATATYPE);

	/**
	 * Constructor
	 */
	private ReasoningUtils() {
		throw new AssertionError();
	}

	/**
	 * Convert the {@link com.stardog.stark.Value} into a {@link Value}
	 *
	 * @param theValue find the {@link Value} representation of the specified {@link com.stardog.stark.Value}, which cannot be a variable
	 * @return the {@link Value} representation of the input
	 */
	public static Value convertToValue(final com.stardog.stark.Value theValue) {
		if (theValue instanceof IRI) {
			return TermFactory.namedIndividual(theValue.toString());
		}
		else if (theValue instanceof BNode) {
			return TermFactory.anonymousIndividual(theValue.toString());
		}
		else  {
			// Any value that is neither an IRI nor a BNode is cast to Literal, so any other kind
			// of value fails here with a ClassCastException.
			Literal aLiteral = (Literal) theValue;
			String aLabel = aLiteral.label();

			if (Literal.isLanguageLiteral(aLiteral)) {
				// The Optional from lang() is read with get() only after isLanguageLiteral has
				// passed.
				return TermFactory.literal(aLabel, aLiteral.lang().get());
			} else {
				IRI aDatatype = aLiteral.datatypeIRI();

				// A literal becomes an untyped literal only when datatype() is the Datatype.STRING
				// constant, compared by reference. For example, "42" typed xsd:integer keeps its
				// datatype IRI through namedDatatype, while a plain "abc" string loses it.
				if (aLiteral.datatype() != Datatype.STRING) {
					return TermFactory.literal(aLabel, TermFactory.namedDatatype(aDatatype.toString()));
				} else {
					return TermFactory.literal(aLabel);
				}
			}
		}
	}

	public static Set<Axiom> convertToAxioms(final com.stardog.stark.Statement... theStatements) {
		// The array becomes an iterator. The Iterator overload copies it into a hash set and then
		// reads it with Scope.ALL, so duplicate statements collapse first.
		return convertToAxioms(Iterators.forArray(theStatements));
	}

	public static Set<Axiom> convertToAxioms(final Iterable<com.stardog.stark.Statement> theIterable) {
		return convertToAxioms(theIterable, OntologyReaderOptions.Scope.ALL);
	}

	public static Set<Axiom> convertToAxioms(final Iterable<com.stardog.stark.Statement> theIterable, final OntologyReaderOptions.Scope theScope) {
		Options aOptions = Options.of(OntologyReaderOptions.SCOPE, theScope,
										   PelletReasoningOptions.PROGRESS_MONITOR, new SilentProgressMonitor());

		// A Set input is used as it is, without copying. Any other Iterable is copied into a
		// HashSet, which drops duplicates and order.
		Set<com.stardog.stark.Statement> aGraph = (theIterable instanceof Set) ? (Set) theIterable : newHashSet(theIterable);

		return RDFAxiomReaders.read(new StarkGraphInput(FACTORY, aGraph), aOptions);
	}

	public static Set<Axiom> convertToAxioms(final Iterator<com.stardog.stark.Statement> theIterator) {
		return convertToAxioms(newHashSet(theIterator));
	}
	
	public static Axiom convertToAxiom(final com.stardog.stark.Axiom theExpression) {
		// Guava's getOnlyElement throws if the expression's statements read as zero axioms or as
		// more than one.
		return Iterables.getOnlyElement(convertToAxioms(theExpression.iterator()));
	}

	public static Set<com.stardog.stark.Statement> convertToStatements(final Axiom... theAxiom) {
		return convertToStatements(Arrays.asList(theAxiom));
	}
	
	public static Set<com.stardog.stark.Statement> convertToStatements(final Iterator<Axiom> theIterator) {
		// The lambda returns the same iterator every time, so the resulting Iterable can be walked
		// only once.
		return convertToStatements(() -> theIterator);
	}

	public static Set<com.stardog.stark.Statement> convertToStatements(final Iterable<Axiom> theAxioms) {
		RDFAxiomWriter aWriter = createStmtWriter();
		return convertToStatements(aWriter, theAxioms);
	}

	private static Set<com.stardog.stark.Statement> convertToStatements(final RDFAxiomWriter theWriter, final Iterable<Axiom> theAxioms) {
		Set<com.stardog.stark.Statement> aStmts = Sets.newHashSet();
		// Every statement the writer emits is added to aStmts, so the result holds no duplicates
		// and keeps no order.
		theWriter.write(theAxioms, StarkRDFOutputs.forCollection(aStmts, FACTORY));
		return aStmts;
	}

	private static RDFAxiomWriter createStmtWriter() {
		Options aOptions = Options.of(OntologyWriterOptions.DECLARATION_HANDLING, OntologyWriterOptions.DeclarationHandling.WRITE_ASSERTED,
										   PelletReasoningOptions.PROGRESS_MONITOR, new SilentProgressMonitor());
		return RDFAxiomWriters.create(aOptions);
	}

	public static com.stardog.stark.Axiom convertToExpression(final Axiom theAxiom) {
		Set<com.stardog.stark.Statement> aGraph = convertToStatements(theAxiom);
		return Axioms.fromStatements(aGraph);
	}

	public static Set<com.stardog.stark.Axiom> convertToExpressions(final Iterable<Axiom> theAxioms) {
		// One writer is reused, but each axiom is written on its own, so each expression holds
		// only the statements of its own axiom. Equal expressions collapse in the result set.
		RDFAxiomWriter aWriter = createStmtWriter();
		Set<com.stardog.stark.Axiom> aExpr = Sets.newHashSet();
		for (Axiom aAxiom : theAxioms) {
			Set<com.stardog.stark.Statement> aGraph = convertToStatements(aWriter, Collections.singleton(aAxiom));
			aExpr.add(Axioms.fromStatements(aGraph));
		}
		return aExpr;
	}

	public static Set<com.stardog.stark.Axiom> convertToExpressions(final Set<com.stardog.stark.Statement> theStatements) {
		// Reads the statements with Scope.ALL, then writes each resulting axiom back out
		// separately, which groups the statements per axiom. Statements that read as no axiom
		// produce no expression.
		return convertToExpressions(convertToAxioms(theStatements));
	}

	public static Iterable<com.stardog.stark.Statement> filterSyntaxTypes(final Iterable<com.stardog.stark.Statement> theStatements) {
		// Keeps a statement unless its predicate is rdf:type and its object is in SYNTAX_TYPES.
		// For example, x rdf:type owl:Class is dropped, while x rdf:type ex:Person and x
		// rdfs:subClassOf owl:Thing are kept. Guava's filter returns a lazy view, so the test runs
		// again on each iteration.
		return Iterables.filter(theStatements, stmt -> !stmt.predicate().equals(RDF.TYPE) || !SYNTAX_TYPES.contains(stmt.object()));
	}
}
