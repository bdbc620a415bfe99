package com.clarkparsia.stardog.plan.filter.functions.datetime;

import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

import org.openrdf.model.Literal;

/**
 * <p>Conversions of date, time and duration literals used by the duration arithmetic; see {@link DatatypeLiterals}
 * for the rules. Failures are {@link IllegalStateException}s.</p>
 */
final class DatetimeUtil {

	private DatetimeUtil() {
	}

	static XMLGregorianCalendar toXMLGregorianCalendar(final Literal theLiteral, final QName theType) {
		return DatatypeLiterals.asCalendar(theLiteral, theType);
	}

	static Duration toDuration(final Literal theLiteral, final QName theType) {
		return DatatypeLiterals.asDuration(theLiteral, theType);
	}
}
