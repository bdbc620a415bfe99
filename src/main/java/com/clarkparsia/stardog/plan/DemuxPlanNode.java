package com.clarkparsia.stardog.plan;

import java.util.Map;

import org.openrdf.model.Value;

/**
 *  A plan node used to switch the mapping of columns in a binding frame according to a
 *  column index to column index mapping. Optionally, an input column index may be associated with a
 *  specific value to be inserted (by "remapping" the existing value at the input column to the
 *  output column). A {@code DemuxPlanNode} could also be referred to as a "column mapper", as it
 *  explicitly maps columns in a binding frame from the input of the current operator (specified by
 *  {@link #getArg()}) to the output of the same operator.
 *  <p>
 *   For example, let's say we have a plan <code>p</code> representing the query "{@code SELECT * WHERE {
 *  ?x :foo ?y ; :bar "bardatum" . }}". Also let's say the index for variable ?x in the binding is
 *  0, ?y is index 1. We can represent the query plan like the following:
 *  {@code p = Project(ScanNode(?x :foo ?y))}.  By stacking a {@code DemuxPlanNode} on the scan
 *  like the following: {@code p = Project(Demux(Scan(?x :foo ?y) where 1 -> 2 and 2 ->
 *  [bardatum])}, we can specify a mapping that will first move any bindings in column 1 to column 2
 *  and then remap all values in column 2 to the literal "bardatum".
 *  </p>
 *  <p>
 *  The output of a {@code  DemuxPlanNode} is none other than the output of its argument node twisted
 *  around according to the mappings specified. After a demux, the index space of a plan node must be
 *  completely re-mapped. If a column does not appear in the mapping function as a key, then that
 *  column goes away and is not included in the output of the demux.
 * </p>
 */
public interface DemuxPlanNode extends UnaryPlanNode {

	/**
	 * Values in the mapping are either an Integer output column or a Value, which is why the map
	 * is typed Object.
	 */
	public interface DemuxPlanNodeBuilder extends UnaryPlanNodeBuilder<DemuxPlanNode> {
		public DemuxPlanNodeBuilder arg(PlanNode theArg);
		public DemuxPlanNodeBuilder mapping(Map<Integer, Object> theMap);
		public DemuxPlanNodeBuilder cardinality(double card);
		public DemuxPlanNodeBuilder cost(double cost);
		/**
		 * Maps the input column to another column. For example, map(1, 2) moves the column 1
		 * binding to column 2.
		 */
		public DemuxPlanNodeBuilder map(int input, int output);
		/**
		 * Ties the column to a constant value, such as the literal "bardatum" in the example
		 * above.
		 */
		public DemuxPlanNodeBuilder map(int input, Value v);
		public Map<Integer, Object> getMapping();
	}

	public DemuxPlanNodeBuilder toBuilder();

	public DemuxPlanNode copy();

	/**
	 * A column with no key in this map is dropped from the demux output.
	 */
	public Map<Integer, Object> getMapping();
}
