/*
 * Translates a collection of triple-pattern scans into a single conjunctive query for the blackout
 * reasoner. clausify first asks TypeOracle for a type for every query term, then builds a
 * BlackoutTermTranslator over that map. Both are kept in fields that createQueryTerm and its
 * helpers read, so those helpers work only after clausify has set them. Each scan's predicate type
 * selects one of three builders: property atoms, individual-to-class atoms or TBox atoms. Patterns
 * with no usable type, or with an unbound predicate where one is required, raise
 * UnsupportedQueryException carrying a rendered copy of the pattern.
 */
package com.selrobex.stardog.reasoning.blackout;

import com.clarkparsia.blackout.QueryBuilder;
import com.clarkparsia.blackout.Term;
import com.clarkparsia.blackout.TermFactory;
import com.clarkparsia.blackout.TermType;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.selrobex.stardog.index.IndexReader;
import com.selrobex.stardog.plan.PlanVarInfo;
import com.selrobex.stardog.plan.QueryTerm;
import com.selrobex.stardog.plan.ScanNode;
import com.selrobex.stardog.plan.StardogPropertyFunctions;
import com.selrobex.stardog.plan.util.QueryTermRenderer;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.stardog.stark.Literal;
import com.stardog.stark.OWL;
import com.stardog.stark.Value;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Accepts a {@link Collection} of scans and translates each triple pattern {@code <:sub, :prop, :obj>} into a query atom:
 * <ul>
 *  <li> if {@code :prop} is a property creates an atom of the form
 *         <u>PROPERTY({@code :sub}, {@code :obj})</u>.
 *  <li> if {@code :prop} is class-valued creates an atom of the form
 *         <u>CLASS({@code :sub})</u> or <u>TYPE({@code :sub}, {@code :obj})</u>.
 * </ul>
 * <p>Clausify may return {@code null} if there is any obviously irrelevant triple in the provided set</p>
 */
final class ScansClausifier {
	/**
	 * Prepended to every reason by notSupported, so all rejection messages begin with the same
	 * sentence.
	 */
	private static final String ERR_PREFIX = "Reasoning disabled for the query. ";
	/* error messages */
	private static final String ERR_UNBOUND_PRED = "Unbound predicate not supported in this pattern";
	private static final String ERR_VAR_TYPE = "Types of query variables cannot be determined";
	private static final String ERR_PRED_TYPE = "Type of the predicate cannot be determined";
	/* type oracle */
	private final TypeOracle mOracle;
	/* plan vars mapping */
	private final PlanVarInfo mPlanVarInfo;
	/* var -> type */
	private Map<QueryTerm, TypeOracle.VariableType> mTermTypes;
	/* variable translator */
	private BlackoutTermTranslator mTermTranslator;

	/**
	 * Only the oracle and plan-variable info are fixed here; the term types and translator are
	 * rebuilt on each clausify call.
	 */
	ScansClausifier(final KnowledgeBase theKB, final IndexReader theIndexReader, final PlanVarInfo theInfo) {
		mOracle = new TypeOracle(theKB, theIndexReader);
		mPlanVarInfo = theInfo;
	}

	QueryClausificationResult clausify(final Collection<ScanNode> theScans) throws UnsupportedQueryException {
		// Types are inferred over all scans together, so a variable's type can depend on patterns
		// other than the one being translated.
		mTermTypes = mOracle.inferTypes(Lists.newArrayList(theScans), mPlanVarInfo);

		// The translator's variables become both the query head arguments and the variable list of
		// the result, so it must exist before any atom is built.
		mTermTranslator = new BlackoutTermTranslator(mTermTypes);

		// A set, so two scans that produce equal atoms contribute a single body atom.
		Set<Term> mBodyTerms = Sets.newHashSet();
		for (final ScanNode aNode : theScans) {
			final Term aTerm = createQueryTerm(aNode);
			// A single null atom, such as a literal in class position, makes the whole result null
			// rather than a partial query.
			if (aTerm == null) return null;
			mBodyTerms.add(aTerm);
		}

		return new QueryClausificationResult(QueryBuilder.newQuery(theScans)
		                                                 .headArgs(mTermTranslator.getBlackoutVars())
		                                                 .body(mBodyTerms)
		                                                 .build(),
		                                     mTermTranslator.getVars());
	}

