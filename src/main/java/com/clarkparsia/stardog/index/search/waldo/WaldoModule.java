/*
 * Wires the search layer into Guice. The indexing, describe and index-factory interfaces are bound
 * to their concrete classes, and a generated SearchSupport factory builds those same
 * implementations. It also installs the transactional module, adds a property function, and takes
 * the search limits from the license.
 */
package com.clarkparsia.stardog.index.search.waldo;

import com.clarkparsia.stardog.StardogModule;
import com.clarkparsia.stardog.index.search.DescribeStrategy;
import com.clarkparsia.stardog.index.search.IndexingStrategy;
import com.clarkparsia.stardog.index.search.SearchIndexFactory;
import com.clarkparsia.stardog.index.search.SearchSupport;
import com.clarkparsia.stardog.index.search.tx.XaWaldoModule;
import com.clarkparsia.stardog.plan.PropertyFunction;
import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.Multibinder;

public final class WaldoModule extends AbstractModule implements StardogModule {

	@Override
	protected void configure() {
		bind(IndexingStrategy.class).to(ConcurrentIndexingStrategy.class);
		bind(DescribeStrategy.class).to(ObjectDescribeStrategy.class);
		bind(SearchIndexFactory.class).to(DocumentSearchIndexFactory.class);

		// The generated factory implements SearchSupport, and implement() chooses the concrete
		// class to create for each return type.
		install(new FactoryModuleBuilder()
					.implement(IndexingStrategy.class, ConcurrentIndexingStrategy.class)
					.implement(SearchIndexFactory.class, DocumentSearchIndexFactory.class)
					.build(SearchSupport.class));

		install(new XaWaldoModule());

		// A set binding, so other modules can add their own functions to the same set.
		Multibinder<PropertyFunction> binder = Multibinder.newSetBinder(binder(), PropertyFunction.class);
		binder.addBinding().to(WaldoPropertyFunction.class);

		// SearchLicenseLimit is a singleton, so the license is read only once per injector.
		bind(SearchLimit.class).to(SearchLicenseLimit.class);
	}
}
