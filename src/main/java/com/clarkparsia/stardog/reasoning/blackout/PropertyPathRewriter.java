/*
 * Rewrites the rules for one binary predicate into a path expression tree whose toString prints
 * SPARQL 1.1 property path syntax using local names. rewrite resets the per-call state and calls
 * rewritePredicate, which sorts each clause in buildPath into base, prefix or suffix paths, or
 * marks it as transitive or as an identity. combine then joins these as prefix*, base and suffix*.
 * Body predicates that have rules of their own are rewritten recursively through pathFor and
 * memoized. visitedPredicates and predicateStack turn self- and mutual references into plain URI
 * atoms.
 */
package com.clarkparsia.stardog.reasoning.blackout;

import com.clarkparsia.blackout.Clause;
import com.clarkparsia.blackout.Term;
import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.reasoning.qsq.QSQUtil;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Queues;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PropertyPathRewriter rewrites logic programs to SPARQL 1.1 property paths.
 * <p/>
 * It only handles a limited class of logic programs (rules that can be expressed as property paths).
 */
public class PropertyPathRewriter {

	private static final Logger logger = LoggerFactory.getLogger(PropertyPathRewriter.class);

	/**
	 * Rules keyed by head predicate name; a predicate with no entry is treated as a plain property
	 * atom.
	 */
	private final Multimap<String, Clause> clausesByPredicate;

	/**
	 * Finished rewrites, checked first by pathFor so a predicate used in several bodies is
	 * rewritten once per rewrite call.
	 */
	private final Map<String, PathExpression> pathsByPredicate = Maps.newHashMap();

	/**
	 * A predicate entered a second time before it finishes (mutual recursion) comes back as a bare
	 * URI atom instead of recursing without end.
	 */
	private final Set<String> visitedPredicates = Sets.newHashSet();

	/**
	 * Predicates whose rewrite is in progress; the top is the one buildPath is working on, read by
	 * currentPredicate.
	 */
	private final Deque<String> predicateStack = Queues.newArrayDeque();


	PropertyPathRewriter(final Multimap<String, Clause> clausesByPredicate) {
		this.clausesByPredicate = clausesByPredicate;
	}

	/**
	 * Clears all per-call state first, so one call's results never reach the next; a value that is
	 * not a URI fails with IllegalArgumentException.
	 */
	public PathExpression rewrite(final Value value) {
		Preconditions.checkArgument(value instanceof URI);
		pathsByPredicate.clear();
		visitedPredicates.clear();
		predicateStack.clear();
		return rewritePredicate(value.stringValue());
	}

	private PathExpression rewritePredicate(final String key) {
		if (!visitedPredicates.add(key))
			return new UriPath(Values.uri(key));

		predicateStack.push(key);

		final Collection<Clause> clauses = clausesByPredicate.get(key);
		logger.debug("Rewriting predicate: {}", key);
		logger.debug("Clauses: {}", QSQUtil.formatClauses(clauses));

		final PathExpression propertyPath = buildPath(key, clauses);
		logger.debug("Property path: {}", propertyPath);

		final String name = predicateStack.pop();
		assert key == name;
		pathsByPredicate.put(key, propertyPath);
		return propertyPath;
	}

	private String currentPredicate() {
		return predicateStack.peek();
	}

	private PathExpression buildPath(final String key, final Iterable<Clause> clauses) {
		final List<PathExpression> basePaths = Lists.newArrayList();
		final List<PathExpression> prefixPaths = Lists.newArrayList();
		final List<PathExpression> suffixPaths = Lists.newArrayList();
		boolean transitive = false;
		boolean deductive = false;

		// The predicate itself is always a base alternative, so its stored facts stay reachable
		// alongside the rule bodies.
		basePaths.add(pathFor(key));

		for (final Clause clause : clauses) {
			// Only binary heads are accepted; the identity check runs before the head name is
			// compared with key.
			Preconditions.checkArgument(clause.getHead().getArity() == 2, "Unsupported rule head atom: %s", clause);

			if (isTransitiveClause(clause)) {
				// P(x, y) :- P(x, z), P(z, y)
				transitive = true;
				continue;
			}

			if (isIdentityClause(clause)) {
				// P(x, x)
				deductive = true;
				continue;
			}

			final String predicate = clause.getHead().getName();
			Preconditions.checkArgument(key.equals(predicate), "Multiple predicates: %s != %s", key, predicate);
			final List<PathExpression> bodyExpressions = bodyPaths(clause);
			final int n = bodyExpressions.size();

			// Only an uninverted self-reference at either end of the chain counts; rules with it
			// first become suffixes and rules with it last become prefixes.
			if (isPredicateAtom(bodyExpressions.get(0), key)) {
				// P(x, y) :- P(x, z), Q(z, y)
				suffixPaths.add(sequenceOf(bodyExpressions.subList(1, n)));
			} else if (isPredicateAtom(bodyExpressions.get(n - 1), key)) {
				// P(x, y) :- Q(x, z), P(z, y)
				prefixPaths.add(sequenceOf(bodyExpressions.subList(0, n - 1)));
			} else {
				// Any self-reference left elsewhere in the body is rejected with
				// IllegalArgumentException.
				Preconditions.checkArgument(!containsPredicateAtom(bodyExpressions, key),
				                            "Unsupported cycle in the rules: %s", clause);
				basePaths.add(sequenceOf(bodyExpressions));
			}
		}

		return combine(basePaths, prefixPaths, suffixPaths, transitive, deductive);
	}

