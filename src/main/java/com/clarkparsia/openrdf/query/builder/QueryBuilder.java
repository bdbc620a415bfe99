package com.clarkparsia.openrdf.query.builder;

import com.google.common.collect.Lists;

import java.util.List;

import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.query.algebra.Extension;
import org.openrdf.query.algebra.ExtensionElem;
import org.openrdf.query.algebra.Join;
import org.openrdf.query.algebra.MultiProjection;
import org.openrdf.query.algebra.Projection;
import org.openrdf.query.algebra.ProjectionElem;
import org.openrdf.query.algebra.ProjectionElemList;
import org.openrdf.query.algebra.SingletonSet;
import org.openrdf.query.algebra.Slice;
import org.openrdf.query.algebra.StatementPattern;
import org.openrdf.query.algebra.TupleExpr;
import org.openrdf.query.algebra.ValueConstant;
import org.openrdf.query.algebra.Var;
import org.openrdf.query.parser.ParsedBooleanQuery;
import org.openrdf.query.parser.ParsedGraphQuery;
import org.openrdf.query.parser.ParsedQuery;
import org.openrdf.query.parser.ParsedTupleQuery;

/**
 * <p>Builds the algebra of a select, ask or construct query, as the Sesame SPARQL parser would. A String in the
 * position of a term is the name of a variable; see {@link QueryBuilderFactory}.</p>
 *
 * @param <T> the type of the query built
 */
public class QueryBuilder<T extends ParsedQuery> {

	private enum Type {
		SELECT, ASK, CONSTRUCT
	}

	private final Type mType;

	private final List<String> mProjectionVars;

	/**
	 * The subject, predicate and object variables of each statement of a construct template
	 */
	private final List<Var[]> mProjectionStatements = Lists.newArrayList();

	private final List<StatementPattern> mAtoms = Lists.newArrayList();

	/**
	 * Numbers the variables standing for constants
	 */
	private int mConstants = 0;

	private QueryBuilder(final Type theType, final List<String> theProjectionVars) {
		mType = theType;
		mProjectionVars = theProjectionVars;
	}

	static QueryBuilder<ParsedTupleQuery> select(final String... theVars) {
		return new QueryBuilder<ParsedTupleQuery>(Type.SELECT, Lists.newArrayList(theVars));
	}

	static QueryBuilder<ParsedBooleanQuery> ask() {
		return new QueryBuilder<ParsedBooleanQuery>(Type.ASK, Lists.<String>newArrayList());
	}

	static QueryBuilder<ParsedGraphQuery> construct() {
		return new QueryBuilder<ParsedGraphQuery>(Type.CONSTRUCT, Lists.<String>newArrayList());
	}

	/**
	 * Add a statement to the template of a construct query
	 */
	public QueryBuilder<T> addProjectionStatement(final String theSubj, final URI thePred, final String theObj) {
		return addProjection(var(theSubj), constant(thePred), var(theObj));
	}

	public QueryBuilder<T> addProjectionStatement(final String theSubj, final URI thePred, final Value theObj) {
		return addProjection(var(theSubj), constant(thePred), constant(theObj));
	}

	public QueryBuilder<T> addProjectionStatement(final String theSubj, final String thePred, final String theObj) {
		return addProjection(var(theSubj), var(thePred), var(theObj));
	}

	public QueryBuilder<T> addProjectionStatement(final Resource theSubj, final URI thePred, final String theObj) {
		return addProjection(constant(theSubj), constant(thePred), var(theObj));
	}

	public QueryBuilder<T> addProjectionStatement(final Resource theSubj, final String thePred, final String theObj) {
		return addProjection(constant(theSubj), var(thePred), var(theObj));
	}

	private QueryBuilder<T> addProjection(final Var theSubj, final Var thePred, final Var theObj) {
		mProjectionStatements.add(new Var[] { theSubj, thePred, theObj });

		return this;
	}

	/**
	 * Start the group of statement patterns of the where clause
	 *
	 * @return the builder of the group
	 */
	public GroupBuilder<T> group() {
		return new GroupBuilder<T>(this);
	}

