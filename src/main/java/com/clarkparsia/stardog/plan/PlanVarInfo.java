package com.clarkparsia.stardog.plan;

import com.carrotsearch.hppc.IntIntMap;
import com.carrotsearch.hppc.procedures.IntIntProcedure;
import com.clarkparsia.common.base.Copyable;
import com.clarkparsia.common.base.Strings2;
import com.clarkparsia.stardog.index.Variable;
import com.clarkparsia.stardog.plan.aggregates.Aggregate;
import com.clarkparsia.stardog.plan.filter.BaseValueProviderVisitor;
import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.plan.filter.expr.Exists;
import com.clarkparsia.stardog.plan.filter.expr.VarBindingCollectorVisitor;
import com.clarkparsia.stardog.plan.filter.expr.VarBindingProvider;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Value class with information about the variables in a {@link PlanNode}.
 * </p>
 */
public final class PlanVarInfo implements Copyable<PlanVarInfo> {

	/**
	 * A bi-directional map of all variables in the plan, which maps an Integer id to the var name, or var name to an integer id.  Calling inverse
	 * on the map will reverse the directionality of the map.
	 */
	private final ImmutableBiMap<Integer, String> variableNames;

	/**
	 * Set of {@link Variable#getId()} of vars present in the query projection.
	 */
	private final Set<Integer> projection;

	/**
	 * Mapping from {@link Variable#getId()} to the number of usages {@link Variable} objects with the same ID.
	 */
	private final ImmutableMap<Integer, Integer> varCounts;

	/**
	 * Set of {@link Variable#getId()} of vars used in the subject position of patterns in the plan.
	 */
	private final ImmutableSet<Integer> subjects;

	/**
	 * Set of {@link Variable#getId()} of vars used in the predicate position of patterns in the plan.
	 */
	private final ImmutableSet<Integer> predicates;

	/**
	 * Set of {@link Variable#getId()} of vars used in the object position of patterns in the plan.
	 */
	private final ImmutableSet<Integer> objects;

	/**
	 * Set of {@link Variable#getId()} of vars used in the context position of patterns in the plan.
	 */
	private final ImmutableSet<Integer> contexts;

	/**
	 * Returned by getVarId when a name has no id. Real ids come from the lookup, so callers should
	 * test for this value before using the result as an index.
	 */
	public static final int NO_ID = -1;

	private PlanVarInfo(Set<Integer> projection,
						ImmutableBiMap<Integer, String> vars,
						ImmutableMap<Integer, Integer> varCounts,
						ImmutableSet<Integer> subjects,
						ImmutableSet<Integer> predicates,
						ImmutableSet<Integer> objects,
						ImmutableSet<Integer> contexts) {
		this.projection = projection;
		variableNames = vars;
		this.varCounts = varCounts;
		this.subjects = subjects;
		this.predicates = predicates;
		this.objects = objects;
		this.contexts = contexts;
	}

	@Override
	public String toString() {
		return Objects.toStringHelper(this)
						   .add("Projection", projection)
						   .add("Counts", varCounts)
						   .add("Subjects", subjects)
						   .add("Predicates", predicates)
						   .add("Objects", objects)
						   .add("Contexts", contexts)
						   .toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}

		if (obj == this) {
			return true;
		}

