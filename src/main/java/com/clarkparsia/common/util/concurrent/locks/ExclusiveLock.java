package com.clarkparsia.common.util.concurrent.locks;

/**
 * A lock implementation which provides exclusive access of a shared resource.
 */
public interface ExclusiveLock extends Lock2 {
}
