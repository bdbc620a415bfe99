/*
 * Holds one or more int-to-int maps, each mapping a source variable id (key) to an output variable
 * id (value). ProjectionBuilder appends one map per add call and refuses to build with none; of()
 * builds a single identity map. Equality, hashing and toString work on the map array element by
 * element.
 */
package com.clarkparsia.stardog.plan;

import com.carrotsearch.hppc.IntIntMap;
import com.carrotsearch.hppc.IntIntOpenHashMap;
import com.carrotsearch.hppc.procedures.IntIntProcedure;
import com.clarkparsia.common.base.Copyable;
import com.clarkparsia.common.hppc.CarrotUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * <p>A projection that can multiplex multiple tuples</p>
 */
public final class MultiplexingProjection implements Copyable<MultiplexingProjection> {

	private final IntIntMap[] projectionMaps;

	/**
	 * Copy constructor
	 *
	 * @param projection the projection to copy
	 */
	MultiplexingProjection(MultiplexingProjection projection) {
		// Each map is rebuilt as a new IntIntOpenHashMap, so changing a copy's maps leaves the
		// source projection's maps intact.
		projectionMaps = new IntIntOpenHashMap[projection.projectionMaps.length];

		int i = 0;
		for (IntIntMap map : projection.projectionMaps) {
			projectionMaps[i++] = new IntIntOpenHashMap(map);
		}
	}

	/**
	 * Takes the array as given; build() passes a freshly made array.
	 */
	private MultiplexingProjection(IntIntMap[] projectionMaps) {
		this.projectionMaps = projectionMaps;
	}

	public static MultiplexingProjection of(int... vars) {
		return MultiplexingProjection.builder()
			.add(vars)
			.build();
	}

	/**
	 * Unboxes to an int array; [1, 2] gives one identity map {1->1, 2->2}.
	 */
	public static MultiplexingProjection of(Iterable<Integer> vars) {
		return of(Ints.toArray(Lists.newArrayList(vars)));
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(projectionMaps);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		else if (obj == this) {
			return true;
		}

		if (obj instanceof MultiplexingProjection) {
			return Arrays.equals(projectionMaps, ((MultiplexingProjection) obj).projectionMaps);
		}
		else {
			return false;
		}
	}

	@Override
	public String toString() {
		return Arrays.toString(projectionMaps);
	}

	/**
	 * Checks keys only: with maps {1->1} and {2->5}, contains(2) is true and contains(5) is false.
	 */
	public boolean contains(int from) {
		for (int i = 0, projectionMapsLength = projectionMaps.length; i < projectionMapsLength; i++) {
			IntIntMap intIntMap = projectionMaps[i];

			if (intIntMap.containsKey(from)) {
				return true;
			}
		}

		return false;
	}

	public IntIntMap[] projections() {
		return CarrotUtil.copy(projectionMaps);
	}

	/**
	 * Return true if this is a multiplexed projection, i.e. there are more than one input tuples per output tuple.
	 *
	 * @return true if this is a multiplexed projection, otherwise false
	 */
	public boolean isMultiplexed() {
		return projectionMaps.length > 1;
	}

	@Override
	public MultiplexingProjection copy() {
		return new MultiplexingProjection(this);
	}

	/**
	 * Collects the names of the output ids (map values) across all maps; an id missing from
	 * varNames adds null. Maps {1->3} and {2->3} yield one name.
	 */
	public Collection<String> vars(final BiMap<Integer, String> varNames) {
		final HashSet<String> result = Sets.newHashSet();

		for(IntIntMap m : projections()) {
			m.forEach(new IntIntProcedure() {
				@Override
				public void apply(int key, int value) {
					result.add(varNames.get(value));
				}
			});
		}

		return result;
	}

	public Collection<Integer> vars() {
		final HashSet<Integer> result = Sets.newHashSet();

		for(IntIntMap m : projections()) {
			m.forEach(new IntIntProcedure() {
				@Override
				public void apply(int key, int value) {
					result.add(value);
				}
			});
		}

		return result;
	}

	public static ProjectionBuilder builder() {
		return new ProjectionBuilder();
	}

	/**
	 * The new builder holds the same map objects as the given projection, not copies, so a
	 * projection it builds shares them.
	 */
	public static ProjectionBuilder builder(MultiplexingProjection projection) {
		ProjectionBuilder builder = new ProjectionBuilder();

		builder.mapList.addAll(Arrays.asList(projection.projectionMaps));

		return builder;
	}

	public static final class ProjectionBuilder {
		private final List<IntIntMap> mapList = Lists.newArrayList();

		/**
		 * Builds an identity map; calling with no vars still appends an empty map, which counts
		 * toward build's non-empty check.
		 */
		public ProjectionBuilder add(int... vars) {
			IntIntMap map = new IntIntOpenHashMap();

			for (int var : vars) {
				map.put(var, var);
			}

			mapList.add(map);

			return this;
		}

		/**
		 * Entries are copied into a new primitive map; a null key or value fails on unboxing.
		 */
		public ProjectionBuilder add(Map<Integer, Integer> map) {
			IntIntMap intMap = new IntIntOpenHashMap();

			for (Integer key : map.keySet()) {
				intMap.put(key, map.get(key));
			}

			this.mapList.add(intMap);

			return this;
		}

		/**
		 * Appends the given maps without copying, each as its own input tuple.
		 */
		public ProjectionBuilder add(IntIntMap... map) {
			Collections.addAll(mapList, map);

			return this;
		}

		public MultiplexingProjection build() {
			Preconditions.checkState(!mapList.isEmpty(), "Cannot have an empty projection");

			return new MultiplexingProjection(mapList.toArray(new IntIntMap[mapList.size()]));
		}

	}
}
