package com.clarkparsia.common.base;

/**
 * Utility methods for the memory of the JVM.
 */
public final class Memory {

	private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB", "PB" };

	private Memory() {
	}

	/**
	 * Returns the maximum amount of memory the JVM will try to use, in bytes.
	 *
	 * @return the maximum memory
	 */
	public static long max() {
		return Runtime.getRuntime().maxMemory();
	}

	/**
	 * Returns the amount of heap memory currently in use, in bytes.
	 *
	 * @return the used memory
	 */
	public static long used() {
		final Runtime aRuntime = Runtime.getRuntime();

		return aRuntime.totalMemory() - aRuntime.freeMemory();
	}

	/**
	 * Returns a readable summary of the heap, e.g. "used 1.2 GB of 4.0 GB".
	 *
	 * @return the summary
	 */
	public static String heapUsage() {
		return "used " + readable(used()) + " of " + readable(max());
	}

	/**
	 * Asks the JVM to collect garbage. The collection is run a few times, pausing briefly, so that
	 * objects freed by finalizers are collected too and {@link #used()} afterwards is close to the live
	 * size.
	 */
	public static void gc() {
		for (int i = 0; i < 3; i++) {
			System.gc();

			try {
				Thread.sleep(10);
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/**
	 * Formats a number of bytes with binary units and one decimal, e.g. 1536 gives "1.5 KB". Values below
	 * 1024 are given in bytes, e.g. "512 B".
	 *
	 * @param theBytes the number of bytes
	 * @return the readable form
	 */
	public static String readable(final long theBytes) {
		if (Math.abs(theBytes) < 1024) {
			return theBytes + " " + UNITS[0];
		}

		double aValue = theBytes;
		int aUnit = 0;

		while (Math.abs(aValue) >= 1024 && aUnit < UNITS.length - 1) {
			aValue /= 1024;
			aUnit++;
		}

		return String.format("%.1f %s", aValue, UNITS[aUnit]);
	}
}
