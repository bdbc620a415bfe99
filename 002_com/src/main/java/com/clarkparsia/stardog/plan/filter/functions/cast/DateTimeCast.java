package com.clarkparsia.stardog.plan.filter.functions.cast;

import com.clarkparsia.stardog.plan.filter.EvalUtil;
import com.clarkparsia.stardog.plan.filter.functions.AbstractFunction;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * <p>The xsd:dateTime cast. Accepts only string-like literals with a valid dateTime label, or literals already typed
 * xsd:dateTime. A timezone is kept only when the label has one.</p>
 */
public final class DateTimeCast extends AbstractFunction {

	public DateTimeCast() {
		super(XMLSchema.DATETIME.stringValue(), 1);
	}

	@Override
	public String toString() {
		return "xsd:dateTime";
	}

	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		final Value aValue = theArgs[0];

		if (aValue instanceof Literal) {
			final Literal aLiteral = (Literal) aValue;

			if (EvalUtil.isStringLiteral(aLiteral)) {
				try {
					final XMLGregorianCalendar aCal = DatatypeFactory.newInstance().newXMLGregorianCalendar(aLiteral.getLabel().trim());

					if (DatatypeConstants.DATETIME.equals(aCal.getXMLSchemaType())) {
						return StardogValueFactory.instance().createLiteral(aCal);
					}
				}
				catch (IllegalArgumentException e) {
					throw new FunctionEvaluationException("Invalid argument to xsd:dateTime cast function: " + aValue, e);
				}
				catch (IllegalStateException e) {
					// the fields of the label form no schema type
					throw new FunctionEvaluationException("Invalid argument to xsd:dateTime cast function: " + aValue, e);
				}
				catch (DatatypeConfigurationException e) {
					throw new FunctionEvaluationException(e);
				}
			}
			else if (XMLSchema.DATETIME.equals(aLiteral.getDatatype())) {
				// An existing xsd:dateTime literal is returned unchanged.
				return aLiteral;
			}
		}

		throw new FunctionEvaluationException("Invalid argument to xsd:dateTime cast function: " + aValue);
	}
}
