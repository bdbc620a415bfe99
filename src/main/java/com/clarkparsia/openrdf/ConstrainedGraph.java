package com.clarkparsia.openrdf;

import com.google.common.base.Predicate;

import java.util.AbstractCollection;
import java.util.Iterator;

import org.openrdf.model.Graph;
import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.datatypes.XMLDatatypeUtil;

/**
 * <p>A {@link Graph} which only accepts the statements that meet a constraint. Adding any other statement throws a
 * {@link StatementViolatedConstraintException}; the statements are kept in the underlying graph.</p>
 */
public final class ConstrainedGraph extends AbstractCollection<Statement> implements Graph {

	private static final long serialVersionUID = 1L;

	private static final Predicate<Statement> VALID_LITERALS = new Predicate<Statement>() {
		@Override
		public boolean apply(final Statement theStmt) {
			if (!(theStmt.getObject() instanceof Literal)) {
				return true;
			}

			Literal aLiteral = (Literal) theStmt.getObject();

			// only the built-in XML Schema datatypes can be checked, other values are accepted as they are
			return aLiteral.getDatatype() == null
			       || !XMLDatatypeUtil.isBuiltInDatatype(aLiteral.getDatatype())
			       || XMLDatatypeUtil.isValidValue(aLiteral.getLabel(), aLiteral.getDatatype());
		}
	};

	private final Graph mGraph;

	private final Predicate<Statement> mConstraint;

	private ConstrainedGraph(final Graph theGraph, final Predicate<Statement> theConstraint) {
		mGraph = theGraph;
		mConstraint = theConstraint;
	}

	/**
	 * Return a graph adding to the given graph only the statements which meet the constraint. Statements already in
	 * the graph are not checked.
	 *
	 * @param theGraph the underlying graph
	 * @param theConstraint the constraint
	 * @return the constrained graph
	 */
	public static ConstrainedGraph of(final Graph theGraph, final Predicate<Statement> theConstraint) {
		return new ConstrainedGraph(theGraph, theConstraint);
	}

	/**
	 * Return a constraint which accepts a statement unless its object is a literal whose label is not a valid value of
	 * its XML Schema datatype, such as "abc"^^xsd:int
	 *
	 * @return the constraint
	 */
	public static Predicate<Statement> onlyValidLiterals() {
		return VALID_LITERALS;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ValueFactory getValueFactory() {
		return mGraph.getValueFactory();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Iterator<Statement> iterator() {
		return mGraph.iterator();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int size() {
		return mGraph.size();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean contains(final Object theObj) {
		return mGraph.contains(theObj);
	}

	/**
	 * Add the statement
	 *
	 * @throws StatementViolatedConstraintException if the statement does not meet the constraint
	 */
	@Override
	public boolean add(final Statement theStatement) {
		if (!mConstraint.apply(theStatement)) {
			throw new StatementViolatedConstraintException(theStatement);
		}

		return mGraph.add(theStatement);
	}

	/**
	 * Add the statement, once for each context
	 *
	 * @throws StatementViolatedConstraintException if the statement does not meet the constraint
	 */
	@Override
	public boolean add(final Resource theSubj, final URI thePred, final Value theObj, final Resource... theContexts) {
		if (theContexts == null || theContexts.length == 0) {
			return add(getValueFactory().createStatement(theSubj, thePred, theObj));
		}

		boolean aChanged = false;

		for (Resource aContext : theContexts) {
			aChanged |= add(getValueFactory().createStatement(theSubj, thePred, theObj, aContext));
		}

		return aChanged;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Iterator<Statement> match(final Resource theSubj, final URI thePred, final Value theObj, final Resource... theContexts) {
		return mGraph.match(theSubj, thePred, theObj, theContexts);
	}

	/**
	 * Thrown when a statement which does not meet the constraint is added to a {@link ConstrainedGraph}
	 */
	public static class StatementViolatedConstraintException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		public StatementViolatedConstraintException(final Statement theStatement) {
			super("Statement violates the constraint of the graph: " + theStatement);
		}
	}
}
