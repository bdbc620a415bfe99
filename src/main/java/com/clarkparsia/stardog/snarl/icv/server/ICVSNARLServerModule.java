/*
 * Adds the ICV server function and the ICV packet transformer to Guice multibinder sets, so they
 * sit alongside other ServerFunction and PacketTransformer bindings instead of replacing them.
 */
package com.clarkparsia.stardog.snarl.icv.server;

import com.clarkparsia.stardog.snarl.server.ServerFunction;
import com.clarkparsia.stardog.snarl.shared.PacketTransformer;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

public final class ICVSNARLServerModule extends AbstractModule {

	@Override
	protected void configure() {
		Multibinder.newSetBinder(binder(), ServerFunction.class).addBinding().to(ICVServerFunction.class);
		Multibinder.newSetBinder(binder(), PacketTransformer.class).addBinding().to(ICVPacketTransformer.class);
	}
}
