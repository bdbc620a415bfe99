/*
 * Writes a fixed set of variable bindings into each solution that its single argument produces,
 * changing the solution in place before returning it. The constructor copies the given map into a
 * primitive int-keyed map. That map then serves both as the variable list reported to visitors and
 * as the work list for computeNext. Each value is handled by its kind: an RDF value becomes its
 * mapped ID, a blank-node generator adds a fresh blank node, an Integer copies another variable,
 * and anything else is parsed as a variable index.
 */
package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.IntObjectOpenHashMap;
import com.carrotsearch.hppc.cursors.IntObjectCursor;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.plan.eval.operator.BindOperator;
import com.clarkparsia.stardog.plan.eval.operator.DemuxOperator;
import com.clarkparsia.stardog.plan.eval.operator.Operator;
import com.clarkparsia.stardog.plan.eval.operator.OperatorException;
import com.clarkparsia.stardog.plan.eval.operator.OperatorVisitor;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.clarkparsia.stardog.plan.eval.operator.SolutionModifier;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.google.common.primitives.Ints;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.Collection;
import java.util.Map;

import org.openrdf.model.BNode;
import org.openrdf.model.Value;
import org.openrdf.query.algebra.BNodeGenerator;

final class BindingDemuxerOp extends AbstractUnaryOperator implements DemuxOperator, SolutionModifier, BindOperator {

	private final IntObjectMap<Object> bindings = new IntObjectOpenHashMap<Object>();

	@Inject
	BindingDemuxerOp(@Assisted IndexReader theConnection, @Assisted Operator theArg, @Assisted Map<Integer, Object> theBindings) {
		super(theConnection, theArg);

		for (final Map.Entry<Integer, Object> e : theBindings.entrySet()) {
			bindings.put(e.getKey(), e.getValue());
		}
	}

	/**
	 * The variables the bindings write, so that visitors see it as the bind operator it acts as.
	 */
	@Override
	public Collection<Integer> getVars() {
		return Ints.asList(bindings.keys().toArray());
	}

	@Override
    public void accept(final OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

	@Override
	public String toString() {
		return ("BindingDemuxer(" + bindings + ")").replace('\n', ' ');
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		while (getArg().hasNext()) {
			Solution s = getArg().next();

			// Zero-multiplicity solutions are dropped here and never returned, and the loop reads
			// on.
			if (s.getMultiplicity() > 0) {
				for (IntObjectCursor<Object> n : bindings) {
					int key = n.key;
					Object value = n.value;

					if (value instanceof Value) {
						s.set(key, getConnection().getMappings().getID((Value) value));
					}
					else if (value instanceof BNodeGenerator) {
						// A new blank node is made for every solution, so no two solutions share
						// one.
						BNode b = StardogValueFactory.instance().createBNode();
						s.set(key, getConnection().getMappings().add(b));
					}
					else if (value instanceof Integer) {
						long currentValue = s.get(key);
						long otherValue = s.get((Integer) value);
						// A bound current value that differs from the source variable's is a
						// conflict. The solution is still returned, but with multiplicity 0. For
						// example, current 5 and other 7 gives multiplicity 0, while current 0 and
						// other 7 sets the variable to 7.
						if (currentValue != 0 && currentValue != otherValue) {
							s.setMultiplicity(0);
						}
						else {
							s.set(key, otherValue);
						}
					}
					else {
						// Integer.valueOf throws NumberFormatException when the string is not a
						// number.
						s.set(key, s.get(Integer.valueOf(value.toString())));
					}
				}
				return s;
			}
		}

		return endOfData();
	}
}
