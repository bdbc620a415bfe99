package com.clarkparsia.stardog.util;

import java.io.Serializable;

/**
 * A Serialiazable version of {@link java.util.concurrent.atomic.LongAdder}
 * 
 */
public class LongAdder extends Striped64 implements Serializable {
	/**
	 * Adds in any difference.
	 */
	final long fn(long v, long x) { return v + x; }

	/**
	 * Adds the given value.
	 *
	 * @param x the value to add
	 */
	public void add(long x) {
		Cell[] as; long b, v; HashCode hc; Cell a; int n;
		// Fast path: while no cells exist, a single CAS on base is tried. Per-thread cells are
		// used only once that CAS fails or once the cells exist.
		if ((as = cells) != null || !casBase(b = base, b + x)) {
			boolean uncontended = true;
			int h = (hc = threadHashCode.get()).code;
			// Falls back to retryUpdate when the table is missing or empty, when the thread's slot
			// is empty, or when the CAS on the cell fails. In that last case uncontended is false.
			if (as == null || (n = as.length) < 1 ||
				 (a = as[(n - 1) & h]) == null ||
				 !(uncontended = a.cas(v = a.value, v + x)))
				retryUpdate(x, hc, uncontended);
		}
	}

	/**
	 * Equivalent to {@code add(1)}.
	 */
	public void increment() { add(1L); }

	/**
	 * Equivalent to {@code add(-1)}.
	 */
	public void decrement() { add(-1L); }

	/**
	 * Returns the current sum.  The returned value is <em>NOT</em> an
	 * atomic snapshot; invocation in the absence of concurrent
	 * updates returns an accurate result, but concurrent updates that
	 * occur while the sum is being calculated might not be
	 * incorporated.
	 *
	 * @return the sum
	 */
	public long sum() {
      long sum = base;
      Cell[] as = cells;
      if (as != null) {
    	  // Empty slots are skipped, and cells that are being updated concurrently may be read
    	  // before or after the update.
    	  for (Cell a : as)
              if (a != null)
                  sum += a.value;
      }
      return sum;
	}

	/**
	 * Resets variables maintaining the sum to zero.  This method may
	 * be a useful alternative to creating a new adder, but is only
	 * effective if there are no concurrent updates.  Because this
	 * method is intrinsically racy, it should only be used when it is
	 * known that no threads are concurrently updating.
	 */
	public void reset() {internalReset(0L);}

	/**
	 * Equivalent in effect to {@link #sum} followed by {@link
	 * #reset}. This method may apply for example during quiescent
	 * points between multithreaded computations.  If there are
	 * updates concurrent with this method, the returned value is
	 * <em>not</em> guaranteed to be the final value occurring before
	 * the reset.
	 *
	 * @return the sum
	 */
	public long sumThenReset() {
      long sum = base;
      Cell[] as = cells;
      base = 0L;
      if (as != null) {
    	  for (Cell a : as) {
              if (a != null) {
                  sum += a.value;
                  a.value = 0L;
              }
          }
      }
      return sum;
	}

	/**
	 * Returns the String representation of the {@link #sum}.
	 * @return the String representation of the {@link #sum}
	 */
	public String toString() {
		return Long.toString(sum());
	}

	/**
	 * Equivalent to {@link #sum}.
	 *
	 * @return the sum
	 */
	public long longValue() {
		return sum();
	}

	/**
	 * Returns the {@link #sum} as an {@code int} after a narrowing
	 * primitive conversion.
	 */
	public int intValue() {
		// The conversion keeps only the low 32 bits. For example, a sum of 4294967297 (2^32 + 1)
		// returns 1.
		return (int)sum();
	}

	/**
	 * Returns the {@link #sum} as a {@code float}
	 * after a widening primitive conversion.
	 */
	public float floatValue() {
		return sum();
	}

	/**
	 * Returns the {@link #sum} as a {@code double} after a widening
	 * primitive conversion.
	 */
	public double doubleValue() {
		return sum();
	}
}