	/**
	 * Matches exactly P(x,y) :- P(x,z), P(z,y) with that variable chain; other two-atom self-rules
	 * fall through to the prefix or suffix cases.
	 */
	private boolean isTransitiveClause(final Clause clause) {
		final String key = clause.getHead().getName();
		final Term[] bodyTerms = clause.getBody();
		return bodyTerms.length == 2
		       && bodyTerms[0].getName().equals(key)
		       && bodyTerms[1].getName().equals(key)
		       && bodyTerms[0].getArgument(0).equals(clause.getHead().getArgument(0))
		       && bodyTerms[0].getArgument(1).equals(bodyTerms[1].getArgument(0))
		       && bodyTerms[1].getArgument(1).equals(clause.getHead().getArgument(1));
	}

	private boolean isIdentityClause(final Clause clause) {
		final Term head = clause.getHead();
		return clause.getBody().length == 0 && head.getArgument(0).equals(head.getArgument(1));
	}

	private boolean isPredicateAtom(final PathExpression pathExpr, final String key) {
		return pathExpr instanceof UriPath && ((UriPath) pathExpr).getUri().stringValue().equals(key);
	}

	private boolean containsPredicateAtom(final Iterable<PathExpression> pathExprs, final String key) {
		for (final PathExpression pathExpr : pathExprs) {
			if (isPredicateAtom(pathExpr, key))
				return true;
		}
		return false;
	}

	/**
	 * Orders the body atoms into a chain that starts at the head's first argument, inverting atoms
	 * entered from their second argument. For head P(x,y) with body Q(z,x), R(z,y): Q matches x in
	 * its second argument, giving ^Q and then z; R then starts at z. The result is ^Q/R.
	 */
	private List<PathExpression> bodyPaths(final Clause clause) {
		final Term head = clause.getHead();
		final List<Term> body = Lists.newArrayList(clause.getBody());
		final PathExpression[] bodyPaths = new PathExpression[body.size()];
		Term currentVar = head.getArgument(0);

		// Check if the sequence of terms is valid, possibly reorder terms and switch to inverse property paths
		for (int i = 0; i < bodyPaths.length; i++) {

			// Find property atom that starts with 'currentVar'
			final int unswapped = findAtomIndex(body, currentVar, i);
			Preconditions.checkArgument(unswapped != -1, "Unsupported rule: %s", clause);
			final boolean inverse = unswapped < 0;
			// Decodes findAtomIndex's encoding: -2 becomes index 0, -3 becomes 1.
			final int swapped = inverse ? -unswapped - 2 : unswapped;
			Collections.swap(body, i, swapped);

			final Term item = body.get(i);
			PathExpression bodyPath = pathFor(item.getName());

			if (inverse)
				bodyPath = new Inverse(bodyPath);

			bodyPaths[i] = bodyPath;
			// An inverted atom is traversed backwards, so the chain continues from its first
			// argument.
			currentVar = inverse ? item.getArgument(0) : item.getArgument(1);
		}

		return Arrays.asList(bodyPaths);
	}

	/**
	 * Returns the first atom from start on whose first argument is currentVar. Failing that, it
	 * returns -j-2 for the last atom whose second argument matches, so -1 alone means none and 0
	 * stays distinct as -2. Every atom scanned must be binary.
	 */
	private int findAtomIndex(final List<Term> body, final Term currentVar, final int start) {
		int last = -1;

		for (int j = start; j < body.size(); j++) {
			final Term term = body.get(j);
			Preconditions.checkArgument(term.getArity() == 2, "Unsupported rule body atom: %s", term);
			if (term.getArgument(0).equals(currentVar))
				return j;

			if (term.getArgument(1).equals(currentVar))
				last = -j - 2;
		}

		return last;
	}

	/**
	 * Self-references (the top of the stack) and predicates without rules stay plain URI atoms;
	 * other predicates are rewritten on demand.
	 */
	private PathExpression pathFor(final String key) {
		PathExpression pathExpr = pathsByPredicate.get(key);
		if (pathExpr == null) {
			if (clausesByPredicate.containsKey(key) && !key.equals(currentPredicate()))
				pathExpr = rewritePredicate(key);
			else
				pathExpr = new UriPath(Values.uri(key));
		}
		return pathExpr;
	}

