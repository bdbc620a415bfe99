package com.clarkparsia.stardog.plan.filter.functions;

import com.clarkparsia.stardog.plan.filter.EvalUtil;
import com.google.common.base.Objects;
import com.google.common.collect.Range;
import com.google.common.collect.Ranges;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;

/**
 * <p>Abstract base class for functions which has convenience methods and common equals/hashcode/tostring implementations.</p>
 *
 */
public abstract class AbstractFunction implements Function {

	private final String name;
	/**
	 * Accepted argument counts, checked against the actual count before every evaluation.
	 */
	protected final Range<Integer> mNumReqArgs;

	protected AbstractFunction(final String name, final int numArgs) {
		this.name = name;
		// A single count becomes a one-point range, so this constructor and Ranges.closed(n, n)
		// give equal ranges and therefore equal functions.
		this.mNumReqArgs = Ranges.singleton(numArgs);
	}


	protected AbstractFunction(final String name, final Range<Integer> numArgs) {
		this.name = name;
		this.mNumReqArgs = numArgs;
	}

	/**
	 * Any two AbstractFunction instances with the same name and argument range are equal, even
	 * when their concrete classes differ; hashCode uses the same two fields, keeping the two
	 * consistent.
	 */
	public boolean equals(final Object o) {
		if (o == null) {
			return false;
		}
		else if (o == this) {
			return true;
		}
		else if (o instanceof AbstractFunction) {
			AbstractFunction e = (AbstractFunction)o;
			return (mNumReqArgs.equals(e.mNumReqArgs) &&
                    name.equals(e.name));
		}
		else {
			return false;
		}
	}



	public int hashCode() {
		return Objects.hashCode(name, mNumReqArgs);
	}


	public String toString() {
		return getName();
	}

	@Override
	public final String getName() {
		return name;
	}

	/**
	 * Runs the validation for the number of expected arguments and then dispatches to the implementation using
	 * template method.
	 * @param values the arguments to pass to the function
	 * @return the evaluation result
	 * @throws FunctionEvaluationException if any error occurs while evaluating the function
	 */
	@Override
	public final Value evaluate(final Value... values) throws FunctionEvaluationException {
		// evaluate is final, so every subclass gets this check first; internalEvaluate may index
		// values up to the range's lower bound minus one without its own length test.
		checkArgCount(values);

		return internalEvaluate(values);
	}

	/**
	 * The actual implementation of the function evalulation.
	 * @param values the arguments passed to the function
	 * @return the result of the function
	 * @throws FunctionEvaluationException if there is an error executing the function
	 */
	protected abstract Value internalEvaluate(final Value... values) throws FunctionEvaluationException;

	/**
	 * Checks to make sure the correct number of arguments have been passed to the function
	 * @param values the arguments passed to the function
	 */
	private void checkArgCount(final Value... values) throws FunctionEvaluationException {
		// A null varargs array counts as zero arguments and passes only if the range contains 0.
		// For example, closed(3, 4) accepts 3 or 4 arguments and rejects 2 and 5.
		int numArgs = values == null ? 0 : values.length;
		if (!mNumReqArgs.contains(numArgs)) {
			throw new FunctionEvaluationException(mNumReqArgs + " arguments expected, " + numArgs + " found.  Unable to evaluate");
		}
	}

	/**
	 * Asserts that the given argument is a Literal value.
	 * @param value the value to check
	 * @return the literal value
	 * @throws FunctionEvaluationException if the given value is not a literal.
	 */
	protected final Literal assertLiteral(final Value value) throws FunctionEvaluationException {
		if (!(value instanceof Literal)) {
			throw new FunctionEvaluationException("Invalid argument to " + getName() + " argument MUST be a literal value, was: " + value);
		}
		else {
			return (Literal) value;
		}
	}

    /**
     * Asserts that the given argument is a String literal
     *
     * @param v the value to check
     * @return the literal value
     * @throws FunctionEvaluationException if the given value is not a String literal
     */
	protected final Literal assertStringLiteral(final Value v) throws FunctionEvaluationException {
		// Non-literals are rejected before the cast, so isStringLiteral only ever sees a Literal.
		if (!(v instanceof Literal)) {
			throw new FunctionEvaluationException("Invalid argument to " + getName() + " argument MUST be a String literal value, was: " + v);
		}
		else {
            Literal aLit = (Literal) v;

        	if (!EvalUtil.isStringLiteral(aLit)) {
			    throw new FunctionEvaluationException("Invalid argument to " + getName() + " argument MUST be a String literal value, was: " + v);
		    }
            return aLit;
		}
	}

	/**
	 * Objects.equal tolerates a null datatype, so a plain literal passes only when type is null
	 * too.
	 */
	protected final Literal assertTypedLiteral(final Value v, URI type) throws FunctionEvaluationException {
		Literal aLit = assertLiteral(v);

		if (!Objects.equal(aLit.getDatatype(), type)) {
			throw new FunctionEvaluationException("Invalid argument to " + getName() + " argument MUST be a typed literal value, was: " + aLit.getDatatype() + " but expected: " + type);
		}
        return aLit;
	}

	protected final Literal assertNumericLiteral(final Value v) throws FunctionEvaluationException {
		Literal aLit = assertLiteral(v);

		// The null test comes first so isNumericDatatype is never handed a null datatype.
		if (aLit.getDatatype() == null || !EvalUtil.isNumericDatatype(aLit.getDatatype())) {
			throw new FunctionEvaluationException("Invalid argument to " + getName() + " argument MUST be a numeric literal value, was: " + aLit);
		}
        return aLit;
	}

	protected final Literal assertSimpleLiteral(final Value v) throws FunctionEvaluationException {
		if (!(v instanceof Literal)) {
			throw new FunctionEvaluationException("Invalid argument to " + getName() + " argument MUST be a simple literal value, was: " + v);
		}
		else {
            Literal aLit = (Literal) v;

        	if (!EvalUtil.isSimpleLiteral(aLit)) {
			    throw new FunctionEvaluationException("Invalid argument to " + getName() + " argument MUST be a simple literal value, was: " + v);
		    }
            return aLit;
		}
	}
}
