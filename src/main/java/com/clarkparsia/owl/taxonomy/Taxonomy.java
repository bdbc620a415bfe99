package com.clarkparsia.owl.taxonomy;

import com.clarkparsia.algorithms.graph.DirectedGraph;
import com.clarkparsia.algorithms.graph.GraphNode;
import com.clarkparsia.algorithms.graph.StronglyConnectedComponents;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>A hierarchy of elements (classes or properties) computed from told sub/super pairs: elements on a
 * cycle of the told pairs are equivalent and share a {@link TaxonomyNode}; the nodes form a directed
 * acyclic graph from a bottom node up to a top node, with the direct super and sub nodes of each node
 * and the transitive closure above and below it.</p>
 *
 * @param <T> the type of the elements
 */
public final class Taxonomy<T> {

	private final Map<T, TaxonomyNode<T>> mNodes = Maps.newLinkedHashMap();

	private final TaxonomyNode<T> mTop;

	private final TaxonomyNode<T> mBottom;

	private Taxonomy(final TaxonomyNode<T> theTop, final TaxonomyNode<T> theBottom) {
		mTop = theTop;
		mBottom = theBottom;
	}

	/**
	 * Builds the taxonomy of the given elements: every element is below the top and above the bottom,
	 * and below each of its told supers.
	 *
	 * @param theElements the elements
	 * @param theSupers the told supers of the elements (equivalence is told as a pair of supers)
	 * @param theTop the top element, e.g. owl:Thing
	 * @param theBottom the bottom element, e.g. owl:Nothing
	 * @return the taxonomy
	 */
	public static <T> Taxonomy<T> create(final Iterable<? extends T> theElements, final Multimap<T, T> theSupers, final T theTop, final T theBottom) {
		final DirectedGraph<T> aGraph = new DirectedGraph<T>();
		final GraphNode<T> aTop = aGraph.getNode(theTop);
		final GraphNode<T> aBottom = aGraph.getNode(theBottom);

		for (T aElem : Sets.newLinkedHashSet(Iterables.<T>concat(theElements, theSupers.keySet(), theSupers.values()))) {
			final GraphNode<T> aNode = aGraph.getNode(aElem);
			aNode.addEdge(aTop);
			aBottom.addEdge(aNode);
		}
		aBottom.addEdge(aTop);

		for (Map.Entry<T, T> aEntry : theSupers.entries()) {
			aGraph.getNode(aEntry.getKey()).addEdge(aGraph.getNode(aEntry.getValue()));
		}

		// the components come out supers first: a component is found after every one it has an edge to
		final Set<Set<GraphNode<T>>> aComponents = new StronglyConnectedComponents().compute(aGraph);
		final Map<GraphNode<T>, TaxonomyNode<T>> aNodeOf = Maps.newHashMap();
		final List<TaxonomyNode<T>> aOrder = Lists.newArrayList();

		for (Set<GraphNode<T>> aComponent : aComponents) {
			final Set<T> aMembers = Sets.newLinkedHashSet();
			for (GraphNode<T> aNode : aComponent) {
				aMembers.addAll(aNode.getElements());
			}
			final TaxonomyNode<T> aTaxNode = new TaxonomyNode<T>(aMembers);
			for (GraphNode<T> aNode : aComponent) {
				aNodeOf.put(aNode, aTaxNode);
			}
			aOrder.add(aTaxNode);
		}

		final Taxonomy<T> aTaxonomy = new Taxonomy<T>(aNodeOf.get(aTop), aNodeOf.get(aBottom));
		final Map<TaxonomyNode<T>, Set<TaxonomyNode<T>>> aTold = Maps.newHashMap();

		for (GraphNode<T> aNode : aGraph.getNodes()) {
			final TaxonomyNode<T> aTaxNode = aNodeOf.get(aNode);
			for (T aElem : aNode.getElements()) {
				aTaxonomy.mNodes.put(aElem, aTaxNode);
			}
			if (!aTold.containsKey(aTaxNode)) {
				aTold.put(aTaxNode, Sets.<TaxonomyNode<T>>newLinkedHashSet());
			}
			for (GraphNode<T> aSucc : aNode.getSuccessors()) {
				if (aNodeOf.get(aSucc) != aTaxNode) {
					aTold.get(aTaxNode).add(aNodeOf.get(aSucc));
				}
			}
		}

		for (TaxonomyNode<T> aNode : aOrder) {
			for (TaxonomyNode<T> aSuper : aTold.get(aNode)) {
				aNode.mAncestors.add(aSuper);
				aNode.mAncestors.addAll(aSuper.mAncestors);
			}
		}

		for (TaxonomyNode<T> aNode : aOrder) {
			for (TaxonomyNode<T> aAncestor : aNode.mAncestors) {
				aAncestor.mDescendants.add(aNode);
			}

			// the direct supers: the told supers not above another told super
			final Set<TaxonomyNode<T>> aDirect = Sets.newLinkedHashSet(aTold.get(aNode));
			for (TaxonomyNode<T> aSuper : aTold.get(aNode)) {
				aDirect.removeAll(aSuper.mAncestors);
			}
			for (TaxonomyNode<T> aSuper : aDirect) {
				aNode.mSupers.add(aSuper);
				aSuper.mSubs.add(aNode);
			}
		}

		return aTaxonomy;
	}

