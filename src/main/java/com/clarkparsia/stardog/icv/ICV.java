package com.clarkparsia.stardog.icv;

import com.clarkparsia.owl.model.core.axioms.Axiom;
import com.clarkparsia.common.base.Pair;
import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.common.iterations.Iterations;
import com.clarkparsia.openrdf.Graphs;
import com.clarkparsia.openrdf.util.OWL2;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.rdf.StatementSource;
import com.clarkparsia.stardog.rdf.impl.MemoryStatementSourceBuilder;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openrdf.model.Graph;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.query.BindingSet;
import org.openrdf.query.algebra.ExtensionElem;
import org.openrdf.query.algebra.ProjectionElem;
import org.openrdf.query.algebra.ProjectionElemList;
import org.openrdf.query.algebra.StatementPattern;
import org.openrdf.query.algebra.Var;

/**
 * Static utilities for constraint validation
 *
 * @see    Constraint
 */
public final class ICV {

	/**
	 * The class only holds static members, so it is never instantiated.
	 */
	private ICV() {
	}


	private static final ValueFactory VALUE_FACTORY = StardogValueFactory.instance();

	public static final String PERMISSION_ICV = "icv-constraints";

	public static final String PERMISSION_ICV_GUARD = "icv-guard";

	public static final boolean ENFORCE_MEMBERSHIP = false;

	/**
	 * The URI for the ICV fragment.
	 */
	public static final URI ID = VALUE_FACTORY.createURI("http://icv.stardog.com/");

	/**
	 * Format string for the marker triple pattern inserted into generated SPARQL queries.
	 */
	static final String QUERY_FORMAT = "?%s <" + ID + "> <" + ID + ">.";

	/**
	 * One converter is shared by all callers, so every use goes through the synchronized convert
	 * method.
	 */
	private static final ViolationQueryRenderer CONVERTER = new ViolationQueryRenderer();

	/**
	 * Matches one triple pattern typing a ?- or $-variable as owl:Thing. The type may be written
	 * as a, rdf:type or the full URI, and owl:Thing as prefixed or full. Group 1 is the variable
	 * name, so " ?x0 a owl:Thing ." gives "x0".
	 */
	private static final String THING_TYPE_REGEX = "\\s*[$|\\?](\\w+) (a|rdf:type|<" + RDF.TYPE + ">) (owl:Thing|<" + OWL2.THING + ">)\\s*.";

	/**
	 * Matches optional blocks that contain an owl:Thing type pattern.
	 */
	private static final String OPTIONAL_REGEX = "(?i)optional\\s*\\{\\s*[[[[$|\\?](\\w+)|<[\\w]*>|[\\[\\]|_:\\w+]|[\\w]*:[\\w]+]\\s+[[$|\\?](\\w+)|<[\\w]*>|[\\w]*:[\\w]+]\\s+[[$|\\?](\\w+)|<[\\w]*>|[\\[\\]|_:\\w+]|[\\w]*:[\\w]+|[[\"|\"\"\"]\\w*[\"|\"\"\"][@\\w+|^^[[\\w]*:[\\w]+|<[\\w]*>]]]]\\s*.]|optional\\s+\\{[[[$|\\?](\\w+)|<[\\w]*>|[\\[\\]|_:\\w+]|[\\w]*:[\\w]+]\\s+[[$|\\?](\\w+)|<[\\w]*>|[\\w]*:[\\w]+]\\s+[[$|\\?](\\w+)|<[\\w]*>|[\\[\\]|_:\\w+]|[\\w]*:[\\w]+|[[\"|\"\"\"]\\w*[\"|\"\"\"][@\\w+|^^[[\\w]*:[\\w]+|<[\\w]*>]]]]\\s*.]+\\}]*"
			+ THING_TYPE_REGEX + "\\s*"
			+ "[[[[$|\\?](\\w+)|<[\\w]*>|[\\[\\]|_:\\w+]|[\\w]*:[\\w]+]\\s+[[$|\\?](\\w+)|<[\\w]*>|[\\w]*:[\\w]+]\\s+[[$|\\?](\\w+)|<[\\w]*>|[\\[\\]|_:\\w+]|[\\w]*:[\\w]+|[[\"|\"\"\"]\\w*[\"|\"\"\"][@\\w+|^^[[\\w]*:[\\w]+|<[\\w]*>]]]]\\s*.]|optional\\s+\\{[[[$|\\?](\\w+)|<[\\w]*>|[\\[\\]|_:\\w+]|[\\w]*:[\\w]+]\\s+[[$|\\?](\\w+)|<[\\w]*>|[\\w]*:[\\w]+]\\s+[[$|\\?](\\w+)|<[\\w]*>|[\\[\\]|_:\\w+]|[\\w]*:[\\w]+|[[\"|\"\"\"]\\w*[\"|\"\"\"][@\\w+|^^[[\\w]*:[\\w]+|<[\\w]*>]]]]\\s*.]+\\}]"
			+ "*\\s*\\}";