	private Term createQueryTerm(final ScanNode theScan) throws UnsupportedQueryException {
		// A predicate with no inferred type yields null here, and switching on a null enum throws
		// NullPointerException; types not listed fall to the default and are rejected.
		switch (mTermTypes.get(theScan.getPredicate())) {
			case PROPERTY:
				return processProperty(theScan);
			case IS_A:
			case INDIVIDUAL_TO_CLASS:
				return processIndividualToClass(theScan);
			case CLASS_TO_CLASS:
				return processTBoxAtom(TermType.CLASS_TO_CLASS_ASSERTION, theScan);
			case PROPERTY_TO_PROPERTY:
				return processTBoxAtom(TermType.PROPERTY_TO_PROPERTY_ASSERTION, theScan);
			// All three property-to-class or datatype kinds share one atom type.
			case PROPERTY_TO_CLASS:
			case PROPERTY_TO_DATATYPE:
			case PROPERTY_TO_CLASS_OR_DATATYPE:
				return processTBoxAtom(TermType.PROPERTY_TO_CLASS_OR_DATATYPE_ASSERTION, theScan);
			default:
				throw notSupported(ERR_PRED_TYPE, theScan);
		}
	}

	private Term processProperty(final ScanNode theScan) throws UnsupportedQueryException {
		final Term theSubjectTerm = getTerm(theScan.getSubject());
		final Term thePredicateTerm = getTerm(theScan.getPredicate());
		final Term theObjectTerm = getTerm(theScan.getObject());
		// With a constant predicate, the atom is named after the predicate term and takes the
		// subject and object as its two arguments.
		if (theScan.getPredicate().isConstant()) {
			return TermFactory.atom(thePredicateTerm.getName(),
			                        TermType.PROPERTY_ASSERTION,
			                        ImmutableList.of(theSubjectTerm, theObjectTerm));
		}
		else if (mTermTypes.get(theScan.getObject()) != TypeOracle.VariableType.PROPERTY) {
			return TermFactory.atom("FACT",
			                        TermType.FACT_PROPERTY_ASSERTION,
			                        ImmutableList.of(theSubjectTerm, thePredicateTerm, theObjectTerm));
		}
		else {
			throw notSupported(ERR_UNBOUND_PRED, theScan);
		}
	}

