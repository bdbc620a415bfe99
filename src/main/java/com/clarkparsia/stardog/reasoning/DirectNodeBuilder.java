package com.clarkparsia.stardog.reasoning;

import com.clarkparsia.stardog.plan.eval.operator.impl.OperatorModule;

import org.openrdf.model.URI;

/**
 * Node builder for the direct subclass and direct subproperty property functions. The built node
 * only carries the property URI; {@link DirectOperator} does the evaluation.
 */
final class DirectNodeBuilder extends OperatorModule.PropertyNodeBuilder {

	DirectNodeBuilder(final URI theProperty) {
		super(theProperty);
	}
}
