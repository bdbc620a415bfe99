/*
 * Guice module that wires the index layer. It binds a single IndexIO instance and registers
 * IndexOptions as a metadata property provider. It also binds the license-based index limit,
 * installs the disk and memory index modules, and builds a bulk loader factory.
 */
package com.clarkparsia.stardog.index;

import com.clarkparsia.stardog.StardogModule;
import com.clarkparsia.stardog.index.disk.store.DiskIndexModule;
import com.clarkparsia.stardog.index.io.IndexIO;
import com.clarkparsia.stardog.index.memory.MemoryIndexModule;
import com.clarkparsia.stardog.metadata.MetaPropertyProvider;
import com.clarkparsia.stardog.spi.annotations.Disk;
import com.clarkparsia.stardog.spi.annotations.Memory;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.Multibinder;

public final class IndexModule extends AbstractModule implements StardogModule {
    @Override
    protected void configure() {
        bind(IndexIO.class).in(Singleton.class);

        Multibinder.newSetBinder(binder(), MetaPropertyProvider.class).addBinding().to(IndexOptions.class);

        bind(IndexLimit.class).to(IndexLicenseLimit.class);

        install(new DiskIndexModule());
        install(new MemoryIndexModule());
        // FactoryModuleBuilder generates the IndexBulkLoaderFactory implementation. It creates the
        // disk module's loader class for the @Disk method and the memory module's for the @Memory
        // method, with the Metadata argument supplied as an assisted parameter.
        install(new FactoryModuleBuilder()
                        .implement(IndexBulkLoader.class, Disk.class, DiskIndexModule.getLoaderClass())
                        .implement(IndexBulkLoader.class, Memory.class, MemoryIndexModule.getLoaderClass())
                .build(IndexBulkLoaderFactory.class));
    }
}
