/*
 * Registers the Guice bindings for database lifecycle objects: assisted-inject factories for
 * online strategies, offline strategies and databases, plus the transaction recovery service. Each
 * factory builds its implementation by combining injected dependencies with the arguments passed
 * to the factory method, so callers get fully wired objects without calling constructors.
 */
package com.clarkparsia.stardog.db;

import com.clarkparsia.stardog.Database;
import com.clarkparsia.stardog.DatabaseFactory;
import com.clarkparsia.stardog.DatabaseOfflineStrategy;
import com.clarkparsia.stardog.DatabaseOfflineStrategyFactory;
import com.clarkparsia.stardog.DatabaseOnlineStrategy;
import com.clarkparsia.stardog.DatabaseOnlineStrategyFactory;
import com.clarkparsia.stardog.StardogModule;
import com.clarkparsia.stardog.TxRecovery;
import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.name.Names;

public final class DatabaseModule extends AbstractModule implements StardogModule {

    @Override
    protected void configure() {
        // Both online strategies implement the same interface, so they are told apart by name;
        // under Guice's assisted-inject rules, each method of DatabaseOnlineStrategyFactory must
        // carry the matching "no_wait" or "wait" name annotation to choose which implementation it
        // builds.
        install(new FactoryModuleBuilder().implement(DatabaseOnlineStrategy.class,
                                                  Names.named("no_wait"),
                                                  NoWaitDatabaseOnlineStrategy.class).
                                                  implement(DatabaseOnlineStrategy.class,
                                                  Names.named("wait"),
                                                  WaitDatabaseOnlineStrategy.class)
                                                  .build(DatabaseOnlineStrategyFactory.class));

        install(new FactoryModuleBuilder().implement(DatabaseOfflineStrategy.class, DatabaseOfflineStrategyImpl.class)
                                                  .build(DatabaseOfflineStrategyFactory.class));

        // Plain unscoped binding: every injection point asking for TxRecovery gets a
        // TxRecoveryImpl built by its injected constructor.
        bind(TxRecovery.class).to(TxRecoveryImpl.class);

        // DatabaseImpl's assisted constructor parameters are filled from the arguments of the
        // DatabaseFactory method, and the rest come from the injector.
        install(new FactoryModuleBuilder().implement(Database.class, DatabaseImpl.class)
                                                  .build(DatabaseFactory.class));
    }
}
