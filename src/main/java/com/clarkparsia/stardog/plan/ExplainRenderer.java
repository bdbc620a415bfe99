/*
 * Renders a query plan as indented text. render writes a header line from the plan's distinct,
 * limit, offset and projection settings, stores the plan's variable info, then sends the root node
 * through the visit methods. Each visit appends one line for its node at the current indentation
 * and then recurses into its children, with indentLevel raised by two around the recursion so
 * nested operators print further right. The scan, filter, join, order and reasoning lines look up
 * variable names through the stored variable info, so nodes should be rendered through render
 * rather than visited directly.
 */
package com.clarkparsia.stardog.plan;

import com.clarkparsia.stardog.index.Variable;
import com.clarkparsia.stardog.plan.filter.ValueProviderExplainRenderer;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

/**
 * Renderer that produces a tree-like string representation of a plan structure.
 */
public final class ExplainRenderer implements PlanNodeVisitor {

	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	/**
	 * Holds the text built so far. render and reset replace it with a new builder rather than
	 * clearing it, so earlier results returned as strings are unaffected.
	 */
	private StringBuilder output = new StringBuilder();
	/**
	 * Number of spaces before each node line. visitChild and visitChildren add 2 and then subtract
	 * 2, so it is back at its old value after each subtree.
	 */
	private int indentLevel = 0;

	private PlanVarInfo varInfo;

	/**
	 * Restores an empty buffer and zero indentation. render replaces the buffer itself but leaves
	 * indentLevel alone, relying on the balanced +2/-2 pairs.
	 */
	public void reset() {
		indentLevel = 0;
		output = new StringBuilder();
	}

	public String render(Plan thePlan) {
		// Header example: a distinct plan with limit 10 and offset 0 gives "Plan(distinct,
		// limit=10)". A zero offset and an empty projection are left out.
		output = new StringBuilder("Plan(");
		List<String> headerParts = Lists.newArrayList();
		if(thePlan.isDistinct()) {
			headerParts.add("distinct");
		}
		if(thePlan.hasLimit()) {
			headerParts.add("limit=" + thePlan.getLimit());
		}
		if(thePlan.getOffset() != 0) {
			headerParts.add("offset=" + thePlan.getOffset());
		}
		if (!thePlan.getProjection().vars(thePlan.getVarInfo().getVarIndexLookup()).isEmpty()) {
			headerParts.add("projection=" +  Joiner.on(", ").join(thePlan.getProjection().vars(thePlan.getVarInfo().getVarIndexLookup())));
		}
		output.append(Joiner.on(", ").join(headerParts));
		// The header ends with "\n", while node lines end with the platform line separator.
		output.append(")\n");

		// Must be set before the root is visited, because node renderings resolve variable names
		// through it.
		this.varInfo = thePlan.getVarInfo();
		thePlan.getNode().accept(this);

		return output.toString();
	}

	/**
	 * Builds indentLevel spaces; for example, a grandchild of the root at level 4 gets four
	 * spaces.
	 */
	private String indentation() {
		StringBuilder aSb = new StringBuilder();
		for (int i = 0; i < indentLevel; i++) {
			aSb.append(" ");
		}
		return aSb.toString();
	}

	private void appendNode(PlanNode theNode) {
		output.append(indentation())
		      .append(theNode.toString())
					.append(LINE_SEPARATOR);
	}

	/**
	 * Both children are printed at the same deeper level, left before right.
	 */
	private void visitChildren(BinaryPlanNode theNode) {
		indentLevel += 2;
		theNode.getLeft().accept(this);
		theNode.getRight().accept(this);
		indentLevel -= 2;
	}

	private void visitChild(UnaryPlanNode theNode) {
		indentLevel += 2;
		// A unary node with no argument still gets its own line, just with no child lines under
		// it.
		if (theNode.getArg() != null) {
			theNode.getArg().accept(this);
		}
		indentLevel -= 2;
	}

	public void visit(ScanNode theNode) {
		output.append(indentation())
		      .append(scanToString(theNode))
	 	      .append(LINE_SEPARATOR);
	}

	public void visit(JoinPlanNode theNode) {
		output.append(indentation())
		      .append(joinToString(theNode))
		      .append(LINE_SEPARATOR);

		visitChildren(theNode);
	}

	public void visit(UnionPlanNode theNode) {
		appendNode(theNode);
		visitChild(theNode);
	}

	public void visit(DemuxPlanNode theNode) {
		appendNode(theNode);
		visitChild(theNode);
	}

	public void visit(SortPlanNode theNode) {
		appendNode(theNode) ;
		visitChild(theNode);
	}

	public void visit(FilterPlanNode theNode) {
		// A filter with no condition renders as "Filter()".
		output.append(indentation())
		      .append("Filter(" + (theNode.getCondition() != null ? ValueProviderExplainRenderer.toExplainString(varInfo, theNode.getCondition()) : "") + ")")
		      .append(LINE_SEPARATOR);
		visitChild(theNode);
	}

	public void visit(SingletonNode theNode) {
		appendNode(theNode) ;
	}

	public void visit(EmptyNode theNode) {
		appendNode(theNode);
	}

	public void visit(OrderPlanNode theNode) {
		output.append(indentation())
		      .append(orderToString(theNode))
		      .append(LINE_SEPARATOR);
		visitChild(theNode);
	}

