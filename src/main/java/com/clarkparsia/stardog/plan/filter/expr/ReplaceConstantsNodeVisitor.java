package com.clarkparsia.stardog.plan.filter.expr;

import com.clarkparsia.stardog.index.Variable;
import com.clarkparsia.stardog.plan.BindPlanNode;
import com.clarkparsia.stardog.plan.FilterPlanNode;
import com.clarkparsia.stardog.plan.JoinPlanNode;
import com.clarkparsia.stardog.plan.PlanNode;
import com.clarkparsia.stardog.plan.PropertyPathPlanNode;
import com.clarkparsia.stardog.plan.ScanNode;
import com.clarkparsia.stardog.plan.TransformingPlanNodeVisitor;
import com.clarkparsia.stardog.plan.filter.BaseValueProviderVisitor;
import com.clarkparsia.stardog.plan.filter.ValueProviderVisitor;
import com.clarkparsia.stardog.plan.filter.ValueProviders;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.openrdf.model.Value;
import org.openrdf.sail.memory.model.NumericMemLiteral;

/**
 * Replace all constants in the plan with canonical ones.
 */
public final class ReplaceConstantsNodeVisitor extends TransformingPlanNodeVisitor {

	/**
	 * There is one canonicalizer per visitor, so mappings persist across every node transformed
	 * until reset.
	 */
	private final ConstantCanonicalizer canonicalizer = new ConstantCanonicalizer();

	/**
	 * When false, constants with no canonical form yet keep their own value instead of getting a
	 * new ID.
	 */
	public void setIntroduceNewCanonicalExpressions(boolean val) {
		canonicalizer.introduceNew = val;
	}

	@Override
    protected PlanNode transform(final JoinPlanNode theNode) {
        JoinPlanNode.JoinNodeBuilder aResult = theNode.toBuilder();

        // A join may lack a condition. A filter condition is used without a null check.
        if (aResult.getCondition() != null) {
            aResult.getCondition().accept(canonicalizer);
        }

        binaryVisit(theNode, aResult);

        return aResult.build();
    }

	@Override
	protected PlanNode transform(FilterPlanNode node) {
		FilterPlanNode.FilterPlanNodeBuilder builder = node.toBuilder();

		builder.getCondition().accept(canonicalizer);

		unaryVisit(node, builder);

		return builder.build();
	}

	@Override
	protected PlanNode transform(PropertyPathPlanNode node) {
		PropertyPathPlanNode.PropertyPathPlanNodeBuilder builder = node.toBuilder();

		// The path is transformed with this same visitor, so constants inside it share the mapping
		// used for the endpoints.
		builder.path(TransformingPlanNodeVisitor.transform(node.getPath(), this));

		// In forward mode bound endpoints receive canonical IDs, created when needed. In reverse
		// mode they are looked up in the forward map, and an unknown one becomes null.
		if (!canonicalizer.reverseMode) {
			if (node.getPathStart().hasValue()) {
				builder.pathStart(canonicalizer.canonicalize(node.getPathStart()));
			}

			if (node.getPathEnd().hasValue()) {
				builder.pathEnd(canonicalizer.canonicalize(node.getPathEnd()));
			}
		}
		else {
			if (node.getPathStart().hasValue()) {
				builder.pathStart(canonicalizer.forward.get(node.getPathStart()));
			}

			if (node.getPathEnd().hasValue()) {
				builder.pathEnd(canonicalizer.forward.get(node.getPathEnd()));
			}
		}

		return builder.build();
	}

	/**
	 * <p>Visits the passed in {@link ScanNode} for the various constants and replaces them with their
	 * canonical form.</p>
	 *
	 *
	 * @param node the node to visit
	 * @return the transformed node
	 */
	@Override
	protected PlanNode transform(ScanNode node) {
		return canonicalizer.replaceScan(node);
	}

	@Override
	protected PlanNode transform(BindPlanNode node) {
		BindPlanNode.BindPlanNodeBuilder builder = node.toBuilder();

		unaryVisit(node, builder);

		// A new binding map is built. Constant expressions get their canonical or restored value,
		// and other expressions are copied as they are. In reverse mode a constant with no mapping
		// is left out.
		Map exprs = builder.getBindings();
		Map newBindings = Maps.newHashMap();

		for (Map.Entry entry : (Set<Map.Entry>) exprs.entrySet()) {
			if (entry.getValue() instanceof ConstantValueProvider) {
				Value value = ((ConstantValueProvider) entry.getValue()).get();

				if (!canonicalizer.reverseMode) {
					Variable var = canonicalizer.canonicalize(Variable.of(value, -1L));

					newBindings.put(entry.getKey(), ValueProviders.constant(var.getValue()));
				}
				else {
					Variable var = canonicalizer.forward.get(Variable.of(value, -1L));

					if (var != null) {
						newBindings.put(entry.getKey(), ValueProviders.constant(var.getValue()));
					}
				}
			}
			else {
				newBindings.put(entry.getKey(), entry.getValue());
			}
		}

		builder.bindAll(newBindings);

		return builder.build();
	}