	/**
	 * Compiled once and shared; each call makes its own Matcher.
	 */
	private static final Pattern THING_PATTERN = Pattern.compile(THING_TYPE_REGEX);

	private static final Pattern OPTIONAL_PATTERN = Pattern.compile(OPTIONAL_REGEX);

	/**
	 * Function extracting the resource bound to the preferred variable of a binding set.
	 */
	private static Function<BindingSet, Resource> RESOURCE_FUNCTION = new Function<BindingSet, Resource>() {
		// The cast assumes the preferred variable is bound to a resource. A literal there throws
		// ClassCastException.
		@Override
		public Resource apply(final BindingSet bindings) {
			return (Resource) bindings.getValue(variableName(bindings));
		}
	};

	/**
	 * True only for variables that carry no constant value.
	 */
	private static final Predicate<Var> UNBOUND_VARIABLE = new Predicate<Var>() {

		@Override
		public boolean apply(final Var var) {
			return !var.hasValue();
		}
	};

	/**
	 * Given a statement pattern, projects its subject, predicate and object. Free variables are projected under their
	 * own names, while each constant value is bound to a new auto-generated name through an extension element.
	 *
	 * The result is a pair consisting of the projection and the list of value extensions.
	 */
	private static Function<StatementPattern, Pair<ProjectionElemList, List<ExtensionElem>>> PROJECTION_FUNCTION = new Function<StatementPattern, Pair<ProjectionElemList, List<ExtensionElem>>>() {

		/**
		 * Counter to provide variable names for constant values in statement patterns.
		 */
		int counter = 0;


		// The counter is shared across calls and never reset, so generated names stay distinct
		// between patterns. For example, after two earlier constants, a pattern with a constant
		// predicate and object gets sd_const2 and sd_const3.
		@Override
		public Pair<ProjectionElemList, List<ExtensionElem>> apply(final StatementPattern pattern) {
			ProjectionElemList projections = new ProjectionElemList();
			List<ExtensionElem> extensions = Lists.newArrayList();
			String name;

			//Projection from subject
			if (pattern.getSubjectVar().hasValue()) {
				// A constant has no variable name to project, so it gets a fresh name, and the
				// extension binds its value to that name.
				name = "sd_const" + counter++;
				projections.addElement(new ProjectionElem(name, "subject"));
				extensions.add(new ExtensionElem(pattern.getSubjectVar(), name));
			}
			else {
				projections.addElement(new ProjectionElem(pattern.getSubjectVar().getName(), "subject"));
			}

			//Projection from predicate
			if (pattern.getPredicateVar().hasValue()) {
				name = "sd_const" + counter++;
				projections.addElement(new ProjectionElem(name, "predicate"));
				extensions.add(new ExtensionElem(pattern.getPredicateVar(), name));
			}
			else {
				projections.addElement(new ProjectionElem(pattern.getPredicateVar().getName(), "predicate"));
			}

			//Projection from object
			if (pattern.getObjectVar().hasValue()) {
				name = "sd_const" + counter++;
				projections.addElement(new ProjectionElem(name, "object"));
				extensions.add(new ExtensionElem(pattern.getObjectVar(), name));
			}
			else {
				projections.addElement(new ProjectionElem(pattern.getObjectVar().getName(), "object"));
			}

			// For ?s rdf:type ?o with the counter at 0, this projects s, sd_const0 and o as
			// subject, predicate and object, with one extension.
			return Pair.create(projections, extensions);
		}
	};

