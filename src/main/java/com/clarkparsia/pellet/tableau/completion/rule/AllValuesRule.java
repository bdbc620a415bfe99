/*
 * Applies universal (all values) restrictions during tableau completion by adding a restriction's
 * qualification to the neighbours reached through its role. When the role has a transition graph,
 * propagation goes one step at a time. A final state adds the qualification to the current node.
 * Each transition whose role matches an edge creates a new universal restriction over a wrapper
 * property that carries the target state, and that restriction is given to the neighbour. A top
 * object role instead sends the qualification to every individual in the ABox. Every loop stops as
 * soon as the subject is merged or the ABox is closed.
 */
package com.clarkparsia.pellet.tableau.completion.rule;

import com.clarkparsia.pellet.PelletOptions;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.axiom.Asymmetric;
import com.clarkparsia.pellet.api.term.axiom.DisjointObjectProperties;
import com.clarkparsia.pellet.api.term.axiom.EquivalentObjectProperties;
import com.clarkparsia.pellet.api.term.axiom.InverseProperties;
import com.clarkparsia.pellet.api.term.axiom.Irreflexive;
import com.clarkparsia.pellet.api.term.axiom.ObjectFunctional;
import com.clarkparsia.pellet.api.term.axiom.ObjectInverseFunctional;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyDomain;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyRange;
import com.clarkparsia.pellet.api.term.axiom.Reflexive;
import com.clarkparsia.pellet.api.term.axiom.SubObjectPropertyOf;
import com.clarkparsia.pellet.api.term.axiom.Symmetric;
import com.clarkparsia.pellet.api.term.axiom.Transitive;
import com.clarkparsia.pellet.api.term.entity.AllRestriction;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.NamedObjectProperty;
import com.clarkparsia.pellet.api.term.entity.ObjectAll;
import com.clarkparsia.pellet.api.term.entity.ObjectCardinality;
import com.clarkparsia.pellet.api.term.entity.ObjectHasValue;
import com.clarkparsia.pellet.api.term.entity.ObjectMax;
import com.clarkparsia.pellet.api.term.entity.ObjectMin;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.entity.ObjectSelf;
import com.clarkparsia.pellet.api.term.entity.ObjectSome;
import com.clarkparsia.pellet.api.term.entity.Property;
import com.clarkparsia.pellet.api.term.entity.Type;
import com.clarkparsia.pellet.api.term.impl.BinaryTermImpl;
import com.clarkparsia.pellet.api.term.query.DirectSubObjectPropertyOf;
import com.clarkparsia.pellet.api.term.query.StrictSubObjectPropertyOf;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;
import com.clarkparsia.pellet.tableau.abox.DependencySet;
import com.clarkparsia.pellet.tableau.abox.Edge;
import com.clarkparsia.pellet.tableau.abox.EdgeList;
import com.clarkparsia.pellet.tableau.abox.IndNode;
import com.clarkparsia.pellet.tableau.abox.IndividualIterator;
import com.clarkparsia.pellet.tableau.abox.Node;
import com.clarkparsia.pellet.tableau.completion.CompletionStrategy;
import com.clarkparsia.pellet.tableau.completion.queue.NodeSelector;
import com.clarkparsia.pellet.tableau.rbox.Role;
import com.clarkparsia.pellet.util.fsm.State;
import com.clarkparsia.pellet.util.fsm.Transition;
import com.clarkparsia.pellet.util.fsm.TransitionGraph;

import java.util.Iterator;
import java.util.List;

/**
 * Tableau rule applying universal (all values) restrictions.
 */
