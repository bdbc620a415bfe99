package com.clarkparsia.stardog.snarl.admin.server;

import com.clarkparsia.stardog.snarl.admin.shared.AdminPacketTransformer;
import com.clarkparsia.stardog.snarl.server.ServerFunction;
import com.clarkparsia.stardog.snarl.shared.PacketTransformer;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

/**
 * <p>
 * Module implementation for the Admin server. This module provides bindings for the packet transformer and packet
 * handler needed for the Admin operations
 * </p>
 */
public final class SNARLAdminServerModule extends AbstractModule {

	@Override
	protected void configure() {

		Multibinder<PacketTransformer> transformers = Multibinder.newSetBinder(binder(), PacketTransformer.class);
		transformers.addBinding().to(AdminPacketTransformer.class);

		Multibinder<ServerFunction> handlers = Multibinder.newSetBinder(binder(), ServerFunction.class);
		handlers.addBinding().to(AdminServerFunction.class);
	}
}
