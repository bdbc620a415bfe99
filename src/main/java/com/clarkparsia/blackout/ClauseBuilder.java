package com.clarkparsia.blackout;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

/**
 * <p>Builds clauses. Each call of {@link #head(Term)} or {@code body(...)} replaces the previous
 * value, so one builder can build many clauses.</p>
 */
public class ClauseBuilder {

	protected Term mHead;

	protected final List<Term> mBody = Lists.newArrayList();

	protected Object mOriginal;

	protected ClauseBuilder() {
	}

	public static ClauseBuilder newClause() {
		return new ClauseBuilder();
	}

	/**
	 * The object the clause is made from, kept by the built clause.
	 */
	public ClauseBuilder original(final Object theOriginal) {
		mOriginal = theOriginal;
		return this;
	}

	public ClauseBuilder head(final Term theHead) {
		mHead = theHead;
		return this;
	}

	public ClauseBuilder body(final Term... theBody) {
		return body(Arrays.asList(theBody));
	}

	public ClauseBuilder body(final Iterable<? extends Term> theBody) {
		mBody.clear();
		Iterables.addAll(mBody, theBody);
		return this;
	}

	public Clause build() {
		return buildClause();
	}

	public Clause buildClause() {
		return mOriginal == null
		       ? new ClauseImpl(Lists.newArrayList(mBody), mHead)
		       : new ObjectClause(Lists.newArrayList(mBody), mHead, mOriginal);
	}
}
