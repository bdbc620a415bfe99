package com.clarkparsia.stardog.rdf.impl;

import com.clarkparsia.stardog.index.MappingDictionary;

import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;

/**
 * <p>Implementation of a {@link Statement} which resolves the resources backing this statement lazily against a {@link MappingDictionary}.</p>
 *
 * @see MappingDictionary
 */
public final class LazyStatement implements Statement {
	/**
	 * The dictionary used to resolve resources
	 */
	private final MappingDictionary dictionary;
	/**
	 * The mapped id for the subject
	 */
	private final long subject;
	/**
	 * The mapped id for the predicate
	 */
	private final long predicate;
	/**
	 * The mapped id for the object
	 */
	private final long object;
	/**
	 * The mapped id for context, or -1 as a marker value that no context is attached to this statement.
	 */
	private final long context;

	/**
	 * Create a new statement, without a context.
	 *
	 * @param dict the dictionary used to resolve resources
	 * @param s the subject of the statement
	 * @param p the predicate of the statement
	 * @param o the object of the statement
	 */
	public LazyStatement(final MappingDictionary dict, final long s, final long p, final long o) {
		this.dictionary = dict;
		this.subject = s;
		this.predicate = p;
		this.object = o;
		// -1 marks "no context"; getContext then returns null instead of resolving it.
		this.context = -1;
	}

	/**
	 * Create a new statement.
	 *
	 * @param dict the dictionary used to resolve resources
	 * @param s the subject of the statement
	 * @param p the predicate of the statement
	 * @param o the object of the statement
	 * @param c the context of the statement
	 */
	public LazyStatement(final MappingDictionary dict, final long s, final long p, final long o, final long c) {
		this.dictionary = dict;
		this.subject = s;
		this.predicate = p;
		this.object = o;
		this.context = c;
	}

	/**
	 * Resolve the mapped id to a value in the dictionary
	 *
	 * @param theId the id to resolve
	 * @return the resolved value
	 */
	private Value resolve(long theId) {
		// Nothing is cached, so every getter call goes to the dictionary again.
		return dictionary.getValue(theId);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Resource getContext() {
		if (context == -1) {
			return null;
		}

		return (Resource)resolve(context);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Value getObject() {
		return resolve(object);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public URI getPredicate() {
		return (URI)resolve(predicate);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Resource getSubject() {
		return (Resource)resolve(subject);
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o instanceof Statement) {
			Statement other = (Statement) o;
			// Compares resolved values, so it works against any Statement implementation. Context
			// is not part of equality.
			return getSubject().equals(other.getSubject())
				&& getPredicate().equals(other.getPredicate())
				&& getObject().equals(other.getObject());
		}
		else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Built from the resolved values, matching equals and other Statement implementations.
		return 961 * getSubject().hashCode() + 31 * getPredicate().hashCode() + getObject().hashCode();
	}

	@Override
	public String toString() {
		return getSubject() + " " + getPredicate() + " " + getObject();
	}
}
