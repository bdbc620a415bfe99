/*
 * Converts plan query terms into Blackout terms. Constants are mapped according to the variable
 * type the TypeOracle assigned them, and variables get numbered Blackout variables in first-seen
 * order. A variable translated again gets the same Blackout variable. mVars and mBlackoutVars grow
 * together, so index i of one always matches index i of the other.
 */
package com.selrobex.stardog.reasoning.blackout;

import com.clarkparsia.blackout.Term;
import com.clarkparsia.blackout.TermFactory;
import com.clarkparsia.blackout.TermType;
import com.selrobex.stardog.plan.QueryTerm;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.stardog.stark.IRI;
import com.stardog.stark.Literal;
import com.stardog.stark.Value;
import com.stardog.stark.vocabs.XSD;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

/**
 * Translates QueryTerms into Blackout terms and keeps track of the Blackout variables created for
 * query variables.
 */
final class BlackoutTermTranslator {

	/**
	 * Must hold an entry for every constant given to getConstant; a missing entry makes the switch
	 * on a null enum throw NullPointerException.
	 */
	private final Map<QueryTerm, TypeOracle.VariableType> mTermTypes;
	/** next Blackout variable number (Blackout variables are numbers) */
	private int mNextVariableIndex;
	/**
	 * Map from query variables to the Blackout variables created for them.
	 */
	private final Map<QueryTerm, Term> mVarsMap;
	/**
	 * Query variables in the order they were first translated, paired by index with mBlackoutVars.
	 */
	private final List<QueryTerm> mVars;
	private final List<Term> mBlackoutVars;

	BlackoutTermTranslator(final Map<QueryTerm, TypeOracle.VariableType> theTermTypes) {
		mTermTypes = theTermTypes;
		mVarsMap = Maps.newHashMap();
		mVars = Lists.newArrayList();
		mBlackoutVars = Lists.newArrayList();
	}

	/**
	 * Returns the live list rather than a copy, so it reflects variables translated later.
	 */
	public List<Term> getBlackoutVars() {
		return mBlackoutVars;
	}

	public List<QueryTerm> getVars() {
		return mVars;
	}

	Term getTerm(final QueryTerm theTerm) {
		return theTerm.isConstant() ? getConstant(theTerm) : getNextVariable(theTerm);
	}

	Term getConstant(final QueryTerm theVariable) {
		Preconditions.checkArgument(theVariable.isConstant());
		// The lexical form is used by every non-literal branch and by the literal fallback.
		final String theVariableValue = Value.lex(theVariable.getValue().value());

		switch (mTermTypes.get(theVariable)) {
			case INDIVIDUAL_OR_LITERAL:
			case LITERAL:
				// Language literals keep their tag, xsd:string becomes a plain literal, and other
				// datatypes become typed literals. If the value is not a Literal, for example an
				// IRI typed INDIVIDUAL_OR_LITERAL, the cast fails and the catch below turns it
				// into an individual constant.
				try {
					final Literal aLit = (Literal) theVariable.getValue().value();
					final IRI theDatatype = aLit.datatypeIRI();
					if (Literal.isLanguageLiteral(aLit)) {
						return TermFactory.literal(aLit.label(), aLit.lang().get());
					}
					else {
						if (theDatatype.equals(XSD.STRING)) {
							return TermFactory.literal(aLit.label());
						}
						else {
							try {
								return TermFactory.literal(aLit.label(), new URI(theDatatype.toString()));
							}
							catch (final URISyntaxException e) {
								// the datatype is not a valid URI, fall back to a plain literal
								return TermFactory.literal(aLit.label());
							}
						}
					}
				}
				catch (final Exception e) {
					return TermFactory.constant(theVariableValue, TermType.INDIVIDUAL);
				}
			case ANONYMOUS_INDIVIDUAL:
				return TermFactory.constant(theVariableValue, TermType.ANONYMOUS_INDIVIDUAL);
			case INDIVIDUAL:
				return TermFactory.constant(theVariableValue, TermType.INDIVIDUAL);
			case CLASS:
				return TermFactory.constant(theVariableValue, TermType.CLASS_CONSTANT);
			case PROPERTY:
				return TermFactory.constant(theVariableValue, TermType.PROPERTY_CONSTANT);
			case DATATYPE:
				return TermFactory.constant(theVariableValue, TermType.DATATYPE_CONSTANT);
			// All of these term types are translated as Blackout meta-property constants.
			case CLASS_TO_CLASS:
			case PROPERTY_TO_PROPERTY:
			case PROPERTY_METACLASS:
			case CLASS_METACLASS:
			case IS_A:
			case INDIVIDUAL_TO_CLASS:
			case PROPERTY_TO_CLASS_OR_DATATYPE:
			case PROPERTY_TO_CLASS:
				return TermFactory.constant(theVariableValue, TermType.META_PROPERTY);

			default:
				throw new IllegalStateException("Invalid type for " + theVariable);
		}
	}

	/**
	 * Example: translating ?x, then ?y, then ?x gives variables 0, 1 and 0 again. The third call
	 * adds nothing to either list.
	 */
	Term getNextVariable(final QueryTerm theVariable) {
		Preconditions.checkArgument(theVariable.isVariable());
		Term result = mVarsMap.get(theVariable);
		if (result == null) {
			result = TermFactory.variable(mNextVariableIndex++);
			mVarsMap.put(theVariable, result);
			mBlackoutVars.add(result);
			mVars.add(theVariable);
		}
		return result;
	}
}