public class AllValuesRule extends AbstractTableauRule {
	/**
	 * Pairs an object property with a transition-graph state so that a half-walked role path can
	 * be stored as an ordinary universal restriction on a node. Two instances are equal only when
	 * both the property and the state are equal. Both visitor methods throw
	 * UnsupportedOperationException, so these terms must not reach visitor-based code.
	 */
	private static class StateTransitionObjectProperty
		extends BinaryTermImpl<ObjectProperty, State<Role>>
			implements ObjectProperty {
		public StateTransitionObjectProperty(ObjectProperty p, State<Role> state) {
			super(p, state);
		}

		public ObjectProperty getProperty() {
			return (ObjectProperty) arg1;
		}

		public State<Role> getState() {
			return (State<Role>) arg2;
		}

		public @Override boolean equals(Object other) {
			if (!StateTransitionObjectProperty.class.isInstance(other))
				return false;

			StateTransitionObjectProperty that = (StateTransitionObjectProperty) other;

			return getProperty().equals(that.getProperty())
				&& getState().equals(that.getState());
		}

		public @Override void accept(TermVisitorVoid visitor) {
			throw new UnsupportedOperationException();
		}

		public @Override <T> T accept(TermVisitor<T> visitor) {
			throw new UnsupportedOperationException();
		}

		public @Override boolean isInverse() {
			return false;
		}

		public @Override boolean isVariable() {
			return false;
		}

		public @Override NamedObjectProperty getNamedProperty() {
			return getProperty().getNamedProperty();
		}

		/**
		 * Only the property is inverted; the state is kept as it is.
		 */
		public @Override ObjectProperty inverse() {
			return new StateTransitionObjectProperty(getProperty().inverse(), getState());
		}

		public @Override Asymmetric asymmetric() {
			return TermFactory.asymmetric(this);
		}

		public @Override ObjectFunctional functional() {
			return TermFactory.functional(this);
		}

		public @Override ObjectInverseFunctional inverseFunctional() {
			return TermFactory.inverseFunctional(this);
		}

		public @Override Irreflexive irreflexive() {
			return TermFactory.irreflexive(this);
		}

		public @Override Reflexive reflexive() {
			return TermFactory.reflexive(this);
		}

		public @Override Symmetric symmetric() {
			return TermFactory.symmetric(this);
		}

		public @Override Transitive transitive() {
			return TermFactory.transitive(this);
		}

		public @Override EquivalentObjectProperties equivalentTo(ObjectProperty p) {
			return TermFactory.equivalentProperties(this, p);
		}

		public @Override ObjectAll only(ClassExpression c) {
			return TermFactory.all(this, c);
		}

		public @Override ObjectSome some(ClassExpression c) {
			return TermFactory.some(this, c);
		}

		public @Override ObjectMin min(int cardinality) {
			return TermFactory.min(this, cardinality);
		}

		public @Override ObjectMin min(int cardinality, ClassExpression c) {
			return TermFactory.min(this, cardinality, c);
		}

		public @Override ObjectMax max(int cardinality) {
			return TermFactory.max(this, cardinality);
		}

		public @Override ObjectMax max(int cardinality, ClassExpression c) {
			return TermFactory.max(this, cardinality, c);
		}

		public ObjectCardinality exactly(int cardinality) {
			return TermFactory.cardinality(this, cardinality);
		}

		public ObjectCardinality exactly(int cardinality, ClassExpression c) {
			return TermFactory.cardinality(this, cardinality, c);
		}

		public @Override ObjectHasValue value(Individual i) {
			return TermFactory.hasValue(this, i);
		}

		public @Override ObjectSelf self() {
			return TermFactory.self(this);
		}

		public @Override InverseProperties inverseOf(ObjectProperty p) {
			return TermFactory.inverseOf(this, p);
		}

		public @Override SubObjectPropertyOf subPropertyOf(ObjectProperty sup) {
			return TermFactory.subPropertyOf(this, sup);
		}

		public @Override DirectSubObjectPropertyOf directSubPropertyOf(ObjectProperty sup) {
			return TermFactory.directSubPropertyOf(this, sup);
		}

		public @Override StrictSubObjectPropertyOf strictSubPropertyOf(ObjectProperty sup) {
			return TermFactory.strictSubPropertyOf(this, sup);
		}

		public @Override ObjectPropertyDomain domain(ClassExpression domain) {
			return TermFactory.domain(this, domain);
		}

		public @Override ObjectPropertyRange range(ClassExpression range) {
			return TermFactory.range(this, range);
		}

		public @Override DisjointObjectProperties disjointWith(ObjectProperty p) {
			return TermFactory.disjointProperties(this, p);
		}

		/**
		 * Renders as the state name, then "@", then the property.
		 */
		public @Override String toString() {
			return getState().getName() + "@" + getProperty();
		}
	}

	public AllValuesRule(CompletionStrategy strategy) {
		super(strategy, NodeSelector.UNIVERSAL, AbstractTableauRule.BlockingType.NONE);
	}

