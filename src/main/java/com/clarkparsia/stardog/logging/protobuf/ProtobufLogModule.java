/*
 * Adds the binary and text protobuf log writer factories, each as a singleton, to the Guice
 * multibound set of LogWriterFactory. Their keys are "binary" and "text".
 */
package com.clarkparsia.stardog.logging.protobuf;

import com.clarkparsia.stardog.logging.LogWriterFactory;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

public final class ProtobufLogModule extends AbstractModule {

    @Override
    protected void configure() {
        Multibinder.newSetBinder(binder(), LogWriterFactory.class).addBinding()
                .to(ProtobufBinaryLogWriterFactory.class).in(Singleton.class);

        Multibinder.newSetBinder(binder(), LogWriterFactory.class).addBinding()
                .to(ProtobufTextLogWriterFactory.class).in(Singleton.class);
    }
}