	/**
	 * A single element is returned unwrapped; an empty list reaches Sequence, whose constructor
	 * rejects it.
	 */
	private PathExpression sequenceOf(final List<PathExpression> pathExprs) {
		return pathExprs.size() == 1 ? pathExprs.get(0) : new Sequence(pathExprs);
	}

	private PathExpression alternativeOf(final List<PathExpression> pathExprs) {
		return pathExprs.size() == 1 ? pathExprs.get(0) : new Alternative(pathExprs);
	}

	/**
	 * The transitive and identity flags choose between base+, base* and base?. For rules P :- Q
	 * and P(x,y) :- P(x,z), R(z,y), the base list is [P, Q] and the suffix list is [R], printed as
	 * (P|Q)/R*.
	 */
	private PathExpression combine(final List<PathExpression> basePaths,
	                               final List<PathExpression> prefixPaths,
	                               final List<PathExpression> suffixPaths,
	                               final boolean transitive,
	                               final boolean deductive) {
		final List<PathExpression> pathExprs = Lists.newArrayList();

		if (!prefixPaths.isEmpty())
			pathExprs.add(new ZeroOrMore(alternativeOf(prefixPaths)));

		PathExpression basePath = alternativeOf(basePaths);
		if (transitive) {
			if (deductive)
				basePath = new ZeroOrMore(basePath);
			else
				basePath = new OneOrMore(basePath);
		} else if (deductive)
			basePath = new Optional2(basePath);

		pathExprs.add(basePath);

		if (!suffixPaths.isEmpty())
			pathExprs.add(new ZeroOrMore(alternativeOf(suffixPaths)));

		return sequenceOf(pathExprs);
	}

	class Alternative extends CompositePath {

		public Alternative(final List<PathExpression> pathExprs) {
			super(pathExprs);
		}

		@Override
		public String toString() {
			return join2('|');
		}
	}

	class Sequence extends CompositePath {

		public Sequence(final List<PathExpression> pathExprs) {
			super(pathExprs);
		}

		@Override
		public String toString() {
			final List<String> parts = Lists.newArrayList();
			for (final PathExpression part : getParts())
				parts.add(part instanceof Alternative ? "(" + part + ")" : part.toString());
			return Joiner.on('/').join(parts);
		}
	}

	abstract class CompositePath extends PathExpression {

		private final List<PathExpression> pathExprs;

		private CompositePath(final List<PathExpression> pathExprs) {
			// An empty operand list fails with IllegalArgumentException.
			Preconditions.checkArgument(!pathExprs.isEmpty());
			this.pathExprs = pathExprs;
		}

		List<PathExpression> getParts() {
			return pathExprs;
		}

		public String join2(final char delimiter) {
			return Joiner.on(delimiter).join(pathExprs);
		}
	}

	class Optional2 extends UnaryPath {

		private Optional2(final PathExpression pathExpr) {
			super(pathExpr);
		}

		@Override
		public String toString() {
			return super.toString() + "?";
		}
	}

	class OneOrMore extends UnaryPath {

		private OneOrMore(final PathExpression pathExpr) {
			super(pathExpr);
		}

		@Override
		public String toString() {
			return super.toString() + "+";
		}
	}

	class ZeroOrMore extends UnaryPath {

		private ZeroOrMore(final PathExpression pathExpr) {
			super(pathExpr);
		}

		@Override
		public String toString() {
			return super.toString() + "*";
		}
	}


	class Inverse extends UnaryPath {

		private Inverse(final PathExpression pathExpr) {
			super(pathExpr);
		}

		@Override
		public String toString() {
			return "^" + super.toString();
		}
	}

	abstract class UnaryPath extends PathExpression {

		private final PathExpression pathExpr;

		private UnaryPath(final PathExpression pathExpr) {
			this.pathExpr = pathExpr;
		}

		PathExpression getOperand() {
			return pathExpr;
		}

		@Override
		public String toString() {
			// Only URI atoms print bare; any compound operand is wrapped so the postfix or prefix
			// operator covers all of it.
			return (pathExpr instanceof UriPath)
			       ? pathExpr.toString()
			       : "(" + pathExpr + ")";
		}

	}

	class UriPath extends PathExpression {

		private final URI uri;

		private UriPath(final URI uri) {
			this.uri = uri;
		}

		URI getUri() {
			return uri;
		}

		@Override
		public String toString() {
			// Prints only the local name, not the full IRI, so predicates from different
			// namespaces that share a local name print alike.
			return uri.getLocalName();
		}
	}

	abstract class PathExpression {
	}
}
