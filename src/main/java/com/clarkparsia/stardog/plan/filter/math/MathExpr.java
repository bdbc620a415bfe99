package com.clarkparsia.stardog.plan.filter.math;

import com.clarkparsia.stardog.plan.filter.BinaryValueProvider;
import com.clarkparsia.stardog.plan.filter.EvalUtil;
import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.plan.filter.ValueProviderException;
import com.clarkparsia.stardog.plan.filter.ValueProviderVisitor;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * Binary arithmetic over two value providers. Subclasses fix the operator and supply compute() for
 * each common datatype.
 */
public abstract class MathExpr extends BinaryValueProvider {

    public enum MathOp {
        Addition,
        Subtraction,
        Multiplication,
        Division
    }

    private MathOp op;

    /**
     * Instantiates this to be a MathExpr with the given args and op.
     * @param arg1 the first item in the math expression
     * @param arg2 the second item in the math expression.
     * @param op the math operator to apply to the two arguments.
     */
    public MathExpr(ValueProvider arg1, ValueProvider arg2, MathOp op) {
        super(arg1, arg2);
        // The operator is never null after this point. toString, equals and getCommonDatatype rely
        // on it.
        if (op == null) throw new IllegalArgumentException("Math operator cannot be null");
        this.op = op;
    }

    MathExpr(MathExpr expr) {
        // Both operands are deep-copied, so the copy shares no argument subtree with the original.
        this((ValueProvider) expr.getLeftArg().copy(), (ValueProvider) expr.getRightArg().copy(), expr.getOp());
    }

    @Override
    public void accept(ValueProviderVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return "(" + getLeftArg() + " " + toOpString(op) + " " + getRightArg() + ")";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The classes must match exactly, so expressions of different subclasses are never equal,
        // even with equal operands.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        MathExpr expr = (MathExpr) o;
        return op == expr.op;
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals: the operands are hashed through super, then the operator.
        return 31 * super.hashCode() + (op != null ? op.hashCode() : 0);
    }

    public static String toOpString(MathOp op) {
        switch (op) {
            case Addition:
                return "+";
            case Subtraction:
                return "-";
            case Multiplication:
                return "*";
            case Division:
                return "/";
            default:
                return "";
        }
    }

    public MathOp getOp() {
        return op;
    }

    @Override
    public Value get() throws ValueProviderException {
        final Value left = getLeftArg().get();
        final Value right = getRightArg().get();
        // Establishes the compute() contract of two numeric Literal operands, which the casts
        // below depend on.
        assertCanPerformMath(left, right);
        final Value ret = compute((Literal) left, (Literal) right);
        if (ret == null) {
            throw new ValueProviderException("There was an error while computing the value.");
        }
        return ret;
    }

    /**
     * Attempts to compute the result of the math equation.  This method will always have two non-null literal operands.
     *
     * @param left the first operand of the expression
     * @param right the second operand of the expression
     * @return an appropriate Value, or null if the expression cannot be evaluated.
     */
    protected abstract Value compute(Literal left, Literal right);


    protected void assertCanPerformMath(Value left, Value right) throws ValueProviderException {
        if (!(left instanceof Literal)) {
            throw new ValueProviderException("Left operand must be a Literal value: " + left);
        }

        if (!(right instanceof Literal)) {
            throw new ValueProviderException("Right Operand must be a Literal value: " + right);
        }

        final Literal l = (Literal) left;
        final Literal r = (Literal) right;

        if (!EvalUtil.isNumericDatatype(l.getDatatype())) {
            throw new ValueProviderException("Left operand must be a numeric datatype: " + l);
        }

        if (!EvalUtil.isNumericDatatype(r.getDatatype())) {
            throw new ValueProviderException("Right operand must be a numeric datatype: " + r);
        }
    }

    /**
     * Promotion order is double, float, decimal, integer, and the first type found on either side
     * wins. Any other numeric type counts as integer, e.g. int + decimal gives decimal. The result
     * is always one of the XMLSchema constants.
     */
    protected URI getCommonDatatype(URI left, URI right) {
        URI result = XMLSchema.INTEGER;

        if (left.equals(XMLSchema.DOUBLE) || right.equals(XMLSchema.DOUBLE)) {
            result = XMLSchema.DOUBLE;
        } else if (left.equals(XMLSchema.FLOAT) || right.equals(XMLSchema.FLOAT)) {
            result = XMLSchema.FLOAT;
        } else if (left.equals(XMLSchema.DECIMAL) || right.equals(XMLSchema.DECIMAL)) {
            result = XMLSchema.DECIMAL;
        } else if (this.getOp() == MathOp.Division) {
            // division of two integers might not come out to a whole number
            result = XMLSchema.DECIMAL;
        }

        return result;
    }

}
