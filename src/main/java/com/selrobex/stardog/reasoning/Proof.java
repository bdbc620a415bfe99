package com.selrobex.stardog.reasoning;

import com.stardog.stark.Axiom;
import com.stardog.stark.IRI;
import com.stardog.stark.Namespace;
import com.stardog.stark.Statement;

import java.util.Set;

/**
 * <p>Represents a proof which shows why the reasoner has derived a logical consequence.</p>
 * <p>
 * The proof can be layered.  There can be a derived node whose justification is derived from an additional derivation,
 * as well as an asserted base node.
 * </p>
 *
 */
public interface Proof {

	/**
	 * May be null; ProofWriter then prints only the type.
	 */
	Axiom getExpression();

	ProofType getType();

	Set<IRI> getNamedGraphs();

	Iterable<Proof> getChildren();

	boolean hasChildren();

	/**
	 * ProofWriter prints an alternate after this node's children, numbered in the same group.
	 * AbstractProof's collection methods do not follow it.
	 */
	Proof getAlternate();

	boolean hasAlternate();

	/**
	 * <p>Get all the asserted Axiom expressions for the nodes of this proof.</p>
	 *
	 * @return the asserted expressions
	 */
	Iterable<Axiom> getExpressions();

	/**
	 * <p>Get all the asserted statements for the nodes of this proof.</p>
	 *
	 * @return the asserted statements
	 */
	Iterable<Statement> getStatements();

	/**
	 * Same as getExpressions(), except that nodes of the given type are selected instead of
	 * ASSERTED.
	 */
	Iterable<Axiom> getExpressions(final ProofType theStatus);

	Iterable<Statement> getStatements(final ProofType theStatus);

	String toString(final Iterable<Namespace> theNamespaces);
}