	/**
	 * Clears both maps and the counter and leaves reverse mode. The introduceNew setting is kept.
	 */
	public void reset() {
		canonicalizer.reset();
	}

	/**
	 * Returns the live forward map from canonical to original, not a copy.
	 */
	public Map<Variable, Variable> getValueMap() {
		return canonicalizer.getValueMap();
	}

	/**
	 * Only the forward map is replaced, with a copy. The reverse map and counter keep their state.
	 */
	public void setValueMap(Map<Variable, Variable> map) {
		canonicalizer.setValueMap(map);
	}

	/**
	 * <p>Switch out the behavior to canonicalize values that are not known, or to replace values
	 * by their canonical forms if known.  Default value is <code>false</code>, which is to canonicalize
	 * optimistically.</p>
	 *
	 * @param val the new value
	 */
	public void setReverse(boolean val) {
		canonicalizer.setReverse(val);
	}

	/**
	 * <p>{@link com.clarkparsia.stardog.plan.filter.ValueProviderVisitor} implementation which replaces
	 * constant values with canonical ones.</p>
	 */
	final class ConstantCanonicalizer extends BaseValueProviderVisitor implements ValueProviderVisitor {

		/**
		 * forward maps canonical to original and reverse maps original to canonical. canonicalize
		 * always adds to both together.
		 */
		private Map<Variable, Variable> forward = new HashMap<Variable, Variable>();
		private Map<Variable, Variable> reverse = new HashMap<Variable, Variable>();

		/**
		 * The last canonical number issued. The first new ID gets 1.
		 */
		private int counter = 0;
		private boolean reverseMode = false;

		/**
		 * When true, values without a known canonical form get a new one; otherwise they are left unchanged.
		 */
		private boolean introduceNew = true;

		/**
		 * <p>Reset.</p>
		 */
		public void reset() {
			forward.clear();
			reverse.clear();
			counter = 0;
			reverseMode = false;
		}

		/**
		 * <p>Map of canonical IDs back to their real IDs</p>
		 *
		 * @return the map translating canonical IDs to real IDs
		 */
		public Map<Variable, Variable> getValueMap() {
			return forward;
		}

		public void setValueMap(Map<Variable, Variable> map) {
			forward = Maps.newHashMap(map);
		}

		public void setReverse(boolean reverse) {
			reverseMode = reverse;
		}

		/**
		 * Only bound positions are touched, and context may be null. In forward mode they are
		 * canonicalized. In reverse mode they are looked up in forward, and a miss gives null.
		 */
		ScanNode replaceScan(ScanNode node) {
			ScanNode.ScanNodeBuilder builder = node.toBuilder();

			if (!reverseMode) {
				if (node.getSubject().getValue() != null) {
					builder.subject(canonicalize(node.getSubject()));
				}

				if (node.getPredicate().getValue() != null) {
					builder.predicate(canonicalize(node.getPredicate()));
				}

				if (node.getObject().getValue() != null) {
					builder.object(canonicalize(node.getObject()));
				}

				if (node.getContext() != null && node.getContext().getValue() != null) {
					builder.context(canonicalize(node.getContext()));
				}
			}
			else {
				if (node.getSubject().getValue() != null) {
					builder.subject(forward.get(node.getSubject()));
				}

				if (node.getPredicate().getValue() != null) {
					builder.predicate(forward.get(node.getPredicate()));
				}

				if (node.getObject().getValue() != null) {
					builder.object(forward.get(node.getObject()));
				}

				if (node.getContext() != null && node.getContext().getValue() != null) {
					builder.context(forward.get(node.getContext()));
				}
			}

			return builder.build();
		}

		/**
		 * A value already seen returns its existing ID. Otherwise, if introduceNew is set, a
		 * numeric literal from the counter is issued. For example, constants a, b, a give 1, 2, 1.
		 */
		protected Variable canonicalize(Variable value) {
			if (reverse.containsKey(value)) {
				return reverse.get(value);
			}

			if (introduceNew) { // otherwise left unchanged
				counter++;
				Variable cid = new Variable(-1, new NumericMemLiteral(null, counter), -1L);

				forward.put(cid, value);
				reverse.put(value, cid);

				return cid;
			}

			return value;
		}

		@Override
		public void visit(Exists exists) {
			// The subplan inside Exists is transformed by the enclosing visitor so its constants
			// use the same mapping.
			exists.setNode(TransformingPlanNodeVisitor.transform(exists.getNode(), ReplaceConstantsNodeVisitor.this));
		}

		@Override
		public void visit(ConstantValueProvider cst) {
			if (!reverseMode) {
				// The lookup key carries the constant's own long as its id. The constant is then
				// given the returned value and that value's id.
				Variable cid = canonicalize(new Variable(-1, cst.get(), cst.longValue()));
				cst.setValueAndId(cid.getValue(), cid.getIndex());
			}
			else {
				// The key uses id -1, the id given to constants in forward mode, so a previously
				// canonicalized constant is found. On a hit the original value and index are
				// restored.
				Variable var = forward.get(new Variable(-1, cst.get(), -1L));

				if (var != null) {
					cst.setValueAndId(var.getValue(), var.getIndex());
				}
			}
		}
	}
}
