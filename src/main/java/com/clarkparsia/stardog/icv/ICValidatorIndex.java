/*
 * Manages integrity constraints kept in a ConstraintDb and checks data against them by turning
 * each constraint into SPARQL and running it through the QueryFactory. Constraints are added or
 * removed either directly as objects or through a ConstraintIO that parses RDF into constraints
 * before handing them to the db. Validation takes either the caller's constraints or the stored
 * ones, checks them against the license limits held by the db, and returns a lazy iteration that
 * runs one query per constraint and keeps only those with results.
 */
package com.clarkparsia.stardog.icv;

import com.clarkparsia.common.iterations.Iteration;
import com.clarkparsia.common.iterations.Iterations;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.StardogLicenseException;
import com.clarkparsia.stardog.api.IO;
import com.clarkparsia.stardog.query.IndexQuery;
import com.clarkparsia.stardog.query.QueryFactory;
import com.clarkparsia.stardog.rdf.StatementSource;
import com.clarkparsia.stardog.rdf.StatementSources;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Sets;
import com.google.common.io.Closeables;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

import org.apache.commons.io.input.BOMInputStream;
import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.query.BindingSet;
import org.openrdf.rio.RDFFormat;

/**
 * <p>An implementation of {@link ICValidator} that evaluates constraint IO/storage and evaluation
 * against the index.</p>
 */
public final class ICValidatorIndex extends AbstractICValidator implements ICValidator {

	/** the query factory used to evaluate constraints */
	private final QueryFactory queryFactory;

	/** database for storing constraints */
	private final ConstraintDb constraintDb;

	/**
	 * Create a new ICValidatorIndex
	 *
	 * @param constraintDb the db where {@link Constraint constraints} will be stored
	 * @param queryFactory the {@link QueryFactory} used to execute {@link IndexQuery}s
	 */
	public ICValidatorIndex(ConstraintDb constraintDb, QueryFactory queryFactory) {
		this.queryFactory = queryFactory;
		this.constraintDb = constraintDb;
	}

	/** {@inheritDoc} */
	@Override
	public String convertConstraint(Collection<URI> theContexts, Constraint theConstraint) throws StardogLicenseException {
		// The license limits come from the constraint db; without the external-constraints
		// permission no SPARQL is produced.
		if (!constraintDb.getLimit().getAllowExternalConstraints()) {
			throw new StardogLicenseException("Converting constraints to query not allowed by license.");
		}

		return ICV.toSparql(theConstraint, theContexts);
	}

	/** {@inheritDoc} */
	protected IndexQuery createQuery(final String theQueryString) throws StardogException {
		return queryFactory.createQuery(theQueryString, "http://api.stardog.com");
	}

	/** {@inheritDoc} */
	@Override
	protected void assertOpen(final String theMessage) {
		// Throws IllegalStateException with the given message when the db reports it is closed;
		// the IO and validation paths call this before doing any work.
		Preconditions.checkState(constraintDb.isOpen(), theMessage);
	}

	/** {@inheritDoc} */
	@Override
	public IO addConstraints() throws StardogException {
		assertOpen("Cannot add constraints to a closed connection");

		// The flag is false for add and true for remove; ConstraintIO.stream branches on it.
		return new ConstraintIO(false);
	}

	/** {@inheritDoc} */
	@Override
	public void addConstraint(Constraint... theConstraint) throws StardogException {
		Preconditions.checkArgument(theConstraint != null, "Cannot add a null constraint");

		// An empty array returns here without touching the db.
		if (theConstraint == null || theConstraint.length == 0) {
			return;
		}

		constraintDb.addConstraints(Arrays.asList(theConstraint));
	}

	/** {@inheritDoc} */
	@Override
	public void clearConstraints() throws StardogException {
		constraintDb.clearConstraints();
	}

	/** {@inheritDoc} */
	@Override
	public IO removeConstraints() throws StardogException {
		assertOpen("Cannot remove constraints from a closed connection");
		return new ConstraintIO(true);
	}

	/** {@inheritDoc} */
	@Override
	public void removeConstraint(Constraint... theConstraint) throws StardogException {
		Preconditions.checkArgument(theConstraint != null, "Cannot remove a null constraint");

		if (theConstraint == null || theConstraint.length == 0) {
			return;
		}

		constraintDb.removeConstraints(Arrays.asList(theConstraint));
	}

	/** {@inheritDoc} */
	@Override
	public Set<Constraint> getConstraints() throws StardogException {
		// A new HashSet is built on each call, so adding to or removing from the returned set does
		// not change what the db holds.
		return Sets.newHashSet(constraintDb.getConstraints());
	}

	/** {@inheritDoc} */
	@Override
	public final boolean isValid(Collection<URI> theContexts, final Constraint... theOnlyTheseConstraints) throws StardogException {
		Iteration<ConstraintViolation<BindingSet>, StardogException> iter = null;
		try {
			iter = getViolationBindings(theContexts, theOnlyTheseConstraints);
			// Only the first element is requested, and the iteration runs constraint queries
			// lazily, so this stops at the first constraint that has a violation; the finally
			// closes the iteration on both outcomes.
			return !iter.hasNext();
		}
		finally {
			Iterations.closeQuietly(iter);
		}
	}

	/** {@inheritDoc} */
	@Override
	public final Iteration<ConstraintViolation<BindingSet>, StardogException> getViolationBindings(final Collection<URI> theContexts, final Constraint... theOnlyTheseConstraints) throws StardogException {
		// The raw cast only widens the element type, since TupleResultConstraintViolation is a
		// ConstraintViolation of BindingSet; no element is changed.
		return (Iteration<ConstraintViolation<BindingSet>, StardogException>) (Iteration) getOneTimeViolationBindings(theContexts, theOnlyTheseConstraints);
	}