	private Term processIndividualToClass(final ScanNode theScan) throws UnsupportedQueryException {
		final QueryTerm theSubject = theScan.getSubject();
		final QueryTerm thePredicate = theScan.getPredicate();
		final QueryTerm theObject = theScan.getObject();
		// The predicate is checked before any term lookup because its value is read a few lines
		// below.
		if (!thePredicate.isConstant()) {
			throw notSupported(ERR_UNBOUND_PRED, theScan);
		}
		final Term theSubjectTerm = getTerm(theSubject);
		final Term thePredicateTerm = getConstant(thePredicate);
		final Term theObjectTerm = getTerm(theObject);
		// Compared below against three direct-type values to choose between plain and direct type
		// atoms.
		final Value thePredicateValue = thePredicate.getValue().value();
		// class-valued
		if (mTermTypes.get(theObject) == TypeOracle.VariableType.CLASS_METACLASS) {
			if (theObject.isConstant()) {
				return TermFactory.atom("TBOX", TermType.CLASS_TO_CLASS_ASSERTION,
				                        theSubjectTerm,
				                        thePredicateTerm,
				                        theObjectTerm);
			}
			else {
				return TermFactory.atom("TYPE", TermType.CLASS_TYPE_ASSERTION, theSubjectTerm, theObjectTerm);
			}
		}

		if (mTermTypes.get(theObject) == TypeOracle.VariableType.PROPERTY_METACLASS) {
			if (theObject.isConstant()) {
				return TermFactory.atom("TBOX", TermType.PROPERTY_CHARACTERISTIC_ASSERTION,
				                        theSubjectTerm,
				                        thePredicateTerm,
				                        theObjectTerm);
			}
			else {
				return TermFactory.atom("TYPE", TermType.PROPERTY_TYPE_ASSERTION, theSubjectTerm, theObjectTerm);
			}
		}

		if (theObject.isConstant()) {
			final Value theObjectValue = theObject.getValue().value();
			if (theObject.getValue().value() instanceof Literal) {
				/* a literal cannot be a class, so the pattern yields no query */
				return null;
			}
			else if (!thePredicateValue.equals(StardogPropertyFunctions.directType) &&
			         !thePredicateValue.equals(TypeOracle.DIRECTTYPE) &&
			         !thePredicateValue.equals(TypeOp.DIRECT_TYPE)) {
				// owl:NamedIndividual used as a class is mapped to owl:Thing, so a pattern typing
				// ?x as NamedIndividual becomes Thing(?x).
				if (theObjectValue.equals(OWL.NAMED_INDIVIDUAL)) {
					return TermFactory.atom(OWL.THING.toString(), TermType.CLASS_ASSERTION, theSubjectTerm);
				}
				else {
					// The class atom is named after the object term, with the subject as its only
					// argument.
					return TermFactory.atom(theObjectTerm.getName(), TermType.CLASS_ASSERTION, theSubjectTerm);
				}
			}
			else {
				// The direct-type branch makes the same NamedIndividual-to-Thing substitution, but
				// as a class constant argument.
				if (theObjectValue.equals(OWL.NAMED_INDIVIDUAL)) {
					return TermFactory.atom("DIRECT_TYPE",
					                        TermType.DIRECT_TYPE_ASSERTION,
					                        theSubjectTerm,
					                        TermFactory.constant(OWL.THING.toString(),
					                                             TermType.CLASS_CONSTANT));
				}
				else {
					return TermFactory.atom("DIRECT_TYPE", TermType.DIRECT_TYPE_ASSERTION,
					                        theSubjectTerm,
					                        theObjectTerm);
				}
			}
		}

		// The object is a variable with no metaclass type, so a two-argument atom is built, chosen
		// by the same three-way predicate test used for constants.
		if (!thePredicateValue.equals(StardogPropertyFunctions.directType) &&
		    !thePredicateValue.equals(TypeOracle.DIRECTTYPE) &&
		    !thePredicateValue.equals(TypeOp.DIRECT_TYPE)) {
			return TermFactory.atom("TYPE", TermType.TYPE_ASSERTION, theSubjectTerm, theObjectTerm);
		}
		else {
			return TermFactory.atom("DIRECT_TYPE",
			                        TermType.DIRECT_TYPE_ASSERTION,
			                        theSubjectTerm,
			                        theObjectTerm);
		}
	}

	/**
	 * TBox patterns keep all three positions, with the predicate as the middle argument, under the
	 * fixed name TBOX; the caller's type selects the atom kind.
	 */
	private Term processTBoxAtom(final TermType theAtomType, final ScanNode theScan) throws UnsupportedQueryException {
		if (!theScan.getPredicate().isConstant()) {
			throw notSupported(ERR_UNBOUND_PRED, theScan);
		}
		final Term theSubjectTerm = getTerm(theScan.getSubject());
		final Term thePredicateTerm = getConstant(theScan.getPredicate());
		final Term theObjectTerm = getTerm(theScan.getObject());
		return TermFactory.atom("TBOX", theAtomType, theSubjectTerm, thePredicateTerm, theObjectTerm);
	}

	private Term getTerm(final QueryTerm theTerm) {
		return mTermTranslator.getTerm(theTerm);
	}

	private Term getConstant(final QueryTerm theVariable) {
		return mTermTranslator.getTerm(theVariable);
	}

	/**
	 * Builds the exception without throwing it, so callers write throw notSupported(...); the
	 * rendered pattern is wrapped in braces after the prefix and reason.
	 */
	private UnsupportedQueryException notSupported(final String theReason, final ScanNode theScan) {
		final String aScanStr = new QueryTermRenderer(mPlanVarInfo).render(theScan.getSubject(),
		                                                                   theScan.getPredicate(),
		                                                                   theScan.getObject());

		return new UnsupportedQueryException(ERR_PREFIX + theReason + ": {" + aScanStr + "}");
	}
}
