/*
 * Divides two numeric literals inside a filter expression, reached through MathExpr.get after both
 * operands pass the numeric-literal check. Because the op is Division, getCommonDatatype turns two
 * integer operands into decimal, so 7 divided by 2 yields 3.5 rather than 3. Any failure becomes
 * null, which get turns into a ValueProviderException.
 */
package com.clarkparsia.stardog.plan.filter.math;

import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

public class DivideExpr extends MathExpr {

    public DivideExpr(ValueProvider leftArg, ValueProvider rightArg) {
        super(leftArg, rightArg, MathOp.Division);
    }

    public DivideExpr(DivideExpr expr) {
        super(expr);
    }

    @Override
    protected Value compute(Literal left, Literal right) {
        try {
            final URI commonDatatype = getCommonDatatype(left.getDatatype(), right.getDatatype());
            Literal result = null;
            if (commonDatatype.equals(XMLSchema.INTEGER)) {
                result = StardogValueFactory.instance().createLiteral(left.longValue() / right.longValue(), XMLSchema.INTEGER);
            } else if (commonDatatype.equals(XMLSchema.DOUBLE)) {
                // IEEE division never throws here: 1.0 / 0.0 gives Infinity and 0.0 / 0.0 gives
                // NaN, and both are returned as double literals.
                result = StardogValueFactory.instance().createLiteral(left.doubleValue() / right.doubleValue());
            } else if (commonDatatype.equals(XMLSchema.DECIMAL)) {
                final BigDecimal num = left.decimalValue();
                final BigDecimal den = right.decimalValue();
                // The quotient is rounded half up to decimal128 precision, e.g. 7.50 / 2 =
                // 3.75. A zero divisor throws ArithmeticException.
                result = StardogValueFactory.instance().createLiteral(num.divide(den,
                        new MathContext(MathContext.DECIMAL128.getPrecision(), RoundingMode.HALF_UP)));
            } else if (commonDatatype.equals(XMLSchema.FLOAT)) {
                // Float division follows the same IEEE rules as double, so a zero divisor yields
                // Infinity or NaN rather than an exception.
                result = StardogValueFactory.instance().createLiteral(left.floatValue() / right.floatValue());
            }
            return result;
        } catch (NumberFormatException e) {
            return null;
        } catch (ArithmeticException e) {
            return null;
        }
    }

    @Override
    public DivideExpr copy() {
        return new DivideExpr(this);
    }
}