	/**
	 * Matches statements whose predicate is the ICV query term, i.e. constraints stored as SPARQL queries
	 */
	private static final Predicate<Statement> QUERY_PREDICATE = new Predicate<Statement>() {
		@Override
		public boolean apply(final Statement statement) {
			return statement.getPredicate().equals(ICVVocab.ontology().query);
		}
	};

	/**
	 * Transforms a graph into a collection of 4F expressions.
	 *
	 * @param graph rdf graph representation of constraints
	 * @return Set of 4F expressions
	 */
	@Deprecated
	public static Set<Constraint> convertToExpressions(final Graph graph) {
		// Unlike constraintsFromGraph, the graph is passed as is, so query statements are not
		// split out.
		return ConstraintFactory.constraints(graph);
	}

	/**
	 * Some SPARQL queries generated from expressions may return the same results.
	 * This method turns an Iteration of bindings into an Iteration of unique individuals.
	 *
	 * @param iter Iteration of bindings
	 * @return duplicate free Iteration of individuals
	 * @throws StardogException
	 */
	public static Iteration<Resource, StardogException> asIndividuals(final Iteration<BindingSet, StardogException> iter) throws StardogException {
		// Duplicates are removed after mapping to resources, so different bindings for the same
		// individual collapse to one.
		return Iterations.unique(Iterations.transform(iter, RESOURCE_FUNCTION));
	}

