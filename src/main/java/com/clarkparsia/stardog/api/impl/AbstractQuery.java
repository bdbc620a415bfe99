/*
 * Holds a SPARQL query's text, base URI and parse result, together with caller-set variable
 * bindings, a limit and an offset, and rebuilds a query model from them on demand. One constructor
 * parses the text itself and the other accepts an already parsed query; both record the projected
 * variable names once. Each parameter overload turns a Java value into an RDF value and stores it
 * in the shared bindings map. getQuery clones the parsed expression, writes the bindings into it
 * through applyBindings, wraps it in the matching query kind and applies limit, offset and
 * dataset, and toString renders that result.
 */
package com.clarkparsia.stardog.api.impl;

import com.clarkparsia.common.base.Dates;
import com.clarkparsia.openrdf.query.SesameQueryUtils;
import com.clarkparsia.openrdf.query.sparql.SPARQLQueryRenderer;
import com.clarkparsia.stardog.api.Query;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;

import java.net.URI;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.vocabulary.XMLSchema;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.algebra.Extension;
import org.openrdf.query.algebra.ExtensionElem;
import org.openrdf.query.algebra.TupleExpr;
import org.openrdf.query.algebra.ValueConstant;
import org.openrdf.query.algebra.Var;
import org.openrdf.query.algebra.helpers.QueryModelVisitorBase;
import org.openrdf.query.parser.ParsedBooleanQuery;
import org.openrdf.query.parser.ParsedGraphQuery;
import org.openrdf.query.parser.ParsedQuery;
import org.openrdf.query.parser.ParsedTupleQuery;
import org.openrdf.query.parser.sparql.SPARQLParser;

public abstract class AbstractQuery implements Query {

	/**
	 * Shared by every typed parameter overload to build its literal.
	 */
	private static final ValueFactory valueFactory = StardogValueFactory.instance();

	private final String queryText;
	private final String baseUri;
	private final Collection<String> projection;
	/**
	 * Maps a variable name to its value, so binding the same name again replaces the earlier
	 * value.
	 */
	private final Map<String, Value> bindings = Maps.newHashMap();
	/**
	 * -1 means not set, and getQuery applies offset and limit only when they differ from -1.
	 */
	private long offset = -1;
	private long limit = -1;
	private final ParsedQuery parsedQuery;

	protected AbstractQuery(final String theQueryText, final String theBaseURI) throws MalformedQueryException {
		// A malformed text throws MalformedQueryException here, before any state is stored.
		this(theQueryText, theBaseURI, new SPARQLParser().parseQuery(theQueryText, theBaseURI));
	}
	
	protected AbstractQuery(final String theQueryText, final String theBaseURI, final ParsedQuery theParsedQuery) {
		Preconditions.checkNotNull(theParsedQuery, "The parsed query cannot be null");
		queryText = theQueryText;
		baseUri = theBaseURI;
		// Computed once from the original expression, so later bindings never change which names
		// count as projected.
		projection = SesameQueryUtils.getProjection(theParsedQuery.getTupleExpr());
		this.parsedQuery = theParsedQuery;
	}

	protected Collection<String> getProjection() {
		return projection;
	}

	protected long getOffset() {
		return offset;
	}

	protected long getLimit() {
		return limit;
	}

	protected String getQueryString() {
		return queryText;
	}

	protected String getBaseURI() {
		return baseUri;
	}

	protected Map<String, Value> getBindings() {
		return bindings;
	}

	protected ParsedQuery getQuery() {
		try {
			// The clone is needed because applyBindings sets values on Var nodes in place; without
			// it, bindings would pile up in the stored parse and a removed binding would stay.
			TupleExpr expr = applyBindings(parsedQuery.getTupleExpr().clone(), getProjection(), getBindings());

			ParsedQuery aQuery = null;

			// The kind comes from the original parse result; anything that is neither ASK nor
			// SELECT becomes a graph query.
			if (isAsk()) {
				aQuery = new ParsedBooleanQuery(expr);
			}
			else if (isSelect()) {
				aQuery = new ParsedTupleQuery(expr);
			}
			else {
				aQuery = new ParsedGraphQuery(expr);
			}

			if (getLimit() != -1) {
				// saturatedCast clamps to int range, so a limit of 5,000,000,000 becomes
				// 2,147,483,647.
				SesameQueryUtils.setLimit(aQuery, Ints.saturatedCast(getLimit()));
			}

			if (getOffset() != -1) {
				SesameQueryUtils.setOffset(aQuery, Ints.saturatedCast(getOffset()));
			}
			
			aQuery.setDataset(parsedQuery.getDataset());

			return aQuery;
		}
		catch (Exception e) {
			// On any failure the stored parse is returned, which has none of the bindings, limit
			// or offset.
			return parsedQuery;
		}
	}

