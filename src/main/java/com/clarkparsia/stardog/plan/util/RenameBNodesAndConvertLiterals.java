/*
 * Does the same "_:" URI to blank node rewrite as RenameBNodes, and for constants also rebuilds
 * each typed literal through the Stardog value factory from its parsed Java value. Untyped and
 * xsd:string literals are skipped. A datatype that matches no branch is written back unchanged.
 * Var nodes get only the blank-node rewrite.
 */
package com.clarkparsia.stardog.plan.util;

import com.clarkparsia.stardog.plan.filter.EvalUtil;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;

import java.math.BigInteger;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.query.algebra.ValueConstant;
import org.openrdf.query.algebra.Var;
import org.openrdf.query.algebra.helpers.QueryModelVisitorBase;

public final class RenameBNodesAndConvertLiterals extends QueryModelVisitorBase<Exception> {

	private static final StardogValueFactory valueFactory = StardogValueFactory.instance();

	@Override
	public void meet(final ValueConstant constant) {
		if (constant.getValue() != null && constant.getValue() instanceof URI
				&& constant.getValue().stringValue().startsWith("_:")) {
			constant.setValue(valueFactory.createBNode(constant.getValue().stringValue().substring(2)));
		}
		

		// This test runs after the rename, so a constant just turned into a blank node is no
		// longer a Literal and is left alone.
		if (constant.getValue() != null && constant.getValue() instanceof Literal) {
			final URI datatype = ((Literal) constant.getValue()).getDatatype();
			
			if (datatype != null && !datatype.equals(StardogValueFactory.XSD.STRING)) {
				Literal literal = (Literal) constant.getValue();
				if (datatype.equals(StardogValueFactory.XSD.BOOLEAN)) {
					// Each accessor parses the lexical form, so a form it cannot parse makes it
					// throw, and the exception leaves the visitor instead of keeping the old
					// literal.
					literal = valueFactory.createLiteral(literal.booleanValue());
				}
				else if (datatype.equals(StardogValueFactory.XSD.FLOAT)) {
					literal = valueFactory.createLiteral(literal.floatValue());
				}
				else if (datatype.equals(StardogValueFactory.XSD.DOUBLE)) {
					literal = valueFactory.createLiteral(literal.doubleValue());
				}
				else if (datatype.equals(StardogValueFactory.XSD.LONG) || datatype.equals(StardogValueFactory.XSD.UNSIGNED_LONG)) {
					literal = valueFactory.createLiteral(literal.longValue());
				}
				else if (datatype.equals(StardogValueFactory.XSD.DECIMAL)) {
					literal = valueFactory.createLiteral(literal.decimalValue());
				}
				else if (EvalUtil.isIntegerDatatype(datatype)) {
					// The original datatype is passed through, so for example an xsd:short literal
					// keeps xsd:short. Values outside the int range are kept as they are.
					final BigInteger integerValue = literal.integerValue();
					// bitLength below 32 means the value fits a signed int. For example,
					// 2147483647 has bitLength 31 and is converted, while 2147483648 has bitLength
					// 32 and is kept.
					if (integerValue.bitLength() < 32) {
						literal = valueFactory.createLiteral(integerValue.intValue(), datatype);
					}
				}
				else if (EvalUtil.isCalendarDatatype(datatype)) {
					literal = valueFactory.createLiteral(literal.calendarValue());
				}
				// Reached for every typed non-string literal, even one that no branch matched,
				// which is then set back as the same object.
				constant.setValue(literal);
			}

		}
	}
	
	@Override
	public void meet(final Var var) {
		if (var.getValue() != null && var.getValue() instanceof URI
				&& var.getValue().stringValue().startsWith("_:")) 
			var.setValue(valueFactory.createBNode(var.getValue().stringValue().substring(2)));
		
	}
}
