package com.clarkparsia.stardog;

/**
 * The kernel of the program's injector for the tests of the security package, which cannot reach the
 * package-private {@link Stardog#getInjected(Class)}.
 */
public final class SecurityTestKernel {
	private SecurityTestKernel() {
	}

	/**
	 * The kernel, with the given user logged in on this thread.
	 */
	public static StardogKernel login(String theUser, String thePassword) throws StardogException {
		StardogKernel aKernel = Stardog.getInjected(StardogKernel.class);
		aKernel.login("127.0.0.1", theUser, thePassword.toCharArray());
		return aKernel;
	}
}
