/*
 * Implements IndexQuery by forwarding each call unchanged to a wrapped query, so a subclass can
 * override only the calls it needs to alter. Every method reaches the delegate through getQuery()
 * rather than the field, so overriding getQuery() redirects all of them. The builder-style methods
 * return whatever the delegate returns, not this wrapper. Calls chained after limit, offset or
 * parameter therefore go straight to the delegate and skip any subclass overrides.
 */
package com.clarkparsia.stardog.query;

import com.clarkparsia.openrdf.query.BooleanQueryResult;
import com.clarkparsia.stardog.StardogException;

import java.net.URI;
import java.util.Date;
import java.util.GregorianCalendar;

import org.openrdf.model.Value;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.TupleQueryResult;

/**
 * An IndexQuery implementation which delegates to another IndexQuery.
 *
 * 
 */
public class DelegatingIndexQuery implements IndexQuery {
	private final IndexQuery query;

	/**
	 * Create a DelegatingIndexQuery with the provided query
	 * @param qry the query to delegate to
	 */
	protected DelegatingIndexQuery(final IndexQuery qry) {
		// No null check is made here, so a null delegate fails with a NullPointerException only on
		// the first forwarded call.
		query = qry;
	}

	/**
	 * Return the delegate query
	 * @return the query to delegate to
	 */
	protected IndexQuery getQuery() {
		return query;
	}

	/** {@inheritDoc} */
	@Override
	public BooleanQueryResult executeAsk() throws StardogException {
		return getQuery().executeAsk();
	}

	/** {@inheritDoc} */
	@Override
	public GraphQueryResult executeGraph() throws StardogException {
		return getQuery().executeGraph();
	}

	/** {@inheritDoc} */
	@Override
	public TupleQueryResult executeSelect() throws StardogException {
		return getQuery().executeSelect();
	}

	/** {@inheritDoc} */
	@Override
	public String explain() throws StardogException {
		return getQuery().explain();
	}

	/** {@inheritDoc} */
	@Override
	public boolean isAsk() {
		return getQuery().isAsk();
	}

	/** {@inheritDoc} */
	@Override
	public boolean isGraph() {
		return getQuery().isGraph();
	}

	/** {@inheritDoc} */
	@Override
	public boolean isSelect() {
		return getQuery().isSelect();
	}

	/** {@inheritDoc} */
	@Override
	public IndexQuery limit(final long l) {
		// The limit is passed on as given, including IndexQuery.NO_LIMIT (-1), and no range check
		// happens at this level.
		return getQuery().limit(l);
	}

	/** {@inheritDoc} */
	@Override
	public IndexQuery offset(final long l) {
		return getQuery().offset(l);
	}

	/** {@inheritDoc} */
	@Override
	public IndexQuery parameter(final String s, final Object o) {
		// Overloads are chosen at compile time from the argument's static type, so this one
		// receives values declared as Object. A String, boxed number or Date held in an Object
		// variable lands here, not in its typed overload.
		return getQuery().parameter(s, o);
	}

	/** {@inheritDoc} */
	@Override
	public IndexQuery parameter(final String s, final URI uri) {
		// This URI is java.net.URI. An RDF URI from the openrdf model is a Value and is routed to
		// parameter(String, Value) instead.
		return getQuery().parameter(s, uri);
	}

	/** {@inheritDoc} */
	@Override
	public IndexQuery parameter(final String s, final boolean b) {
		return getQuery().parameter(s, b);
	}

	/** {@inheritDoc} */
	@Override
	public IndexQuery parameter(final String s, final byte b) {
		return getQuery().parameter(s, b);
	}

	/** {@inheritDoc} */
	@Override
	public IndexQuery parameter(final String s, final Date date) {
		return getQuery().parameter(s, date);
	}

	/** {@inheritDoc} */
	@Override
	public IndexQuery parameter(final String s, final double v) {
		return getQuery().parameter(s, v);
	}

	/** {@inheritDoc} */
	@Override
	public IndexQuery parameter(final String s, final float v) {
		return getQuery().parameter(s, v);
	}

	/** {@inheritDoc} */
	@Override
	public IndexQuery parameter(final String s, final GregorianCalendar gregorianCalendar) {
		return getQuery().parameter(s, gregorianCalendar);
	}

	/** {@inheritDoc} */
	@Override
	public IndexQuery parameter(final String s, final int i) {
		return getQuery().parameter(s, i);
	}

	/** {@inheritDoc} */
	@Override
	public IndexQuery parameter(final String s, final long l) {
		return getQuery().parameter(s, l);
	}

	/** {@inheritDoc} */
	@Override
	public IndexQuery parameter(final String s, final short i) {
		return getQuery().parameter(s, i);
	}

	/** {@inheritDoc} */
	@Override
	public IndexQuery parameter(final String s, final String s2) {
		return getQuery().parameter(s, s2);
	}

	/** {@inheritDoc} */
	@Override
	public IndexQuery parameter(final String s, final Value value) {
		return getQuery().parameter(s, value);
	}
}
