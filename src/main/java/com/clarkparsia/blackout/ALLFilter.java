/*
 * Gathers each axiom passed to any of its visit overloads into one HashSet, with no test of the
 * axiom's kind or content, and getResult hands that same set back, so the accepted set only grows
 * as visiting goes on.
 */
package com.clarkparsia.blackout;

import com.clarkparsia.owl.api.model.axiom.ReflexiveObjectPropertyAxiom;
import com.clarkparsia.owl.api.model.axiom.FunctionalDataPropertyAxiom;
import com.clarkparsia.owl.api.model.axiom.EquivalentObjectPropertiesAxiom;
import com.clarkparsia.owl.api.model.axiom.FunctionalObjectPropertyAxiom;
import com.clarkparsia.owl.api.model.axiom.EquivalentDataPropertiesAxiom;
import com.clarkparsia.owl.api.model.axiom.DeclarationAxiom;
import com.clarkparsia.owl.api.model.axiom.SubDataPropertyOfAxiom;
import com.clarkparsia.owl.api.model.axiom.ClassAssertionAxiom;
import com.clarkparsia.owl.api.model.axiom.DataPropertyRangeAxiom;
import com.clarkparsia.owl.api.model.axiom.DisjointObjectPropertiesAxiom;
import com.clarkparsia.owl.api.model.axiom.Axiom;
import com.clarkparsia.owl.api.model.axiom.ObjectPropertyAssertionAxiom;
import com.clarkparsia.owl.api.model.axiom.DataPropertyAssertionAxiom;
import com.clarkparsia.owl.api.model.axiom.ObjectPropertyDomainAxiom;
import com.clarkparsia.owl.api.model.axiom.SubClassOfAxiom;
import com.clarkparsia.owl.api.model.axiom.TransitiveObjectPropertyAxiom;
import com.clarkparsia.owl.api.model.axiom.InverseObjectPropertiesAxiom;
import com.clarkparsia.owl.api.model.axiom.ObjectPropertyRangeAxiom;
import com.clarkparsia.owl.api.model.axiom.DisjointClassesAxiom;
import com.clarkparsia.owl.api.model.axiom.DifferentIndividualsAxiom;
import com.clarkparsia.owl.api.model.axiom.EquivalentClassesAxiom;
import com.clarkparsia.owl.api.model.axiom.DisjointDataPropertiesAxiom;
import com.clarkparsia.owl.api.model.axiom.SubObjectPropertyOfAxiom;
import com.clarkparsia.owl.api.model.axiom.IrreflexiveObjectPropertyAxiom;
import com.clarkparsia.owl.api.model.axiom.AsymmetricObjectPropertyAxiom;
import com.clarkparsia.owl.api.model.axiom.DisjointUnionAxiom;
import com.clarkparsia.owl.api.model.axiom.SymmetricObjectPropertyAxiom;
import com.clarkparsia.owl.api.model.axiom.DataPropertyDomainAxiom;
import com.clarkparsia.owl.api.model.axiom.HasKeyAxiom;
import com.clarkparsia.owl.api.model.axiom.InverseFunctionalObjectPropertyAxiom;
import com.clarkparsia.owl.api.model.rule.RuleAxiom;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>A profile filter which accepts every visited axiom.</p>
 */
public final class ALLFilter extends ProfileFilter {
	/**
	 * Set of accepted axioms.
	 */
	protected Set<Axiom> mProfileAxioms = new HashSet<Axiom>();

	/**
	 * The logger
	 */
	protected final static Logger LOGGER = LoggerFactory.getLogger(ALLFilter.class);

	/**
	 * {@inheritDoc}
	 */
	public Set<Axiom> getResult() {
		// Returns the field itself rather than a copy, so axioms visited after this call appear in
		// a set already handed out, and anything the caller adds or removes changes what this
		// filter reports. Before any visit the set is empty, never null.
		return mProfileAxioms; 
	}

	/**
	 * {@inheritDoc}
	 */
	public void visit(ObjectPropertyAssertionAxiom pAxiom) {
		// The HashSet decides duplicates by the axiom's equals and hashCode, so visiting equal
		// assertions twice leaves one entry. For example, visiting two equal axioms and one other
		// gives a result of size two.
		mProfileAxioms.add(pAxiom);
	}

	/**
	 * {@inheritDoc}
	 */
	public void visit(DifferentIndividualsAxiom pAxiom) {	
		// A HashSet keeps no visiting order, so callers iterating the result must not expect
		// axioms back in the order they were visited.
		mProfileAxioms.add(pAxiom);

	}

	/**
	 * {@inheritDoc}
	 */
	public void visit(DataPropertyAssertionAxiom pAxiom) {
		mProfileAxioms.add(pAxiom);
	}

	/**
	 * {@inheritDoc}
	 */
	public void visit(SubDataPropertyOfAxiom pAxiom) {
		mProfileAxioms.add(pAxiom);
	}

	/**
	 * {@inheritDoc}
	 */
	public void visit(AsymmetricObjectPropertyAxiom pAxiom) {
		mProfileAxioms.add(pAxiom);		
	}

