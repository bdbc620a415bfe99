package com.clarkparsia.pellet.util.fsm;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.Collection;

public class State<T> {

	/**
	 * Shared by every State of every type parameter, so names are unique only among states created
	 * through the constructor; setName can reuse a number.
	 */
	private static int next_unused_name = 0;

	private int name;
	private Multimap<T, Transition<T>> transitions;

	/**
	 * Constructor
	 */
	public State() {
		// Names follow creation order: the first state made gets 0, the next 1, and so on.
		name = next_unused_name++;
		transitions = HashMultimap.create();
	}

	/**
	 * Adds a new transition from this state to s through t.
	 *
	 * @param t The label on the transition
	 * @param s The state this transition will move into.
	 */
	public void addTransition(T t, State<T> s) {
		Transition<T> trans;
		if (t == null || s == null) {
			throw new NullPointerException();
		}
		trans = new Transition<T>(t, s);
		transitions.put(t, trans);
	}

	/**
	 * Adds an unconditional jump to s.
	 *
	 * @param s The State to transition into.
	 */
	public void addTransition(State<T> s) {
		Transition<T> trans;
		if (s == null) {
			throw new NullPointerException();
		}
		trans = new Transition<T>(s);

		// A null key marks an unconditional jump, so move(null) is how these are followed.
		transitions.put(null, trans);
	}

	public boolean removeTransition(Transition<T> t) {
		// One label can hold several transitions, so the entry is removed by both key and value.
		// Returns false if this transition is not stored here.
		return transitions.remove(t.getName(), t);
	}

	/**
	 * Returns all the transitions for this state.
	 *
	 */
	public Collection<Transition<T>> getTransitions() {
		return transitions.values();
	}

	/**
	 * Find a transition for this state.
	 *
	 * @param c The symbol to find a transition for.
	 * @return The State reached with symbol c, or null if there is none
	 */
	public State<T> move(T c) {

		Collection<Transition<T>> t = transitions.get(c);

		if (t.isEmpty()) {
			return null;
		}
		else {
			// Only one target is returned. HashMultimap has no ordering, so which of several
			// same-label targets comes back is unspecified.
			return t.iterator().next().getTo();
		}
	}

	/**
	 * Returns name of this state.
	 */
	public int getName() {
		return name;
	}

	/**
	 * Sets the name of this state.
	 *
	 */
	public void setName(int i) {
		this.name = i;
	}

	@Override
    public String toString() {
		return String.valueOf(name);
	}
}
