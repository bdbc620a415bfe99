package com.clarkparsia.openrdf;

import com.google.common.base.Objects;

import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.impl.StatementImpl;

/**
 * <p>A {@link Statement} whose equality and hash code include its context, so the same triple in two named graphs
 * makes two different statements. The context may be null, for the default graph.</p>
 */
public class ContextAwareStatement extends StatementImpl {

	private static final long serialVersionUID = 1L;

	private final Resource mContext;

	public ContextAwareStatement(final Resource theSubject, final URI thePredicate, final Value theObject, final Resource theContext) {
		super(theSubject, thePredicate, theObject);

		mContext = theContext;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Resource getContext() {
		return mContext;
	}

	/**
	 * Equal to any statement with the same subject, predicate, object and context
	 */
	@Override
	public boolean equals(final Object theObj) {
		if (this == theObj) {
			return true;
		}

		if (!(theObj instanceof Statement)) {
			return false;
		}

		Statement aStmt = (Statement) theObj;

		return getSubject().equals(aStmt.getSubject())
		       && getPredicate().equals(aStmt.getPredicate())
		       && getObject().equals(aStmt.getObject())
		       && Objects.equal(getContext(), aStmt.getContext());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		return Objects.hashCode(getSubject(), getPredicate(), getObject(), getContext());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return mContext == null ? super.toString() : super.toString() + " [" + mContext + "]";
	}
}
