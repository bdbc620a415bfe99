package com.clarkparsia.stardog;

/**
 * Makes Stardog.getInjected and Stardog.shutdownExecutor callable from outside the Stardog package.
 */
public class StardogDebug {
	 public static <T> T create(Class<T> theClass) {
		 return Stardog.getInjected(theClass);
	 }
	 
	 public static void shutdown() throws StardogException {
		 Stardog.shutdownExecutor();
	 }
}
