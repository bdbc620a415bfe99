package com.selrobex.stardog.reasoning.rule;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.term.axiom.PropertyAssertion;
import com.clarkparsia.pellet.api.term.rule.Rule;
import com.clarkparsia.pellet.api.term.rule.RuleAtom;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.rdf.model.RuleVocab;
import com.selrobex.stardog.ContextSets;
import com.selrobex.stardog.StardogException;
import com.selrobex.stardog.db.index.ConnectableIndex;
import com.selrobex.stardog.db.index.ConnectableIndexConnection;
import com.selrobex.stardog.index.IndexConnection;
import com.selrobex.stardog.index.IndexReader;
import com.selrobex.stardog.index.Indexes;
import com.selrobex.stardog.index.Quad;
import com.selrobex.stardog.index.dictionary.MappingDictionary;
import com.selrobex.stardog.query.DefaultQueryFactory;
import com.selrobex.stardog.query.Query;
import com.selrobex.stardog.query.QueryFactory;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.stardog.stark.IRI;
import com.stardog.stark.Literal;
import com.stardog.stark.Namespace;
import com.stardog.stark.Value;
import com.stardog.stark.query.BindingSet;
import com.stardog.stark.query.Dataset;
import com.stardog.stark.query.Datasets;
import com.stardog.stark.query.MalformedQuery;
import com.stardog.stark.query.SelectQueryResult;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class responsible for extracting rules from a database.
 */
public final class RuleExtractor {

	private static final Logger LOGGER = LoggerFactory.getLogger(RuleExtractor.class);

	private static final String SPARQL_QUERY = String.format("prefix rule: <%s>\n" +
	                                                         "select ?y where { ?x a rule:SPARQLRule ; rule:content ?y }",

	                                                         "tag:stardog:api:rule:");

	private static final String MANCHESTER_QUERY = String.format("prefix rule: <%s>\n" +
	                                                             "select ?y where { ?x a rule:SWRLRule ; rule:content ?y }",

	                                                             "tag:stardog:api:rule:");

	/**
	 * Extracts SPARQL rules from the background triples in the stardog index.
	 *
	 * @param theReader                the reader over the database index
	 * @param theNamespaces                the namespace mapping used when parsing the rules
	 * @param theKB          the knowledge base for the reasoner
	 * @param theSchemaGraphs  the graph used to store the schema
	 * @return the SPARQL rules found in the stardog index, if any.
	 * @throws StardogException if the dictionary lookups fail
	 */
	public static List<Rule> extractSPARQLRules(final IndexReader theReader,
	                                            final Iterable<Namespace> theNamespaces,
	                                            final KnowledgeBase theKB,
	                                            final long[] theSchemaGraphs)
		throws StardogException {

		final List<Rule> aRules = Lists.newArrayList();

		final SPARQLRuleSyntaxParser aParser = new SPARQLRuleSyntaxParser(theNamespaces, theKB);
		final MappingDictionary aDict = theReader.getMappings();
		final long contentProp = aDict.getID(RuleVocab.content);

		// Only the rule:content predicate is matched, with 0L passed for subject and object.
		// Unlike the query path, no rdf:type is checked, so every content value goes to the SPARQL
		// parser.
		try (final CloseableIterator<Quad> aRuleQuads = Indexes.find(theReader, 0L, contentProp, 0L, theSchemaGraphs)) {
			while (aRuleQuads.hasNext()) {
				// A non-literal rule:content object throws ClassCastException here. That is
				// outside parseRule's catch, so it escapes the method after the iterator is
				// closed.
				final String aRuleStr = ((Literal) aDict.getValue(aRuleQuads.next().getZ())).label();
				final Rule aRule = parseRule(aParser, aRuleStr);
				if (aRule != null) {
					aRules.add(aRule);
				}
			}

			// The iterator is closed when this return leaves the try block.
			return aRules;
		}
	}