	/**
	 * Sets the bound value on every Var whose name has a binding. For each bound name that is also
	 * projected, it adds one ExtensionElem that assigns the constant to that name. With bindings
	 * {x: 5} and projection {x, y}, every ?x gets 5 and one element x := 5 is added. Elements join
	 * the last Extension visited, or wrap the whole expression in a new Extension if there is
	 * none.
	 */
	protected static TupleExpr applyBindings(final TupleExpr expr, final Collection<String> projection, final Map<String, Value> bindings) {
		try {
			if (bindings.isEmpty()) {
				return expr;
			}

			final List<ExtensionElem> extensionElements = Lists.newArrayList();
			final HashSet<String> projectionApplied = Sets.newHashSet();
			final AtomicReference<Extension> lastExtension = new AtomicReference<Extension>(null);
			
			expr.visit(new QueryModelVisitorBase<Exception>() {
				@Override
				public void meet(Extension node) throws Exception {
					super.meet(node);
					
					// This is set after the children are visited, so for nested Extensions the
					// outer one finishes later and is the one kept.
					lastExtension.set(node);
				}

				@Override
				public void meet(Var node) throws Exception {
					super.meet(node);

					for(String cname : bindings.keySet()) {
						Value val = bindings.get(cname);

						if(cname.equals(node.getName())) {
							node.setValue(val);

							// A variable can occur in many Var nodes, and this set keeps the
							// projection element to one per name.
							if (projection.contains(cname) && !projectionApplied.contains(cname)) {
								extensionElements.add(new ExtensionElem(new ValueConstant(val), cname));
								projectionApplied.add(cname);
							}
						}
					}
				}
			});				

			if (extensionElements.isEmpty()) {
				return expr;
			}
			else {
				if (lastExtension.get() != null) {
					lastExtension.get().getElements().addAll(extensionElements);

					return expr;
				}
				else {
					return new Extension(expr, extensionElements);
				}
			}
		}
		catch(Exception e) {
			// getQuery catches this and falls back to the unbound parse.
			throw new RuntimeException(e);
		}
	}

	public boolean isAsk() {
		return parsedQuery instanceof ParsedBooleanQuery;
	}

	public boolean isGraph() {
		return parsedQuery instanceof ParsedGraphQuery;
	}

	public boolean isSelect() {
		return parsedQuery instanceof ParsedTupleQuery;
	}

	@Override
	public String toString() {
		try {
			// If rendering fails, the raw text is returned, without bindings, limit or offset.
			return new SPARQLQueryRenderer().render(getQuery());
		}
		catch(Exception e) {
			return queryText;
		}
	}
	
	/**
	 * Dispatches on the runtime type to the typed overloads, so an Integer is bound as an int
	 * literal, and any Date subclass takes the Date branch.
	 */
	public Query parameter(final String name, final Object value) {
		if (value == null) {
			bindings.remove(name);
			return this;
		} if (value instanceof Value) {
			return parameter(name, (Value) value);
		} if (value instanceof Boolean) {
			return parameter(name, ((Boolean) value).booleanValue());
		} if (value instanceof Long) {
			return parameter(name, ((Long) value).longValue());
		} if (value instanceof Integer) {
			return parameter(name, ((Integer) value).intValue());
		} if (value instanceof Float) {
			return parameter(name, ((Float) value).floatValue());
		} if (value instanceof Double) {
			return parameter(name, ((Double) value).doubleValue());
		} if (value instanceof Short) {
			return parameter(name, ((Short) value).shortValue());
		} if (value instanceof Date) {
			return parameter(name, (Date) value);
		} if (value instanceof Byte) {
			return parameter(name, ((Byte) value).byteValue());
		} if (value instanceof GregorianCalendar) {
			return parameter(name, (GregorianCalendar) value);
		} if (value instanceof URI) {
			return parameter(name, (URI) value);
		} if (value instanceof String) {
			return parameter(name, (String) value);
		} else {
			// values of unsupported types are ignored
			return this;
		}
	}

	public Query parameter(final String name, final Value value) {
		// as with the Object form, a null value removes the binding
		if (value == null) {
			bindings.remove(name);
			return this;
		}
		// Replaces any value bound earlier to the same name.
		bindings.put(name, value);
		return this;
	}

	public Query parameter(final String name, final int value) {
		return parameter(name, valueFactory.createLiteral(value));
	}

	public Query parameter(final String name, final long value) {
		return parameter(name, valueFactory.createLiteral(value));
	}

	public Query parameter(final String name, final float value) {
		return parameter(name, valueFactory.createLiteral(value));
	}

	public Query parameter(final String name, final double value) {
		return parameter(name, valueFactory.createLiteral(value));
	}

	public Query parameter(final String name, final short value) {
		return parameter(name, valueFactory.createLiteral(value));
	}

	public Query parameter(final String name, final boolean value) {
		return parameter(name, valueFactory.createLiteral(value));
	}

	public Query parameter(final String name, final byte value) {
		return parameter(name, valueFactory.createLiteral(value));
	}

	public Query parameter(final String name, final String value) {
		// Bound as a typed xsd:string literal.
		return parameter(name, valueFactory.createLiteral(value, XMLSchema.STRING));
	}

	public Query parameter(final String name, final Date value) {
		return parameter(name, valueFactory.createLiteral(Dates.date(value), XMLSchema.DATE));
	}	

	public Query parameter(final String name, final GregorianCalendar value) {
		try {
			// A new DatatypeFactory is made on each call, and its configuration failure is
			// rethrown unchecked.
			return parameter(name, valueFactory.createLiteral(DatatypeFactory.newInstance().newXMLGregorianCalendar(value)));
		} catch (DatatypeConfigurationException e) {
			throw new RuntimeException(e);
		}
	}

	public Query parameter(final String name, final URI value) {
		// The URI is bound as an xsd:anyURI literal, not as a resource.
		return parameter(name, valueFactory.createLiteral(value.toString(), XMLSchema.ANYURI));

	}

	public Query limit(final long value) {
		// There is no range check; any value except -1 is applied when the query is rebuilt.
		this.limit = value;
		return this;
	}

	public Query offset(final long value) {
		this.offset = value;
		return this;
	}
}
