/*
 * Sets up the Guice bindings for query evaluation: singletons for the value provider factory,
 * function registry, translator and solution factory; assisted-inject factories for solution
 * hashtables, solution lists and executable plans; and three built-in property functions that
 * answer the status, version, release date and creator URIs. Each of those functions holds a fixed
 * collection of literals. At translation time it yields a ValueBindingOperator. That operator
 * turns each literal into an id through the reader's mappings and emits one solution per literal.
 */
package com.clarkparsia.stardog.plan.eval.operator.impl;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.Stardog;
import com.clarkparsia.stardog.StardogModule;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.Variable;
import com.clarkparsia.stardog.index.search.SearchIndexConnection;
import com.clarkparsia.stardog.plan.AbstractPropertyFunctionNodeBuilder;
import com.clarkparsia.stardog.plan.AbstractPropertyFunctionPlanNode;
import com.clarkparsia.stardog.plan.PropertyFunction;
import com.clarkparsia.stardog.plan.PropertyFunctionNodeBuilder;
import com.clarkparsia.stardog.plan.PropertyFunctionPlanNode;
import com.clarkparsia.stardog.plan.eval.ExecutablePlan;
import com.clarkparsia.stardog.plan.eval.ExecutablePlanFactory;
import com.clarkparsia.stardog.plan.eval.TranslateException;
import com.clarkparsia.stardog.plan.eval.Translator;
import com.clarkparsia.stardog.plan.eval.operator.Operator;
import com.clarkparsia.stardog.plan.eval.operator.OperatorException;
import com.clarkparsia.stardog.plan.eval.operator.OperatorVisitor;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.clarkparsia.stardog.plan.eval.operator.SolutionFactory;
import com.clarkparsia.stardog.plan.eval.operator.SolutionHashtable;
import com.clarkparsia.stardog.plan.eval.operator.SolutionHashtableFactory;
import com.clarkparsia.stardog.plan.eval.operator.SolutionList;
import com.clarkparsia.stardog.plan.eval.operator.SolutionListBuilderFactory;
import com.clarkparsia.stardog.plan.filter.ValueProviderFactory;
import com.clarkparsia.stardog.plan.filter.functions.FunctionRegistry;
import com.clarkparsia.stardog.plan.filter.functions.SPARQLFunctions;
import com.clarkparsia.stardog.reasoning.ReasonerConnection;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;
import com.google.common.collect.Sets;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.Multibinder;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.openrdf.model.URI;
import org.openrdf.model.Value;

/**
 * Guice module for Stardog operators.
 */
public final class OperatorModule extends AbstractModule implements StardogModule {

	/**
	 * The URI we bind to denote Stardog's status
	 */
	private static final URI STATUS_URI = Values.uri("tag:stardog:server:status");

	/**
	 * The URI we bind to denote Stardog's version number
	 */
	private static final URI VERSION_URI = Values.uri("tag:stardog:server:version");

	/**
	 * The URI we bind to denote Stardog's creators
	 */
	private static final URI CREATOR_URI = Values.uri("tag:stardog:server:creator");

	/**
	 * The URI we bind to denote Stardog's release date
	 */
	private static final URI RELEASE_DATE_URI = Values.uri("tag:stardog:server:releaseDate");

	/**
	 * Binds each of the given values to the unbound object variables, and the status URI
	 * to the unbound subject variables.
	 */
	private static final class ValueBindingOperator extends AbstractOperator {
		/**
		 * Iterators.transform is lazy, so each literal is added to the reader's mappings only when
		 * computeNext pulls it, one per result.
		 */
		private final Iterator<Long> values;
		private final Collection<Variable> constantVars;
		private final Collection<Variable> valueVars;
		private final Solution solution;
		/**
		 * Mapping id of STATUS_URI, looked up once in the constructor and written into every
		 * result.
		 */
		private final long statusId;

		private ValueBindingOperator(final IndexReader reader, final Solution theSolution, final Collection<Value> theValues, final Collection<Variable> theConstantVars, 
									 final Collection<Variable> theValueVars) {
			values = Iterators.transform(theValues.iterator(), new Function<Value, Long>() {
				@Override
				public Long apply(final Value theValue) {
					return reader.getMappings().add(theValue);
				}
			});
			constantVars = theConstantVars;
			valueVars = theValueVars;
			solution = theSolution;
			statusId = reader.getMappings().add(STATUS_URI);
		}

