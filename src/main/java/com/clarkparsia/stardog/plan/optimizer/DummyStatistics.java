package com.clarkparsia.stardog.plan.optimizer;

import com.clarkparsia.stardog.index.Index;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.statistics.AbstractStatistics;
import com.clarkparsia.stardog.index.statistics.ObjectStatistics;
import com.clarkparsia.stardog.index.statistics.PropertyStatistics;
import com.clarkparsia.stardog.index.statistics.SelectivityStatistics;
import com.clarkparsia.stardog.io.ByteReader;
import com.clarkparsia.stardog.io.ByteWriter;
import com.clarkparsia.stardog.io.Directory;
import com.clarkparsia.stardog.plan.PlanNode;
import com.google.common.base.Optional;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Collection;

/**
 * <p>
 * Statistics that hold no data, for loading an index without computing statistics. Every group of plan nodes is
 * estimated at one solution, so the optimizer sees all candidates as equally selective; whole-index cardinalities
 * per order are still counted from the index. Nothing is written or read.
 * </p>
 */
public final class DummyStatistics extends AbstractStatistics {

	public DummyStatistics(final Index theIndex) {
		super(theIndex);
	}

	@Override
	public double getCardinality(final Collection<PlanNode> theNodes) throws IndexException {
		assertNotClosed();
		return 1;
	}

	@Override
	public PropertyStatistics getPropertyStatistics() throws IndexException {
		assertNotClosed();
		return new PropertyStatistics();
	}

	@Override
	public ObjectStatistics getObjectStatistics() throws IndexException {
		assertNotClosed();
		return new ObjectStatistics(0, 0);
	}

	@Override
	public void write(final ByteWriter theOut) throws IOException {
	}

	@Override
	public void read(final ByteReader theIn) throws IOException {
	}

	/**
	 * Factory whose loader, builder and create all give new {@link DummyStatistics} for the index.
	 */
	public static final class Factory implements SelectivityStatistics.Factory {

		@Override
		public SelectivityStatistics.Loader loader() {
			return new SelectivityStatistics.Loader() {
				@Override
				public SelectivityStatistics load(final Index theIndex, final Directory theDir) throws IndexException {
					return new DummyStatistics(theIndex);
				}
			};
		}

		@Override
		public SelectivityStatistics.Builder builder() {
			return new SelectivityStatistics.Builder() {
				@Override
				public SelectivityStatistics build(final Index theIndex, final Optional<PrintStream> theLogger) throws IndexException {
					return new DummyStatistics(theIndex);
				}
			};
		}

		@Override
		public SelectivityStatistics create(final Index theIndex) {
			return new DummyStatistics(theIndex);
		}
	}
}
