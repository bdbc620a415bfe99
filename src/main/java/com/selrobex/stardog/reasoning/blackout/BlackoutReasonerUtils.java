/*
 * Builds reasoner knowledge bases from a quad index and computes which dictionary IDs are not
 * individuals. extractTBox reads the configured schema graphs and any requested archetype schemas
 * into a TableauKB. Unless reasoning is DL, it filters axioms by OWL profile, can split
 * equivalences, and declares classes and properties that the data uses but the schema never
 * declares. It then adds the SPARQL rules. extractABox reads given contexts into a separate KB
 * against such a schema. computeVocabulary builds the ID-to-IRI map of built-in vocabulary that
 * TBox extraction and computeNonIndividuals take, and -3L marks an IRI with no ID throughout.
 */
package com.selrobex.stardog.reasoning.blackout;

import com.carrotsearch.hppc.LongHashSet;
import com.carrotsearch.hppc.LongSet;
import com.clarkparsia.blackout.BlackoutUtilities;
import com.clarkparsia.blackout.OWLProfile;
import com.clarkparsia.blackout.ProfileFilter;
import com.clarkparsia.pellet.api.io.OntologyReaderOptions;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.kb.PelletReasoningOptions;
import com.clarkparsia.pellet.api.term.NamedTerm;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.axiom.EquivalentClasses;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.NamedDataProperty;
import com.clarkparsia.pellet.api.term.entity.NamedObjectProperty;
import com.clarkparsia.pellet.api.term.entity.NamedProperty;
import com.clarkparsia.pellet.api.term.entity.Property;
import com.clarkparsia.pellet.api.term.rule.Rule;
import com.clarkparsia.pellet.api.term.visitor.RecursiveTermVisitorVoid;
import com.clarkparsia.pellet.rdf.RDFAxiomHandler;
import com.clarkparsia.pellet.rdf.RDFAxiomHandlers;
import com.clarkparsia.pellet.rdf.RDFAxiomReader;
import com.clarkparsia.pellet.rdf.RDFAxiomReaderOptions;
import com.clarkparsia.pellet.rdf.RDFAxiomReaders;
import com.clarkparsia.pellet.rdf.RDFTerm;
import com.clarkparsia.pellet.rdf.RDFTerms;
import com.clarkparsia.pellet.stark.StarkGraphInput;
import com.clarkparsia.pellet.stark.StarkRDFFactory;
import com.clarkparsia.pellet.tableau.TableauKB;
import com.clarkparsia.pellet.tableau.TableauKnowledgeBaseFactory;
import com.clarkparsia.pellet.util.progress.SilentProgressMonitor;
import com.selrobex.common.base.Options;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingLongIterator;
import com.selrobex.common.hppc.CarrotUtil;
import com.selrobex.common.timer.DurationFormat;
import com.selrobex.common.timer.Timer;
import com.selrobex.stardog.db.DatabaseArchetype;
import com.selrobex.stardog.db.DatabaseArchetypes;
import com.selrobex.stardog.db.DatabaseOptions;
import com.selrobex.stardog.index.ID;
import com.selrobex.stardog.index.IndexException;
import com.selrobex.stardog.index.IndexOrder;
import com.selrobex.stardog.index.IndexOrders;
import com.selrobex.stardog.index.IndexReader;
import com.selrobex.stardog.index.IndexUtils;
import com.selrobex.stardog.index.Quad;
import com.selrobex.stardog.index.dictionary.MappingDictionary;
import com.selrobex.stardog.metadata.Metadata;
import com.selrobex.stardog.plan.QueryDataset;
import com.selrobex.stardog.reasoning.ReasoningOptions;
import com.selrobex.stardog.reasoning.api.ReasoningType;
import com.selrobex.stardog.reasoning.rule.RuleExtractor;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.stardog.stark.IRI;
import com.stardog.stark.Literal;
import com.stardog.stark.Namespace;
import com.stardog.stark.Namespaces;
import com.stardog.stark.OWL;
import com.stardog.stark.Statement;
import com.stardog.stark.Value;
import com.stardog.stark.Values;
import com.stardog.stark.impl.NamespacesImpl;
import com.stardog.stark.vocabs.RDF;
import com.stardog.stark.vocabs.RDFS;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds static helpers only; the private constructor throws, so no instance can exist.
 */
