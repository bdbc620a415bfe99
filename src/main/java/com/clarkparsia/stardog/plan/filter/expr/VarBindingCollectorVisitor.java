package com.clarkparsia.stardog.plan.filter.expr;

import com.clarkparsia.stardog.plan.filter.BaseValueProviderVisitor;
import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.google.common.collect.Sets;

import java.util.Set;

public final class VarBindingCollectorVisitor extends BaseValueProviderVisitor {
	/**
	 * Results accumulate across visits until reset. getVars returns this live set.
	 */
	private Set<Integer> collectedVars = Sets.newHashSet();

	/**
	 * <p>Convenience method to collect all variables in a value provider.</p>
	 *
	 * @param p the provider to look for variables in
	 * @return the variables in the ValueProvider
	 */
	public static Set<Integer> vars(ValueProvider p) {
		// A fresh visitor per call keeps results from different providers apart.
		VarBindingCollectorVisitor vars = new VarBindingCollectorVisitor();

		p.accept(vars);

		return vars.getVars();
	}

	/**
	 * <p>Reset the visitor.</p>
	 */
	public void reset() {
		collectedVars.clear();
	}

	/**
	 * <p>Return all the variables we have seen so far.</p>
	 *
	 * @return all seen var bindings
	 */
	public Set<Integer> getVars() {
		return collectedVars;
	}

	@Override
	public void visit(VarBindingProvider p) {
		super.visit(p);

		collectedVars.add(p.getBindingName());
	}

	@Override
	public void visit(Exists e) {
		super.visit(e);

		// Exists adds every variable of its subplan, not only those named in expressions.
		collectedVars.addAll(e.getNode().getAllVars());
	}
}
