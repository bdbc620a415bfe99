package com.clarkparsia.stardog.metadata;

/**
 * <p>
 *     A marker interface for classes whose static {@link MetaProperty} fields are registered by {@link MetaProperties}.
 * </p>
 * 
 */
public interface MetaPropertyProvider {
}
