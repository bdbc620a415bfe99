package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.carrotsearch.hppc.IntIntMap;
import com.carrotsearch.hppc.IntIntOpenHashMap;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.plan.MultiplexingProjection;
import com.clarkparsia.stardog.plan.eval.operator.Operator;
import com.clarkparsia.stardog.plan.eval.operator.OperatorException;
import com.clarkparsia.stardog.plan.eval.operator.OperatorVisitor;
import com.clarkparsia.stardog.plan.eval.operator.ProjectionOperator;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

/**
 * Op for when an operator requires a projection of results
 * 
 */
final class ProjectionOp extends AbstractUnaryOperator implements ProjectionOperator {

	/**
	 * the projection to apply
	 */
	private MultiplexingProjection projection;

	/**
	 * the maps that service the projection on the current solution
	 */
	private IntIntMap[] projectionMaps = null;

	/**
	 * current index into the current projection map
	 */
	private int projectionIndex = 0;

	/**
	 * the solution that sits between the projection operator and its parent operator
	 */
	private Solution outputSolution = null;

	/**
	 * current solution being projected out into multiple solutions
	 */
	private Solution currentSolution;

	@Inject
	ProjectionOp(@Assisted IndexReader connection,
	             @Assisted Operator arg,
	             @Assisted MultiplexingProjection projection) {
		// Projection keeps the argument's sort type.
		super(connection, arg, arg.getSortType());

		this.projection = projection;
	}

	@Override
	public MultiplexingProjection getProjection() {
		return projection;
	}

	@Override
	public String toString() {
		return "Projection(" + projection + ')';
	}

	@Override
	public void accept(OperatorVisitor visitor) {
		visitor.visit(this);
	}

	private boolean hasMore() throws OperatorException {
		// Work remains while the argument has rows or the current solution still has unused
		// projection maps.
		return getArg().hasNext() || ((projectionMaps != null) && (projectionIndex < projectionMaps.length));
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		while (hasMore()) {
			// Compute the projection maps on the first iteration
			if (projectionMaps == null) {
				projectionMaps = projection.projections();
				// Starting past the end forces the first pass to pull a solution.
				projectionIndex = projectionMaps.length;
			}

			// No more projection maps, get the next solution and reset the projection index to 0 (start again)
			if ((projectionIndex >= projectionMaps.length) && getArg().hasNext()) {
				currentSolution = getArg().next().copy();
				// The solution is copied before use because outputSolution is built from it.
				if (currentSolution.getMultiplicity() <= 0L) {
					// If the current solution has multiplicity 0 or negative, simply skip on to
					// the next.  We keep it simple and set the proejction index to past the
					// end so that hasMore() will check again, and thus we avoid a recursive
					// call for each element with a 0 (negative) multiplicity.
					projectionIndex = projectionMaps.length;
					continue;
				}
				projectionIndex = 0;

				if (outputSolution == null) {
					// A single output solution is allocated once and refilled for every result, so
					// a caller keeping results must copy them.
					outputSolution = currentSolution.copy();
					outputSolution.clear();
				}
				// Every result multiplexed from one input carries that input's multiplicity.
				outputSolution.setMultiplicity(currentSolution.getMultiplicity());
			}

			// With our next solution to project, set the values defined by our projection map
			if (projectionIndex < projectionMaps.length) {
				// Each map yields one result, so an input with n maps produces n results.
				final IntIntOpenHashMap map = (IntIntOpenHashMap)projectionMaps[projectionIndex++];

				// In the IntIntMap, the keys() are the binding ids in currentSolution
				// that we copy to the binding ids contained in the values()
				int[] keys   = map.keys;
				int[] values = map.values;
				// Walks the raw hash slots directly; only allocated slots hold entries. The cast
				// requires every map to be an IntIntOpenHashMap.
				boolean[] allocated = map.allocated;
				for (int i = 0; i < allocated.length; ++i) {
					if (allocated[i])
						outputSolution.set(values[i], currentSolution.get(keys[i]));
				}
			}

			return outputSolution;
		}

		return endOfData(); // Solution is at eof
	}
}
