package com.clarkparsia.license;

final class Utils {

	private Utils() {
		throw new AssertionError();
	}

	static ClassLoader classLoaderToUse(Class<?> theClass) {
		// Prefers the thread context loader. It falls back to the class's own loader when the
		// context loader is null or cannot be read.
		ClassLoader aClassLoader = null;
		try {
			aClassLoader = Thread.currentThread().getContextClassLoader();
		}
		catch (Throwable t) {
			// Cannot access thread context ClassLoader - falling back to the given class's loader below
		}
		if (aClassLoader == null) {
			// No thread context class loader -> use class loader of the given class.
			aClassLoader = theClass.getClassLoader();
		}

		return aClassLoader;
	}
}