		if (obj instanceof PlanVarInfo) {
			PlanVarInfo other = (PlanVarInfo) obj;

			return projection.equals(other.projection)
				   && variableNames.equals(other.variableNames)
				   && varCounts.equals(other.varCounts)
				   && subjects.equals(other.subjects)
				   && predicates.equals(other.predicates)
				   && objects.equals(other.objects)
				   && contexts.equals(other.contexts);
		}

		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(projection, varCounts, subjects, predicates, objects, contexts, variableNames);
	}

	/**
	 * An unknown name gives NO_ID, not an exception.
	 */
	public int getVarId(final String name) {
		Integer id = variableNames.inverse().get(name);

		return id == null ? NO_ID : id;
	}

	/**
	 *
	 * @return a shallow copy of this object, as all underlying collections are immutable, if you rely on these
	 *  values and you must modify them, you should construct a {@link Builder} from this object, using {@link #builder(PlanVarInfo)}
	 */
	@Override
	public PlanVarInfo copy() {
		return new PlanVarInfo(projection, variableNames, varCounts, subjects, predicates, objects, contexts);
	}

	/**
	 * Returns a bi-directional map of all variables which can make up a solution, the directionality of this map is
	 * {@code id int -> Var Name}
	 *
	 */
	public BiMap<Integer, String> getVarIndexLookup() {
		return variableNames;
	}

	public Set<Integer> getSubjects() {
		return subjects;
	}

	public Set<Integer> getPredicates() {
		return predicates;
	}

	public Set<Integer> getObjects() {
		return objects;
	}

	public Set<Integer> getContexts() {
		return contexts;
	}

	public Map<Integer, Integer> getVarCounts() {
		return varCounts;
	}

	/**
	 * A variable counts as shared when it was counted more than once while collecting. An id that
	 * was never counted is not shared.
	 */
	public boolean isShared(int id) {
		Integer count = varCounts.get(id);
		return count != null && count > 1;
	}

	public boolean isShared(String name) {
		// Checks containsKey first, so an unknown name gives false instead of unboxing a null id.
		return variableNames.inverse().containsKey(name) && isShared(variableNames.inverse().get(name));
	}

	/**
	 *
	 * @param name
	 * @return {@code true} if the name is in the query projection or if the projection is the empty set
	 */
	public boolean isInProjection(String name) {
		// An unknown name maps to NO_ID. The result is then true only when the projection is empty
		// or holds -1.
		return isInProjection(getVarId(name));
	}

	/**
	 *
	 * @param id
	 * @return {@code true} if the id is in the query projection or if the projection is the empty set
	 */
	public boolean isInProjection(int id) {
		return projection.isEmpty() || projection.contains(id);
	}

	/**
	 * Return the number of times the Variable with the given {@code id} appears with this {@link PlanVarInfo}.
	 *
	 * @param id
	 */
	public int getVarCount(int id) {
		return varCounts.containsKey(id) ? varCounts.get(id) : 0;
	}

	/**
	 * The number of variables that this object tracks, i.e. the size of the var index lookup.
	 *
	 */
	public int getNumVariables() {
		return variableNames.size();
	}

	/**
	 * Return the textual name of the var with the given {@code id}.
	 *
	 * @param id
	 */
	public String getName(int id) {
		return variableNames.get(id);
	}

	/**
	 * Returns {@code true} if the var as identified by {@code id} exists within the scope of this object.
	 *
	 */
	public boolean doesVarExist(int id) {
		// Looks at the counts, not the name lookup. An id that has a name but was never passed to
		// addVar reports false here, while doesVarExist(String) reports true for it.
		return varCounts.keySet().contains(id);
	}

	public boolean doesVarExist(String name) {
		return variableNames.inverse().containsKey(name);
	}

	/**
	 * A variable seen only in object position is not a resource variable.
	 */
	public boolean isResourceVar(int id) {
		return subjects.contains(id) || predicates.contains(id) || contexts.contains(id);
	}

	public static PlanVarInfo create(PlanNode root) {
		return create(ImmutableBiMap.of(), root);
	}

	/**
	 * Parse the supplied {@link PlanNode} inserting all data into the given {@code varNameLookup} Map of Variable Id to Name {@code String}.
	 *
	 * @param varNameLookup cannot be {@code null}
	 */
	public static PlanVarInfo create(BiMap<Integer, String> varNameLookup, PlanNode plan) {
		PlanNodeVarCollector visitor = new PlanNodeVarCollector();
		// Seed names go in before the visit, so ids the plan adds keep these names and addVar does
		// not invent new ones.
		visitor.builder.variableNames.putAll(varNameLookup);
		plan.accept(visitor);

		return visitor.build();
	}

	public static Builder builder() {
		return new Builder();
	}

	public static Builder builder(final PlanVarInfo info) {
		final Builder builder = builder();

		builder.subjects.addAll(info.subjects);
		builder.predicates.addAll(info.predicates);
		builder.objects.addAll(info.objects);
		builder.contexts.addAll(info.contexts);
		builder.variableNames.putAll(info.variableNames);
		builder.varCounts.putAll(info.varCounts);
		builder.setProjection(Sets.newHashSet(info.projection));

		return builder;
	}

	static final class PlanNodeVarCollector extends BasePlanNodeVisitor {
		Builder builder =  PlanVarInfo.builder();
		PlanVarInfo build() { return builder.build(); }

		/**
		 * Only variables without a value are counted. The result tells the caller whether to
		 * record the position too.
		 */
		private boolean addUnboundVar(Variable v) {
			if (!v.hasValue()) {
				builder.addVar(v.getName());

				return true;
			}

			return false;
		}

		@Override
		public void visit(ScanNode scan) {
			Variable s = scan.getSubject();

			if (addUnboundVar(s)) {
				builder.addSubject(s.getName());
			}

			Variable p = scan.getPredicate();

			if (addUnboundVar(p)) {
				builder.addPredicate(p.getName());
			}

			Variable o = scan.getObject();

			if (addUnboundVar(o)) {
				builder.addObject(o.getName());
			}

			Variable c = scan.getContext();
			// A scan may have no context variable, so it is checked for null before use.
			if (c != null) {
				if (addUnboundVar(c)) {
					builder.addContext(c.getName());
				}
			}
		}

		public void visit(JoinPlanNode join) {
			// Children are visited first, then the join condition variable is counted on top.
			super.visit(join);

			if (join.getCondition() != null)
				for (Integer aVar : VarBindingCollectorVisitor.vars(join.getCondition()))
					addUnboundVar(new Variable(aVar));
		}

		public void visit(BindPlanNode bind) {
			super.visit(bind);
			// Each bind target is counted, then every variable read by its expression.
			for (Map.Entry<Integer, ValueProvider> entry : bind.getBindings().entrySet()) {
				builder.addVar(entry.getKey());
				visitProvider(entry.getValue());
			}
		}

		public void visit(FilterPlanNode filter) {
			super.visit(filter);
			visitProvider(filter.getCondition());
		}

		public void visit(GroupPlanNode group) {
			super.visit(group);
			for (Aggregate aggr : group.getAggregates().values()) {
				visitProvider(aggr.getExpression());
			}

			for (int var : group.getGroupVars()) {
				builder.addVar(var);
			}
		}

		public void visit(PropertyPathPlanNode prop) {
			// The path subplan is visited with this collector. Start and end are counted only if
			// unbound.
			prop.getPath().accept(this);

			addUnboundVar(prop.getPathStart());
			addUnboundVar(prop.getPathEnd());
		}

		private void visitProvider(ValueProvider provider) {
			provider.accept(new BaseValueProviderVisitor() {
				@Override
				public void visit(VarBindingProvider v) {
					// Only addressable binding names are counted. Other providers are skipped.
					if (Variable.isAddressableName(v.getBindingName())) {
						builder.addVar(v.getBindingName());
					}
				}

				@Override
				public void visit(Exists e) {
					// An EXISTS subplan is collected into the same builder, so its variables add
					// to this plan's counts.
					e.getNode().accept(PlanNodeVarCollector.this);
				}
			});
		}

		public void visit(PropertyFunctionPlanNode propfunc) {
			for (Variable sub : propfunc.getSubjects()) {
				if (addUnboundVar(sub)) {
					builder.addSubject(sub.getName());
				}
			}

			for (Variable object : propfunc.getObjects()) {
				if (addUnboundVar(object)) {
					builder.addObject(object.getName());
				}
			}
		}

		@Override
		public void visit(ReasoningPlanNode reason) {
			// There is no super call, so only the ids from getAllVars are counted, each once.
			for (Integer id : reason.getAllVars()) {
				builder.addVar(id);
			}
		}

		public void visit(ProjectionPlanNode project) {
			super.visit(project);

			IntIntMap[] projectMaps = project.getProjection().projections();

			for (IntIntMap map : projectMaps) {
				map.forEach(new ProjectionVarCollector());
			}
		}

		public void visit(OrderPlanNode order) {
			super.visit(order);

			for (OrderBy o : order.getOrder()) {
				visitProvider(o.getProvider());
			}
		}

		private class ProjectionVarCollector implements IntIntProcedure {
			@Override
			public void apply(final int sourceId, final int targetId) {
				// Both ends of a mapping are projected, so a renamed variable keeps its source id
				// in the projection too.
				builder.addToProjection(sourceId);
				builder.addToProjection(targetId);
			}
		}
	}

	public static class Builder {
		/**
		 * A bi-directional map of all variables in the plan, which maps an Integer id to the var name, or var name to an integer id.  Calling inverse
		 * on the map will reverse the directionality of the map.
		 */
		private BiMap<Integer, String> variableNames = HashBiMap.create();

		private final Map<Integer, Integer> varCounts = Maps.newHashMap();

		private final Set<Integer> subjects = Sets.newHashSet();

		private final Set<Integer> predicates = Sets.newHashSet();

		private final Set<Integer> objects = Sets.newHashSet();

		private final Set<Integer> contexts = Sets.newHashSet();

		private Set<Integer> projection = Sets.newHashSet();

		public PlanVarInfo build() {
			// setProjection(null) is accepted, but building then fails here.
			Preconditions.checkState(projection != null, "Cannot have a null projection");
			Preconditions.checkState(variableNames != null, "Cannot have null var lookup");

			return new PlanVarInfo(ImmutableSet.copyOf(projection),
								   ImmutableBiMap.copyOf(variableNames),
								   ImmutableMap.copyOf(varCounts),
								   ImmutableSet.copyOf(subjects),
								   ImmutableSet.copyOf(predicates),
								   ImmutableSet.copyOf(objects),
								   ImmutableSet.copyOf(contexts));
		}

		public Builder setProjection(final Set<Integer> theProjection) {
			projection = theProjection;
			return this;
		}

		public Builder addToProjection(final int field) {
			projection.add(field);
			return this;
		}

		public Builder setVarIndexLookup(Map<String, Integer> theVarIndexes) {
			this.variableNames = HashBiMap.create();

			// The input maps name to id and is stored reversed. If two names share an id, the one
			// iterated last keeps it.
			for (Map.Entry<String, Integer> e : theVarIndexes.entrySet()) {
				variableNames.put(e.getValue(), e.getKey());
			}
			return this;
		}

		/**
		 * If the id has no name yet, its decimal string becomes the name. For example, id 7 is
		 * named "7". HashBiMap.put throws if that name already belongs to another id.
		 */
		public Builder addVar(int id) {
			incrementCount(id);

			if (getName(id) == null) {
				variableNames.put(id, String.valueOf(id));
			}

			return this;
		}

		private void incrementCount(int id) {
			if (varCounts.containsKey(id)) {
				varCounts.put(id, varCounts.get(id) + 1);
			}
			else {
				varCounts.put(id, 1);
			}
		}

		public Builder addSubject(int id) {
			subjects.add(id);
			return this;
		}

		public Builder addPredicate(int id) {
			predicates.add(id);
			return this;
		}

		public Builder addObject(int id) {
			objects.add(id);
			return this;
		}

		public Builder addContext(int id) {
			contexts.add(id);
			return this;
		}

		public int getVarId(String name) {
			if (variableNames.inverse().containsKey(name)) {
				return variableNames.inverse().get(name);
			}
			else {
				return NO_ID;
			}
		}

		public int getCount(int id) {
			if (varCounts.containsKey(id)) {
				return varCounts.get(id);
			}
			else {
				return 0;
			}
		}

		/**
		 * Ids are assumed to be 0..size-1, so the next one is the size. With five names the new
		 * variable gets id 5. It is not counted, so doesVarExist(int) is false until addVar is
		 * called.
		 */
		public Variable getNewVariable() {
			int newIdx = variableNames.size();
			String varName = Strings2.getRandomString(8);
			variableNames.put(newIdx, varName);
			return new Variable(newIdx);
		}

		public boolean doesVarExist(String name) {
			return variableNames.inverse().containsKey(name);
		}

		public String getName(int id) {
			return variableNames.get(id);
		}
	}
}