	/**
	 * Each element this iteration yields has already run its query and still holds the open,
	 * unread result, which its first getTupleQueryResult call hands back.
	 */
	public final Iteration<TupleResultConstraintViolation, StardogException> getOneTimeViolationBindings(final Collection<URI> theContexts, final Constraint... theOnlyTheseConstraints) throws StardogException {
		Preconditions.checkArgument(theContexts != null, "Cannot get the violations of null contexts");
		Preconditions.checkArgument(theOnlyTheseConstraints != null, "Cannot get the violations of null constraints");

		assertOpen("Cannot check the validity of a closed connection");

		assertContainsConstraint(theOnlyTheseConstraints);

		final ICVLimit aLimit = constraintDb.getLimit();

		// An empty array means validate against every stored constraint; a non-empty one replaces
		// them entirely and needs the external-constraints permission.
		final boolean aUseOnlyProvidedConstraints = theOnlyTheseConstraints.length > 0;

		if (aUseOnlyProvidedConstraints && !aLimit.getAllowExternalConstraints()) {
			throw new StardogLicenseException("Validating external constraints not allowed by license. Only constraints added to the database can be used for validation.");
		}

		// The HashSet drops duplicates the caller passed, so the count checked below is of
		// distinct constraints.
		Set<Constraint> aConstraintsSet = (aUseOnlyProvidedConstraints) ? Sets.newHashSet(theOnlyTheseConstraints) : getConstraints();

		int aLimitSize = aLimit.getConstraintSizeLimit();

		// The check is strict: with a limit of 10, exactly 10 constraints pass and 11 throw.
		if (aConstraintsSet.size() > aLimitSize) {
			throw new StardogLicenseException("Number of constraints exceed the limit allowed by license: " + aLimitSize);
		}

		// No query runs here; each constraint is translated and queried only as the caller
		// advances, and constraints whose query returns no rows are skipped.
		return Iterations.toIteration(Iterators.filter(Iterators.transform(aConstraintsSet.iterator(), violationFunction(theContexts)), violationPredicate()));
	}

	private final Function<Constraint, TupleResultConstraintViolation> violationFunction(final Collection<URI> theContexts) {
		return new Function<Constraint, TupleResultConstraintViolation>() {
			@Override
			public TupleResultConstraintViolation apply(final Constraint theConstraint) {
				try {
					// Failures are wrapped in RuntimeException because Function.apply cannot throw
					// checked exceptions, so they surface from the iteration's hasNext or next.
					final IndexQuery aQuery = createQuery(ICV.toSparql(theConstraint, theContexts));
					return new TupleResultConstraintViolation(theContexts, theConstraint, aQuery);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
	}

	private final Predicate<TupleResultConstraintViolation> violationPredicate() {
		return new Predicate<TupleResultConstraintViolation>() {
			@Override
			public boolean apply(final TupleResultConstraintViolation theResult) {
				return theResult.hasViolations();
			}
		};
	}

	/**
	 * Fluent IO behind addConstraints and removeConstraints; format must be set before stream or
	 * file, and each stream call parses one RDF document into constraints and applies them all to
	 * the db as one add or remove.
	 */
	private final class ConstraintIO implements IO {

		/** the rdf format of the data for the io operation */
		private RDFFormat format;

		private final boolean remove;

		private ConstraintIO(final boolean theRemove) {
			// The open check happens once at creation, not again on later stream calls.
			assertOpen("Cannot check the validity of a closed connection");
			remove = theRemove;
		}

		@Override
		public IO format(final RDFFormat theFormat) throws StardogException {
			Preconditions.checkNotNull(theFormat, "NULL is not a supported RDF format");
			format = theFormat;
			return this;
		}

		public IO stream(final InputStream theInput) throws StardogException {
			checkFormat();

			try {
				// BOMInputStream drops a leading byte-order mark so the RDF parser sees the
				// document from its first character.
				BOMInputStream in = new BOMInputStream(theInput);

				final StatementSource aSource = StatementSources.fromStreamOneIteration(format, in);
				// The whole input is turned into a graph and into constraints before the db is
				// called, so a parse failure leaves the db unchanged.
				final Set<Constraint> aConstraints = ICV.constraintsFromGraph(StatementSources.toGraph(aSource));

				if (remove) {
					constraintDb.removeConstraints(aConstraints);
				}
				else {
					constraintDb.addConstraints(aConstraints);
				}
			}
			catch (Exception e) {
				// if the cause is a StardogException, just let it go via that mechanism
				Throwables.propagateIfPossible(e, StardogException.class);
				// Checked exceptions other than StardogException are wrapped here; unchecked ones
				// were already rethrown unchanged by the line above.
				throw new StardogException(e);
			}
			finally {
				// The input is closed on success and on failure, so every stream call consumes and
				// closes the caller's stream.
				Closeables.closeQuietly(theInput);
			}

			return this;
		}

		@Override
		public IO file(final File theFile) throws StardogException {
			try {
				// The FileInputStream opened here is closed by the finally block in stream.
				return stream(new FileInputStream(theFile));
			}
			catch (FileNotFoundException e) {
				throw new StardogException(e);
			}
		}

		public IO context(final Resource theContext) throws StardogException {
			// NOT APPLICABLE
			return this;
		}

		private void checkFormat() throws StardogException {
			// format stays null only until format is called, because that setter rejects null.
			if (format == null) {
				throw new StardogException("Cannot complete IO operation, no RDF format for IO has been specified");
			}
		}
	}
}
