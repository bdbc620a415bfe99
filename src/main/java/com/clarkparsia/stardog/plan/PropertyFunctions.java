package com.clarkparsia.stardog.plan;

import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.Variable;
import com.clarkparsia.stardog.index.search.SearchIndexConnection;
import com.clarkparsia.stardog.plan.eval.TranslateException;
import com.clarkparsia.stardog.plan.eval.operator.Operator;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.clarkparsia.stardog.plan.optimizer.ScopeCollapse;
import com.clarkparsia.stardog.plan.optimizer.ScopeExpand;
import com.clarkparsia.stardog.reasoning.ReasonerConnection;
import com.clarkparsia.stardog.spi.OptionalConstructorParam;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openrdf.model.URI;
import org.openrdf.model.vocabulary.RDF;

/**
 * <p>
 * Represents a collection of {@link PropertyFunction}s that may be applied during query execution.
 * </p>
 * 
 */
public final class PropertyFunctions {

	/**
	 * Keyed by property URI. If two functions share a URI, the one iterated last wins.
	 */
	private final Map<URI, PropertyFunction> functionsByUri;

	@Inject
	PropertyFunctions(final OptionalConstructorParam<Set<PropertyFunction>> functions) {
		Set<PropertyFunction> pfs = Sets.newHashSet();

		// With no functions injected the map stays empty, so every translate call throws.
		if (functions.get() != null) {
			pfs = functions.get();
		}

		functionsByUri = Maps.newHashMap();
		
		for (PropertyFunction pf : pfs) {
			functionsByUri.put(pf.getProperty(), pf);
		}
	}

	/**
	 * Fails with TranslateException when no function is registered for the node's URI.
	 */
	public Operator translate(IndexReader index, ReasonerConnection reasoner, SearchIndexConnection searchIndexes, PropertyFunctionPlanNode pf, Solution parent) throws TranslateException {
		PropertyFunction f = functionsByUri.get(pf.getURI());

		if (f == null) {
			throw new TranslateException("Could not create executable operator for property function: " + pf.getURI());
		}
		
		return f.translate(index, reasoner, searchIndexes, pf, parent);
	}
	
	public PlanNode apply(PlanNode node) throws PlanException {
		// collapse the scopes of the plan before rewriting the property function scans,
		// then expand them again afterwards
		PlanNode rewritten = ScopeCollapse.collapse(node);

		PropertyFunctionRewriter visitor = new PropertyFunctionRewriter();
		rewritten.accept(visitor);
		
		// A failure is recorded during the visit and thrown only after the whole plan has been
		// walked.
		if (visitor.failure.isPresent()) {
			throw visitor.failure.get();
		}

		return ScopeExpand.expand(visitor.getNode());
	}

	/**
	 * Follows the rdf:first/rdf:rest chain from first. For example, ?l first ?a, ?l rest ?r, ?r
	 * first ?b, ?r rest nil gives [?a, ?b]. Consumed scans leave toSearch only if the chain ends
	 * at rdf:nil.
	 */
	private List<Variable> expandRdfList(final Collection<ScanNode> toSearch, Variable first) throws PlanException {
		final List<Variable> ret = Lists.newArrayList();
		final List<ScanNode> toRemove = Lists.newArrayList();

		if (!first.hasValue() && !toSearch.isEmpty()) {
			Variable current = first;
			boolean reachedEnd = false;
			final Set<ScanNode> candidates = Sets.newHashSet(toSearch);

			while (!reachedEnd && !candidates.isEmpty()) {
				Variable foundFirst = null;
				Variable foundRest = null;
	
				for (ScanNode s : candidates) {
					if (s.getSubject().equals(current)) {
						if (s.getPredicate().getValue().equals(RDF.FIRST)) {
							foundFirst = s.getObject();
							toRemove.add(s);
						}
						else if (s.getPredicate().getValue().equals(RDF.REST)) {
							foundRest = s.getObject();
							toRemove.add(s);
						}
					}
	
					// Stop scanning once this node has both its first and its rest.
					if (foundFirst != null && foundRest != null) {
						break;
					}
				}
	
				if (foundFirst != null && foundRest != null) {
					// Used scans are dropped so the next round cannot match them again.
					candidates.removeAll(toRemove);
					ret.add(foundFirst);
					current = foundRest;
					reachedEnd = RDF.NIL.equals(foundRest.getValue());
				}
				else if (foundFirst == null && foundRest == null && ret.isEmpty()){
					// this evaluates to first arg to a property function, so give up and
					// just return it as the single arg
					return Lists.newArrayList(first);
				}
				else {
					// rdf:first / rdf:rest is missing for this node, the list cannot be completed
					break;
				}
			}
			
			if (reachedEnd) {
				toSearch.removeAll(toRemove);
			}
			else {
				// Reached when candidates ran out, or a pair was missing or only half matched,
				// before rdf:nil.
				throw new PlanException("Mismatched or non-terminated list in query plan");
			}
		}
		else {
			// a constant, or no list scans to search: the value itself is the single arg
			ret.add(first);
		}
		
		return ret;
	}

