/*
 * Adds two numeric literals inside a filter expression. MathExpr.get first checks that both
 * operands are numeric literals and then calls compute, which picks a shared datatype and adds the
 * values in that type's Java form. If compute returns null, get throws ValueProviderException.
 */
package com.clarkparsia.stardog.plan.filter.math;

import com.clarkparsia.stardog.plan.filter.ValueProvider;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

public class AddExpr extends MathExpr {

    public AddExpr(ValueProvider leftArg, ValueProvider rightArg) {
        super(leftArg, rightArg, MathOp.Addition);
    }

    public AddExpr(AddExpr expr) {
        super(expr);
    }

    @Override
    protected Value compute(Literal left, Literal right) {
        try {
            // Double wins over float, float wins over decimal, and anything else counts as
            // integer. For example, "2"^^xsd:integer plus "1.5"^^xsd:decimal takes the decimal
            // branch and gives 3.5.
            final URI commonDatatype = getCommonDatatype(left.getDatatype(), right.getDatatype());
            Literal result = null;

            if (commonDatatype.equals(XMLSchema.INTEGER)) {
                result = StardogValueFactory.instance().createLiteral(left.longValue() + right.longValue(), XMLSchema.INTEGER);
            } else if (commonDatatype.equals(XMLSchema.DOUBLE)) {
                result = StardogValueFactory.instance().createLiteral(left.doubleValue() + right.doubleValue());
            } else if (commonDatatype.equals(XMLSchema.DECIMAL)) {
                result = StardogValueFactory.instance().createLiteral(left.decimalValue().add(right.decimalValue()));
            } else if (commonDatatype.equals(XMLSchema.FLOAT)) {
                result = StardogValueFactory.instance().createLiteral(left.floatValue() + right.floatValue());
            }
            return result;
        } catch (NumberFormatException e) {
            return null;
        } catch (ArithmeticException e) {
            return null;
        }
    }

    @Override
    public AddExpr copy() {
        return new AddExpr(this);
    }
}
