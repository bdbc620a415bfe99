package com.clarkparsia.stardog;

/**
 * <p>
 * Strategy for taking a Database online.
 * </p>
 * 
 */
public interface DatabaseOnlineStrategy {
    /**
     * Take the database online.
     * 
     * @param theDb database object to take online
     * @throws com.clarkparsia.stardog.StardogException
     */
    void online(Database theDb) throws StardogException;
}