	private boolean isPropertyFunction(final URI uri) {
		return functionsByUri.keySet().contains(uri);
	}

	private class ScanPropertyFilter implements Predicate<ScanNode>{
		@Override
		public boolean apply(ScanNode input) {
			// An unbound predicate can never name a function. A bound one is assumed to be a URI.
			if (input.getPredicate().hasValue()) {
				URI pred = (URI) input.getPredicate().getValue();
				return isPropertyFunction(pred);
			}
			return false;
		}
	}

	private final class PropertyFunctionRewriter extends TransformingPlanNodeVisitor {
		private Optional<PlanException> failure = Optional.absent();

		@Override
		protected PlanNode transform(ScopeNode node) {
			ScopeNode.ScopeNodeBuilder builder = node.toBuilder();

			// we cannot remove elements out of a guava immutable copy, so copy the list
			// to a mutable one
			final List<ScanNode> scans = Lists.newArrayList(node.getScans());

			// transform all of the other join args (which themselves could have their own
			// scans that need to be transformed)
			final List<PlanNode> joins = Lists.newArrayList();

			builder.clearJoins();
			builder.clearScans();

			// Children are rewritten first, and each result is taken from getNode right after its
			// visit.
			for (PlanNode child : node.getJoined()) {
				child.accept(this);
				joins.add(getNode());
			}

			builder.join(joins);

			// remove all scans of the form
			// SCAN <url> rdf:first ?foo
			// and
			// SCAN <url> rdf:rest ?foo
			// and make list properly from them
			final Set<ScanNode> listScans = Sets.newHashSet(Iterables.filter(scans, PlanNodes.isList()));
			final Set<ScanNode> functionScans = Sets.newHashSet(Iterables.filter(scans, new ScanPropertyFilter())); 
					
			// Keep only scans that are neither list parts nor function calls.
			builder.addScans(Iterables.filter(scans, Predicates.not(Predicates.in(Sets.union(listScans, functionScans)))));

			for (ScanNode fscan : functionScans) {
				if (!fscan.getPredicate().hasValue() || !functionsByUri.containsKey((URI)fscan.getPredicate().getValue())) {
					// just preserve unhandled property function scans
					builder.addScan(fscan);
					continue;
				}

				PropertyFunction function = functionsByUri.get((URI) fscan.getPredicate().getValue());

				try {
					// Subject and object can each be a list. Both expansions consume from the same
					// listScans.
					final List<Variable> subj = expandRdfList(listScans, fscan.getSubject());
					final List<Variable> obj = expandRdfList(listScans, fscan.getObject());

					builder.join(function.newBuilder().subjects(subj)
											.objects(obj)
											.context(fscan.getContext())
											.activeGraph(fscan.getNamedGraphs())
											.build());
				}
				catch (PlanException ex) {
					failure = Optional.of(ex);
					// Stops at the first failure. The remaining function scans are not rewritten,
					// and apply throws.
					break;
				}
			}

			// List scans not used by any complete list are put back unchanged.
			builder.addScans(listScans);

			return builder.build();
		}
	}
}
