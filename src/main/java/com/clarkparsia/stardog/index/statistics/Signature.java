package com.clarkparsia.stardog.index.statistics;

import com.google.common.collect.Lists;
import com.google.common.primitives.Longs;

import java.util.Arrays;
import java.util.List;

/**
 * A sorted array of property OIDs that identifies a characteristic set.
 */
public class Signature implements Comparable<Signature> {

	final long[] keys;
	
	/**
	 * The caller's array is kept and sorted in place, so later changes to that array alter this
	 * signature.
	 */
	Signature(long...keys) {
		this.keys = keys;
		Arrays.sort(keys);
	}

	/**
	 * @return the length of the signature.
	 */
	public int length() {
		return keys.length;
	}

	public long[] getKeys() {
		return keys;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Signature other = (Signature) obj;
		if (!Arrays.equals(keys, other.keys))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return Arrays.toString(keys);
	}

	@Override
	public int hashCode() {
		return keys != null ? Arrays.hashCode(keys) : 0;
	}

	/**
	 * Lexicographic order over the sorted keys, where a prefix sorts first. For example, [1,2] <
	 * [1,2,5] < [1,3].
	 */
	@Override
	public int compareTo(Signature o) {
		// shortest first
		long[] shortest = this.keys;
		long[] longest = o.keys;

		if (shortest.length > longest.length) {
			shortest = o.keys;
			longest = this.keys;
		}
		for(int i = 0; i < shortest.length; i++) {
			int x = Longs.compare(shortest[i], longest[i]);
			if (x != 0) {
				// If the shortest is still the same, take the x value from the shortest, 
				// otherwise make it negative
				return shortest == this.keys ? x : -x;
			}
		}
		// If this is the end of the shortest, find out if it's longest is still the same signature.
		return shortest.length == longest.length ? 0 : (shortest == this.keys ? -1 : 1);

	}

	public boolean contains(long[] values) {
		for(long v : values) {
			if (Longs.contains(keys, v) == false)
				return false;
		}
		return true;
	}

	public boolean contains(long value) {
		// Binary search works because the constructor sorted the keys.
		return Arrays.binarySearch(keys, value) >= 0;
	}

	/**
	 * Returns the keys of cs that this signature lacks, using a merge walk over both sorted
	 * arrays. For example, [1,3] against [1,2,3,4] gives [2,4].
	 */
	public List<Long> getMissingKeys(Signature cs) {
		List<Long> result = Lists.newArrayList();
		int i = 0;
		long v = -1;
		for(long vc : cs.keys) {
			while (v < vc && i < keys.length) {
				v = keys[i++];
			}
			if (v != vc) {
				result.add(vc);
			}
		}
		return result;
	}
	


}
