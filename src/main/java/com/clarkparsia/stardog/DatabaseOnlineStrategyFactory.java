package com.clarkparsia.stardog;

import com.google.inject.name.Named;

/**
 * <p>
 * Responsible for creating and managing DatabaseOnlineStrategy#s which are responsible for bringing a Stardog
 * Database online.
 * </p>
 * 
 */
public interface DatabaseOnlineStrategyFactory {
    @Named("wait")
    DatabaseOnlineStrategy createWaitStrategy();

    @Named("no_wait")
    DatabaseOnlineStrategy createNoWaitStrategy();
}
