/*
 * Registers the Blackout reasoning components with Guice: one shared operator factory for
 * reasoning plan nodes, plus one reasoner factory per reasoning profile, each qualified by its
 * annotation. Every reasoner factory inherits two injected providers from a common base. In
 * create, it hands them, its fixed ReasoningType and the caller's metadata supplier to a new
 * BlackoutReasoner. All bindings are singletons, so each factory instance is reused for every
 * reasoner it creates.
 */
package com.clarkparsia.stardog.reasoning.blackout;

import com.clarkparsia.stardog.StardogModule;
import com.clarkparsia.stardog.metadata.Metadata;
import com.clarkparsia.stardog.plan.PlanGenerator;
import com.clarkparsia.stardog.plan.eval.ExecutablePlanFactory;
import com.clarkparsia.stardog.plan.eval.operator.ReasoningOperatorFactory;
import com.clarkparsia.stardog.reasoning.DL;
import com.clarkparsia.stardog.reasoning.EL;
import com.clarkparsia.stardog.reasoning.QL;
import com.clarkparsia.stardog.reasoning.RDFS;
import com.clarkparsia.stardog.reasoning.RL;
import com.clarkparsia.stardog.reasoning.Reasoner;
import com.clarkparsia.stardog.reasoning.ReasonerFactory;
import com.clarkparsia.stardog.reasoning.ReasoningType;
import com.google.common.base.Supplier;
import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

/**
 * <p>Exposes a {@link ReasoningOperatorFactory} and a set of {@link ReasonerFactory}</p>
 */
public final class BlackoutModule extends AbstractModule implements StardogModule {
	@Override
	protected void configure() {
		// Singleton scope means the injector builds one operator factory and returns it to every
		// injection point that asks for ReasoningOperatorFactory.
		bind( ReasoningOperatorFactory.class ).to( BlackoutReasoningOperatorFactory.class ).in(Singleton.class);
		// Each profile gets its own binding keyed by ReasonerFactory plus an annotation, so a
		// caller asking for a ReasonerFactory annotated with QL receives QlReasonerFactory; a new
		// profile needs both its own factory class and its own binding line here.
		bind( ReasonerFactory.class ).annotatedWith(QL.class).to(QlReasonerFactory.class).in(Singleton.class);
		bind( ReasonerFactory.class ).annotatedWith(EL.class).to(ElReasonerFactory.class).in(Singleton.class);
		bind( ReasonerFactory.class ).annotatedWith(RL.class).to(RlReasonerFactory.class).in(Singleton.class);
		bind( ReasonerFactory.class ).annotatedWith(DL.class).to(DlReasonerFactory.class).in(Singleton.class);
		bind( ReasonerFactory.class ).annotatedWith(RDFS.class).to(RdfsReasonerFactory.class).in(Singleton.class);
	}

	/**
	 * Guice fills the two providers by field injection after construction, so they stay null on an
	 * instance built outside the injector, and create would then pass nulls to BlackoutReasoner.
	 */
	private static abstract class AbstractBlackoutReasonerFactory implements ReasonerFactory {

		/**
		 * Create a plan generator that can produce plan assignments
		 */
		@Inject
		Provider<PlanGenerator> mPlanGen = null;

		/**
		 * ExecutablePlanFactory generates ExecutablePlanNodes from PlanNodes
		 */
		@Inject
		Provider<ExecutablePlanFactory> mExecFactory = null;

	}

	private static final class RdfsReasonerFactory extends AbstractBlackoutReasonerFactory {
		private RdfsReasonerFactory() {
		}

		@Override
		public Reasoner create(final Supplier<Metadata> theMeta) {
			// The providers themselves are passed, not objects obtained from them, so the reasoner
			// can request a PlanGenerator or ExecutablePlanFactory whenever it needs one; only the
			// ReasoningType constant differs between the five factories.
			return new BlackoutReasoner(mPlanGen, mExecFactory, ReasoningType.RDFS, theMeta);
		}
	}

	private static final class DlReasonerFactory extends AbstractBlackoutReasonerFactory {
		private DlReasonerFactory() {
		}

		@Override
		public Reasoner create(final Supplier<Metadata> theMeta) {
			return new BlackoutReasoner(mPlanGen, mExecFactory, ReasoningType.DL, theMeta);
		}
	}

	private static final class RlReasonerFactory extends AbstractBlackoutReasonerFactory {
		private RlReasonerFactory() {
		}

		@Override
		public Reasoner create(final Supplier<Metadata> theMeta) {
			return new BlackoutReasoner(mPlanGen, mExecFactory, ReasoningType.RL, theMeta);
		}
	}

	private static final class ElReasonerFactory extends AbstractBlackoutReasonerFactory {
		private ElReasonerFactory() {
		}

		@Override
		public Reasoner create(final Supplier<Metadata> theMeta) {
			return new BlackoutReasoner(mPlanGen,
									mExecFactory,
									ReasoningType.EL,
									theMeta);
		}
	}

	private static final class QlReasonerFactory extends AbstractBlackoutReasonerFactory {

		private QlReasonerFactory() {
		}

		@Override
		public Reasoner create(final Supplier<Metadata> theMeta) {
			return new BlackoutReasoner(mPlanGen, mExecFactory, ReasoningType.QL, theMeta);
		}
	}
}
