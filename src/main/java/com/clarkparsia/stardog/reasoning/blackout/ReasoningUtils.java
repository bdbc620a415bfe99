/*
 * Static helpers for Blackout reasoning over a Stardog index. extractTBox streams schema axioms
 * from the chosen contexts into a new TBox. It then calls addUnknownTerms, which uses
 * vocabularyIds to skip built-in terms and adds class declarations for rdf:type objects that no
 * axiom typed. The remaining methods convert between Sesame values or statements, OWL axioms and
 * expressions, all through SESAME_RDF_FACTORY, and build SPARQL ASK strings from classes,
 * statements or expressions. The only shared state is immutable: the vocabulary sets and that
 * factory.
 */
package com.clarkparsia.stardog.reasoning.blackout;

import com.clarkparsia.owl.impl.terms.DefaultTermProvider;
import com.clarkparsia.owl.kb.TBox;
import com.clarkparsia.owl.kb.TBoxFactory;
import com.clarkparsia.owl.model.core.TermFactory;
import com.clarkparsia.owl.model.core.axioms.Axiom;
import com.clarkparsia.owl.model.core.terms.NamedClass;
import com.clarkparsia.owl.model.core.terms.Term;
import com.clarkparsia.owl.model.rdf.ReaderOptions;
import com.clarkparsia.owl.model.rdf.WriterOptions;
import com.clarkparsia.owl.model.settings.TermSettings;
import com.clarkparsia.owl.translation.AxiomExtractor;
import com.clarkparsia.owl.translation.AxiomExtractors;
import com.clarkparsia.owl.translation.AxiomHandler;
import com.clarkparsia.owl.translation.AxiomWriter;
import com.clarkparsia.owl.translation.AxiomWriters;
import com.clarkparsia.owl.translation.ExtractorOptions;
import com.clarkparsia.owl.values.RDFFactory;
import com.clarkparsia.common.base.Options;
import com.clarkparsia.openrdf.Graphs;
import com.clarkparsia.openrdf.query.SesameQueryUtils;
import com.clarkparsia.openrdf.util.Expression;
import com.clarkparsia.openrdf.util.ExpressionFactory;
import com.clarkparsia.openrdf.util.OWL2;
import com.clarkparsia.stardog.DatabaseOptions;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.IndexUtils;
import com.clarkparsia.stardog.index.MappingDictionary;
import com.clarkparsia.stardog.index.Quad;
import com.clarkparsia.stardog.index.Triple;
import com.clarkparsia.stardog.metadata.Metadata;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import org.openrdf.model.BNode;
import org.openrdf.model.Graph;
import org.openrdf.model.Literal;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.impl.GraphImpl;
import org.openrdf.model.vocabulary.OWL;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.RDFS;
import org.openrdf.model.vocabulary.XMLSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ReasoningUtils {

	private static final Logger LOG = LoggerFactory.getLogger(ReasoningUtils.class);

	/**
	 * XSD datatype URIs; through VOCAB_TERMS their dictionary IDs are never treated as candidate
	 * classes in addUnknownTerms.
	 */
	public static final Set<URI> XMLS_TERMS = ImmutableSet.of(XMLSchema.ANYURI, XMLSchema.BASE64BINARY,
			XMLSchema.BOOLEAN, XMLSchema.BYTE, XMLSchema.DATE, XMLSchema.DATETIME, XMLSchema.DECIMAL,
			XMLSchema.DOUBLE, XMLSchema.DURATION, XMLSchema.ENTITIES, XMLSchema.ENTITY, XMLSchema.FLOAT,
			XMLSchema.GDAY, XMLSchema.GMONTH, XMLSchema.GMONTHDAY, XMLSchema.GYEAR, XMLSchema.GYEARMONTH,
			XMLSchema.HEXBINARY, XMLSchema.ID, XMLSchema.IDREF, XMLSchema.IDREFS, XMLSchema.INT,
			XMLSchema.INTEGER, XMLSchema.LANGUAGE, XMLSchema.LONG, XMLSchema.NAME, XMLSchema.NCNAME,
			XMLSchema.NEGATIVE_INTEGER, XMLSchema.NMTOKEN, XMLSchema.NMTOKENS, XMLSchema.NON_NEGATIVE_INTEGER,
			XMLSchema.NON_POSITIVE_INTEGER, XMLSchema.NORMALIZEDSTRING, XMLSchema.NOTATION, XMLSchema.QNAME,
			XMLSchema.SHORT, XMLSchema.STRING, XMLSchema.TIME, XMLSchema.TOKEN, XMLSchema.UNSIGNED_BYTE,
			XMLSchema.UNSIGNED_INT, XMLSchema.UNSIGNED_LONG, XMLSchema.UNSIGNED_SHORT);

	public static final Set<URI> RDF_TERMS = ImmutableSet.of(RDF.ALT, RDF.BAG, RDF.FIRST, RDF.LI,
			RDF.LIST, RDF.NIL, RDF.OBJECT, RDF.PREDICATE, RDF.PROPERTY, RDF.REST, RDF.SEQ, RDF.STATEMENT,
			RDF.SUBJECT, RDF.TYPE, RDF.VALUE, RDF.XMLLITERAL);

	public static final Set<URI> RDFS_TERMS = ImmutableSet.of(RDFS.CLASS, RDFS.COMMENT, RDFS.CONTAINER,
			RDFS.CONTAINERMEMBERSHIPPROPERTY, RDFS.DATATYPE, RDFS.DOMAIN, RDFS.ISDEFINEDBY,
			RDFS.LABEL, RDFS.LITERAL, RDFS.MEMBER, RDFS.RANGE, RDFS.RESOURCE, RDFS.SEEALSO,
			RDFS.SUBCLASSOF, RDFS.SUBPROPERTYOF);

	public static final Set<URI> OWL_TERMS = ImmutableSet.of(OWL.CLASS, OWL.ALLDIFFERENT,
			OWL.ALLVALUESFROM, OWL.ANNOTATIONPROPERTY, OWL.BACKWARDCOMPATIBLEWITH, OWL.CARDINALITY,
			OWL.COMPLEMENTOF,  OWL.DATATYPEPROPERTY, OWL.DEPRECATEDCLASS,
			OWL.DEPRECATEDPROPERTY, OWL.DIFFERENTFROM, OWL.DISJOINTWITH, OWL.DISTINCTMEMBERS,
			OWL.EQUIVALENTCLASS, OWL.EQUIVALENTPROPERTY, OWL.FUNCTIONALPROPERTY, OWL.HASVALUE, OWL.IMPORTS,
			OWL.INCOMPATIBLEWITH, OWL.INDIVIDUAL, OWL.INTERSECTIONOF, OWL.INVERSEFUNCTIONALPROPERTY,
			OWL.INVERSEOF, OWL.MAXCARDINALITY, OWL.MINCARDINALITY, OWL.OBJECTPROPERTY, OWL.ONEOF,
			OWL.ONPROPERTY, OWL.ONTOLOGY, OWL.ONTOLOGYPROPERTY, OWL.PRIORVERSION, OWL.RESTRICTION,
			OWL.SAMEAS, OWL.SOMEVALUESFROM, OWL.SYMMETRICPROPERTY, OWL.TRANSITIVEPROPERTY,
			OWL.UNIONOF, OWL.VERSIONINFO);

	/**
	 * Union of the four sets and OWL2.all(); the ImmutableSet builder drops repeats, so a URI in
	 * both OWL_TERMS and OWL2.all() is held once, and vocabularyIds looks it up once.
	 */
	public static final Set<URI> VOCAB_TERMS = ImmutableSet.<URI>builder()
		.addAll(XMLS_TERMS) // XMLS
		.addAll(RDF_TERMS) // RDF
		.addAll(RDFS_TERMS) // RDFS
		.addAll(OWL_TERMS) // OWL
		.addAll(OWL2.all()) // OWL2
		.build();

	/**
	 * Passed to every AxiomExtractor and AxiomWriter in the conversion methods, so axioms are read
	 * from and written as statements built with StardogValueFactory.
	 */
	public static final RDFFactory SESAME_RDF_FACTORY = RDFFactory.create(StardogValueFactory.instance());

	private ReasoningUtils() {
	}

	/**
	 * The same Options object, non-strict and schema-only with CREATE_ALL declarations, configures
	 * both the TBox and the extractor. Extracted axioms are added through the handler, and only
	 * then are untyped class terms declared.
	 */
	static TBox extractTBox(final IndexReader theReader, final Metadata theMetadata, final long... theContextIds) throws IndexException {
		Options anOptions = Options.of(ReaderOptions.STRICT, false, ExtractorOptions.SCHEMA_ONLY, true, TermSettings.TERM_PROVIDER, new DefaultTermProvider());
		anOptions.set(ReaderOptions.DECLARATION_MODE, ReaderOptions.DeclarationMode.CREATE_ALL);
		final TBox theTBox = TBoxFactory.getInstance().createTBox(anOptions);

		// Null or empty varargs become a one-element array holding -1; that array goes to both the
		// extractor and addUnknownTerms, so both scan the same contexts.
		long[] theCIDs = theContextIds;

		if (theContextIds == null || theContextIds.length == 0) {
			theCIDs = new long[] {-1};
		}

		final AxiomExtractor anAxiomExtractor = AxiomExtractors.newExtractor(IndexRDFFactory.ofContexts(theCIDs), anOptions);

		// The measured time covers extraction and addUnknownTerms together and is only logged at
		// debug level.
		final long aStart = System.currentTimeMillis();

		anAxiomExtractor.extract(theReader, new AxiomHandler() {
			@Override
			public void handle(final Axiom theAxiom) {
				theTBox.add(theAxiom);
			}
		});

		// Must follow extraction: addUnknownTerms checks the TBox's classes and entities, so it
		// only declares terms that the extracted axioms left without a type.
		addUnknownTerms(theTBox, theReader, theMetadata, theCIDs);

		long anEnd = System.currentTimeMillis();

		if (LOG.isDebugEnabled()) {
			LOG.debug("Blackout TBox extraction took {} ms", anEnd-aStart);
		}

		return theTBox;
	}

	/**
	 * Augment the given {@link TBox} with axioms for any local names that occur but for which no
	 * axiom exists to give the term a type
	 *
	 * @param theTBox the TBox to add terms to
	 * @param theContextIds the IDs of the contexts which must be scanned
	 * @throws IndexException
	 */
	private static void addUnknownTerms(final TBox theTBox, final IndexReader theReader,
	                                    final Metadata theMetadata,
	                                    final long... theContextIds) throws IndexException {
		// Dictionary ID to vocabulary URI; the inverse gives rdf:type's ID, and the keys filter
		// out built-in objects such as owl:Class.
		BiMap<Long, URI> aVocabIDs = vocabularyIds(theReader.getMappings());

		// A URI with no dictionary ID cannot appear in any quad, so no type statement exists to
		// scan.
		if (aVocabIDs.inverse().get(RDF.TYPE) == null) {
			// rdf:type did not occur in the database
			return;
		}

		Iterator<Quad> anIter;

		// With punning the scan uses POSC with rdf:type as the second key and reads each quad's Z;
		// otherwise it uses POC with rdf:type as the first key and reads Y.
		boolean punning = theMetadata.is(DatabaseOptions.PUNNING_ENABLED);

		if (punning) {
			anIter = IndexUtils.selectIterator(theReader, IndexOrder.POSC).second(aVocabIDs.inverse().get(RDF.TYPE)).contexts(theContextIds).iterator();
		} else {
			anIter = IndexUtils.selectIterator(theReader, IndexOrder.POC).first(aVocabIDs.inverse().get(RDF.TYPE)).contexts(theContextIds).iterator();
		}

		// A set, so a class used as the type of many subjects is declared once.
		final Set<Long> aCandidates = Sets.newHashSet();

		while (anIter.hasNext()) {
			Quad aQuad = anIter.next();
			long aTerm;
			if (punning) {
				aTerm = aQuad.getZ();
			} else {
				aTerm = aQuad.getY();
			}
			// Skips built-in objects, e.g. the owl:Class in "ex:A rdf:type owl:Class".
			if (aVocabIDs.containsKey(aTerm)) {
				continue;
			}
			aCandidates.add(aTerm);

			// Removal only sees candidates added so far: reading (A type B) and then (B type C)
			// leaves C, while the reverse order leaves B and C. A subject already a class in the
			// TBox is also removed.
			if (punning) {
				long aSubj = aQuad.getX();

				if (aCandidates.contains(aSubj) || theTBox.getClasses().contains(TermFactory.namedClass(theReader.getMappings().getValue(aSubj).stringValue()))) {
					aCandidates.remove(aSubj);
				} else {
					continue;
				}
			}

		}

		// Only URI values become named classes; blank nodes and literals are skipped, and no
		// declaration is added for an entity the TBox already holds.
		for (Long aCandidate : aCandidates) {
			Value aVal = theReader.getMappings().getValue(aCandidate);

			if (!(aVal instanceof URI)) {
				continue;
			}

			NamedClass aClass = TermFactory.namedClass(aVal.stringValue());

			if (!theTBox.containsEntity(aClass)) {
				theTBox.add(TermFactory.declaration(aClass));
			}
		}
	}

	/**
	 * Collects the dictionary ID of each VOCAB_TERMS URI that the dictionary knows; URIs without
	 * an ID are left out, so the map may be smaller than VOCAB_TERMS.
	 */
	private static BiMap<Long, URI> vocabularyIds(MappingDictionary theMapping) throws IndexException {
		final BiMap<Long, URI> aVocabIDs = HashBiMap.create();

		for (URI aTerm : VOCAB_TERMS) {
			long aValueID = theMapping.getID(aTerm);

			// -3 marks a term that has no ID in the dictionary
			if (aValueID != -3L) {
				aVocabIDs.put(aValueID, aTerm);
			}
		}

		return aVocabIDs;
	}

	/**
	 * The instances of owl:Thing in the contexts: every resource used as a subject or an object, except
	 * literals and the given vocabulary terms, in the order they are first read.
	 */
	@SuppressWarnings("unchecked")
	public static Set<Long> individuals(final IndexReader theReader, final long[] theContexts, final Set<Long> theVocabulary) {
		// A LinkedHashSet keeps first-read order: subjects from the SC scan come first, then new
		// objects from the OC scan. The contains check comes before the dictionary lookup, so
		// repeated IDs need no lookup.
		final Set<Long> aIndividuals = Sets.newLinkedHashSet();
		for (IndexOrder aOrder : new IndexOrder[] { IndexOrder.SC, IndexOrder.OC }) {
			final Iterator<Triple> aIter = IndexUtils.selectIterator(theReader, aOrder).contexts(theContexts).iterator();
			while (aIter.hasNext()) {
				final long aId = aIter.next().getX();
				if (!theVocabulary.contains(aId) && !aIndividuals.contains(aId)
				    && !(theReader.getMappings().getValue(aId) instanceof Literal)) {
					aIndividuals.add(aId);
				}
			}
		}
		return aIndividuals;
	}

	public static Term convertToValue(final Value theValue) {
		if (theValue instanceof URI) {
			return TermFactory.iri(theValue.stringValue());
		}
		else if (theValue instanceof BNode) {
			return TermFactory.anonymous(theValue.stringValue());
		}
		else {
			Literal aLit = (Literal) theValue;

			String aLexVal = aLit.getLabel();

			URI aDTURI = aLit.getDatatype();

			if (aDTURI != null) {
				return TermFactory.typedLiteral(aLexVal, TermFactory.datatype(aDTURI.stringValue()));
			}

			String aLangTag = aLit.getLanguage();

			if (aLangTag != null) {
				return TermFactory.langLiteral(aLexVal, aLangTag);
			}

			return TermFactory.plainLiteral(aLexVal);
		}
	}

	/**
	 * The array and Iterable overloads both delegate to the Iterator version.
	 */
	public static Set<Axiom> convertToAxioms(final Statement... theStatements) {
		return convertToAxioms(Iterators.forArray(theStatements));
	}

	public static Set<Axiom> convertToAxioms(final Iterable<Statement> theStatements) {
		return convertToAxioms(theStatements.iterator());
	}

	public static Set<Axiom> convertToAxioms(final Iterator<Statement> theStatements) {
		// Strict reading, unlike the non-strict reading in extractTBox; the statements are first
		// collected into one graph and then turned into axioms together.
		Options anOpts = Options.of(ReaderOptions.STRICT, true, TermSettings.TERM_PROVIDER, new DefaultTermProvider());

		AxiomExtractor anAxiomExtractor = AxiomExtractors.newExtractor(SESAME_RDF_FACTORY, anOpts);
		Graph aGraph = Graphs.newGraph(theStatements);

		return anAxiomExtractor.toAxioms(aGraph);
	}

	public static Set<Statement> convertToStatements(final Axiom... theAxioms) {
		return convertToStatements(Arrays.asList(theAxioms));
	}

	/**
	 * The wrapper's iterator() always returns the same iterator, so a second traversal would find
	 * it already consumed.
	 */
	public static Set<Statement> convertToStatements(final Iterator<Axiom> theAxioms) {
		return convertToStatements(new Iterable<Axiom>() {
			@Override
			public Iterator<Axiom> iterator() {
				return theAxioms;
			}
		});
	}

	public static Set<Statement> convertToStatements(final Iterable<Axiom> theAxioms) {
		// All axioms are written, in asserted mode, into one graph; copying that graph into a
		// HashSet merges equal statements produced by different axioms.
		final Options aMap = Options.of(WriterOptions.WRITE_MODE, WriterOptions.WriteMode.WRITE_ASSERTED, TermSettings.TERM_PROVIDER, new DefaultTermProvider());

		AxiomWriter anAxiomWriter = AxiomWriters.newWriter(SESAME_RDF_FACTORY, aMap);

		Graph aGraph = Graphs.newGraph();

		anAxiomWriter.write(theAxioms, aGraph);

		return Sets.newHashSet(aGraph);
	}

	/**
	 * Convert each of the given axioms to an expression built from the axiom's RDF graph.
	 *
	 * @param theAxioms the axioms to convert
	 * @return one expression per axiom
	 */
	public static Set<Expression> convertToExpressions(final Iterable<Axiom> theAxioms) {
		final Options aMap = Options.of(WriterOptions.WRITE_MODE, WriterOptions.WriteMode.WRITE_ASSERTED, TermSettings.TERM_PROVIDER, new DefaultTermProvider());


		Set<Expression> aReturn = Sets.newHashSet();

		for (Axiom anAx : theAxioms) {
			// A fresh graph and writer for each axiom, so each expression is built from that
			// axiom's statements alone.
			GraphImpl aGraph = new GraphImpl();

			AxiomWriter anAxiomWriter = AxiomWriters.newWriter(SESAME_RDF_FACTORY, aMap);

			anAxiomWriter.write(Collections.singleton(anAx), aGraph);

			aReturn.add(ExpressionFactory.fromGraph(aGraph));
		}

		return aReturn;
	}

	/**
	 * Convert the axioms in the graph to a set of expressions
	 * @param theGraph the graph to convert
	 * @return the set of expressions describing the axioms in the graph
	 */
	public static Set<Expression> convertToExpressions(final Graph theGraph) {
		// Round trip through convertToAxioms (strict reading) and then one expression per
		// resulting axiom.
		return convertToExpressions(convertToAxioms(theGraph));
	}

	/**
	 * Return the query which asks if the given URI is a subclass of owl:Nothing.  The query returns true
	 * if the class is not satisfiable.
	 * 
	 * @param theURI the URI in question
	 * @return the query for determining satisfiability of the URI
	 */
	public static String getSatisfiabilityQuery(final URI theURI) {
		return getSatisfiabilityQuery(ExpressionFactory.namedClass(theURI));
	}

	/**
	 * Return the query which asks if the given class expression is a subclass of owl:Nothing.  The query
	 * returns true if the expression is not satisfiable.
	 *
	 * @param theExpr the expression in question
	 * @return the query for determing satisfiability of the expression
	 */
	public static String getSatisfiabilityQuery(final ExpressionFactory.ClassExpression theExpr) {
		// The class resource is rendered by SesameQueryUtils, while rdfs:subClassOf and
		// owl:Nothing are written inline in angle brackets. The query is true when the class is
		// entailed to be empty.
		return "ask { " + SesameQueryUtils.getSPARQLQueryString(theExpr.getClassResource()) + " <" + RDFS.SUBCLASSOF + "> <" + OWL2.NOTHING +"> }";
	}

	/**
	 * Return an ASK query for the given statement.
	 *
	 * @param theStmt the statement in question
	 * @return the query
	 */
	public static String getEntailmentQuery(final Statement theStmt) {
		// Wraps the single statement in a graph so it takes the expression path below.
		return getEntailmentQuery(ExpressionFactory.fromGraph(Graphs.newGraph(theStmt)));
	}

	/**
	 * Return an ASK query for the statements of the given expression.
	 *
	 * @param theExpr the expression in question
	 * @return the query
	 */
	public static String getEntailmentQuery(final Expression theExpr) {
		// Emits one triple pattern per statement, each ending with ".\n"; an expression with an
		// empty graph gives "ask {\n}".
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder .append("ask {\n");
		for (Statement aState : theExpr.graph()) {
			queryBuilder.append(SesameQueryUtils.getSPARQLQueryString(aState.getSubject()));
			queryBuilder.append(" ");
			queryBuilder.append(SesameQueryUtils.getSPARQLQueryString(aState.getPredicate()));
			queryBuilder.append(" ");
			queryBuilder.append(SesameQueryUtils.getSPARQLQueryString(aState.getObject()));
			queryBuilder.append(".\n");
		}
		queryBuilder.append("}");

		return queryBuilder.toString();
	}
}
