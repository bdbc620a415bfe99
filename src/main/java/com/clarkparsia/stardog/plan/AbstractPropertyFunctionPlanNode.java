/*
 * A property function plan node that keeps its subject and object variable lists, a context
 * variable and graph ids, with its type fixed to PropertyFunction. toBuilder feeds these fields,
 * cost and cardinality back into a fresh subclass builder, whose createNode recomputes the
 * variable sets from the lists. Equality needs the exact same class and then compares the URI and
 * every stored field.
 */
package com.clarkparsia.stardog.plan;

import com.clarkparsia.stardog.index.Variable;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.List;

import org.openrdf.model.URI;

/**
 * <p>A common implementation of a {@link PropertyFunctionPlanNode}</p>
 *
 */
public abstract class AbstractPropertyFunctionPlanNode extends AbstractPlanNode implements PropertyFunctionPlanNode {

	private final ImmutableList<Variable> subjects;
	private final ImmutableList<Variable> objects;
	private final Variable context;
	private final long[] namedGraphs;

	protected AbstractPropertyFunctionPlanNode(List<Variable> subjects, List<Variable> objects, Variable context, long[] namedGraphs, double cost, double cardinality, ImmutableSet<Integer> subjectVars, ImmutableSet<Integer> predicateVars, ImmutableSet<Integer> objectVars, ImmutableSet<Integer> contextVars, ImmutableSet<Integer> assuredVars, final ImmutableSet<Integer> allVars) {
		super(cost, cardinality, subjectVars, predicateVars, objectVars, contextVars, assuredVars, allVars);

		// The lists are copied into ImmutableList, so later changes to the caller's lists do not
		// reach the node; the graph array is kept as given.
		this.objects = ImmutableList.copyOf(objects);
		this.subjects = ImmutableList.copyOf(subjects);
		this.context = context;
		this.namedGraphs = namedGraphs;
	}

	@Override
	public final OperatorType getType() {
		return OperatorType.PropertyFunction;
	}

	@Override
	public abstract URI getURI();

	@Override
	public final ImmutableList<Variable> getObjects() {
		return objects;
	}

	@Override
	public final ImmutableList<Variable> getSubjects() {
		return subjects;
	}

	@Override
	public final Variable getContext() {
		return context;
	}

	@Override
	public final long[] getNamedGraphs() {
		return namedGraphs;
	}

	@Override
	public void accept(final PlanNodeVisitor pVisitor) {
		pVisitor.visit(this);
	}

	protected abstract PropertyFunctionNodeBuilder createBuilder();

	@Override
	public final PropertyFunctionNodeBuilder toBuilder() {
		// Cost and cardinality are set last, and the cast is needed because those setters return
		// the base builder type.
		return (PropertyFunctionNodeBuilder) createBuilder().subjects(subjects).objects(objects).context(context).activeGraph(namedGraphs).setCost(mCost).setCardinality(mCardinality);
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}

		// An exact class match is required, so two different subclasses are never equal even with
		// the same URI and variables.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		if (!super.equals(o)) {
			return false;
		}

		AbstractPropertyFunctionPlanNode that = (AbstractPropertyFunctionPlanNode) o;

		// Arrays.equals compares the graph ids by content, not by array identity.
		return Objects.equal(getURI(), that.getURI())
		    && Objects.equal(subjects, that.subjects)
		    && Objects.equal(objects, that.objects)
		    && Objects.equal(context, that.context)
		    && Arrays.equals(namedGraphs, that.namedGraphs);
	}

	@Override
	public int hashCode() {
		// Arrays.hashCode hashes the graph ids by content, matching the Arrays.equals check in
		// equals.
		return Objects.hashCode(getURI(), subjects, objects, context, Arrays.hashCode(namedGraphs));
	}
}
