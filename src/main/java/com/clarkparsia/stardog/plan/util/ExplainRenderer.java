/*
 * Renders a plan tree as indented text for explain output, with one line per node, using a
 * depth-first walk that prints the parent before its children. Each visit writes its own line at
 * the current indent and then moves into its children through visitBinary or visitUnary, which
 * raise the indent by two around the recursion. The buffer and the indent are instance state that
 * carries across calls, and varInfo is taken from each render call to turn raw variable indexes
 * into names. The helper *ToString methods build the text for one node, while the visit methods
 * decide placement and recursion.
 */
package com.clarkparsia.stardog.plan.util;

import com.carrotsearch.hppc.IntObjectMap;
import com.clarkparsia.stardog.index.Variable;
import com.clarkparsia.stardog.plan.BinaryPlanNode;
import com.clarkparsia.stardog.plan.BindPlanNode;
import com.clarkparsia.stardog.plan.DistinctPlanNode;
import com.clarkparsia.stardog.plan.EmptyNode;
import com.clarkparsia.stardog.plan.FilterPlanNode;
import com.clarkparsia.stardog.plan.GroupPlanNode;
import com.clarkparsia.stardog.plan.JoinPlanNode;
import com.clarkparsia.stardog.plan.MaterialisationPlanNode;
import com.clarkparsia.stardog.plan.MinusPlanNode;
import com.clarkparsia.stardog.plan.OrderBy;
import com.clarkparsia.stardog.plan.OrderPlanNode;
import com.clarkparsia.stardog.plan.Plan;
import com.clarkparsia.stardog.plan.PlanNode;
import com.clarkparsia.stardog.plan.PlanNodeVisitor;
import com.clarkparsia.stardog.plan.PlanUtil;
import com.clarkparsia.stardog.plan.PlanVarInfo;
import com.clarkparsia.stardog.plan.ProjectionPlanNode;
import com.clarkparsia.stardog.plan.PropertyFunctionPlanNode;
import com.clarkparsia.stardog.plan.PropertyPathPlanNode;
import com.clarkparsia.stardog.plan.ReasoningPlanNode;
import com.clarkparsia.stardog.plan.ReducedPlanNode;
import com.clarkparsia.stardog.plan.ScanNode;
import com.clarkparsia.stardog.plan.ScopeNode;
import com.clarkparsia.stardog.plan.SingletonNode;
import com.clarkparsia.stardog.plan.Slice;
import com.clarkparsia.stardog.plan.SlicePlanNode;
import com.clarkparsia.stardog.plan.SortPlanNode;
import com.clarkparsia.stardog.plan.UnaryPlanNode;
import com.clarkparsia.stardog.plan.UnionPlanNode;
import com.clarkparsia.stardog.plan.ValuesPlanNode;
import com.clarkparsia.stardog.plan.aggregates.Aggregate;
import com.clarkparsia.stardog.plan.aggregates.Aggregates;
import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProviderExplainRenderer;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.openrdf.model.Value;

public final class ExplainRenderer implements PlanNodeVisitor {

	/**
	 * An OS-specific newline
	 */
	private static final String NEWLINE = System.getProperty("line.separator");

	/**
	 * The buffer into which the string representation should be put.
	 */
	private StringBuilder buffer = new StringBuilder();

	/**
	 * The current indentation depth
	 */
	private int indent = 0;

	/** The var info use to get names for raw var indexes **/
	private PlanVarInfo varInfo;

	public ExplainRenderer() {

	}

	/**
	 * Clears the output and the depth but keeps varInfo, which the next render call replaces
	 * anyway. Call it between renders, because render appends to whatever the buffer already
	 * holds.
	 */
	public void reset() {
		indent = 0;
		buffer = new StringBuilder();
	}

	/**
	 * Returns the whole buffer, so without reset a second call also returns the text of the first
	 * plan.
	 */
	public String render(Plan thePlan) {
		varInfo = thePlan.getVarInfo();
		thePlan.getNode().accept(this);

		return buffer.toString();
	}

	public String render(PlanNode theNode, PlanVarInfo theVarInfo) {
		varInfo = theVarInfo;
		theNode.accept(this);

		return buffer.toString();
	}

	/**
	 * Returns a string of spaces corresponding to the current {@link #indent}.
	 *
	 * @return
	 */
	private String indentString() {
		// Writes one space per unit of indent. Nesting adds two units per level, so a node three
		// levels deep gets six spaces.
		StringBuilder aBuilder = new StringBuilder();

		for (int i = 0; i < indent; ++i) {
			aBuilder.append(" ");
		}

		return aBuilder.toString();
	}

