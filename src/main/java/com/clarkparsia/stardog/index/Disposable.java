package com.clarkparsia.stardog.index;

/**
 * <p>
 * Interface to guarantee the availability of a dispose method for a given resource
 * </p>
 * 
 * 
 */
public interface Disposable {

    /**
     * Disposes an instance of this type of resource
     */
    void dispose();
}