	public @Override void apply(IndNode x) {
		// type index 3 selects the universal restrictions of the node
		List<ClassExpression> allValues = x.getTypes(3);

		ClassExpression av;

		// The list size is recorded so that growth caused by applying a restriction can be
		// detected. When the size changes, iteration restarts from the beginning so that newly
		// added universal types are also visited, and those already applied are visited again.
		int size = allValues.size();
		for (Iterator<ClassExpression> i = allValues.iterator(); i.hasNext();) {
			av = i.next();
			DependencySet avDepends = x.getDepends(av);

			// When the completion queue is not maintained, a restriction with no dependency set on
			// x is skipped.
			if (!PelletOptions.MAINTAIN_COMPLETION_QUEUE && avDepends == null) {
				continue;
			}

			applyAllValues(x, (AllRestriction) av, avDepends);

			// After a merge or a clash, x's type list is no longer the one to work on, so the rule
			// stops.
			if (x.isMerged() || strategy.getABox().isClosed())
				return;

			if (size != allValues.size()) {
				i = allValues.iterator();
				size = allValues.size();
			}
		}
	}

	public void applyAllValues(IndNode x, AllRestriction av, DependencySet ds) {
		Property p = av.getProperty();
		Type c = av.getQualification();

		Role s = null;
		State<Role> state = null;
		TransitionGraph<Role> fsm;

		// A wrapped property means the restriction is part-way through the role's transition
		// graph. Walking resumes from the stored state rather than the initial state, and the role
		// is looked up from the unwrapped property.
		if (p instanceof StateTransitionObjectProperty) {
			StateTransitionObjectProperty stop = (StateTransitionObjectProperty) p;
			p = stop.getProperty();

			s = strategy.getRBox().getRole(p);

			fsm = s.getFSM();

			state = stop.getState();
		}
		else {
			s = strategy.getRBox().getRole(p);

			fsm = s.getFSM();

			// A role without a transition graph leaves state null, which selects the plain
			// neighbour branch below.
			if (fsm != null) {
				state = fsm.getInitialState();
			}
		}

		if (s.isTop() && s.isObjectRole()) {
			applyAllValuesTop(av, c, ds);
		}
		else if (state == null) {
			// No transition graph: each neighbour over s gets c. The dependency set is the
			// restriction's set joined with that edge's set.
			EdgeList edges = x.getRNeighborEdges(s);
			Edge edgeToY;
			Node y;
			DependencySet finalDS;

			for (int e = 0; e < edges.size(); e++) {
				edgeToY = edges.edgeAt(e);
				y = edgeToY.getNeighbor(x);
				finalDS = ds.union(edgeToY.getDepends(), strategy.doExplanation());

				applyAllValues(x, s, y, c, finalDS);

				if (x.isMerged() || strategy.getABox().isClosed())
					return;
			}
		}
		else {
			// A final state means the role path walked so far is complete, so x itself receives c
			// before any further transitions are followed.
			if (fsm.isFinal(state)) {
				strategy.addType(x, c, ds);

				if (x.isMerged() || strategy.getABox().isClosed())
					return;
			}

			// Each transition whose role has edges from x produces one new restriction that all of
			// those neighbours receive. For example, if x has r-edges to y1 and y2, both get
			// all(s@target).c and continue the walk the next time their own restrictions are
			// applied.
			for (Transition<Role> transition : state.getTransitions()) {
				Role r = transition.getName();

				EdgeList edges = x.getRNeighborEdges(r);

				if (edges.isEmpty()) {
					continue;
				}

				State<Role> targetState = transition.getTo();

				// The wrapper keeps s's name, not r. When the new restriction is applied at the
				// neighbour, the same transition graph of s is found again and the walk continues
				// at targetState.
				ObjectAll all = new StateTransitionObjectProperty((ObjectProperty) s.getName(), targetState).only((ClassExpression) c);

				Edge edgeToY;
				Node y;
				DependencySet finalDS;

				for (int e = 0; e < edges.size(); e++) {
					edgeToY = edges.edgeAt(e);
					y = edgeToY.getNeighbor(x);
					// Besides the edge dependencies, the explanation of s's transition graph is
					// joined in so that a clash can be traced back to the role axioms.
					finalDS = ds.union(edgeToY.getDepends(), strategy.doExplanation()).union(s.getExplainFSM(), strategy.doExplanation());

					applyAllValues(x, r, y, all, finalDS);

					if (x.isMerged() || strategy.getABox().isClosed())
						return;
				}
			}
		}
	}

	protected void applyAllValues(IndNode subj, Role pred, Node obj, Type c, DependencySet ds) {
		// A neighbour that already has the type is left untouched, which keeps repeated
		// applications from re-adding it.
		if (obj.hasType(c)) {
			return;
		}

		LOGGER.debug("ALL : {} -> {} -> {} : {} - {}", subj, pred, obj, c, ds);

		// Pruned nodes are skipped only when the completion queue is used but not maintained.
		if (PelletOptions.USE_COMPLETION_QUEUE && !PelletOptions.MAINTAIN_COMPLETION_QUEUE && obj.isPruned()) {
			return;
		}

		strategy.addType(obj, c, ds);
	}

