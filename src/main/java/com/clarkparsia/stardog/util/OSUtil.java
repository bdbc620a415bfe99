package com.clarkparsia.stardog.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * <p>Information about the operating system process of the JVM.</p>
 */
public final class OSUtil {

	private OSUtil() {
	}

	/**
	 * Memory of the process as seen by the operating system.
	 */
	public static final class NativeMemory {
		/**
		 * The resident set size in bytes, 0 when unknown
		 */
		public final long mResidentMem;

		private NativeMemory(final long theResidentMem) {
			mResidentMem = theResidentMem;
		}
	}

	/**
	 * Reads the memory use of this process from /proc/self/status; where that file does not exist (not Linux) the
	 * values are 0.
	 */
	public static NativeMemory getNativeMemory() {
		long aResident = 0;
		final File aStatus = new File("/proc/self/status");

		if (aStatus.exists()) {
			try {
				final BufferedReader aReader = new BufferedReader(new FileReader(aStatus));
				try {
					String aLine;
					while ((aLine = aReader.readLine()) != null) {
						// e.g. "VmRSS:	  123456 kB"
						if (aLine.startsWith("VmRSS:")) {
							aResident = Long.parseLong(aLine.substring(6).replace("kB", "").trim()) * 1024;
							break;
						}
					}
				}
				finally {
					aReader.close();
				}
			}
			catch (IOException e) {
				// unknown
			}
			catch (NumberFormatException e) {
				// unknown
			}
		}

		return new NativeMemory(aResident);
	}
}
