/*
 * Scans the context index and yields one solution per context entry, with that context's count as
 * the multiplicity. The subject, predicate and object arguments are accepted but unused; only the
 * optional context variable and the optional list of contexts shape the scan. The iterator is
 * opened once in the constructor, and computeNext rewrites the same Solution object for each
 * entry, binding the context only when its variable is present and unbound.
 */
package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.clarkparsia.stardog.index.ContextCount;
import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.IteratorBuilder;
import com.clarkparsia.stardog.index.Variable;
import com.clarkparsia.stardog.plan.eval.operator.OperatorException;
import com.clarkparsia.stardog.plan.eval.operator.OperatorVisitor;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.clarkparsia.stardog.spi.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.Collection;
import java.util.Iterator;

final class ContextIndexScan extends AbstractIndexOperator {

	private final Variable				contextVar;
	private Iterator<ContextCount>	countIterator;
	private Collection<Integer>		vars;
	private final long[]					contexts;
	private final boolean				bindContext;
	private final Solution				solution;

	@Inject
	ContextIndexScan(@Assisted IndexReader reader,
	                 @Assisted Solution solution,
	                 @Assisted IndexOrder order,
	                 @Assisted("subject") Variable ignore1,
	                 @Assisted("predicate") Variable ignore2,
	                 @Assisted("object") Variable ignore3,
	                 @Nullable @Assisted("context") Variable context,
	                 @Nullable @Assisted long[] contexts) 
		throws OperatorException {
		super(reader);

		this.solution = solution;
		
		// Any order other than C is rejected with an IllegalArgumentException before any state is
		// set.
		Preconditions.checkArgument(order == IndexOrder.C);

		this.contextVar = context;
		this.contexts = contexts;

		// A null or already bound context variable leaves the solution's context untouched, so
		// only counts change between results.
		bindContext = contextVar != null && !contextVar.hasValue();
		
		// Opening here means the scan starts at construction and cannot be restarted by this
		// class.
		openIterator();
	}

	@Override
	public void accept(OperatorVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public Variable getSubject() {
		return null;
	}

	@Override
	public Variable getPredicate() {
		return null;
	}

	@Override
	public Variable getObject() {
		return null;
	}

	@Override
	public Variable getContext() {
		return contextVar;
	}

	@Override
	public IndexOrder getIndexOrder() {
		return IndexOrder.C;
	}

	@Override
	public String toString() {
		return "ContextIndexScan(" +
			(contextVar == null ? "" : ", " + contextVar) + ")";
	}

	@Override
	public Collection<Integer> getVars() {
		if (vars == null) {
			vars = Sets.newHashSet();
			if (contextVar != null && !contextVar.hasValue()) {
				vars.add(contextVar.getName());
			}
		}
		return vars;
	}

	private void openIterator()
		throws OperatorException {
		// The contexts array, which may be null, is passed straight to the builder to restrict
		// which context entries are read.
		countIterator = IteratorBuilder.create(getConnection(), IndexOrder.C).contexts(contexts).iterator();
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		if (!countIterator.hasNext()) {
			return endOfData();
		}

		ContextCount nx = countIterator.next();
		if (bindContext) {
			solution.set(contextVar.getName(), nx.getContext());
		}
		// The multiplicity carries the entry's count, so one solution stands for that many rows.
		solution.setMultiplicity(nx.getCount());
		return solution;
	}
}