	/**
	 * Constraints are represented as Statements in a Graph.
	 *
	 * @param input 4F expression
	 * @return a Collection of Statements that represent the input expression
	 */
	static Collection<Statement> statementsOf(final Constraint input) {
		// Only AbstractConstraint subtypes carry statements; any other Constraint is rejected.
		if (input instanceof AbstractConstraint) {
			return ((AbstractConstraint) input).statements();
		}
		else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Translates a constraint into a SPARQL query. Within optional blocks, owl:Thing type patterns are
	 * replaced by the ICV marker triple pattern.
	 *
	 * @param input the constraint
	 * @param contexts the contexts used for axiom constraints
	 * @return SPARQL query representation of input expression, or null if there is none
	 */
	static String toSparql(final Constraint input, final Collection<URI> contexts) {
		if (input instanceof AbstractConstraint) {
			// Only axiom constraints use the contexts; other constraints build their query without
			// them.
			String query = (input instanceof AxiomConstraint) ? ((AxiomConstraint) input).asString(contexts) : ((AbstractConstraint) input).asString();
			// A missing query is passed through as null rather than rewritten.
			if (query == null) {
				return null;
			}
			final StringBuffer out = new StringBuffer();
			// The outer loop visits each matching optional block, and the inner loop swaps each
			// owl:Thing pattern in it for the marker on the same variable. Text outside those
			// blocks is copied unchanged.
			final Matcher outerMatcher = OPTIONAL_PATTERN.matcher(query);
			while (outerMatcher.find()) {
				final StringBuffer optional = new StringBuffer();
				final Matcher innerMatcher = THING_PATTERN.matcher(outerMatcher.group(0));
				while (innerMatcher.find()) {
					// The spaces keep the marker apart from neighbouring tokens.
					innerMatcher.appendReplacement(optional, " " + String.format(QUERY_FORMAT, innerMatcher.group(1)) + " ");
				}
				innerMatcher.appendTail(optional);
				outerMatcher.appendReplacement(out, Matcher.quoteReplacement(optional.toString()));
			}
			outerMatcher.appendTail(out);
			return out.toString();
		}
		else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Explanation of 4F constraints come in the form of a pair of statement sets
	 * collected from the constraint's expression and instantiated with the given solution.
	 *
	 * @param input an expressions
	 * @param solution a BindingSet result from querying with an expression expression
	 * @return a pair of Statement collections
	 */
	public static Pair<Set<Statement>, Set<Statement>> getExplanation(final Constraint input, final BindingSet solution) {
		if (input instanceof AbstractConstraint) {
			Set<Statement> positives = Sets.newHashSet();
			Set<Statement> negatives = Sets.newHashSet();

			ViolationQuery expression = ((AbstractConstraint)input).axiom();
			TermCollector collector = new TermCollector();

			expression.getBody().accept(collector);
			// Each pattern is instantiated with the same solution. Since both results are sets,
			// patterns yielding the same statement appear once.
			for (Axiom t : collector.getPositiveTerms()) {
				positives.add(StatementTranslator.toStatement(t, solution));
			}
			for (Axiom t : collector.getNegatedTerms()) {
				negatives.add(StatementTranslator.toStatement(t, solution));
			}
			return Pair.create(positives, negatives);
		}
		else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * This method invokes a converter that turns an expression into a SPARQL query.
	 *
	 * @param expression the given 4F expression
	 * @return the corresponding SPARQL query, serialized as a string
	 */
	static synchronized String convert(final ViolationQuery expression) {
		// Conversions share CONVERTER, so they run one at a time.
		return CONVERTER.render(expression);
	}

	/**
	 * Extracts the variable name from a BindingSet.
	 *
	 * @param bindings
	 * @return the variable name of the binding set
	 */
	static String variableName(final BindingSet bindings) {
		return preferredVariable(bindings.getBindingNames());
	}

	/**
	 * Returns x0 if present, otherwise any of the given variables.
	 *
	 * @param variables a set (in no particular order) of variables found in an expression
	 * @return the preferred variable
	 */
	static String preferredVariable(final Set<String> variables) {
		// {x1, x0} gives x0. Without x0 the choice follows set iteration order, and an empty set
		// throws NoSuchElementException.
		return variables.contains("x0") ? "x0" : variables.iterator().next();
	}

	/**
	 * Returns Constraints from a Graph
	 *
	 * @param graph Graph representation of Constraints
	 * @return Set of Constraints
	 * @throws StardogException
	 */
	public static Set<Constraint> constraintsFromGraph(final Graph graph) throws StardogException {
		// Query statements are taken out first so ConstraintFactory.constraints sees only 4F
		// statements. The caller's graph is modified in place.
		Graph queries = Graphs.filter(graph, QUERY_PREDICATE);
		graph.removeAll(queries);
		// Matches are copied into a set so the graph isn't changed while its match iterator is
		// read.
		graph.removeAll(Sets.newHashSet(graph.match(null, RDF.TYPE, ICVVocab.ontology().Constraint)));
		Set<Constraint> out = ConstraintFactory.constraints(graph); //contains 4F constraints
		for (Statement statement : queries) {
            // Each query text becomes its own constraint; equal constraints collapse in the set.
            out.add(ConstraintFactory.constraint(statement.getObject().stringValue())); //contains SPARQL queries
		}
		return out;
	}

	/**
	 * Converts Constraints into a StatementSource.
	 *
	 * @param constraints
	 * @return a StatementSource
	 */
	public static StatementSource<Exception> constraintsToSource(final Iterable<Constraint> constraints) {
		MemoryStatementSourceBuilder builder = new MemoryStatementSourceBuilder();
		try {
			// A non-AbstractConstraint throws IllegalArgumentException here; the builder is still
			// closed.
			for (Constraint constraint : constraints) {
				for (Statement statement : statementsOf(constraint)) {
					builder.add(statement);
				}
			}
			return builder.build();
		}
		finally {
			// Close errors are swallowed so they cannot replace the built result or an earlier
			// exception.
			try {
				builder.close();
			}
			catch (Exception e) {	}
		}
	}
}