	/**
	 * Appends a simple {@code String} representation of the provided {@link PlanNode}
	 * to the internal {@link #buffer}.  This is useful for nodes which do not have
	 * any internal state that would be interesting to render.
	 *
	 * @param theNode
	 */
	private void appendNode(PlanNode theNode) {
		buffer.append(indentString())
			  .append(theNode.toString())
			  .append(NEWLINE);
	}

	/**
	 * The left child is rendered fully before the right one, both two spaces deeper. The indent is
	 * then restored so that later siblings line up with this node.
	 */
	private void visitBinary(BinaryPlanNode theNode) {
		indent += 2;

		theNode.getLeft().accept(this);
		theNode.getRight().accept(this);

		indent -= 2;
	}

	private void visitUnary(UnaryPlanNode theNode) {
		indent += 2;

		// A missing argument is skipped and leaves only the node's own line.
		if (theNode.getArg() != null) {
			theNode.getArg().accept(this);
		}

		indent -= 2;
	}

	@Override
	public void visit(final GroupPlanNode theNode) {
		StringBuilder aBuilder = new StringBuilder();

		// The group-by list is emitted only when there are group vars, and aggregates follow after
		// a leading space.
		if (!theNode.getGroupVars().isEmpty()) {
			aBuilder.append("by=[")
					.append(Joiner.on(", ").join(Iterables.transform(theNode.getGroupVars(), PlanUtil.indexToName(varInfo)))).append("]"); // NOPMD
		}

		if (!theNode.getAggregates().isEmpty()) {
			List<String> aSelects = Lists.newArrayList();
			for (Map.Entry<Integer, Aggregate> aEntry : theNode.getAggregates().entrySet()) {
				// Each aggregate is shown as the result variable's name, then " AS ", then the
				// aggregate's explain string.
				aSelects.add(varInfo.getName(aEntry.getKey()) + " AS " + Aggregates.toExplainString(varInfo, aEntry.getValue()));
			}

			aBuilder.append(" aggregates=[")
				.append(Joiner.on(", ").join(aSelects)).append("]");
		}

		// The trim drops the leading space of " aggregates=" when no group vars were written, so
		// an aggregate-only group prints "Group(aggregates=[...])". With neither part present the
		// line is "Group()".
		buffer.append(indentString()).append("Group(").append(aBuilder.toString().trim()).append(")").append(NEWLINE);

		visitUnary(theNode);
	}

	@Override
	public void visit(final ScanNode theNode) {
		buffer.append(indentString())
			  .append(scanToString(theNode))
			  .append(NEWLINE);
	}

	@Override
	public void visit(final JoinPlanNode theNode) {
		buffer.append(indentString())
			  .append(joinToString(theNode))
			  .append(NEWLINE);

		visitBinary(theNode);
	}

	@Override
	public void visit(final UnionPlanNode theNode) {
		buffer.append(indentString())
			  .append("Union")
			  .append(NEWLINE);

		visitBinary(theNode);
	}

	@Override
	public void visit(final MinusPlanNode theNode) {
		appendNode(theNode);
		visitBinary(theNode);
	}

	@Override
	public void visit(final SortPlanNode theNode) {
		buffer.append(indentString());

		buffer.append("Sort(")
			  .append(Joiner.on(", ").join(Iterables.transform(theNode.getSortType().getSortKeys(), PlanUtil.indexToName(varInfo))))
			  .append(")")
			  .append(NEWLINE);

		visitUnary(theNode);
	}

	@Override
	public void visit(FilterPlanNode theNode) {
		// Newlines in the rendered condition become spaces so the filter stays on one line. A null
		// condition prints as "Filter()".
		buffer.append(indentString())
			  .append("Filter(" +
					  		(theNode.getCondition() != null
					  		 ? ValueProviderExplainRenderer.toExplainString(varInfo, theNode.getCondition()).replaceAll("\n", " ")
							 : "") + ")")
									  .append(NEWLINE);

		visitUnary(theNode);
	}

	@Override
	public void visit(final SingletonNode theNode) {
		appendNode(theNode);
	}

	@Override
	public void visit(final EmptyNode theNode) {
		appendNode(theNode);
	}

	@Override
	public void visit(final OrderPlanNode theNode) {
		buffer.append(indentString()).append(orderToString(theNode)).append(NEWLINE);

		visitUnary(theNode);
	}

