package com.clarkparsia.common.base;

/**
 * Precondition checks which throw an exception of the caller's choice.
 */
public final class Preconditions2 {

	private Preconditions2() {
	}

	/**
	 * Throws an exception of the given type when the condition is false. The exception is created through
	 * its constructor taking a message, with the message formatted by {@link String#format(String, Object...)}.
	 *
	 * @param theCondition the condition which must hold
	 * @param theException the type of the exception to throw
	 * @param theMessage the message of the exception
	 * @param theArgs the arguments of the message
	 * @throws E if the condition is false
	 * @throws IllegalArgumentException if the exception type has no public constructor taking a String
	 */
	public static <E extends Exception> void check(final boolean theCondition, final Class<E> theException,
	                                               final String theMessage, final Object... theArgs) throws E {
		if (theCondition) {
			return;
		}

		final String aMessage = theArgs == null || theArgs.length == 0 ? theMessage : String.format(theMessage, theArgs);

		final E aException;
		try {
			aException = theException.getConstructor(String.class).newInstance(aMessage);
		}
		catch (Exception e) {
			throw new IllegalArgumentException("Cannot create an exception of type " + theException.getName(), e);
		}

		throw aException;
	}
}
