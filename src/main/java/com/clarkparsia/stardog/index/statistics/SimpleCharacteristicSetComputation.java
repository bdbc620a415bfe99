/*
 * Scans the SPO tertiary index once and turns each run of quads that share an x value into a
 * MemCharacteristicSet with count 1, which is added to sets. Within a run, map records how many
 * quads carry each y value, and oc counts how often each z value occurs across the whole run. The
 * last run is flushed after the loop because no change of x follows it.
 */
package com.clarkparsia.stardog.index.statistics;

import com.carrotsearch.hppc.LongIntOpenHashMap;
import com.clarkparsia.stardog.index.IndexConnection;
import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.Quad;
import com.clarkparsia.stardog.index.TertiaryIndex;

public class SimpleCharacteristicSetComputation {

	public void compute(IndexConnection c, AbstractCharacteristicSets sets) {
		TertiaryIndex index = c.getReader().getTertiaryIndex(IndexOrder.SPO);
		if (index.size() == 0) return;

		// Seeding prevX and prevY from the first quad keeps the loop from flushing an empty group
		// on its first step.
		Quad cur = index.iterator().next();
		long prevX = cur.getX();
		long prevY = cur.getY();
		int objects = 0;
		LongIntOpenHashMap map = new LongIntOpenHashMap();
		LongIntOpenHashMap oc = new LongIntOpenHashMap();
		for (Quad q : index) {
			long x = q.getX();
			if (x != prevX) {
				map.put(prevY, objects);
				sets.add(new MemCharacteristicSet(map, oc, 1));
				map = new LongIntOpenHashMap();
				oc = new LongIntOpenHashMap();
				objects = 0;
				prevX = x;
				prevY = q.getY();
			}
			if (q.getY() != prevY) {
				map.put(prevY, objects);
				objects = 0;
				prevY = q.getY();
			}
			objects++;
			long z = q.getZ();
			oc.put(z, (oc.containsKey(z) ? oc.lget() + 1 : 1));
		}

		map.put(prevY, objects);
		sets.add(new MemCharacteristicSet(map, oc, 1));
	}
}