	public void visit(ReasoningPlanNode theNode) {
		// TOP lists only the outputs; Hybrid_Type writes inputs and then outputs under the label
		// "TypeOf"; TBox uses the node's own toString as the label. Any other kind falls back to
		// the plain toString line.
		switch (theNode.getReasoningOpType()) {
			case TOP:
				output.append(indentation())
				      .append("TOP(")
				      .append(variablesToString(varInfo, theNode.getOutputs()))
				      .append(")")
				      .append(LINE_SEPARATOR);
				break;
			case Hybrid_Type:
				output.append(indentation())
				      .append("TypeOf(")
				      .append(variablesToString(varInfo, theNode.getInputs()))
				      .append(", ")
				      .append(variablesToString(varInfo, theNode.getOutputs()))
				      .append(")")
				      .append(LINE_SEPARATOR);
				break;
			case TBox:
				output.append(indentation())
				      .append(theNode.toString())
				      .append("(")
				      .append(variablesToString(varInfo, theNode.getInputs()))
				      .append(", ")
				      .append(variablesToString(varInfo, theNode.getOutputs()))
				      .append(")")
				      .append(LINE_SEPARATOR);
				break;

			default:
				appendNode(theNode);
				break;
		}
		// When the argument is a SingletonNode, no child line is printed under a reasoning node.
		if (!(theNode.getArg() instanceof SingletonNode)) {
			visitChild(theNode);
		}
	}

	public void visit(PropertyFunctionPlanNode theNode) {
		appendNode(theNode);
	}

	/**
	 * A scope writes no line of its own, so its parts print at the scope's indentation, not one
	 * level deeper.
	 */
	public void visit(ScopeNode theNode) {
		// renders the scope's orders, demuxers, scans and joined nodes, in that order
		for (OrderPlanNode o : theNode.getOrders()) {
			visit(o);
		}
		for (DemuxPlanNode d : theNode.getDemuxers()) {
			visit(d);
		}
		for (ScanNode s : theNode.getScans()) {
			visit(s);
		}
		for (PlanNode n : theNode.getJoined()) {
			n.accept(this);
		}
	}

	/**
	 * Return a string representation of a scan operator.
	 *
	 * @param theNode   the scan node
	 * @return explain string
	 */
	private String scanToString(ScanNode theNode) {
		StringBuilder aSb = new StringBuilder();
		aSb.append("Scan(");
		// needComma puts separators only between positions that are present. With subject and
		// object set and predicate null, the output is "Scan(subject='s', object='o')", where s
		// and o are the rendered names.
		boolean needComma = false;
		if (theNode.getSubject() != null) {
			aSb.append("subject='").append(variableName(varInfo, theNode.getSubject())).append("'");
			needComma = true;
		}
		if (theNode.getPredicate() != null) {
			if (needComma) aSb.append(", ");
			aSb.append("predicate='").append(variableName(varInfo, theNode.getPredicate())).append("'");
			needComma = true;
		}
		if (theNode.getObject() != null) {
			if (needComma) aSb.append(", ");
			aSb.append("object='").append(variableName(varInfo, theNode.getObject())).append("'");
			needComma = true;
		}
		if (theNode.getContext() != null) {
			if (needComma) aSb.append(", ");
			aSb.append("context='").append(variableName(varInfo, theNode.getContext())).append("'");
		}
		aSb.append(")");
		return aSb.toString();
	}

	/**
	 * Return render-friendly explain string for named variable.
	 *
	 * @param theInfo   the variable info used to look up names
	 * @param theVar    the variable to render
	 * @return the variable's value if bound, otherwise its name; empty for a null variable
	 */
	private String variableName(PlanVarInfo theInfo, Variable theVar) {
		// A bound variable renders as its value. An unbound one renders as the name that varInfo
		// maps its name to.
		if (theVar == null) {
			return "";
		} else if (theVar.hasValue()) {
			return theVar.getValue().toString();
		} else {
			String aVarName = theInfo.getName(theVar.getName());
			return aVarName;
		}
	}

	/**
	 * Return a string representation of a join operator.
	 *
	 * @param theJoin   the join node to convert to a string
	 * @return explain string
	 */
	private String joinToString(JoinPlanNode theJoin) {
		// The condition text is prefixed with a space. An outer join with no condition reads
		// "Join(Outer)", and an outer join with condition c reads "Join(Outer c)".
		return "Join(" + (theJoin.isOuter() ? "Outer" : "") +
			   (theJoin.getCondition() != null ? " " + ValueProviderExplainRenderer.toExplainString(varInfo, theJoin.getCondition()) : "") + ")";
	}

	/**
	 * Return a string representation of an order operator
	 * @param theOrder   the order node to convert to a string
	 * @return explain string
	 */
	private String orderToString(OrderPlanNode theOrder) {
		StringBuilder aSb = new StringBuilder();
		aSb.append("OrderBy(");
		List<String> orders = Lists.newArrayList();
		for (OrderBy aBy : theOrder.getOrder()) {
			orders.add(orderByToString(aBy));
		}
		aSb.append(Joiner.on(", ").join(orders));
		aSb.append(")");
		return aSb.toString();
	}

	/**
	 * Renders each variable through variableName and joins the results with ", ".
	 */
	private String variablesToString(final PlanVarInfo theInfo, Collection<Variable> theVariables) {
		return Joiner.on(", ").join(Collections2.transform(theVariables,
		                                                   new Function<Variable, String>() {
			                                                   public String apply(Variable v) {
				                                                   return variableName(theInfo, v);
			                                                   }
		                                                   }));
	}

	private String orderByToString(OrderBy theBy) {
		// For example, an ascending key with expression e renders as "ASC(e)", and a descending
		// one as "DESC(e)".
		return (theBy.isAscending() ? "ASC" : "DESC") + "(" + ValueProviderExplainRenderer.toExplainString(varInfo, theBy.getProvider()) +
		       ")";
	}

	public void visit(MaterialisationPlanNode theNode) {
		appendNode(theNode);
		visitChild(theNode);
	}
}
