package com.clarkparsia.stardog.index;

import java.util.Set;

/**
 * <p>A group of indexes, at most one per {@link IndexOrder}. A getter returns null for an order the group does not
 * hold.</p>
 */
public interface IndexGroup {

	TertiaryIndex getTertiaryIndex(IndexOrder order);

	BinaryIndex getBinaryIndex(IndexOrder order);

	UnaryIndex getUnaryIndex(IndexOrder order);

	ContextIndex getContextIndex();

	/**
	 * Returns the orders of the indexes in this group.
	 *
	 * @return the orders
	 */
	Set<IndexOrder> getOrders();
}
