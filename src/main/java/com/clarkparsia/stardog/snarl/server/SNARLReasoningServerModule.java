/*
 * Adds the explain and consistency server functions and the reasoning packet transformer to Guice
 * multibound sets, so they join any other bindings of those sets.
 */
package com.clarkparsia.stardog.snarl.server;

import com.clarkparsia.stardog.StardogModule;
import com.clarkparsia.stardog.snarl.shared.PacketTransformer;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

public final class SNARLReasoningServerModule extends AbstractModule implements StardogModule {
	@Override
	protected void configure() {
		Multibinder<ServerFunction> aFunctions = Multibinder.newSetBinder(binder(), ServerFunction.class);
		aFunctions.addBinding().to(ExplainInferenceServerFunction.class);

		// A second newSetBinder call for the same type contributes to the same set rather than
		// creating a new one.
		Multibinder<ServerFunction> bFunctions = Multibinder.newSetBinder(binder(), ServerFunction.class);
		bFunctions.addBinding().to(IsConsistentServerFunction.class);

		Multibinder<PacketTransformer> transformers = Multibinder.newSetBinder(binder(), PacketTransformer.class);
		transformers.addBinding().to(ReasoningPacketTransformer.class);
	}
}
