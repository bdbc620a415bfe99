package com.clarkparsia.common.base;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A Java agent which gives access to the classes loaded in the JVM. When the program is started with
 * <code>-javaagent</code> naming a jar whose manifest has this class as its <code>Premain-Class</code>, the
 * instrumentation is kept and {@link #instancesOf(Class)} can find implementations of a type among the
 * loaded classes.
 */
public final class Instrumentor {

	private static volatile Instrumentation mInstrumentation;

	private Instrumentor() {
	}

	/**
	 * Entry point of the agent, called by the JVM before <code>main</code>.
	 *
	 * @param theArgs the agent arguments, unused
	 * @param theInstrumentation the instrumentation of the JVM
	 */
	public static void premain(final String theArgs, final Instrumentation theInstrumentation) {
		mInstrumentation = theInstrumentation;
	}

	/**
	 * Returns whether the agent was started, i.e. whether {@link #instancesOf(Class)} can be used.
	 *
	 * @return true if the instrumentation is available
	 */
	public static boolean isInitialized() {
		return mInstrumentation != null;
	}

	/**
	 * Returns the loaded concrete classes which are subtypes of the given type, the type itself included
	 * when it is concrete. Interfaces and abstract classes are left out so that every result can be
	 * instantiated.
	 *
	 * @param theType the type
	 * @return the classes
	 * @throws IllegalStateException if the agent was not started
	 */
	@SuppressWarnings("unchecked")
	public static <T> Collection<Class<? extends T>> instancesOf(final Class<T> theType) {
		if (!isInitialized()) {
			throw new IllegalStateException("The instrumentation agent was not started");
		}

		final Collection<Class<? extends T>> aClasses = new ArrayList<Class<? extends T>>();

		for (Class<?> aClass : mInstrumentation.getAllLoadedClasses()) {
			if (theType.isAssignableFrom(aClass)
			    && !aClass.isInterface()
			    && !Modifier.isAbstract(aClass.getModifiers())) {
				aClasses.add((Class<? extends T>) aClass);
			}
		}

		return aClasses;
	}
}
