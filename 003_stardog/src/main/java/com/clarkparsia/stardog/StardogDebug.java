package com.clarkparsia.stardog;

/**
 * Makes Stardog._create and Stardog.shutdown callable from outside the Stardog class.
 */
public class StardogDebug {
	 public static <T> T create(Class<T> theClass) {
		 return (T) Stardog._create(theClass);
	 }
	 
	 public static void shutdown() throws StardogException {
		 Stardog.shutdown();
	 }
}
