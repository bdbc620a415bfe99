/*
 * Multiplies two numeric literals inside a filter expression. MathExpr.get checks both operands as
 * numeric literals before calling compute, and throws ValueProviderException if compute returns
 * null.
 */
package com.clarkparsia.stardog.plan.filter.math;

import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

public final class MultiplyExpr extends MathExpr {

    public MultiplyExpr(ValueProvider leftArg, ValueProvider rightArg) {
        super(leftArg, rightArg, MathOp.Multiplication);
    }

    public MultiplyExpr(MultiplyExpr expr) {
        super(expr);
    }

    @Override
    protected Value compute(Literal left, Literal right) {
        try {
            // The widest operand type wins: double, then float, then decimal, otherwise integer.
            // For example, "3"^^xsd:integer times "2.5"^^xsd:float multiplies as floats and gives
            // 7.5.
            final URI commonDatatype = getCommonDatatype(left.getDatatype(), right.getDatatype());
            Literal result = null;
            if (commonDatatype.equals(XMLSchema.INTEGER)) {
                result = StardogValueFactory.instance().createLiteral(left.longValue() * right.longValue(), XMLSchema.INTEGER);
            } else if (commonDatatype.equals(XMLSchema.DOUBLE)) {
                result = StardogValueFactory.instance().createLiteral(left.doubleValue() * right.doubleValue());
            } else if (commonDatatype.equals(XMLSchema.DECIMAL)) {
                // BigDecimal multiplication is exact, so the result's scale is the sum of the
                // operand scales: 1.5 times 2.25 gives 3.375.
                result = StardogValueFactory.instance().createLiteral(left.decimalValue().multiply(right.decimalValue()));
            } else if (commonDatatype.equals(XMLSchema.FLOAT)) {
                result = StardogValueFactory.instance().createLiteral(left.floatValue() * right.floatValue());
            }
            return result;
        } catch (NumberFormatException e) {
            return null;
        } catch (ArithmeticException e) {
            return null;
        }
    }

    @Override
    public MultiplyExpr copy() {
        return new MultiplyExpr(this);
    }
}
