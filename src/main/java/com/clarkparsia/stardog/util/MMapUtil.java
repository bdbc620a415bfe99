package com.clarkparsia.stardog.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Utility methods for memory mapped buffers.</p>
 */
public final class MMapUtil {

	private static final Logger LOGGER = LoggerFactory.getLogger(MMapUtil.class);

	private MMapUtil() {
	}

	/**
	 * Releases the mapping of the buffer now instead of when the buffer is garbage collected.  The buffer must not be
	 * used afterwards.  Where the JVM offers no way to do it, the mapping is left to the garbage collector.
	 */
	public static void unmap(final MappedByteBuffer theBuffer) {
		if (theBuffer == null) {
			return;
		}

		try {
			// Java 9 and later
			final Class<?> aUnsafeClass = Class.forName("sun.misc.Unsafe");
			final Method aInvokeCleaner = aUnsafeClass.getMethod("invokeCleaner", ByteBuffer.class);
			final Field aField = aUnsafeClass.getDeclaredField("theUnsafe");
			aField.setAccessible(true);

			aInvokeCleaner.invoke(aField.get(null), theBuffer);
		}
		catch (NoSuchMethodException e) {
			// Java 8: the cleaner of the direct buffer
			try {
				final Method aCleanerMethod = theBuffer.getClass().getMethod("cleaner");
				aCleanerMethod.setAccessible(true);

				final Object aCleaner = aCleanerMethod.invoke(theBuffer);
				if (aCleaner != null) {
					aCleaner.getClass().getMethod("clean").invoke(aCleaner);
				}
			}
			catch (Exception e2) {
				LOGGER.debug("Cannot unmap buffer", e2);
			}
		}
		catch (Exception e) {
			LOGGER.debug("Cannot unmap buffer", e);
		}
	}
}