		@Override
		protected Solution computeNext() throws OperatorException {
			// An empty value collection ends the operator on the first call without binding
			// anything.
			if (!values.hasNext()) {
				return endOfData();
			}

			// Subject variables that already have a value are left alone; unbound ones get the
			// status id again on every call.
			for (Variable v : constantVars) {
				if (!v.hasValue()) {
					solution.set(v.getName(), statusId);
				}
			}

			// Pulling the next value here triggers its mapping lookup in the transform function.
			long id = values.next();
			
			// All unbound object variables receive the same id; with two such variables, both are
			// bound to the id of the current literal.
			for (Variable v : valueVars) {
				if (!v.hasValue()) {
					solution.set(v.getName(), id);
				}
			}

			// The same Solution instance is returned every time and overwritten by the next call,
			// so a consumer must use or copy it first.
			return solution;
		}

		/**
		 * Visitors are not dispatched for this operator; the method has an empty body.
		 */
		@Override
		public void accept(final OperatorVisitor theVisitor) {
		}
	}

	/**
	 * Property function that answers one property URI with a fixed set of literal values, whatever
	 * the pattern's other terms are.
	 */
	private static class LiteralPropertyFunction implements PropertyFunction {

		private final URI property;
		private final Collection<Value> values;

		private LiteralPropertyFunction(final URI theProperty, final Collection<Value> theValues) {
			property = theProperty;
			values = theValues;
		}

		@Override
		public PropertyFunctionNodeBuilder newBuilder() {
			return new PropertyNodeBuilder(property);
		}

		@Override
		public URI getProperty() {
			return property;
		}

		@Override
		public Operator translate(final IndexReader theReader,
								  final ReasonerConnection theReasonerConnection,
								  final SearchIndexConnection theSearchConnection,
								  final PropertyFunctionPlanNode theNode,
								  final Solution theSolution) throws TranslateException {
			// The node's subject variables get the status id and its object variables get the
			// literal ids.
			return new ValueBindingOperator(theReader, theSolution, values, theNode.getSubjects(), theNode.getObjects());
		}
	}

	/**
	 * Builder that keeps the property URI so nodes it creates report the same URI.
	 */
	public static class PropertyNodeBuilder extends AbstractPropertyFunctionNodeBuilder<PropertyPlanNode> {

		private final URI property;

		public PropertyNodeBuilder(final URI theProperty) {
			super();

			property = theProperty;
		}

		@Override
		protected PropertyPlanNode createNode(final ImmutableSet<Integer> theSubjectVars,
												   final ImmutableSet<Integer> theObjectVars,
												   final ImmutableSet<Integer> theContextVars,
												   final ImmutableSet<Integer> theAllVars) {
			// Predicate variables are always empty here, and the assured variables are the union
			// of subject and object variables, since the operator binds both kinds.
			return new PropertyPlanNode(property, mSubjects, mObjects, mContext, mActiveGraphs, mCost, mCardinality,
										theSubjectVars, ImmutableSet.<Integer>of(), theObjectVars, theContextVars,
										Sets.union(theSubjectVars, theObjectVars).immutableCopy(), theAllVars);
		}
	}

	/**
	 * Plan node for these literal property functions; it adds only the property URI to the base
	 * node's state.
	 */
	private static final class PropertyPlanNode extends AbstractPropertyFunctionPlanNode {

		private final URI property;

		PropertyPlanNode(final URI theProperty,
								final List<Variable> theSubjects,
								final List<Variable> theObjects,
								final Variable theContext,
								final long[] theGraphs,
								final double theCost,
								final double theCardinality,
								final ImmutableSet<Integer> theSubjectVars,
								final ImmutableSet<Integer> thePredicateVars,
								final ImmutableSet<Integer> theObjectVars,
								final ImmutableSet<Integer> theContextVars,
								final ImmutableSet<Integer> theAssuredVars,
								final ImmutableSet<Integer> theAllVars) {
			super(theSubjects, theObjects, theContext, theGraphs, theCost, theCardinality, theSubjectVars,
				  thePredicateVars, theObjectVars, theContextVars, theAssuredVars, theAllVars);

			property = theProperty;
		}

