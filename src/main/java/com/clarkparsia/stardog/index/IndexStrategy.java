package com.clarkparsia.stardog.index;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

/**
 * <p>Enumeration of the strategies used for indexing, each given by the set of index orders it maintains.</p>
 *
 */
public enum IndexStrategy {

	/**
	 * The FULL_TRIPLES strategy indexes triple patterns fully, with every triple order; apart from the context index
	 * it keeps no quad orders.
	 */
	FULL_TRIPLES(IndexOrder.SPO, IndexOrder.SOP, IndexOrder.PSO, IndexOrder.POS, IndexOrder.OSP, IndexOrder.OPS, IndexOrder.SP, IndexOrder.SO, IndexOrder.PS, IndexOrder.PO, IndexOrder.OS, IndexOrder.OP,  IndexOrder.S,  IndexOrder.P, IndexOrder.O),

	/**
	 * Indexes a subset of the triple orders; apart from the context index it keeps no quad orders.
	 */
  TRIPLES(IndexOrder.SPO, IndexOrder.PSO, IndexOrder.POS, IndexOrder.OSP, IndexOrder.PS,  IndexOrder.PO, IndexOrder.OS, IndexOrder.S,  IndexOrder.P, IndexOrder.O),

	/**
	 * <p>FULL_QUADS strategy indexes both triple and quad patterns fully.</p>
	 */
	FULL_QUADS(
		IndexOrder.SPO, IndexOrder.SOP, IndexOrder.PSO, IndexOrder.POS, IndexOrder.OSP, IndexOrder.OPS,
		IndexOrder.SP, IndexOrder.SO, IndexOrder.PS, IndexOrder.PO, IndexOrder.OS, IndexOrder.OP,
		IndexOrder.S, IndexOrder.P, IndexOrder.O,
		IndexOrder.SPOC, IndexOrder.SOPC, IndexOrder.PSOC, IndexOrder.POSC, IndexOrder.OSPC, IndexOrder.OPSC,
		IndexOrder.SPC, IndexOrder.SOC, IndexOrder.PSC, IndexOrder.POC, IndexOrder.OSC, IndexOrder.OPC,
		IndexOrder.SC, IndexOrder.PC, IndexOrder.OC),

	/**
	 * QUADS keeps the four triple orders of TRIPLES and their context-suffixed quad orders. Unlike
	 * TRIPLES, it has no plain binary or unary orders, only context-suffixed ones.
	 */
	QUADS(IndexOrder.SPO, IndexOrder.PSO, IndexOrder.POS, IndexOrder.OSP,
		  IndexOrder.SPOC, IndexOrder.PSOC, IndexOrder.POSC, IndexOrder.OSPC,
		  IndexOrder.PSC, IndexOrder.POC, IndexOrder.OSC,
		  IndexOrder.SC, IndexOrder.PC, IndexOrder.OC);

	/**
	 * Assigned once in the constructor and never changed.
	 */
	private ImmutableSet<IndexOrder> orders;

	private IndexStrategy(IndexOrder... o) {
		// Every strategy also gets IndexOrder.C, so the context index is always kept. The enum set
		// ignores duplicates and iterates in enum declaration order.
		this.orders = Sets.immutableEnumSet(IndexOrder.C, o);
	}

	public ImmutableSet<IndexOrder> getOrders() {
		return orders;
	}

	public boolean contains(IndexOrder order) {
		return orders.contains(order);
	}
}
