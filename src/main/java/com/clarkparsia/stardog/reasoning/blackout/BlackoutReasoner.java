package com.clarkparsia.stardog.reasoning.blackout;

import com.clarkparsia.stardog.index.IndexConnection;
import com.clarkparsia.stardog.metadata.Metadata;
import com.clarkparsia.stardog.plan.PlanGenerator;
import com.clarkparsia.stardog.plan.eval.ExecutablePlanFactory;
import com.clarkparsia.stardog.reasoning.Reasoner;
import com.clarkparsia.stardog.reasoning.ReasonerConnection;
import com.clarkparsia.stardog.reasoning.ReasoningException;
import com.clarkparsia.stardog.reasoning.ReasoningType;
import com.google.common.base.Supplier;
import com.google.inject.Provider;

/**
 * <p>The Blackout reasoner of one reasoning level. It keeps the schema its connections read from the
 * database, clausified for its level, until it is marked dirty; the next connection to need the
 * schema then reads it again.</p>
 */
final class BlackoutReasoner implements Reasoner {

	private final Provider<PlanGenerator> mPlanGenerator;

	private final Provider<ExecutablePlanFactory> mExecFactory;

	private final ReasoningType mType;

	private final Supplier<Metadata> mMetadata;

	/**
	 * The schema last read, or null when it must be read again.
	 */
	private BlackoutReasonerConnection.Schema mSchema;

	/**
	 * The outcome of the last consistency check of a connection, null before the first.
	 */
	private Boolean mConsistent;

	BlackoutReasoner(final Provider<PlanGenerator> thePlanGenerator, final Provider<ExecutablePlanFactory> theExecFactory,
	                 final ReasoningType theType, final Supplier<Metadata> theMetadata) {
		mPlanGenerator = thePlanGenerator;
		mExecFactory = theExecFactory;
		mType = theType;
		mMetadata = theMetadata;
	}

	@Override
	public ReasoningType getReasoningType() {
		return mType;
	}

	@Override
	public ReasonerConnection openConnection(final IndexConnection theConn) throws ReasoningException {
		return new BlackoutReasonerConnection(this, theConn);
	}

	@Override
	public synchronized void close() {
		mSchema = null;
	}

	@Override
	public synchronized void markDirty() {
		mSchema = null;
	}

	@Override
	public synchronized Boolean isConsistent() {
		return mConsistent;
	}

	synchronized void setConsistent(final boolean theConsistent) {
		mConsistent = theConsistent;
	}

	Provider<PlanGenerator> getPlanGenerator() {
		return mPlanGenerator;
	}

	Provider<ExecutablePlanFactory> getExecFactory() {
		return mExecFactory;
	}

	Metadata getMetadata() {
		return mMetadata.get();
	}

	/**
	 * The schema kept, or null when none is kept.
	 */
	synchronized BlackoutReasonerConnection.Schema getSchema() {
		return mSchema;
	}

	synchronized void setSchema(final BlackoutReasonerConnection.Schema theSchema) {
		mSchema = theSchema;
	}
}
