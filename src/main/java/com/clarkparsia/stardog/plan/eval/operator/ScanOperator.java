/*
 * Leaf operator over the index, exposing its subject, predicate, object and context variables and
 * the index order it reads.
 */
package com.clarkparsia.stardog.plan.eval.operator;

import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.Variable;

public interface ScanOperator extends BindsVariables, Operator {

	Variable getSubject();

	Variable getPredicate();

	Variable getObject();

	Variable getContext();

	IndexOrder getIndexOrder();
}
