/*
 * Guice module that installs the protobuf and rotating-log modules. It registers LogListener as a
 * kernel event listener and adds the audit and access providers, as singletons, to the LogProvider
 * set binding. LogListener receives that set, which holds these two providers and any others bound
 * elsewhere to the same set.
 */
package com.clarkparsia.stardog.logging;

import com.clarkparsia.stardog.KernelEventListener;
import com.clarkparsia.stardog.StardogModule;
import com.clarkparsia.stardog.logging.impl.RotatingLogModule;
import com.clarkparsia.stardog.logging.protobuf.ProtobufLogModule;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

public final class LoggingModule extends AbstractModule implements StardogModule {
	@Override
	protected void configure() {
		install(new ProtobufLogModule());

		install(new RotatingLogModule());

		Multibinder.newSetBinder(binder(), KernelEventListener.class).addBinding().to(LogListener.class);
		Multibinder.newSetBinder(binder(), LogProvider.class).addBinding().to(AuditLog.AuditLogProvider.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), LogProvider.class).addBinding().to(AccessLog.AccessLogProvider.class).in(Singleton.class);
	}
}