	@Override
	public void visit(final ReasoningPlanNode theNode) {
		// The operation type selects the label. DirectTypeOf and TypeOf show inputs and then
		// outputs, TBox uses the node's own toString as its label, TOP shows only outputs, and any
		// other type falls back to plain toString.
		switch (theNode.getReasoningOpType()) {
			case Hybrid_Type_Direct:
				buffer.append(indentString()).append("DirectTypeOf").append("(").append(variablesToString(varInfo, theNode.getInputs())).append(", ").append(variablesToString(varInfo, theNode.getOutputs())).append(")").append(NEWLINE);
				break;
			case Hybrid_Type:
				buffer.append(indentString()).append("TypeOf").append("(").append(variablesToString(varInfo, theNode.getInputs())).append(", ").append(variablesToString(varInfo, theNode.getOutputs())).append(")").append(NEWLINE);
				break;
			case TBox:
				buffer.append(indentString()).append(theNode.toString()).append("(").append(variablesToString(varInfo, theNode.getInputs())).append(", ").append(variablesToString(varInfo, theNode.getOutputs())).append(")").append(NEWLINE);
				break;
			case TOP:
				buffer.append(indentString()).append("TOP").append("(").append(variablesToString(varInfo, theNode.getOutputs())).append(")").append(NEWLINE);
				break;
			default:
				appendNode(theNode);
				break;
		}

		// A SingletonNode argument is not rendered, so a reasoning node over a singleton appears
		// as a single line.
		if (!(theNode.getArg() instanceof SingletonNode)) {
			visitUnary(theNode);
		}
	}

	@Override
	public void visit(final MaterialisationPlanNode theNode) {
		appendNode(theNode);

		visitUnary(theNode);
	}

	@Override
	public void visit(final BindPlanNode theNode) {
		// create a map of var name(var) => explain string of the vbinding
		Map<String, String> aBindings = Maps.newHashMap();
		// The bindings are collected into a HashMap keyed by variable name. The printed pairs
		// therefore follow hash order, and two indexes that share a name leave only one entry.
		for (Map.Entry<Integer, ValueProvider> aBind : theNode.getBindings().entrySet()) {
			aBindings.put(varInfo.getName(aBind.getKey()), ValueProviderExplainRenderer.toExplainString(varInfo, aBind.getValue()));
		}

		// Pairs are joined with a bare comma and written as name, " AS ", expression.
		buffer.append(indentString()).append("Bind(").append(Joiner.on(',').withKeyValueSeparator(" AS ").join(aBindings)).append(")").append(NEWLINE);

		// As with reasoning nodes, a SingletonNode argument is left out of the output.
		if (!(theNode.getArg() instanceof SingletonNode)) {
			visitUnary(theNode);
		}
	}

	@Override
	public void visit(final PropertyFunctionPlanNode theNode) {
		appendNode(theNode);
	}

	@Override
	public void visit(final ScopeNode theNode) {
		// A scope prints no header line and adds no indent. Its orders come first, then its scans,
		// then its joined nodes, all at the scope's own depth.
		for (OrderPlanNode aNode : theNode.getOrders()) {
			visit(aNode);
		}

		for (ScanNode aNode : theNode.getScans()) {
			visit(aNode);
		}

		for (PlanNode aNode : theNode.getJoined()) {
			aNode.accept(this);
		}
	}

	@Override
	public void visit(final PropertyPathPlanNode theNode) {
		buffer.append(indentString());

		buffer.append("PropertyPath(")
			  .append(variableToString(varInfo, theNode.getPathStart()))
			  .append(" -> ")
			  .append(variableToString(varInfo, theNode.getPathEnd()))
			  .append(theNode.getContext() != null ? " in " + variableToString(varInfo, theNode.getContext()) : "")
			  .append(")\n");

		// The path expression is rendered one level below the PropertyPath line, and its optional
		// context is shown after " in ".
		indent += 2;
		theNode.getPath().accept(this);
		indent -= 2;
	}

	private String scanToString(ScanNode theNode) {
		StringBuilder aBuilder = new StringBuilder("Scan(");

		// aFlag records whether any earlier field was written, so ", " appears only between
		// present fields and null positions are left out. A scan with only a subject and an object
		// renders as Scan(subject='a', object='b').
		boolean aFlag = false;
		if (theNode.getSubject() != null) {
			aBuilder.append("subject='").append(variableToString(varInfo, theNode.getSubject())).append("'");
			aFlag = true;
		}

		if (theNode.getPredicate() != null) {
			if (aFlag) {
				aBuilder.append(", ");
			}

			aBuilder.append("predicate='").append(variableToString(varInfo, theNode.getPredicate())).append("'");
			aFlag = true;
		}
		if (theNode.getObject() != null) {
			if (aFlag) {
				aBuilder.append(", ");
			}

			aBuilder.append("object='").append(variableToString(varInfo, theNode.getObject())).append("'");
			aFlag = true;
		}
		if (theNode.getContext() != null) {
			if (aFlag) {
				aBuilder.append(", ");
			}
			aBuilder.append("context='").append(variableToString(varInfo, theNode.getContext())).append("'");
		}

		aBuilder.append(")");

		return aBuilder.toString();
	}