	/*
	 * Applies the universal restrictions of subj along an edge labelled pred to obj.
	 */
	public void applyAllValues(IndNode subj, Role pred, Node obj, DependencySet edgeDS) {
		List<ClassExpression> allValues = subj.getTypes(3);

		AllRestriction av;

		// Same restart-on-growth scheme as in apply: a change in the size of subj's universal
		// types restarts the iteration.
		int allValuesSize = allValues.size();
		for (Iterator<ClassExpression> i = allValues.iterator(); i.hasNext();) {

			av = (AllRestriction) i.next();

			Property p = av.getProperty();
			Type c = av.getQualification();

			// Each restriction's dependencies are joined with those of the single edge being
			// processed.
			DependencySet ds = edgeDS.union(subj.getDepends(av), strategy.doExplanation());

			Role s = null;
			State<Role> state = null;
			TransitionGraph<Role> fsm = null;

			if (p instanceof StateTransitionObjectProperty) {
				StateTransitionObjectProperty stop = (StateTransitionObjectProperty) p;
				p = stop.getProperty();

				s = strategy.getRBox().getRole(stop.getProperty());

				fsm = s.getFSM();

				state = stop.getState();
			}
			else {
				s = strategy.getRBox().getRole(p);

				fsm = s.getFSM();

				if (fsm != null) {
					state = fsm.getInitialState();
				}
			}

			if (s.isTop() && s.isObjectRole()) {
				applyAllValuesTop(av, c, ds);

				if (strategy.getABox().isClosed())
					return;

				continue;
			}
			else if (state == null) {
				// Without a transition graph, the edge counts only if its role pred is a subrole
				// of s. The explanation of that subrole relation is joined into the dependencies.
				if (pred.isSubRoleOf(s)) {
					DependencySet finalDS = subj.getDepends(av);
					finalDS = finalDS.union(ds, strategy.doExplanation());
					finalDS = finalDS.union(s.getExplainSubOrInv(pred), strategy.doExplanation());

					applyAllValues(subj, s, obj, c, finalDS);

					if (strategy.getABox().isClosed())
						return;
				}
			}
			else {
				// As in the neighbour-driven version, a final state gives c to subj itself, not to
				// obj.
				if (fsm.isFinal(state)) {
					strategy.addType(subj, c, ds);

					if (subj.isMerged() || strategy.getABox().isClosed())
						return;
				}

				for (Transition<Role> transition : state.getTransitions()) {
					Role r = transition.getName();

					// Only one edge is being processed here, so transitions are matched by a
					// subrole test against pred instead of by looking up the edges of each
					// transition role.
					if (pred.isSubRoleOf(r)) {
						State<Role> targetState = transition.getTo();

						ObjectAll all = new StateTransitionObjectProperty((ObjectProperty) s.getName(), targetState).only((ClassExpression) c);

						final DependencySet finalDS = ds
							.union(ds, strategy.doExplanation())
							.union(s.getExplainFSM(), strategy.doExplanation());

						applyAllValues(subj, r, obj, all, finalDS);

						if (subj.isMerged() || strategy.getABox().isClosed())
							return;
					}
				}
			}

			if (subj.isMerged()) {
				return;
			}

			// Later restrictions in the loop target the node returned by obj.getSame() rather than
			// the original reference.
			obj = obj.getSame();

			if (allValuesSize != allValues.size()) {
				i = allValues.iterator();
				allValuesSize = allValues.size();
			}
		}
	}

	/**
	 * Applies a universal restriction over the top object role: every individual that lacks c
	 * receives both c and the restriction itself. Individuals that already have c are skipped
	 * completely and do not receive the restriction either. The loop stops once the ABox is
	 * closed.
	 */
	void applyAllValuesTop(AllRestriction allTopC, Type c, DependencySet ds) {
		Node node;

		IndividualIterator i = strategy.getABox().getIndIterator();
		while (i.hasNext()) {
			node = i.next();

			if (node.hasType(c)) {
				continue;
			}

			node.addType(c, ds, strategy.doExplanation());
			node.addType(allTopC, ds, strategy.doExplanation());

			if (strategy.getABox().isClosed())
				break;
		}
	}

}
