package com.clarkparsia.stardog.security.impl;

import org.apache.shiro.cache.MemoryConstrainedCacheManager;

/**
 * <p>
 * The Shiro {@link org.apache.shiro.cache.CacheManager} of the security realm: one in-memory cache per name, whose
 * entries the garbage collector may drop when memory runs low. The realm keeps the authorization info of each
 * logged-in user there until the user logs out.
 * </p>
 * 
 */
public class DefaultCacheManager extends MemoryConstrainedCacheManager {
}