	/**
	 * Return the query built
	 *
	 * @return the query
	 */
	@SuppressWarnings("unchecked")
	public T query() {
		TupleExpr aWhere = where();

		switch (mType) {
			case SELECT:
				ProjectionElemList aElems = new ProjectionElemList();

				for (String aVar : mProjectionVars) {
					aElems.addElement(new ProjectionElem(aVar));
				}

				return (T) new ParsedTupleQuery(new Projection(aWhere, aElems));
			case ASK:
				return (T) new ParsedBooleanQuery(new Slice(aWhere, 0, 1));
			default:
				return (T) new ParsedGraphQuery(constructProjection(aWhere));
		}
	}

	/**
	 * A projection of each template statement onto subject, predicate and object; the constants of the template are
	 * bound by an extension of the where clause
	 */
	private TupleExpr constructProjection(final TupleExpr theWhere) {
		Extension aConstants = new Extension(theWhere);

		List<ProjectionElemList> aLists = Lists.newArrayList();

		for (Var[] aStmt : mProjectionStatements) {
			aLists.add(new ProjectionElemList(elem(aStmt[0], "subject", aConstants),
			                                  elem(aStmt[1], "predicate", aConstants),
			                                  elem(aStmt[2], "object", aConstants)));
		}

		TupleExpr aArg = aConstants.getElements().isEmpty() ? theWhere : aConstants;

		if (aLists.size() == 1) {
			return new Projection(aArg, aLists.get(0));
		}
		else {
			MultiProjection aProjection = new MultiProjection(aArg);

			aProjection.setProjections(aLists);

			return aProjection;
		}
	}

	private static ProjectionElem elem(final Var theVar, final String theTarget, final Extension theConstants) {
		if (theVar.hasValue()) {
			theConstants.addElement(new ExtensionElem(new ValueConstant(theVar.getValue()), theVar.getName()));
		}

		return new ProjectionElem(theVar.getName(), theTarget);
	}

	/**
	 * The join of the patterns of the group, in order
	 */
	private TupleExpr where() {
		TupleExpr aWhere = null;

		for (StatementPattern aAtom : mAtoms) {
			aWhere = aWhere == null ? aAtom : new Join(aWhere, aAtom);
		}

		return aWhere == null ? new SingletonSet() : aWhere;
	}

	private Var var(final String theName) {
		return new Var(theName);
	}

	private Var constant(final Value theValue) {
		Var aVar = new Var("-const-" + (++mConstants), theValue);

		aVar.setAnonymous(true);

		return aVar;
	}

	/**
	 * <p>Adds the statement patterns of the where clause of a {@link QueryBuilder}.</p>
	 *
	 * @param <T> the type of the query built
	 */
	public static class GroupBuilder<T extends ParsedQuery> {

		private final QueryBuilder<T> mBuilder;

		private GroupBuilder(final QueryBuilder<T> theBuilder) {
			mBuilder = theBuilder;
		}

		public GroupBuilder<T> atom(final String theSubj, final URI thePred, final String theObj) {
			return atom(mBuilder.var(theSubj), mBuilder.constant(thePred), mBuilder.var(theObj));
		}

		public GroupBuilder<T> atom(final String theSubj, final URI thePred, final Value theObj) {
			return atom(mBuilder.var(theSubj), mBuilder.constant(thePred), mBuilder.constant(theObj));
		}

		public GroupBuilder<T> atom(final String theSubj, final String thePred, final String theObj) {
			return atom(mBuilder.var(theSubj), mBuilder.var(thePred), mBuilder.var(theObj));
		}

		public GroupBuilder<T> atom(final Resource theSubj, final URI thePred, final String theObj) {
			return atom(mBuilder.constant(theSubj), mBuilder.constant(thePred), mBuilder.var(theObj));
		}

		public GroupBuilder<T> atom(final Resource theSubj, final URI thePred, final Value theObj) {
			return atom(mBuilder.constant(theSubj), mBuilder.constant(thePred), mBuilder.constant(theObj));
		}

		public GroupBuilder<T> atom(final Resource theSubj, final String thePred, final String theObj) {
			return atom(mBuilder.constant(theSubj), mBuilder.var(thePred), mBuilder.var(theObj));
		}

		private GroupBuilder<T> atom(final Var theSubj, final Var thePred, final Var theObj) {
			mBuilder.mAtoms.add(new StatementPattern(theSubj, thePred, theObj));

			return this;
		}

		/**
		 * End the group
		 *
		 * @return the query builder
		 */
		public QueryBuilder<T> closeGroup() {
			return mBuilder;
		}
	}
}
