package com.clarkparsia.blackout;

import com.clarkparsia.owl.api.model.expression.DataMaxCardinality;
import com.clarkparsia.owl.api.model.expression.ClassExpression;
import com.clarkparsia.owl.api.model.expression.ObjectMaxCardinality;
import com.clarkparsia.owl.api.model.expression.ObjectAllValuesFrom;
import com.clarkparsia.owl.api.model.expression.ObjectIntersectionOf;
import com.clarkparsia.owl.api.model.expression.DataSomeValuesFrom;
import com.clarkparsia.owl.api.model.expression.ObjectSomeValuesFrom;
import com.clarkparsia.owl.api.model.expression.ObjectComplementOf;
import com.clarkparsia.owl.api.model.expression.AtomicClass;
import com.clarkparsia.owl.api.model.expression.ObjectOneOf;
import com.clarkparsia.owl.api.model.ModelFactory;

/**
 * <p>Utility methods for the clausifier.</p>
 */
final class ClausificationUtilities {

	/**
	 * The counter for auxiliary classes to use
	 */
	private static int auxiliaryClassCounter = 0;

	/**
	 * The counter for naming functional terms
	 */
	private static int functionalTermCounter = 0;

	/**
	 * The constructor is private so this static helper class cannot be instantiated.
	 */
	private ClausificationUtilities() {
		// not used
	}

	/**
	 * Retrieves a new auxiliary atomic class from the model factory.
	 *
	 * @return a new non-used auxiliary atomic class
	 */
	protected static AtomicClass getNewAuxiliaryAtomicClass() {
		// The counter is static and never reset, so names keep increasing across all calls: the
		// first is AUX0, then AUX1, and so on.
		return ModelFactory.createAtomicClass("AUX" + auxiliaryClassCounter++);
	}

	/**
	 * Generates a new auxiliary functional term name.
	 * 
	 * @return a new auxiliary functional term name
	 */
	protected static String getNewAuxiliaryFunctionalTermName() {
		// This shares the same never-reset scheme: the first call gives _f_0, the next _f_1.
		return "_f_" + functionalTermCounter++;
	}

	/**
	 * <p>Returns true if the expression is an object property some values restriction such as <code>\qexists r.C</code>, where <code>r</code> is
	 * an object property and <code>C</code> a non-atomic class. It returns false in all the other cases, including
	 * when the filler is atomic, for example <code>\qexists r.B</code>, where <code>B</code> is atomic.
	 * </p>
	 *
	 * @param pExpression an expression
	 */
	protected static boolean isObjectSomeWithComplexFiller(final ClassExpression pExpression) {
		// For a some-values restriction, exactly one of this method and
		// isObjectSomeWithAtomicFiller is true. For every other expression, both are false.
		if (pExpression instanceof ObjectSomeValuesFrom && !((ObjectSomeValuesFrom) pExpression).getFiller().isAtomic()) {
			return true;
		}

		return false;
	}

	/**
	 * <p>Returns true if the expression is an object property some values restriction such as <code>\qexists r.C</code>, where <code>r</code> is
	 * an object property and <code>C</code> is an atomic class. It returns false in all the other cases, including
	 * when the filler is non-atomic, for example <code>\qexists r.(\neg B)</code>, where <code>B</code> is atomic.
	 * </p>
	 *
	 * @param pExpression an expression
	 */
	protected static boolean isObjectSomeWithAtomicFiller(final ClassExpression pExpression) {
		if (pExpression instanceof ObjectSomeValuesFrom && ((ObjectSomeValuesFrom) pExpression).getFiller().isAtomic()) {
			return true;
		}

		return false;
	}

	/**
	 * <p>Returns true if the expression is an object property all values restriction such as <code>\forall r.C</code>, where <code>r</code> is
	 * an object property and <code>C</code> a non-atomic class. It returns false in all the other cases, including
	 * when the filler is atomic, for example <code>\forall r.B</code>, where <code>B</code> is atomic.
	 * </p>
	 */
	protected static boolean isObjectAllWithComplexFiller(final ClassExpression pExpression) {
		// For an all-values restriction, exactly one of this method and
		// isObjectAllWithAtomicFiller is true. For every other expression, both are false.
		if (pExpression instanceof ObjectAllValuesFrom && !((ObjectAllValuesFrom) pExpression).getFiller().isAtomic()) {
			return true;
		}

		return false;
	}

	/**
	 * <p>Returns true if the expression is an object property all values restriction such as <code>\forall r.C</code>, where <code>r</code> is
	 * an object property and <code>C</code> is an atomic class. It returns false in all the other cases, including
	 * when the filler is non-atomic, for example <code>\forall r.(\neg B)</code>, where <code>B</code> is atomic.
	 * </p>
	 */
	protected static boolean isObjectAllWithAtomicFiller(final ClassExpression pExpression) {
		if (pExpression instanceof ObjectAllValuesFrom && ((ObjectAllValuesFrom) pExpression).getFiller().isAtomic()) {
			return true;
		}

		return false;
	}

	/**
	 * <p>Returns true if the expression is atomic or a conjunction of atomic class operands.</p>
	 * 
	 * @param pExpression a class expression
	 */
	protected static boolean isAtomicConjunction(final ClassExpression pExpression) {

		// A single atomic class counts as a one-operand conjunction.
		if (pExpression.isAtomic()) {
			return true;

		}

		// An intersection with no operands passes, because no operand fails the test. A nested
		// intersection fails, because it is not atomic.
		if (pExpression instanceof ObjectIntersectionOf) {
			for (ClassExpression c : ((ObjectIntersectionOf) pExpression).getOperands()) {
				if (!c.isAtomic()) {
					return false;
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * <p>Checks if a class expression is a data some restriction.</p>
	 */
	protected static boolean isDataSome(final ClassExpression pExpression) {
		return pExpression instanceof DataSomeValuesFrom;
	}

	/**
	 * <p>Returns true if the expression is an enumeration of individuals such as <code>{a,b,c}</code>.
	 * It returns false otherwise.
	 * </p>
	 */
	protected static boolean isObjectOneOf(final ClassExpression pExpression) {
		return pExpression instanceof ObjectOneOf;
	}

	/**
	 * <p>Returns true if a class expression is an atomic negation (for example of the form <code>\neg A</code>, where <code>A</code>
	 * is an {@link AtomicClass})
	 * </p>
	 *
	 * @return a boolean indicating whether a class expression is an atomic negation
	 */
	protected static boolean isAtomicNegation(final ClassExpression pExpression) {
		if (pExpression instanceof ObjectComplementOf) {
			// Only one level of negation is accepted. For the double negation of A, the operand is
			// the negation of A, which is not atomic, so the result is false.
			return ((ObjectComplementOf) pExpression).getOperand().isAtomic();
		}

		return false;
	}

	/**
	 * <p>Returns true if a class expression is a data or object maximum cardinality construct.</p>
	 */
	protected static boolean isMaxCardinality(final ClassExpression pExpression) {
		// Both data and object maximum cardinalities count. Minimum and exact cardinalities do
		// not.
		return (pExpression instanceof DataMaxCardinality || pExpression instanceof ObjectMaxCardinality);
	}
}
