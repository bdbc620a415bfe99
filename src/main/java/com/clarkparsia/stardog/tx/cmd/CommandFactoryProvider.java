/*
 * Indexes the injected factories by their type byte so callers can fetch the factory for a command
 * type.
 */
package com.clarkparsia.stardog.tx.cmd;

import com.google.common.collect.Maps;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Map;
import java.util.Set;

/**
 * Looks up the command factories by their command type.
 */
@Singleton
public final class CommandFactoryProvider {

	private Map<Byte, CommandFactory<?>> factories = Maps.newHashMap();
	
	@Inject
	CommandFactoryProvider(Set<CommandFactory> theFactories) {
		// If two factories report the same type, the one iterated later replaces the earlier.
		for (CommandFactory<?> aFactory : theFactories) {
			factories.put(aFactory.getType(), aFactory);
		}
	}
	
	@SuppressWarnings("unchecked")
	public <T> CommandFactory<T> getFactory(byte theType) {
		// Returns null for an unregistered type, and the cast is unchecked, so a wrong T fails
		// only where the factory is used.
		return (CommandFactory<T>) factories.get(theType);
	}
}
