/*
 * Empty Guice module; configure binds nothing for the client side.
 */
package com.clarkparsia.stardog.snarl.icv.client;

import com.google.inject.AbstractModule;

public final class ICVSNARLClientModule extends AbstractModule {
	/**  {@inheritDoc} */
	@Override
	protected void configure() {
	}
}
