/*
 * Walks a query algebra tree and turns every URI value whose string starts with "_:" into a blank
 * node, for both constant and variable nodes. The text after the prefix becomes the blank node's
 * id.
 */
package com.clarkparsia.stardog.plan.util;

import com.clarkparsia.stardog.sesame.model.StardogValueFactory;

import org.openrdf.model.URI;
import org.openrdf.model.ValueFactory;
import org.openrdf.query.algebra.ValueConstant;
import org.openrdf.query.algebra.Var;
import org.openrdf.query.algebra.helpers.QueryModelVisitorBase;

public final class RenameBNodes extends QueryModelVisitorBase<Exception> {

	private static final ValueFactory valueFactory = StardogValueFactory.instance();

	@Override
	public void meet(final ValueConstant constant) {
		if (constant.getValue() != null && constant.getValue() instanceof URI
				&& constant.getValue().stringValue().startsWith("_:")) {
			// For "_:b1" the blank node id is "b1", because substring(2) drops only the
			// two-character prefix.
			constant.setValue(valueFactory.createBNode(constant.getValue().stringValue().substring(2)));
		}
	}

	@Override
	public void meet(final Var var) {
		if (var.getValue() != null && var.getValue() instanceof URI
				&& var.getValue().stringValue().startsWith("_:")) {
			var.setValue(valueFactory.createBNode(var.getValue().stringValue().substring(2)));
		}
	}
}
