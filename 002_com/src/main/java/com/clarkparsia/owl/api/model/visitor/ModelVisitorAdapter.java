package com.clarkparsia.owl.api.model.visitor;

import com.clarkparsia.owl.api.model.ModelObject;
import com.clarkparsia.owl.api.model.atom.TypeAtom;
import com.clarkparsia.owl.api.model.axiom.AsymmetricObjectPropertyAxiom;
import com.clarkparsia.owl.api.model.axiom.ClassAssertionAxiom;
import com.clarkparsia.owl.api.model.axiom.DataPropertyAssertionAxiom;
import com.clarkparsia.owl.api.model.axiom.DataPropertyDomainAxiom;
import com.clarkparsia.owl.api.model.axiom.DataPropertyRangeAxiom;
import com.clarkparsia.owl.api.model.axiom.DeclarationAxiom;
import com.clarkparsia.owl.api.model.axiom.DifferentIndividualsAxiom;
import com.clarkparsia.owl.api.model.axiom.DisjointClassesAxiom;
import com.clarkparsia.owl.api.model.axiom.DisjointDataPropertiesAxiom;
import com.clarkparsia.owl.api.model.axiom.DisjointObjectPropertiesAxiom;
import com.clarkparsia.owl.api.model.axiom.DisjointUnionAxiom;
import com.clarkparsia.owl.api.model.axiom.EquivalentClassesAxiom;
import com.clarkparsia.owl.api.model.axiom.EquivalentDataPropertiesAxiom;
import com.clarkparsia.owl.api.model.axiom.EquivalentObjectPropertiesAxiom;
import com.clarkparsia.owl.api.model.axiom.FunctionalDataPropertyAxiom;
import com.clarkparsia.owl.api.model.axiom.FunctionalObjectPropertyAxiom;
import com.clarkparsia.owl.api.model.axiom.HasKeyAxiom;
import com.clarkparsia.owl.api.model.axiom.InverseFunctionalObjectPropertyAxiom;
import com.clarkparsia.owl.api.model.axiom.InverseObjectPropertiesAxiom;
import com.clarkparsia.owl.api.model.axiom.IrreflexiveObjectPropertyAxiom;
import com.clarkparsia.owl.api.model.axiom.ObjectPropertyAssertionAxiom;
import com.clarkparsia.owl.api.model.axiom.ObjectPropertyDomainAxiom;
import com.clarkparsia.owl.api.model.axiom.ObjectPropertyRangeAxiom;
import com.clarkparsia.owl.api.model.axiom.ReflexiveObjectPropertyAxiom;
import com.clarkparsia.owl.api.model.axiom.SameIndividualAxiom;
import com.clarkparsia.owl.api.model.axiom.SubClassOfAxiom;
import com.clarkparsia.owl.api.model.axiom.SubDataPropertyOfAxiom;
import com.clarkparsia.owl.api.model.axiom.SubObjectPropertyOfAxiom;
import com.clarkparsia.owl.api.model.axiom.SymmetricObjectPropertyAxiom;
import com.clarkparsia.owl.api.model.axiom.TransitiveObjectPropertyAxiom;
import com.clarkparsia.owl.api.model.builtin.BuiltInAtom;
import com.clarkparsia.owl.api.model.rule.RuleAxiom;

/**
 * <p>Visitor of the model with a visit method per axiom and atom type, each of which goes to
 * {@link #defaultVisit} unless overridden; the default does nothing.</p>
 */
public class ModelVisitorAdapter {

	/**
	 * Called by every visit method not overridden, and for the objects without a visit method of their own.
	 */
	public void defaultVisit(final ModelObject theObject) {
	}

	public void visit(final AsymmetricObjectPropertyAxiom theObject) {
		defaultVisit(theObject);
	}

	public void visit(final ClassAssertionAxiom theObject) {
		defaultVisit(theObject);
	}

	public void visit(final DataPropertyAssertionAxiom theObject) {
		defaultVisit(theObject);
	}

	public void visit(final DataPropertyDomainAxiom theObject) {
		defaultVisit(theObject);
	}

	public void visit(final DataPropertyRangeAxiom theObject) {
		defaultVisit(theObject);
	}

	public void visit(final DeclarationAxiom theObject) {
		defaultVisit(theObject);
	}

	public void visit(final DifferentIndividualsAxiom theObject) {
		defaultVisit(theObject);
	}

	public void visit(final DisjointClassesAxiom theObject) {
		defaultVisit(theObject);
	}

	public void visit(final DisjointDataPropertiesAxiom theObject) {
		defaultVisit(theObject);
	}

	public void visit(final DisjointObjectPropertiesAxiom theObject) {
		defaultVisit(theObject);
	}

	public void visit(final DisjointUnionAxiom theObject) {
		defaultVisit(theObject);
	}

	public void visit(final EquivalentClassesAxiom theObject) {
		defaultVisit(theObject);
	}

	public void visit(final EquivalentDataPropertiesAxiom theObject) {
		defaultVisit(theObject);
	}

	public void visit(final EquivalentObjectPropertiesAxiom theObject) {
		defaultVisit(theObject);
	}

	public void visit(final FunctionalDataPropertyAxiom theObject) {
		defaultVisit(theObject);
	}

	public void visit(final FunctionalObjectPropertyAxiom theObject) {
		defaultVisit(theObject);
	}

	public void visit(final HasKeyAxiom theObject) {
		defaultVisit(theObject);
	}

	public void visit(final InverseFunctionalObjectPropertyAxiom theObject) {
		defaultVisit(theObject);
	}

	public void visit(final InverseObjectPropertiesAxiom theObject) {
		defaultVisit(theObject);
	}

	public void visit(final IrreflexiveObjectPropertyAxiom theObject) {
		defaultVisit(theObject);
	}

	public void visit(final ObjectPropertyAssertionAxiom theObject) {
		defaultVisit(theObject);
	}

	public void visit(final ObjectPropertyDomainAxiom theObject) {
		defaultVisit(theObject);
	}

	public void visit(final ObjectPropertyRangeAxiom theObject) {
		defaultVisit(theObject);
	}

	public void visit(final ReflexiveObjectPropertyAxiom theObject) {
		defaultVisit(theObject);
	}

	public void visit(final SameIndividualAxiom theObject) {
		defaultVisit(theObject);
	}

	public void visit(final SubClassOfAxiom theObject) {
		defaultVisit(theObject);
	}

	public void visit(final SubDataPropertyOfAxiom theObject) {
		defaultVisit(theObject);
	}

	public void visit(final SubObjectPropertyOfAxiom theObject) {
		defaultVisit(theObject);
	}

	public void visit(final SymmetricObjectPropertyAxiom theObject) {
		defaultVisit(theObject);
	}

	public void visit(final TransitiveObjectPropertyAxiom theObject) {
		defaultVisit(theObject);
	}

	public void visit(final RuleAxiom theObject) {
		defaultVisit(theObject);
	}

	public void visit(final TypeAtom theObject) {
		defaultVisit(theObject);
	}

	public void visit(final BuiltInAtom theObject) {
		defaultVisit(theObject);
	}
}
