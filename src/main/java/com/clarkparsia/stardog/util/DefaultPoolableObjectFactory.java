package com.clarkparsia.stardog.util;

import com.clarkparsia.common.pool.Poolable;

import org.apache.commons.pool.BasePoolableObjectFactory;

/**
 * <p>A commons-pool object factory making objects of a class through its no-argument constructor.  Objects which are
 * {@link Poolable} are activated when taken from the pool and deactivated when returned to it.</p>
 *
 * @param <T> the type of the pooled objects
 */
public class DefaultPoolableObjectFactory<T> extends BasePoolableObjectFactory<T> {

	private final Class<? extends T> mClass;

	/**
	 * @param theClass the class of the objects made by {@link #makeObject()}; may be {@code null} if a subclass makes
	 *                 its objects itself
	 */
	public DefaultPoolableObjectFactory(final Class<? extends T> theClass) {
		mClass = theClass;
	}

	@Override
	public T makeObject() throws Exception {
		return mClass.newInstance();
	}

	@Override
	public void activateObject(final T theObject) throws Exception {
		if (theObject instanceof Poolable) {
			((Poolable<?>) theObject).activate();
		}
	}

	@Override
	public void passivateObject(final T theObject) throws Exception {
		if (theObject instanceof Poolable) {
			((Poolable<?>) theObject).deactivate();
		}
	}
}
