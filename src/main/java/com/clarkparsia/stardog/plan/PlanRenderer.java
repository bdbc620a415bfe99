package com.clarkparsia.stardog.plan;

import com.carrotsearch.hppc.IntObjectMap;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

import java.util.Iterator;

import org.openrdf.model.Value;

/**
* <p>{@link PlanNodeVisitor} implementation that generates a string representation of a given
* {@link PlanNode}.</p>
*
* <p><em>This class is not thread safe.</em> However, it is "reusable" where a single instance of {@link PlanRenderer}
* can be used to generate a string representation of multiple {@link PlanNode nodes}.</p>
*/
public final class PlanRenderer implements PlanNodeVisitor {

	/**
	 * The output of each render
	 */
	private StringBuilder output = new StringBuilder();

	/**
	 * The current indentation level of our render
	 */
	private int indentLevel = 0;

	/**
	 * Reset the renderer, getting it ready for another render
	 */
	public void reset() {
		indentLevel = 0;
		output = new StringBuilder();
	}

	/**
	 * Renders the given {@link PlanNode} and return a string representation of it.
	 *
	 * @param node the plan node to render
	 * @return the string representation of the node
	 */
	public String render(final PlanNode node) {
		if (node == null) {
			return "";
		}

		// Text is appended to whatever earlier renders left in the buffer, so call reset() first
		// when only this node's text is wanted.
		node.accept(this);

		return output.toString();
	}

	private String indentation() {
		final StringBuilder aBuilder = new StringBuilder();

		// One space per level; each nesting step raises the level by 2, so a node two levels down
		// gets 4 spaces.
		for (int i = 0; i < indentLevel; i++) {
			aBuilder.append(" ");
		}

		return aBuilder.toString();
	}

	public void visit(final ScanNode aNode) {
		writeNode(aNode);
	}

	private void writeNode(final PlanNode aNode) {
		output.append(indentation()).append(aNode.toString()).append("\n");
	}

	private void writeBinaryNode(final BinaryPlanNode aNode) {
		writeNode(aNode);

		indentLevel += 2;

		aNode.getLeft().accept(this);

		aNode.getRight().accept(this);

		indentLevel -= 2;
	}

	private void writeUnaryNode(final UnaryPlanNode aNode) {
		writeNode(aNode);

		indentLevel += 2;

		if (aNode.getArg() != null) {
			aNode.getArg().accept(this);
		}

		indentLevel -= 2;
	}

	public void visit(final GroupPlanNode aNode) {
		writeUnaryNode(aNode);
	}

	public void visit(final UnionPlanNode aNode) {
		writeBinaryNode(aNode);
	}

	public void visit(final MinusPlanNode aNode) {
		writeBinaryNode(aNode);
	}

	public void visit(final JoinPlanNode aNode) {
		writeBinaryNode(aNode);
	}

	public void visit(final FilterPlanNode aNode) {
		writeUnaryNode(aNode);
	}

	public void visit(final SingletonNode aNode) {
		writeNode(aNode);
	}

	public void visit(final EmptyNode aNode) {
		writeNode(aNode);
	}

	public void visit(final OrderPlanNode aNode) {
		writeUnaryNode(aNode);
	}

	public void visit(final SortPlanNode aNode) {
		writeUnaryNode(aNode);
	}

	public void visit(final ReasoningPlanNode aNode) {
		writeUnaryNode(aNode);
	}

	public void visit(final PropertyFunctionPlanNode aNode) {
		writeNode(aNode);
	}

	public void visit(final ScopeNode aNode) {
		// Children are written as orders, then scans, then joined nodes, each 2 deeper than the
		// scope. The level is restored afterwards so later siblings line up.
		writeNode(aNode);

		indentLevel += 2;

		for (final OrderPlanNode aOrder : aNode.getOrders()) {
			visit(aOrder);
		}

		for (final ScanNode aScan : aNode.getScans()) {
			visit(aScan);
		}

		for (final PlanNode aJoined : aNode.getJoined()) {
			aJoined.accept(this);
		}

		indentLevel -= 2;
	}

	public void visit(final DistinctPlanNode distinct) {
		writeUnaryNode(distinct);
	}

	public void visit(final ReducedPlanNode reduced) {
		writeUnaryNode(reduced);
	}

	public void visit(final SlicePlanNode aNode) {
		writeUnaryNode(aNode);
	}

	public void visit(final ProjectionPlanNode aNode) {
		writeUnaryNode(aNode);
	}

	public void visit(final BindPlanNode bind) {
		writeUnaryNode(bind);
	}

	public void visit(final PropertyPathPlanNode prop) {
		writeNode(prop);

		indentLevel += 2;

		prop.getPath().accept(this);

		indentLevel -= 2;
	}

	public void visit(final ValuesPlanNode values) {
		// Copied once so the header and every row list the variables in the same order.
		final ImmutableList<Integer> aVars = ImmutableList.copyOf(values.getVars());

		output.append(indentation()).append("VALUES (").append(Joiner.on(", ").join(aVars)).append(") {\n");

		for (final IntObjectMap<Value> aBinding : values.getBindings()) {
			// Rows sit 2 spaces deeper than the header without changing indentLevel.
			output.append(indentation()).append("  (");

			for (final Integer aVarId : aVars) {
				final Value aValue = aBinding.get(aVarId);

				// A variable missing from a row prints UNDEF. Every value is followed by a space,
				// so two values x and y render as "(x y )".
				output.append((aValue == null) ? "UNDEF" : aValue.stringValue());
				output.append(" ");
			}

			output.append(")\n");
		}

		output.append(indentation()).append("}\n");
	}

	public void visit(final MaterialisationPlanNode aNode) {
		writeUnaryNode(aNode);
	}
}