		@Override
		public URI getURI() {
			return property;
		}

		@Override
		protected boolean canEquals(final Object theOther) {
			// Only other PropertyPlanNode instances pass this check.
			return theOther instanceof PropertyPlanNode;
		}

		@Override
		public PropertyPlanNode copy() {
			// The copy carries every inherited field plus the property, so it reports the same URI
			// and variables.
			return new PropertyPlanNode(property, getSubjects(), getObjects(), getContext(), getNamedGraphs(), getCost(),
										getCardinality(), getSubjectVars(), getPredicateVars(), getObjectVars(),
										getContextVars(), getAssuredVars(), getAllVars());
		}

		@Override
		protected PropertyFunctionNodeBuilder createBuilder() {
			// Rebuilding from this node keeps its property URI.
			return new PropertyNodeBuilder(property);
		}
	}

	private static final class AuthorsPropertyFunction extends LiteralPropertyFunction {

		AuthorsPropertyFunction() {
			// Eight creator literals; since the collection is a HashSet, results come out in set
			// iteration order, not in the order written here.
			super(CREATOR_URI, Sets.<Value>newHashSet(Values.literal("Ada Placeholder"), Values.literal("Ben Placeholder"),
											   Values.literal("Cara Placeholder"), Values.literal("Dan Placeholder"),
											   Values.literal("Eve Placeholder"), Values.literal("Finn Placeholder"),
											   Values.literal("Gina Placeholder"), Values.literal("Hugo Placeholder")));
		}
	}

	private static final class ReleaseDatePropertyFunction extends LiteralPropertyFunction {

		ReleaseDatePropertyFunction() {
			// A single literal, so a query on this property yields one solution.
			super(RELEASE_DATE_URI, Sets.<Value>newHashSet(Values.literal(Stardog.RELEASE_DATE)));
		}
	}

	private static final class VersionPropertyFunction extends LiteralPropertyFunction {

		VersionPropertyFunction() {
			// A single literal holding the version constant, giving one solution.
			super(VERSION_URI, Sets.<Value>newHashSet(Values.literal(Stardog.VERSION)));
		}
	}

	@Override
	protected void configure() {
		// One shared ValueProviderFactory and FunctionRegistry for the whole injector.
		bind(ValueProviderFactory.class).in(Singleton.class);
		bind(FunctionRegistry.class).in(Singleton.class);

		// Adds the SPARQL function bindings from that module.
		install(new SPARQLFunctions());

		bind(Translator.class).to(DefaultTranslator.class).in(Singleton.class);
		bind(SolutionFactory.class).to(DefaultSolution.Factory.class).in(Singleton.class);

		// Assisted-inject factory whose created SolutionHashtable instances are
		// SimpleMemSolutionHashtable.
		install(new FactoryModuleBuilder()
					.implement(SolutionHashtable.class, SimpleMemSolutionHashtable.class)
					.build(SolutionHashtableFactory.class));

		// Solution list builders are in-memory ListBuilder instances.
		install(new FactoryModuleBuilder()
					.implement(SolutionList.Builder.class, com.clarkparsia.stardog.plan.eval.operator.impl.MemSolutionList.ListBuilder.class)
					.build(SolutionListBuilderFactory.class));

		// Executable plans are created as ExecutablePlanImpl through the factory.
		install(new FactoryModuleBuilder()
					.implement(ExecutablePlan.class, ExecutablePlanImpl.class)
					.build(ExecutablePlanFactory.class));

		// Register the "base" property functions
		Multibinder.newSetBinder(binder(), PropertyFunction.class).addBinding().to(VersionPropertyFunction.class);
		// Every newSetBinder call for PropertyFunction adds to one shared set, so the set holds
		// all three base functions.
		Multibinder.newSetBinder(binder(), PropertyFunction.class).addBinding().to(ReleaseDatePropertyFunction.class);
		Multibinder.newSetBinder(binder(), PropertyFunction.class).addBinding().to(AuthorsPropertyFunction.class);
	}
}
