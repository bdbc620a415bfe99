package com.clarkparsia.stardog.plan;

import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.Variable;

/**
 * Plan leaf that reads statements from an index; each position holds a Variable, and getOrder
 * gives the index order the scan reads in.
 */
public interface ScanNode extends PlanNode {
	public ScanNodeBuilder toBuilder();

	public ScanNode copy();

	/**
	 * Get the named graph indexes that this scan node is scanning.
	 *
	 * @return the named graph indexes
	 */
	public long[] getNamedGraphs();

    /**
     * Returns the variable associated with the subject of the scan.
     * @return the variable for the subject
     */
	public Variable getSubject();

    /**
     * Returns the variable associated with the predicate of the scan.
     * @return the variable for the predicate
     */
	public Variable getPredicate();

    /**
     * Returns the variable associated with the object of the scan.
     * @return the variable for the object
     */
	public Variable getObject();

    /**
     * Returns the variable or constant associated with the context of the scan.
     * @return the variable or constant for the context
     */
	public Variable getContext();

	public IndexOrder getOrder();

	public boolean isTripleScan();

	public boolean isBinaryScan();

	public boolean isUnaryScan();

	public boolean isContextScan();

	public interface ScanNodeBuilder extends PlanNodeBuilder<ScanNode> {
		public ScanNodeBuilder subject(Variable subject);

		public ScanNodeBuilder predicate(Variable predicate);

		public ScanNodeBuilder object(Variable object);

		public ScanNodeBuilder context(Variable context);

		public ScanNodeBuilder order(IndexOrder order);

		public ScanNodeBuilder fixSortType();

		/**
		 * Varargs: a call with no arguments receives an empty array, not null.
		 */
		public ScanNodeBuilder activeGraph(final long... activeGraph);

		public ScanNodeBuilder bgp(Variable subject, Variable predicate, Variable object);

		public ScanNodeBuilder bgp(Variable subject, Variable predicate, Variable object, Variable graph);

		public Variable getContext();

		public long[] getNamedGraphs();

		public Variable getObject();

		public IndexOrder getOrder();

		public Variable getPredicate();

		public Variable getSubject();

		/**
		 * setCardinality and setCost are redeclared so chained calls keep the ScanNodeBuilder type
		 * without a cast.
		 */
		public ScanNodeBuilder setCardinality(double cardinality);

		public ScanNodeBuilder setCost(double cost);
	}
}