	/**
	 * Returns the SPARQL and SWRL rules stored in the database provided by the specified connection.
	 *
	 * @param theConnection the configured connection to the database
	 * @param theNamespaces the namespaces to use when parsing the rules
	 * @param theKB         the KnowledgeBase used when parsing the rules
	 * @param theContexts   the contexts to search
	 * @return the rules found in the database, if any.
	 * @throws StardogException if there is an exception caused by Stardog
	 */
	public static List<Rule> extractRules(IndexConnection theConnection,
	                                      Iterable<Namespace> theNamespaces,
	                                      KnowledgeBase theKB,
	                                      Collection<IRI> theContexts) throws StardogException {

		final List<Rule> ruleList = Lists.newArrayList();

		final ConnectableIndexConnection aConn = ConnectableIndex.of(theConnection);
		final QueryFactory queryFactory = new DefaultQueryFactory(aConn);

		// SPARQL rules are added before SWRL rules. The parser constructors also run inside this
		// try, so a failure in the second one still returns the rules already collected.
		try {
			// stardog rules can potentially be saved in more than one rule language
			extractRules(queryFactory, SPARQL_QUERY, new SPARQLRuleSyntaxParser(theNamespaces, theKB), ruleList, theContexts);
			extractRules(queryFactory, MANCHESTER_QUERY, new ManchesterRuleSyntaxParser(theKB), ruleList, theContexts);
		}
		catch (Exception e) {
			LOGGER.warn("Error processing rules", e);
		}
		return ruleList;
	}

	/**
	 * Appends to theRuleList rather than replacing it. A failure to build or run the query is
	 * logged and leaves the list as it was. A bad rule is logged and skipped without stopping the
	 * loop.
	 */
	private static void extractRules(final QueryFactory theFactory, final String theParsedQuery, final RuleSyntaxParser theParser, final List<Rule> theRuleList, final Collection<IRI> theSchemaGraphs) {
		try {
			final Query<SelectQueryResult> aExecQuery = theFactory.createQuery(theParsedQuery, "tag:stardog:api:");
			aExecQuery.dataset(toDataset(theSchemaGraphs));

			try (final SelectQueryResult aResult = aExecQuery.execute()) {
				while (aResult.hasNext()) {
					// The query pattern always binds ?y. If it were unbound, get() would throw
					// outside the per-rule try, and the outer catch would drop the remaining
					// results of this query.
					final String aRuleStr = aResult.next().value("y").map(Value::lex).get();

					try {
						final Rule aRule = parseRule(theParser, aRuleStr);

						if (aRule != null) {
							theRuleList.add(aRule);
						}
					}
					catch (final MalformedQuery e) {
						LOGGER.warn(String.format("Ignoring invalid rule:%n %s%nParse error was: %s", aRuleStr, e.getMessage()));
					}
					catch (final Exception e) {
						LOGGER.warn(String.format("Error parsing rule, ignoring it:\n %s", aRuleStr), e);
					}
				}
			}
		}
		catch (final Exception e) { LOGGER.warn("Error extracting rules", e); }
	}

	/**
	 * Never throws. Returns null when parsing fails, when the parser yields null, or when the rule
	 * fails isValid; every case except the parser's null is logged.
	 */
	private static Rule parseRule(final RuleSyntaxParser theParser, final String aRuleStr) {
		Rule aRule = null;

		try {
			aRule = theParser.parseRule(aRuleStr);

			if (aRule != null && !isValid(aRule)) {

				LOGGER.warn("Ignoring invalid rule, variables cannot be used in the predicate position: {}", aRuleStr);
				aRule = null;
			}
		}
		catch (MalformedQuery e) {
			LOGGER.warn(String.format("Ignoring invalid rule:%n %s%nParse error was: %s", aRuleStr, e.getMessage()));
		}
		catch (Exception e) {
			LOGGER.warn(String.format("Error parsing rule, ignoring it:\n %s", aRuleStr), e);
		}
		return aRule;
	}

	/**
	 * A rule is rejected if any body or head atom is a property assertion whose property is a
	 * variable.
	 */
	private static boolean isValid(Rule aRule) {
		for (RuleAtom aAtom : Iterables.concat(aRule.getBody(), aRule.getHead())) {
			if (aAtom instanceof PropertyAssertion && ((PropertyAssertion) aAtom).getProperty().isVariable()) {
				return false;
			}
		}

		return true;
	}

	private static Dataset toDataset(final Collection<IRI> theSchemaGraphs) {
		// Checking containsAll both ways compares the two as sets, so order and duplicates don't
		// matter. For example, a collection holding only DEFAULT_ONLY's elements, some repeated,
		// counts as default-only.
		if (theSchemaGraphs.containsAll(ContextSets.DEFAULT_ONLY) && ContextSets.DEFAULT_ONLY.containsAll(theSchemaGraphs)) {
			// querying only the default graph needs no explicit dataset
			return Datasets.NO_DATASET;
		}
		else {
			return Datasets.of(theSchemaGraphs);
		}
	}

	/**
	 * Throwing here also blocks instantiation through reflection.
	 */
	private RuleExtractor() {
		throw new AssertionError();
	}
}
