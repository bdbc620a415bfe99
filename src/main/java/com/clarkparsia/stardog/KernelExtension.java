/*
 * Hook that is passed kernel events and may throw StardogException while handling one.
 */
package com.clarkparsia.stardog;

public interface KernelExtension {

    public <T> void handleEvent(KernelEvent<T> event) throws StardogException;
}
