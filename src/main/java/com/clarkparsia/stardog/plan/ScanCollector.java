/*
 * Appends each ScanNode passed to visit to a list that getScans returns directly; reset swaps in a
 * new list, leaving any list already returned unchanged.
 */
package com.clarkparsia.stardog.plan;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * <p>Visitor for retrieving all {@link ScanNode} instances</p>
 */
public final class ScanCollector extends BasePlanNodeVisitor {
	private List<ScanNode> scans = Lists.newArrayList();

	public void reset() {
		scans = Lists.newArrayList();
	}

	public List<ScanNode> getScans() {
		return scans;
	}

	@Override
	public void visit(ScanNode node) {
		scans.add(node);
	}
}