	/**
	 * @return a taxonomy of the same shape whose members are the given function's values of this one's
	 */
	public <U> Taxonomy<U> transform(final Function<? super T, U> theFunction) {
		final Map<TaxonomyNode<T>, TaxonomyNode<U>> aNew = Maps.newLinkedHashMap();

		for (TaxonomyNode<T> aNode : Sets.newLinkedHashSet(mNodes.values())) {
			final Set<U> aMembers = Sets.newLinkedHashSet();
			for (T aMember : aNode.getMembers()) {
				aMembers.add(theFunction.apply(aMember));
			}
			aNew.put(aNode, new TaxonomyNode<U>(aMembers));
		}

		final Taxonomy<U> aTaxonomy = new Taxonomy<U>(aNew.get(mTop), aNew.get(mBottom));
		for (Map.Entry<TaxonomyNode<T>, TaxonomyNode<U>> aEntry : aNew.entrySet()) {
			final TaxonomyNode<U> aNode = aEntry.getValue();
			for (U aMember : aNode.getMembers()) {
				aTaxonomy.mNodes.put(aMember, aNode);
			}
			map(aEntry.getKey().mSupers, aNode.mSupers, aNew);
			map(aEntry.getKey().mSubs, aNode.mSubs, aNew);
			map(aEntry.getKey().mAncestors, aNode.mAncestors, aNew);
			map(aEntry.getKey().mDescendants, aNode.mDescendants, aNew);
		}

		return aTaxonomy;
	}

	private static <T, U> void map(final Set<TaxonomyNode<T>> theFrom, final Set<TaxonomyNode<U>> theTo, final Map<TaxonomyNode<T>, TaxonomyNode<U>> theMap) {
		for (TaxonomyNode<T> aNode : theFrom) {
			theTo.add(theMap.get(aNode));
		}
	}

	/**
	 * @return the node of the element, or null if it is not in the taxonomy
	 */
	public TaxonomyNode<T> getNode(final T theElement) {
		return mNodes.get(theElement);
	}

	/**
	 * @return every element of the taxonomy, top and bottom included
	 */
	public Set<T> getElements() {
		return Collections.unmodifiableSet(mNodes.keySet());
	}

	public TaxonomyNode<T> getTop() {
		return mTop;
	}

	public TaxonomyNode<T> getBottom() {
		return mBottom;
	}

	/**
	 * @return the nodes strictly above the element's node; none for an element not in the taxonomy
	 */
	public Set<TaxonomyNode<T>> getAncestors(final T theElement) {
		final TaxonomyNode<T> aNode = mNodes.get(theElement);
		return aNode == null ? Collections.<TaxonomyNode<T>>emptySet() : Collections.unmodifiableSet(aNode.mAncestors);
	}

	/**
	 * @return the nodes strictly below the element's node; none for an element not in the taxonomy
	 */
	public Set<TaxonomyNode<T>> getDescendants(final T theElement) {
		final TaxonomyNode<T> aNode = mNodes.get(theElement);
		return aNode == null ? Collections.<TaxonomyNode<T>>emptySet() : Collections.unmodifiableSet(aNode.mDescendants);
	}

	/**
	 * @return the members of the given nodes
	 */
	public static <T> Set<T> members(final Collection<TaxonomyNode<T>> theNodes) {
		final Set<T> aMembers = Sets.newLinkedHashSet();
		for (TaxonomyNode<T> aNode : theNodes) {
			aMembers.addAll(aNode.getMembers());
		}
		return aMembers;
	}
}
