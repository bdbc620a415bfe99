package com.clarkparsia.owl.api.model.rule;

import com.clarkparsia.owl.api.model.axiom.Axiom;

/**
 * <p>A rule: when all atoms of the body hold, all atoms of the head hold.</p>
 */
public class RuleAxiom extends Axiom {
}
