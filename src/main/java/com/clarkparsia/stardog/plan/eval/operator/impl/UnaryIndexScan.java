/*
 * Scans an index ordered on one triple position (subject, predicate or object, optionally with
 * context) and writes each triple's key and context into a single shared Solution. The constructor
 * picks the primary variable from the order, derives the bound flags and opens the triple iterator
 * at once, so the scan is ready before the first computeNext. computeNext binds only the unbound
 * variables and takes the multiplicity from the triple's Y value. It returns the same Solution
 * instance every time, overwriting it in place.
 */
package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.IteratorBuilder;
import com.clarkparsia.stardog.index.Triple;
import com.clarkparsia.stardog.index.Variable;
import com.clarkparsia.stardog.plan.PlanUtil;
import com.clarkparsia.stardog.plan.SortType;
import com.clarkparsia.stardog.plan.eval.operator.OperatorException;
import com.clarkparsia.stardog.plan.eval.operator.OperatorVisitor;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.clarkparsia.stardog.spi.annotations.Nullable;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.Collection;
import java.util.Iterator;

final class UnaryIndexScan extends AbstractIndexOperator {

    private final Variable primaryVariable;
    private final Variable contextVariable;

    private Iterator<Triple> triples;
    private final IndexOrder indexOrder;
    private Collection<Integer> vars;
    private final boolean boundPrimary;
    private final long[] contextIds;
    private final boolean contextUnbound;
    private final Solution solution;

    @Inject
    UnaryIndexScan(@Assisted final IndexReader connection, @Assisted final Solution solution, @Assisted final IndexOrder order, @Assisted("subject") final Variable x, @Assisted("predicate") final Variable y,
            @Assisted("object") final Variable z, @Nullable @Assisted("context") final Variable context, @Assisted final long[] contexts) throws OperatorException {
        // The sort key is derived from the order and all three variables, even though only one of
        // them drives the scan.
        super(connection, new SortType(PlanUtil.determineSortKey(order, x, y, z), true));
        this.solution = solution;

        // The primary variable is the one at the position the order scans; for example, order OC
        // uses z. Any other order fails with AssertionError.
        switch (order) {
            case S:
            case SC:
                primaryVariable = x;
                break;
            case P:
            case PC:
                primaryVariable = y;
                break;
            case O:
            case OC:
                primaryVariable = z;
                break;
            default:
                throw new AssertionError("Invalid unary order: " + order);
        }

        indexOrder = order;
        contextVariable = context;
        contextIds = contexts;

        // A bound context variable must be the only entry in the contexts array, holding its own
        // index.
        assert(contextVariable == null || !contextVariable.hasValue() || (contextIds.length == 1 && contextIds[0] == contextVariable.getIndex()));
        contextUnbound = contextVariable != null && !contextVariable.hasValue();

        // A negative name or an existing value both count as bound. In that case openIterator
        // starts the scan at that variable's index rather than at 0.
        boundPrimary = primaryVariable.getName() < 0 || primaryVariable.hasValue();
        openIterator();
    }

    @Override
    public void accept(OperatorVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * Whatever the order, the primary variable is reported as the subject; for example, order P
     * returns y here.
     */
    @Override
    public Variable getSubject() {
        return primaryVariable;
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
		return contextVariable;
	}

    @Override
    public IndexOrder getIndexOrder() {
        return indexOrder;
    }

    @Override
    public String toString() {
        return "UnaryIndexScan(" + primaryVariable + (contextVariable == null ? "" : ", " + contextVariable) + ")";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<Integer> getVars() {
        // The set is built once and cached, so it reflects which variables were unbound at the
        // first call.
        if (vars == null) {
            vars = Sets.newHashSet();

            if (primaryVariable != null && !primaryVariable.hasValue()) {
                vars.add(primaryVariable.getName());
            }

            if (contextVariable != null && !contextVariable.hasValue()) {
                vars.add(contextVariable.getName());
            }
        }

        return vars;
    }

    private void openIterator() throws OperatorException {
        long first = 0;

        if (boundPrimary) {
            first = primaryVariable.getIndex();
        }

        triples = IteratorBuilder.create(getConnection(), indexOrder)
                .first(first)
                .contexts(contextIds)
                .iterator();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Solution computeNext() throws OperatorException {
        if (!triples.hasNext()) {
            return endOfData();
        }

        final Triple t = triples.next();

        if (!primaryVariable.hasValue()) {
            solution.set(primaryVariable.getName(), t.getX());
        }

        if (contextUnbound) {
            solution.set(contextVariable.getName(), t.getContext());
        }

        // When one variable fills both the primary and context positions, a triple whose key
        // differs from its context is still returned, but with multiplicity 0. For example, X 5
        // and context 7 give 0, while X 5 and context 5 keep Y.
        if (contextUnbound && contextVariable.getName() == primaryVariable.getName() &&
            t.getX() != t.getContext()) {
            solution.setMultiplicity(0);
        }
        else {
            solution.setMultiplicity(t.getY());
        }

        return solution;
    }
}
