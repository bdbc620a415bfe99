package com.clarkparsia.stardog;

/**
 * <p>
 * Responsible for creating DatabaseOfflineStrategy#s.
 * </p>
 * 
 */
public interface DatabaseOfflineStrategyFactory {
    /**
     * The wait strategy is bounded by timeout. DatabaseOptions.DEFAULT_OFFLINE_TIMEOUT is given in
     * milliseconds, so 3 minutes is 180000.
     */
    DatabaseOfflineStrategy createWaitStrategy(int timeout);

    DatabaseOfflineStrategy createNoWaitStrategy();
}
