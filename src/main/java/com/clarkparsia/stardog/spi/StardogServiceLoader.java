/*
 * Gathers implementations of a service type from two sources. The first is the JDK ServiceLoader
 * entries visible on the classpath. The second, once the Instrumentor is initialized, is the
 * classes it reports for that type, which are built through their no-argument constructors. A
 * single shared instance caches one ServiceLoader per service class, so repeat lookups reload it
 * instead of creating a new one. classesOf builds on instancesOf and returns implementation
 * classes rather than objects.
 */
package com.clarkparsia.stardog.spi;

import com.clarkparsia.common.base.Instrumentor;
import com.google.common.collect.Iterators;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StardogServiceLoader {
	private static final Logger log = LoggerFactory.getLogger(StardogServiceLoader.class);

	private static StardogServiceLoader INSTANCE = new StardogServiceLoader();

	/**
	 * Static cache keyed by service class; the first lookup for a class creates and stores its
	 * loader here.
	 */
	private static Map<Class<?>, ServiceLoader<?>> loaders = Maps.newLinkedHashMap();

	private StardogServiceLoader() {}

	public static StardogServiceLoader instance() {
		return INSTANCE;
	}

	@SuppressWarnings("unchecked")
	public <T> Collection<T> instancesOf(Class<T> svc) {
		ServiceLoader<T> loader = (ServiceLoader<T>) loaders.get(svc);

		if (loader == null) {
			loader = ServiceLoader.load(svc);
			loaders.put(svc, loader);
		}
		else {
			// Reloading clears the loader's provider cache, so each call instantiates providers
			// afresh.
			loader.reload();
		}

		// Draining the lazy iterator into an array instantiates every provider now; the ArrayList
		// copy is mutable so Instrumentor-built objects can be appended.
		Collection<T> instances = new ArrayList<T>(Arrays.asList(Iterators.toArray(loader.iterator(), svc)));
		
		if (Instrumentor.isInitialized()) {
			for (Class<?> c : Instrumentor.instancesOf(svc)) {
				try {
					// A class without a usable no-argument constructor is logged and skipped, and
					// the remaining classes are still built.
					instances.add((T)c.newInstance());
				}
				catch (InstantiationException e) {
					log.warn("Error trying to initialize module, no default constructor found for class: " + c);
				}
				catch (IllegalAccessException e) {
					log.warn("Error trying to initialize module, not able to access default constructor for class: " + c);
				}
			}
		}

		return instances;
	}


	public <T> Collection<Class<? extends T>> classesOf(final Class<T> clazz) {
		Collection<Class<? extends T>> classes = Sets.newHashSet();
		//TODO: can Instrumentor actually ensure that all classes are
		//the same class that clazz refers to, or could generics cause issues?
		if (Instrumentor.isInitialized()) {
			classes.addAll(Instrumentor.<T>instancesOf(clazz));
		}
		// instancesOf also instantiates the Instrumentor classes, so a class reported by both
		// sources is found twice; the set keeps it once.
		for (final T item : instancesOf(clazz)) {
			final Class<? extends T> c = (Class<? extends T>) item.getClass();
			classes.add(c);
		}
		return classes;
	}
}
