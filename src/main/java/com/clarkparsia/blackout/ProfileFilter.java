package com.clarkparsia.blackout;

import com.clarkparsia.owl.api.model.axiom.Axiom;
import com.clarkparsia.owl.api.model.visitor.ModelVisitorAdapter;

import java.util.Set;

/**
 * <p>A visitor over axioms that keeps the axioms inside an OWL profile.</p>
 */
public abstract class ProfileFilter extends ModelVisitorAdapter {

	/**
	 * The axioms visited so far that are inside the profile.
	 */
	public abstract Set<Axiom> getResult();
}