	private String variableToString(final PlanVarInfo theVarInfo, final Variable theVar) {
		// A null variable renders as an empty string. A variable carrying a value prints that
		// value, and an unbound one is named through the var info.
		if (theVar == null) {
			return "";
		}
		else if (theVar.hasValue()) {
			return theVar.getValue().toString();
		}
		else {
			return theVarInfo.getName(theVar.getName());
		}
	}

	private String projectionToString(ProjectionPlanNode theNode) {
		// The projection's variables are resolved through the var info's index lookup and joined
		// with commas.
		return "Projection(" + Joiner.on(", ").join(theNode.getProjection().vars(varInfo.getVarIndexLookup())) + ")";
	}

	private String joinToString(JoinPlanNode theNode) {
		// Parentheses appear only for outer joins or joins with a condition. The results are
		// "Join", "Join(Outer)", "Join( cond)" with a leading space before the condition, and
		// "Join(Outer cond)".
		return "Join" + (theNode.isOuter() || theNode.getCondition() != null ? "(" : "") + (theNode.isOuter() ? "Outer" : "") + (theNode.getCondition() != null ? (" " + ValueProviderExplainRenderer.toExplainString(varInfo, theNode.getCondition())) : "") + (theNode.isOuter() || theNode.getCondition() != null ? ")" : "");
	}

	private String orderToString(OrderPlanNode theNode) {
		StringBuilder aBuilder = new StringBuilder("OrderBy(");

		List<String> aStrings = Lists.newArrayList();
		for (OrderBy aOrderBy : theNode.getOrder()) {
			aStrings.add(orderByToString(aOrderBy));
		}

		aBuilder.append(Joiner.on(", ").join(aStrings));

		// An order node that also implements Slice always adds its offset and adds a limit only
		// when hasLimit is true, for example "OrderBy(ASC(x), offset=0, limit=10)".
		if (theNode instanceof Slice) {
			Slice aSlice = (Slice) theNode;

			aBuilder.append(", offset=" + aSlice.getOffset() + ((aSlice.hasLimit()) ? ", limit=" + aSlice.getLimit() : ""));
		}

		aBuilder.append(")");

		return aBuilder.toString();
	}

	private String variablesToString(final PlanVarInfo theVarInfo, final Collection<Variable> theVars) {
		return Joiner.on(", ").join(Collections2.transform(theVars, new Function<Variable, String>() {
			@Override
			public String apply(Variable f) {
				return variableToString(theVarInfo, f);
			}
		}));
	}

	private String orderByToString(OrderBy theOrderBy) {
		// Each sort key is written as its direction, ASC or DESC, wrapped around the provider's
		// explain string.
		return (theOrderBy.isAscending() ? "ASC" : "DESC") +
				"(" + ValueProviderExplainRenderer.toExplainString(varInfo, theOrderBy.getProvider()) + ")";
	}

	@Override
	public void visit(final DistinctPlanNode theNode) {
		appendNode(theNode);
		visitUnary(theNode);
	}

	@Override
	public void visit(final ReducedPlanNode theNode) {
		appendNode(theNode);
		visitUnary(theNode);
	}

	@Override
	public void visit(final SlicePlanNode theNode) {
		appendNode(theNode);
		visitUnary(theNode);
	}

	@Override
	public void visit(final ProjectionPlanNode theNode) {
		buffer.append(indentString())
			  .append(projectionToString(theNode))
			  .append(NEWLINE);
		visitUnary(theNode);
	}

	@Override
	public void visit(final ValuesPlanNode theNode) {
		// The vars are fixed in one list so that the header and every row use the same column
		// order.
		List<Integer> aOrderedVars = ImmutableList.copyOf(theNode.getVars());

		buffer.append(indentString())
			  .append("VALUES (")
			  .append(Joiner.on(", ").join(Iterables.transform(aOrderedVars, PlanUtil.indexToName(varInfo))))
			  .append(") {\n");

		for (IntObjectMap<Value> aRow : theNode.getBindings()) {
			buffer.append(indentString()).append("  (");
			for (Integer aVar : aOrderedVars) {
				// A row holding no value for a column prints UNDEF. Each cell is followed by a
				// space, so every row ends with a trailing space before its closing parenthesis.
				Value aValue = aRow.get(aVar);

				buffer.append(aValue == null ? "UNDEF" : aValue.stringValue());
				buffer.append(" ");
			}
			buffer.append(")\n");
		}

		buffer.append(indentString()).append("}\n");
	}
}
