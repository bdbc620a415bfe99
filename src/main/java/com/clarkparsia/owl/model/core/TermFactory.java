package com.clarkparsia.owl.model.core;

import com.clarkparsia.owl.model.core.axioms.Axiom;
import com.clarkparsia.owl.model.core.axioms.Declaration;
import com.clarkparsia.owl.model.core.terms.AnonymousIndividual;
import com.clarkparsia.owl.model.core.terms.Datatype;
import com.clarkparsia.owl.model.core.terms.Entity;
import com.clarkparsia.owl.model.core.terms.Iri;
import com.clarkparsia.owl.model.core.terms.NamedClass;
import com.clarkparsia.owl.model.core.terms.PlainLiteral;
import com.clarkparsia.owl.model.core.terms.Term;
import com.clarkparsia.owl.model.core.terms.TypedLiteral;

/**
 * <p>Creates the terms and axioms of the model.</p>
 */
public final class TermFactory {

	private TermFactory() {
	}

	public static NamedClass namedClass(final String theUri) {
		return new NamedClass(theUri);
	}

	public static Datatype datatype(final String theUri) {
		return new Datatype(theUri);
	}

	/**
	 * @return an IRI whose kind is not known
	 */
	public static Term iri(final String theUri) {
		return new Iri(theUri);
	}

	/**
	 * @return the individual of a blank node with the given id
	 */
	public static Term anonymous(final String theId) {
		return new AnonymousIndividual(theId);
	}

	public static Term typedLiteral(final String theLexicalForm, final Datatype theDatatype) {
		return new TypedLiteral(theLexicalForm, theDatatype);
	}

	public static Term langLiteral(final String theLexicalForm, final String theLanguage) {
		return new PlainLiteral(theLexicalForm, theLanguage);
	}

	public static Term plainLiteral(final String theLexicalForm) {
		return new PlainLiteral(theLexicalForm, null);
	}

	/**
	 * @return the axiom declaring the entity, of the entity's kind
	 */
	public static Axiom declaration(final Entity theEntity) {
		return new Declaration(theEntity);
	}
}
