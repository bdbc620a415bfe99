package com.clarkparsia.stardog;

/**
 * <p>
 * Strategy for taking a Database offline.
 * </p>
 * 
 */
public interface DatabaseOfflineStrategy {
    /**
     * Take the database offline.
     * 
     * @param theDb database to take offline
     * @throws com.clarkparsia.stardog.StardogException
     */
    void offline(Database theDb) throws StardogException;
}
