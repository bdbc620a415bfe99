package com.clarkparsia.owl.api.model.rule;

import com.clarkparsia.owl.api.model.ModelObject;
import com.clarkparsia.owl.api.model.axiom.Axiom;
import com.clarkparsia.owl.api.model.visitor.ModelVisitorAdapter;
import java.util.List;

/**
 * <p>A rule: when all atoms of the body hold, all atoms of the head hold.</p>
 */
public class RuleAxiom extends Axiom {

	public RuleAxiom(final List<ModelObject> theBody, final List<ModelObject> theHead) {
		super(theBody, theHead);
	}

	@SuppressWarnings("unchecked")
	public List<ModelObject> getBody() {
		return (List<ModelObject>) getArgument(0);
	}

	@SuppressWarnings("unchecked")
	public List<ModelObject> getHead() {
		return (List<ModelObject>) getArgument(1);
	}

	@Override
	public void accept(final ModelVisitorAdapter theVisitor) {
		theVisitor.visit(this);
	}
}