	/**
	 * {@inheritDoc}
	 */
	public void visit(TransitiveObjectPropertyAxiom pAxiom) {
		mProfileAxioms.add(pAxiom);				
	}

	/**
	 * {@inheritDoc}
	 */
	public void visit(SymmetricObjectPropertyAxiom pAxiom) {
		mProfileAxioms.add(pAxiom);			
	}

	/**
	 * {@inheritDoc}
	 */
	public void visit(IrreflexiveObjectPropertyAxiom pAxiom) {
		mProfileAxioms.add(pAxiom);		
	}

	/**
	 * {@inheritDoc}
	 */
	public void visit(ReflexiveObjectPropertyAxiom pAxiom) {
		mProfileAxioms.add(pAxiom);	
	}

	/**
	 * {@inheritDoc}
	 */
	public void visit(InverseFunctionalObjectPropertyAxiom pAxiom) {
		mProfileAxioms.add(pAxiom);		

	}

	/**
	 * {@inheritDoc}
	 */
	public void visit(FunctionalObjectPropertyAxiom pAxiom) {
		mProfileAxioms.add(pAxiom);	
	}

	/**
	 * {@inheritDoc}
	 */
	public void visit(ObjectPropertyRangeAxiom pAxiom) {
		mProfileAxioms.add(pAxiom);		
	}

	/**
	 * {@inheritDoc}
	 */
	public void visit(ObjectPropertyDomainAxiom pAxiom) {
		mProfileAxioms.add(pAxiom);		
	}

	/**
	 * {@inheritDoc}
	 */
	public void visit(InverseObjectPropertiesAxiom pAxiom) {
		mProfileAxioms.add(pAxiom);		
	}

	/**
	 * {@inheritDoc}
	 */
	public void visit(DisjointObjectPropertiesAxiom pAxiom) {
		mProfileAxioms.add(pAxiom);	
	}

	/**
	 * {@inheritDoc}
	 */
	public void visit(EquivalentObjectPropertiesAxiom pAxiom) {
		mProfileAxioms.add(pAxiom);
	}

	/**
	 * {@inheritDoc}
	 */
	public void visit(SubObjectPropertyOfAxiom pAxiom) {
		mProfileAxioms.add(pAxiom);		
	}

	/**
	 * {@inheritDoc}
	 */
	public void visit(DisjointUnionAxiom pAxiom) {
		// A disjoint union is kept as the single axiom it arrives as; nothing here splits it into
		// the subclass and disjointness statements it implies.
		mProfileAxioms.add(pAxiom);		
	}

	/**
	 * {@inheritDoc}
	 */
	public void visit(DisjointClassesAxiom pAxiom) {
		// All classes named in one disjointness axiom stay together in a single element of the
		// set; no per-pair entries are made.
		mProfileAxioms.add(pAxiom);
	}

	/**
	 * {@inheritDoc}
	 */
	public void visit(EquivalentClassesAxiom pAxiom) {
		mProfileAxioms.add(pAxiom);
	}

	/**
	 * {@inheritDoc}
	 */
	public void visit(SubClassOfAxiom pAxiom) {
		mProfileAxioms.add(pAxiom);
	}

	/**
	 * {@inheritDoc}
	 */
	public void visit(DisjointDataPropertiesAxiom pAxiom) {
		mProfileAxioms.add(pAxiom);		
	}

	/**
	 * {@inheritDoc}
	 */
	public void visit(DataPropertyDomainAxiom pAxiom) {
		mProfileAxioms.add(pAxiom);
	}

	/**
	 * {@inheritDoc}
	 */
	public void visit(DataPropertyRangeAxiom pAxiom) {
		mProfileAxioms.add(pAxiom);		
	}

	/**
	 * {@inheritDoc}
	 */
	public void visit(FunctionalDataPropertyAxiom pAxiom) {
		mProfileAxioms.add(pAxiom);		
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void visit(HasKeyAxiom pAxiom) {
		mProfileAxioms.add(pAxiom);		
	}

	/**
	 * {@inheritDoc}
	 */
	public void visit(DeclarationAxiom pAxiom) {
		// Declarations are accepted too, so the result holds entity declarations alongside logical
		// axioms, and any count taken from the result includes them.
		mProfileAxioms.add(pAxiom);		
	}

	/**
	 * {@inheritDoc}
	 */
	public void visit(ClassAssertionAxiom pAxiom) {
		mProfileAxioms.add(pAxiom);	
	}

	/**
	 * {@inheritDoc}
	 */
	public void visit(EquivalentDataPropertiesAxiom pAxiom) {
		mProfileAxioms.add(pAxiom);	
	}

	/**
	 * {@inheritDoc}
	 */
	public void visit(RuleAxiom pAxiom) {
		// Rule axioms enter the same set as the OWL axioms, which compiles because the set is
		// typed by the Axiom supertype. Code reading the result must therefore be ready to meet
		// rules as well as ordinary axioms.
		mProfileAxioms.add(pAxiom);		
	}
}
