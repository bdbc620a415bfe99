/*
 * Subtracts the right numeric literal from the left inside a filter expression, called through
 * MathExpr.get once both operands are known to be numeric literals. compute picks a shared
 * datatype and subtracts in its Java form. A null return makes get throw ValueProviderException.
 */
package com.clarkparsia.stardog.plan.filter.math;

import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

public final class SubtractExpr extends MathExpr {

    public SubtractExpr(ValueProvider leftArg, ValueProvider rightArg) {
        super(leftArg, rightArg, MathOp.Subtraction);
    }

    public SubtractExpr(SubtractExpr expr) {
        super(expr);
    }

    @Override
    protected Value compute(Literal left, Literal right) {
        try {
            // For example, "5"^^xsd:integer minus "0.5"^^xsd:double takes the double branch and
            // yields 4.5. Two integers stay integer, so 5 minus 7 gives -2.
            final URI commonDatatype = getCommonDatatype(left.getDatatype(), right.getDatatype());
            Literal result = null;
            if (commonDatatype == XMLSchema.INTEGER) {
                result = StardogValueFactory.instance().createLiteral(left.longValue() - right.longValue(), XMLSchema.INTEGER);
            } else if (commonDatatype ==  XMLSchema.DOUBLE) {
                result = StardogValueFactory.instance().createLiteral(left.doubleValue() - right.doubleValue());
            } else if (commonDatatype.equals(XMLSchema.DECIMAL)) {
                result = StardogValueFactory.instance().createLiteral(left.decimalValue().subtract(right.decimalValue()));
            } else if (commonDatatype.equals(XMLSchema.FLOAT)) {
                result = StardogValueFactory.instance().createLiteral(left.floatValue() - right.floatValue());
            }
            return result;
        } catch (NumberFormatException e) {
            return null;
        } catch (ArithmeticException e) {
            return null;
        }
    }

    @Override
    public SubtractExpr copy() {
        return new SubtractExpr(this);
    }
}