@SuppressWarnings("Duplicates")
public final class BlackoutReasonerUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(BlackoutReasonerUtils.class);

	/**
	 * Stardog-specific vocabulary
	 */
	public static final Set<IRI> STARDOG_TERMS = ImmutableSet.of(Values.iri("tag:stardog:api:rule:SPARQLRule"),
	                                                             Values.iri("tag:stardog:api:rule:content"));

	/**
	 * Stardog vocabulary and built-in RDF/RDFS/OWL
	 */
	public static final Set<IRI> VOCAB_TERMS =
	  ImmutableSet.<IRI>builder()
	              .addAll(STARDOG_TERMS)
	              .addAll(builtinVocabularyTerms())
	              .build();

	/**
	 * Convert built-in RDF/RDFS/OWL terms to Stark
	 */
	private static Iterator<IRI> builtinVocabularyTerms() {
		// The lazy iterator is consumed once by the VOCAB_TERMS builder during class
		// initialization; predicate terms go through getPredicate and all others through
		// getResource, and both results are cast to IRI.
		return Iterators.transform(
				RDFTerms.ALL.values().iterator(),
				test -> {
					RDFTerm term = (RDFTerm) test;
					return term.isPredicate() ? (IRI) StarkRDFFactory.INSTANCE.getPredicate(term): (IRI) StarkRDFFactory.INSTANCE.getResource(term);
				});
	}

	private BlackoutReasonerUtils() {
		// Throwing here, rather than leaving an empty body, also stops instantiation through
		// reflection.
		throw new AssertionError();
	}


	/**
	 * Extract an ABox from the index
	 *
	 * @param theConn   a connection to the index
	 * @param theSchema the schema
	 * @return a KB with all the ABox axioms
	 */
	static TableauKB extractABox(IndexReader theConn, KnowledgeBase theSchema, long... theContexts) throws IndexException {

		// Unlike extractTBox, the KB is created without the reader options; the reader gets
		// theSchema and creates no declarations, so only rule vocabulary is declared explicitly,
		// in extractRules.
		TableauKB aKb = (TableauKB) TableauKnowledgeBaseFactory.getInstance().create();

		Options options = Options.create()
		                         .set(OntologyReaderOptions.SCOPE, OntologyReaderOptions.Scope.ALL)
		                         .set(PelletReasoningOptions.PROGRESS_MONITOR, new SilentProgressMonitor())
		                         .set(OntologyReaderOptions.DECLARATION_HANDLING, OntologyReaderOptions.DeclarationHandling.CREATE_NONE);

		RDFAxiomReader reader = RDFAxiomReaders.create(options, theSchema);

		// Empty varargs selects ID.NO_CONTEXT_GRAPHS; for example extractABox(conn, schema) reads
		// those graphs, while extractABox(conn, schema, 5L) reads only context 5.
		long[] aSchemaGraphs = theContexts.length == 0 ? ID.NO_CONTEXT_GRAPHS : theContexts;

		long s = System.currentTimeMillis();
		reader.read(new IndexRDFInput(theConn, aSchemaGraphs), RDFAxiomHandlers.addTo(aKb));

		// Rules here are parsed with Namespaces.DEFAULT, not the database namespaces that
		// extractTBox uses, and the logged time covers both axiom reading and rule extraction.
		extractRules(theConn, Namespaces.DEFAULT, theSchema, aKb, aSchemaGraphs);

		long e = System.currentTimeMillis();

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("ABox extraction took {} ms", e - s);
		}

		return aKb;
	}


	/**
	 * Rules are read from the same graphs as the axioms, and their named vocabulary is declared in
	 * the target KB before the rules themselves are added.
	 */
	private static void extractRules(IndexReader theReader, Iterable<Namespace> theNamespaces, KnowledgeBase theSchema, KnowledgeBase theTargetKb, long[] theSchemaGraphs) {

		List<Rule> rules = RuleExtractor.extractSPARQLRules(theReader, theNamespaces, theSchema, theSchemaGraphs);

		createDeclarations(theTargetKb, rules);

		theTargetKb.add(rules);
	}

	/**
	 * Declare all vocabulary appearing in the axioms
	 *
	 * @param theKb      the KB to declare vocab in
	 * @param theAxioms  the axioms to inspect for vocab
	 */
	private static void createDeclarations(final KnowledgeBase theKb, Iterable<? extends Axiom> theAxioms) {
		// The recursive visitor descends into every nested term of each axiom, so a class that
		// appears only inside a rule body still gets a declaration; only named classes, data
		// properties and object properties are declared, and other named terms are not.
		for (Axiom aAxiom : theAxioms) {
			aAxiom.accept(new RecursiveTermVisitorVoid() {
				@Override
				public void visit(NamedClass term) {
					theKb.add(term.declaration());
				}

				@Override
				public void visit(NamedDataProperty term) {
					theKb.add(term.declaration());
				}

				@Override
				public void visit(NamedObjectProperty term) {
					theKb.add(term.declaration());
				}
			});
		}
	}


	/**
	 * DL and SL both map to ALL; any other value falls through the switch to null. Within
	 * extractTBox, DL never reaches this method, because that path skips profile filtering.
	 */
	private static OWLProfile getOWLProfile(Metadata theDbOptions) {
		switch ((ReasoningType) theDbOptions.get(ReasoningOptions.REASONING_TYPE)) {
			case NONE:
				return OWLProfile.NONE;
			case RDFS:
				return OWLProfile.RDFS;
			case QL:
				return OWLProfile.QL;
			case RL:
				return OWLProfile.RL;
			case EL:
				return OWLProfile.EL;
			case DL:
			case SL:
				return OWLProfile.ALL;
		}
		return null;
	}

	private static RDFAxiomHandler createFilteringHandler(OWLProfile theProfile, final RDFAxiomHandler theHandler) {
		// The filter is looked up once per handler; axioms it rejects are dropped without any log,
		// and accepted ones pass to theHandler unchanged.
		final ProfileFilter aFilter = BlackoutUtilities.getFilter(theProfile);
		return theAxiom -> {
			if (aFilter.apply(theAxiom)) {
				theHandler.handle(theAxiom);
			}
		};
	}

	private static RDFAxiomHandler createApproximatingHandler(final RDFAxiomHandler theHandler) {
		// An EquivalentClasses axiom with n arguments becomes 2(n-1) subclass axioms over
		// neighbouring pairs. For example, A≡B≡C yields A⊑B, B⊑A, B⊑C and C⊑B, and the chain keeps
		// all three equivalent by transitivity. A single-argument axiom yields nothing, since the
		// loop bound is 0.
		return axiom -> {
			if (axiom instanceof EquivalentClasses) {
				ClassExpression[] args = Iterables.toArray(((EquivalentClasses) axiom).getArgs(),
				                                           ClassExpression.class);
				for (int i = 0; i < args.length - 1; i++) {
					theHandler.handle(args[i].subClassOf(args[i + 1]));
					theHandler.handle(args[i + 1].subClassOf(args[i]));
				}
			}
			else {
				theHandler.handle(axiom);
			}
		};
	}

	/**
	 * Extract a TBox and RBox the index
	 *
	 * @param theConn the connection to the index
	 * @return a KB with all the schema vocabulary
	 */
	static TableauKB extractTBox(IndexReader theConn, Metadata theDbOptions, BiMap<Long, IRI> aBuiltinVocabulary)
			throws IndexException {

		// DL turns on complex role reasoning and skips the profile filter, the approximation and
		// the search for untyped classes and properties below.
		final boolean aUsePellet = theDbOptions.get(ReasoningOptions.REASONING_TYPE) == ReasoningType.DL;

		// These options are shared by the KB, the builtin-archetype reader and the index reader.
		// Rule reasoning is off here, but SPARQL rules are still added to the KB at the end by
		// extractRules.
		Options options = Options.create()
		                         .set(OntologyReaderOptions.SCOPE, OntologyReaderOptions.Scope.SCHEMA)
		                         .set(RDFAxiomReaderOptions.MINIMIZE_QUERIES, true)
		                         .set(PelletReasoningOptions.PROGRESS_MONITOR, new SilentProgressMonitor())
		                         .set(PelletReasoningOptions.RULE_REASONING, false)
		                         .set(PelletReasoningOptions.COMPLEX_ROLE_REASONING, aUsePellet)
		                         .set(OntologyReaderOptions.DECLARATION_HANDLING, OntologyReaderOptions.DeclarationHandling.CREATE_ALL);

		final TableauKB aKb = (TableauKB) TableauKnowledgeBaseFactory.getInstance().create(options);

		// Archetype schemas go straight into the KB before the handler chain is built, so the
		// profile filter and the approximation are never applied to them.
		extractBuiltinTBox(aKb, theDbOptions, options);

		RDFAxiomHandler aHandler = RDFAxiomHandlers.addTo(aKb);

		// The handlers are wrapped from the inside out: the approximating handler sits outermost,
		// so an equivalence is first split into subclass axioms and each of those is then checked
		// by the profile filter before it is added.
		if (!aUsePellet) {

			OWLProfile aProfile = getOWLProfile(theDbOptions);
			aHandler = createFilteringHandler(aProfile, aHandler);

			boolean aApproximate = theDbOptions.get(ReasoningOptions.APPROXIMATE);
			if (aApproximate) {
				aHandler = createApproximatingHandler(aHandler);
			}
		}


		Timer t = new Timer();
		t.start();

		@SuppressWarnings("unchecked")
		Collection<IRI> aGraphs = theDbOptions.get(ReasoningOptions.SCHEMA_GRAPHS);

		// Schema graph IRIs are turned into index IDs through the reader's dictionary, using a
		// dataset whose default graphs are the configured schema graphs.
		final QueryDataset aDataset = QueryDataset.builder().defaultGraphs(aGraphs).build();

		long[] aSchemaGraphs = aDataset.getTranslator().translate(aDataset, QueryDataset.Scope.Default, theConn.getMappings());

		// When no schema graph resolves to an ID, the reader gets the one-element array {-1}
		// instead of a null or empty graph list.
		if (aSchemaGraphs == null || aSchemaGraphs.length == 0) {
			aSchemaGraphs = new long[]{-1};
		}

		RDFAxiomReader reader = RDFAxiomReaders.create(options);

		reader.read(new IndexRDFInput(theConn, aSchemaGraphs), aHandler);
		// The logged count includes the archetype axioms, because they were added to aKb before
		// this read.
		LOGGER.debug("Parsed {} axioms in {}", aKb.getAxioms().size(), DurationFormat.LONG.format(t.getElapsed()));

		// These scans cover ID.ALL_GRAPHS, not just the schema graphs, and only run outside DL,
		// where declarations depend on what the data uses.
		if (!aUsePellet) {
			t.restart();
			int aUntypedClasses = findUntypedClasses(aKb, theConn, aBuiltinVocabulary);
			LOGGER.debug("Found {} untyped classes in {}", aUntypedClasses, DurationFormat.LONG.format(t.getElapsed()));

			t.restart();
			int aUntypedProps = findUntypedProperties(aKb, theConn, aBuiltinVocabulary);
			LOGGER.debug("Found {} untyped properties in {}", aUntypedProps, DurationFormat.LONG.format(t.getElapsed()));
		}

		// aKb serves as both the schema for rule parsing and the target, so rule vocabulary is
		// declared in the same KB that holds the TBox.
		extractRules(theConn, getNamespaces(theDbOptions), aKb, aKb, aSchemaGraphs);

		t.stop();
		LOGGER.debug("Schema extraction complete in {}", DurationFormat.LONG.format(t.getTotal()));

		return aKb;
	}

	/**
	 * Obtain the Namespaces for the database
	 *
	 * @param theDbOptions the options for the database.
	 * @return  the prefixes for the database
	 */
	public static Namespaces getNamespaces(Metadata theDbOptions) {
		final Collection<Namespace> aNamespaces = theDbOptions.get(DatabaseOptions.NAMESPACES);
		// Null or empty namespace options both fall back to Namespaces.DEFAULT.
		return aNamespaces == null || aNamespaces.isEmpty() ? Namespaces.DEFAULT : new NamespacesImpl(aNamespaces);
	}

	/**
	 * Add any builtin ontologies which were requested
	 *
	 * @param theKb            the kb to add the builtins to
	 * @param theDbOptions     the configuration options for the database
	 * @param theReaderOptions the options to apply to the reader
	 */
	@SuppressWarnings("unchecked")
	private static void extractBuiltinTBox(final TableauKB theKb, final Metadata theDbOptions, final Options theReaderOptions) {
		// Using a set means a statement shared by two archetypes is read only once.
		Set<Statement> aGraph = new HashSet<>();

		Collection<String> aBuiltinOntologies = theDbOptions.get(DatabaseOptions.ARCHETYPES);

		// An unknown archetype name is logged and skipped. If loading fails partway, statements
		// already added from that archetype stay in aGraph.
		for (String aBuiltinOntologyName : aBuiltinOntologies) {
			DatabaseArchetype aBuiltinOntology = DatabaseArchetypes.get(aBuiltinOntologyName);
			if (aBuiltinOntology == null) {
				LOGGER.error("Builtin ontology not found: {}", aBuiltinOntologyName);
				continue;
			}

			try {
				for (Statement aStmt : aBuiltinOntology.getSchema()) {
					aGraph.add(aStmt);
				}
			}
			catch (Exception e) {
				// When the exception has no message, toString is logged instead, so the log line
				// is never empty.
				LOGGER.error("Builtin ontology '{}' cannot be loaded: {}", aBuiltinOntologyName,
							 (e.getMessage() == null ? e.toString() : e.getMessage()));
			}
		}

		if (!aGraph.isEmpty()) {
			// The reader is created only when at least one statement was collected.
			RDFAxiomReader reader = RDFAxiomReaders.create(theReaderOptions);

			reader.read(new StarkGraphInput(aGraph), RDFAxiomHandlers.addTo(theKb));
		}
	}

	/**
	 * We need to declare classes which are used in the schema graph but otherwise untyped
	 */
	private static int findUntypedClasses(TableauKB aKb, IndexReader theReader, BiMap<Long, IRI> theBuiltinVocabulary) throws IndexException {
		// Without an ID for rdf:type there are no type triples to scan, so nothing is declared and
		// 0 is returned.
		long rdfType = getID(theBuiltinVocabulary, RDF.TYPE);
		if (rdfType == -3L) {
			return 0;
		}

		int aFound = 0;
		// Each object of an rdf:type triple is a candidate class. The binary POC index lists those
		// objects directly; without it, the POSC index is scanned with the predicate fixed to
		// rdf:type and the O field returned.
		final IndexOrder aOrder = IndexOrders.selectOrder(theReader, IndexOrder.POC);

		try (SkippingLongIterator aMaybeClasses = aOrder != null ? IndexUtils.binaryIndexLongIterator(theReader, aOrder, rdfType, ID.ALL_GRAPHS)
		                                                         : IndexUtils.ternaryIndexLongIterator(theReader, IndexOrder.POSC, IndexOrder.Field.O, 0L, rdfType, 0L, ID.ALL_GRAPHS)) {
			while (aMaybeClasses.hasNext()) {
				long aClass = aMaybeClasses.next();
				// Built-in vocabulary such as owl:Class is skipped, and so are values that are not
				// IRIs.
				if (theBuiltinVocabulary.containsKey(aClass)) {
					continue;
				}

				Value aValue = theReader.getMappings().getValue(aClass);
				if (!(aValue instanceof IRI)) {
					continue;
				}


				final NamedClass aNamedClass = TermFactory.namedClass(aValue.toString());

				// Only classes the KB does not already contain are declared, and the returned
				// count is the number of new declarations.
				if (!aKb.contains(aNamedClass)) {
					aKb.add(TermFactory.declaration(aNamedClass));
					aFound++;
				}
			}
		}

		return aFound;
	}

	/**
	 * We need to declare properties which are used in the data but otherwise untyped
	 */
	private static int findUntypedProperties(TableauKB aKb, IndexReader theReader, BiMap<Long, IRI> aBuiltinVocabulary) throws IndexException {
		int aFound = 0;
		// Each distinct predicate is a candidate property; the unary PC index lists them, and
		// otherwise the PSOC index is scanned on the P field with subject and object left at 0.
		final IndexOrder aOrder = IndexOrders.selectOrder(theReader, IndexOrder.PC);

		try (SkippingLongIterator itProperties = aOrder != null ? IndexUtils.unaryIndexLongIterator(theReader, aOrder, ID.ALL_GRAPHS)
		                                                        : IndexUtils.ternaryIndexLongIterator(theReader, IndexOrder.PSOC, IndexOrder.Field.P, 0L, 0L, 0L, ID.ALL_GRAPHS)) {
			while (itProperties.hasNext()) {

				long aProperty = itProperties.next();

				Value namedPropertyValue = theReader.getMappings().getValue(aProperty);

				// This check only runs when assertions are enabled; otherwise a missing value
				// fails on toString below.
				assert namedPropertyValue != null : "Dictionary error: named property " + aProperty + " not found!";

				// Built-in predicates and IRIs already known to the KB as a Property of either
				// kind are left as they are.
				if (aBuiltinVocabulary.containsKey(aProperty) || aKb.getEntity(namedPropertyValue.toString()) instanceof Property) {
					continue;
				}


				final NamedProperty aNamedProperty;
				// The kind is chosen from the data: a predicate whose first object is a literal
				// becomes a data property, and every other predicate becomes an object property.
				if (isDataProperty(aProperty, theReader)) {
					aNamedProperty = TermFactory.namedDataProperty(namedPropertyValue.toString());
				}
				else {
					aNamedProperty = TermFactory.namedObjectProperty(namedPropertyValue.toString());
				}

				aKb.add(TermFactory.declaration(aNamedProperty));
				aFound++;
			}
		}
		return aFound;
	}

	private static boolean isDataProperty(long theProperty, IndexReader theReader) {
		// Only the first object found is checked, so a predicate with mixed object values is
		// classified by whichever value comes first in index order, and a predicate with no
		// objects returns false.
		final IndexOrder aOrder = IndexOrders.selectOrder(theReader, IndexOrder.POC);
		try (SkippingLongIterator aIterator = aOrder != null ? IndexUtils.binaryIndexLongIterator(theReader, aOrder, theProperty, ID.ALL_GRAPHS)
		                                                     : IndexUtils.ternaryIndexLongIterator(theReader, IndexOrder.POSC, IndexOrder.Field.O, 0L, theProperty, 0L, ID.ALL_GRAPHS)) {
			if (!aIterator.hasNext()) {
				return false;
			}

			// if the first object in the index is a literal then we'll set it to be a data property
			long aObject = aIterator.next();
			return (theReader.getMappings().getValue(aObject) instanceof Literal);
		}
	}

	/**
	 * Maps each VOCAB_TERMS IRI that has a dictionary ID to that ID; IRIs whose ID is -3L are left
	 * out, so the map holds only vocabulary present in this database.
	 */
	public static BiMap<Long, IRI> computeVocabulary(MappingDictionary theDict) throws IndexException {

		BiMap<Long, IRI> result = HashBiMap.create();

		for (IRI uri : VOCAB_TERMS) {
			long id = theDict.getID(uri);
			if (id != -3L) {
				result.put(id, uri);
			}
		}

		return result;
	}


	/**
	 * The order matters here. Schema entities are added first and punned IRIs are then removed;
	 * ontology IRIs and vocabulary terms are added afterwards, so no punning check can remove
	 * them.
	 */
	public static LongSet computeNonIndividuals(final TableauKB theKb, final IndexReader theConn, final Metadata theDbOptions, final BiMap<Long, IRI> theBuiltinVocabulary) throws IndexException {

		// need to make sure punned are removed, we might get terms here which are punned so we'll gather them all and remove them before the end

		LongSet aNonIndividuals = new LongHashSet();
		final MappingDictionary aDict = theConn.getMappings();

		addNonIndividuals(theKb.getClasses(), aNonIndividuals, aDict);
		addNonIndividuals(theKb.getObjectProperties(), aNonIndividuals, aDict);
		addNonIndividuals(theKb.getAnnotationProperties(), aNonIndividuals, aDict);
		addNonIndividuals(theKb.getDataProperties(), aNonIndividuals, aDict);
		addNonIndividuals(theKb.getDatatypes(), aNonIndividuals, aDict);

		final boolean aPunningEnabled = theDbOptions.is(ReasoningOptions.PUNNING_ENABLED);
		if (aPunningEnabled) {
			// For example, ex:Person is a class, but the triple ex:Person rdf:type ex:Species
			// gives it a non-builtin type, so it is removed and stays queryable as an individual.
			// A triple ex:Person rdf:type owl:Class alone would keep it.
			removePunnedIndividuals(theConn, aNonIndividuals, theBuiltinVocabulary);
		}

		addOntologyURIs(theConn, aNonIndividuals, theBuiltinVocabulary);

		for (IRI uri : VOCAB_TERMS) {
			long aID = aDict.getID(uri);
			if (aID != -3L) {
				aNonIndividuals.add(aID);
			}
		}

		// Returns an immutable copy, so callers cannot change the computed set.
		return CarrotUtil.immutable(aNonIndividuals);
	}

	/**
	 * Each entity name is turned into an IRI and looked up in the dictionary; names with no ID are
	 * skipped.
	 */
	private static void addNonIndividuals(Iterable<? extends NamedTerm> theEntities, LongSet aNonIndividuals, MappingDictionary theDict) {
		for (final NamedTerm nc : theEntities) {
			final IRI aClass = Values.iri(nc.getName());
			final long aId = theDict.getID(aClass);
			if (aId != -3L) {
				aNonIndividuals.add(aId);
			}
		}
	}

	private static long getID(BiMap<Long, IRI> theBuiltinVocabulary, IRI theURI) {
		// The inverse view looks up by IRI, and an absent IRI yields -3L, which callers test
		// before using the ID.
		Long aID = theBuiltinVocabulary.inverse().get(theURI);
		return aID == null ? -3L : aID;
	}

	private static void removePunnedIndividuals(IndexReader theConn, LongSet aNonIndividuals, BiMap<Long, IRI> theBuiltinVocabulary) throws IndexException {
		long rdfType = getID(theBuiltinVocabulary, RDF.TYPE);
		long owlThing = getID(theBuiltinVocabulary, OWL.THING);
		long owlNamedIndividual = getID(theBuiltinVocabulary, OWL.NAMED_INDIVIDUAL);

		if (rdfType == -3L) {
			return;
		}

		// The PSO iterator with rdf:type as the second field yields each type triple, with X as
		// the subject and Z as the type.
		try (SkippingIterator<Quad> it = IndexOrders.selectIterator(theConn, IndexOrder.PSO).second(rdfType).iterator()) {
			while (it.hasNext()) {
				Quad aQuad = it.next();
				long aClass = aQuad.getZ();

				// remove unless the type is a builtin term other than owl:Thing or owl:NamedIndividual
				if (!theBuiltinVocabulary.containsKey(aClass) || aClass == owlThing || aClass == owlNamedIndividual) {
					long aInd = aQuad.getX();
					aNonIndividuals.removeAll(aInd);
				}
			}
		}
	}

	private static void addOntologyURIs(IndexReader theConn, LongSet aNonIndividuals, BiMap<Long, IRI> theBuiltinVocabulary) throws IndexException {
		long rdfType = getID(theBuiltinVocabulary, RDF.TYPE);
		long owlOntology = getID(theBuiltinVocabulary, OWL.ONTOLOGY);
		long owlImports = getID(theBuiltinVocabulary, OWL.IMPORTS);

		// Subjects typed owl:Ontology are collected only when both rdf:type and owl:Ontology have
		// IDs; owl:imports is handled separately, so it can still run when those two are missing.
		if (rdfType != -3L && owlOntology != -3L) {
			try (SkippingIterator<Quad> it = IndexOrders.selectIterator(theConn, IndexOrder.POS).second(rdfType).third(owlOntology).iterator()) {
				while (it.hasNext()) {
					Quad aQuad = it.next();
					aNonIndividuals.add(aQuad.getX());
				}
			}
		}

		if (owlImports != -3L) {
			// Both ends of each owl:imports triple are marked: the importing ontology (X) and the
			// imported one (Z).
			try (SkippingIterator<Quad> imports = IndexOrders.selectIterator(theConn, IndexOrder.PSO).second(owlImports).iterator()) {
				while (imports.hasNext()) {
					Quad aQuad = imports.next();
					aNonIndividuals.add(aQuad.getX());
					aNonIndividuals.add(aQuad.getZ());
				}
			}
		}
	}

	public static void addBuiltinKeywords(IndexReader theReader) {
		// Adds eight fixed OWL, RDFS and RDF IRIs to the reader's dictionary; the method writes
		// through an IndexReader and returns nothing.
		final MappingDictionary theDict = theReader.getMappings();
		// make sure the predefined OWL/RDF terms are in the dictionary
		theDict.add(OWL.THING);
		theDict.add(OWL.NOTHING);
		theDict.add(OWL.TOP_OBJECT_PROPERTY);
		theDict.add(OWL.BOTTOM_OBJECT_PROPERTY);
		theDict.add(OWL.TOP_DATA_PROPERTY);
		theDict.add(OWL.BOTTOM_DATA_PROPERTY);
		theDict.add(RDFS.LITERAL);
		theDict.add(RDF.TYPE);
	}


}
