/*
 * Classifies RDF literals and XSD datatype URIs, computes the effective boolean value of a value
 * for filter evaluation, and parses lexical strings into booleans, ints, floats, doubles, decimals
 * and dateTimes. The parsers come in three forms: isValidX answers yes or no, toX throws
 * FunctionEvaluationException on bad input, and xValue returns an absent Guava Optional instead.
 * Most of them trim the input first, but the decimal and dateTime checks and conversions (other
 * than decimalValue) parse the string as given. bev relies on the literal and datatype predicates
 * above it and on isValidNumber to pick the right numeric test. The public datatype sets serve as
 * lookup keys, for example for choosing a comparator per datatype.
 */
package com.clarkparsia.stardog.plan.filter;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.plan.filter.functions.FunctionEvaluationException;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory.XSD;
import com.google.common.base.Optional;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Set;

import javax.xml.bind.DatatypeConverter;

import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.model.Value;

/**
 * Helper class for evaluating values in filter expressions. Included are the ability to determine 
 * if a literal is a string literal and the effective boolean value for literals
 */
public final class EvalUtil {

	/**
	 * Holds the integer-derived types except xsd:long and xsd:unsignedLong, which are in
	 * LONG_DATATYPES; together the two sets match exactly what isIntegerDatatype accepts, so both
	 * must change together.
	 */
	public static final Set<URI> INT_DATATYPES = Sets.newHashSet(Arrays.asList(XSD.INT, XSD.INTEGER, XSD.SHORT, XSD.BYTE, XSD.NON_POSITIVE_INTEGER, XSD.NEGATIVE_INTEGER, XSD.NON_NEGATIVE_INTEGER, XSD.POSITIVE_INTEGER, XSD.UNSIGNED_INT, XSD.UNSIGNED_BYTE, XSD.UNSIGNED_SHORT));
	public static final Set<URI> LONG_DATATYPES = Sets.newHashSet(Arrays.asList(XSD.LONG, XSD.UNSIGNED_LONG));
	/**
	 * Same eight types that isCalendarDatatype tests one by one.
	 */
	public static final Set<URI> CALENDAR_DATATYPES = Sets.newHashSet(Arrays.asList(XSD.DATE, XSD.TIME, XSD.DATETIME, XSD.GMONTH, XSD.GMONTHDAY, XSD.GYEARMONTH, XSD.GYEAR, XSD.GDAY));
	
	/**
	 * Boolean literals created once at class load and shared by callers.
	 */
	public static final Value TRUE = StardogValueFactory.instance().createLiteral(true);
	public static final Value FALSE = StardogValueFactory.instance().createLiteral(false);

	public static boolean isStringLiteral(final Literal theLiteral) {
		final URI aDatatype = theLiteral.getDatatype();
		
		return (isPlainLiteral(theLiteral)) || ((aDatatype != null) && (aDatatype.equals(XSD.STRING)));		
	}
	
	/**
	 * Here "plain" means only that there is no datatype; a language tag is allowed.
	 */
	public static boolean isPlainLiteral(final Literal theLiteral) {
		return (theLiteral.getDatatype() == null);
	}
	
	/**
	 * Stricter than isPlainLiteral: both the datatype and the language must be absent.
	 */
	public static boolean isSimpleLiteral(final Literal theLiteral) {
		return ((theLiteral.getDatatype() == null) && (theLiteral.getLanguage() == null));
	}

	/**
	 * @param theDatatype the datatype to check
	 * @return true if the argument datatype is a numeric datatype, false if otherwise
	 */
	public static boolean isNumericDatatype(final URI theDatatype) {
		// Integer types, including long, are covered through isDecimalDatatype, which delegates to
		// isIntegerDatatype. For example, xsd:short gives true by that path. A null URI gives
		// false because every check guards against null.
		return isLongDatatype(theDatatype) 
				|| isDecimalDatatype(theDatatype) 
				|| isFloatingPointDatatype(theDatatype);
	}	
	
	/**
	 * @param theDatatype the datatype to check
	 * @return true if the argument datatype is a long datatype, false if otherwise
	 */
	public static boolean isLongDatatype(final URI theDatatype) {
		// Only xsd:long and xsd:unsignedLong match; a null URI gives false.
		return ((theDatatype != null) && (theDatatype.equals(XSD.LONG) || theDatatype.equals(XSD.UNSIGNED_LONG)));
	}
	
	/**
	 * @param theDatatype the datatype to check
	 * @return true if the argument datatype is a decimal or integer datatype, false if otherwise
	 */
	public static boolean isDecimalDatatype(final URI theDatatype) {
		// Every integer type counts as a decimal type here, so xsd:int returns true. xsd:double
		// and xsd:float do not.
		return ((theDatatype != null) && ((theDatatype.equals(XSD.DECIMAL)) || (isIntegerDatatype(theDatatype))));	
	}
	
	/**
	 * @param theDatatype the datatype to check
	 * @return true if the argument datatype is an integer datatype, false if otherwise
	 */
	public static boolean isIntegerDatatype(final URI theDatatype) {
		// Long types are included through isLongDatatype.
		return ((theDatatype != null) && 
				 ((theDatatype.equals(XSD.INT)) 
				     || (theDatatype.equals(XSD.INTEGER))
				     || (isLongDatatype(theDatatype))
				     || (theDatatype.equals(XSD.SHORT))
				     || (theDatatype.equals(XSD.BYTE))
				     || (theDatatype.equals(XSD.NON_POSITIVE_INTEGER))
				     || (theDatatype.equals(XSD.NEGATIVE_INTEGER))
				     || (theDatatype.equals(XSD.NON_NEGATIVE_INTEGER))
				     || (theDatatype.equals(XSD.POSITIVE_INTEGER))
				     || (theDatatype.equals(XSD.UNSIGNED_INT))
				     || (theDatatype.equals(XSD.UNSIGNED_BYTE))
				     || (theDatatype.equals(XSD.UNSIGNED_SHORT))
				    )
				);	
	}
	
	/**
	 * @param theDatatype the datatype to check
	 * @return true if the argument is a double or float type, false if otherwise
	 */
	public static boolean isFloatingPointDatatype(final URI theDatatype) {
		// Only xsd:double and xsd:float match; xsd:decimal is not floating point here.
		return ((theDatatype != null) && 
				((theDatatype.equals(XSD.DOUBLE)) 
				  || (theDatatype.equals(XSD.FLOAT))
				)
			);	
	}	
	
	/**
	 * @param theDatatype the datatype to check
	 * @return return true if the argument datatype is a date/time datatype, false if otherwise
	 */
	public static boolean isCalendarDatatype(final URI theDatatype) {
		// Same set as CALENDAR_DATATYPES.
		return ((theDatatype != null) && 
				((theDatatype.equals(XSD.DATE)) 
				 || (theDatatype.equals(XSD.TIME)) 
				 || (theDatatype.equals(XSD.DATETIME)) 
				 || (theDatatype.equals(XSD.GMONTH)) 
				 || (theDatatype.equals(XSD.GMONTHDAY)) 
				 || (theDatatype.equals(XSD.GYEARMONTH))
				 || (theDatatype.equals(XSD.GYEAR)) 
				 || (theDatatype.equals(XSD.GDAY))
				)
			);	
	}	
	
	/**
	 * Determines the effective boolean value of the given value
	 * 	 
	 * @param theValue the value to return the effective boolean value of
	 * @return return the effective boolean value of the parameter
	 */
	public static boolean bev(final Value theValue) throws ValueProviderException {
		boolean anEBV;
		
		// Null values and resources such as URIs and blank nodes have no boolean value and are
		// rejected with an exception rather than returning false.
		if (theValue == null) {
			throw new ValueProviderException("Cannot determine boolean effective value of a null value");
		}
		else if (theValue instanceof Resource) {
			throw new ValueProviderException("Cannot determine boolean effective value of a non-Literal value");
		}
		else if ((Values.TRUE == theValue) || (Values.TRUE.equals(theValue))) {
			anEBV = true;
		}
		else if ((Values.FALSE == theValue) || (Values.FALSE.equals(theValue))) {
			anEBV = false;
		}		
		else {
			// Anything that is not a Resource is cast to Literal at this point.
			final Literal aLiteral = (Literal) theValue;
			
			final URI aDatatype = aLiteral.getDatatype();
			final String aLabel = aLiteral.getLabel();
			
			// Untyped literals, language-tagged literals and xsd:string all land here. They are
			// true only when the label is non-empty: "" gives false and "0" gives true.
			if (isStringLiteral(aLiteral)) {
				anEBV = (aLabel.length() > 0);
			}
			else if ((aDatatype != null) && (aDatatype.equals(XSD.BOOLEAN))) {			    
			    // The label is not trimmed. "1" and "TRUE" give true, while "0", " true" and any
			    // other text give false without an error.
			    if (aLabel.equals("1") || aLabel.equalsIgnoreCase("true")) {
			        anEBV = true;
			    }
			    else {
			        anEBV = false;
			    }
			}
			else if ((aDatatype != null) && (isValidNumber(aLabel))) {
				if (aDatatype.equals(XSD.DECIMAL)) {
					// compareTo ignores scale, so "0.00"^^xsd:decimal counts as zero and gives
					// false.
					anEBV = (aLiteral.decimalValue().compareTo(BigDecimal.ZERO) != 0);
				}
				else if (isFloatingPointDatatype(aDatatype)) {
					// NaN gives false, and so do 0.0 and -0.0, because they compare equal to 0.0d.
					anEBV = (aLiteral.doubleValue() != 0.0d) && !Double.isNaN(aLiteral.doubleValue());
				}
				else if (isIntegerDatatype(aDatatype)) {
					// All integer types, long included, are compared through BigInteger, so very
					// large values do not overflow.
					anEBV = (!aLiteral.integerValue().equals(BigInteger.ZERO));
				}
				else {
					// Reached by a datatype that is not numeric but has a numeric label, such as
					// "5"^^xsd:gYear.
					throw new ValueProviderException("Indeterminate boolean effective value");
				}
			}
			else {
				throw new ValueProviderException("Indeterminate boolean effective value");				
			}			
		}
		
		return anEBV;		
	}
	
	/**
	 * Returns true when the trimmed text parses as a long or as a double. A null input returns
	 * false.
	 */
	public static boolean isValidNumber(final String theNumber) {
		if (theNumber == null) {
			return false;
		}
		
		final String aNumber = theNumber.trim();

		try {
			// The long parse is tried first; a failure falls through to the double parse rather
			// than returning.
			DatatypeConverter.parseLong(aNumber);
			return true;
		}
		catch (IllegalArgumentException e) {
			
		}	
		
		// The double form also accepts fractions and exponents, so "1.5e3" is valid.
		try {
			DatatypeConverter.parseDouble(aNumber);
			return true;
		}
		catch (IllegalArgumentException e) {
			
		}	
		
		return false;
	}
	
	/**
	 * After trimming, only "1", "0", "true" and "false" are accepted, and the words match in any
	 * case. An empty string gives false.
	 */
	public static boolean isValidBoolean(final String theBoolean) {
		if (theBoolean == null) {
			return false;
		}
		
		final String aBoolean = theBoolean.trim();
		
		return (aBoolean.equals("1")) 
				|| (aBoolean.equals("0")) 
				|| (aBoolean.equalsIgnoreCase("true")) 
				|| (aBoolean.equalsIgnoreCase("false"));
	}
	
	/**
	 * " TRUE " gives true and "0" gives false. Null and any text outside the four accepted forms
	 * throw.
	 */
	public static boolean toBoolean(final String theBoolean) throws FunctionEvaluationException {
		if (theBoolean == null) {
			throw new FunctionEvaluationException("null is not a valid value to convert to a boolean");
		}
		
		final String aBoolean = theBoolean.trim();
		
		if (isValidBoolean(aBoolean)) {
			return (aBoolean.equals("1")) || (aBoolean.equalsIgnoreCase("true"));
		}
		else {
			throw new FunctionEvaluationException("Not a valid boolean value");			
		}	
	}
	
	/**
	 * Applies the same rules as toBoolean but returns absent where toBoolean would throw.
	 */
	public static Optional<Boolean> booleanValue(final String theBoolean) {
		if (theBoolean == null) {
			return Optional.absent();
		}
		
		final String aBoolean = theBoolean.trim();
				
		if (isValidBoolean(aBoolean)) {
			return Optional.of((aBoolean.equals("1")) || (aBoolean.equalsIgnoreCase("true")));
		}
		else {
			return Optional.absent();										
		}
		
	}
	
	
	/**
	 * Values outside the int range, such as "3000000000", fail to parse and return false.
	 */
	public static boolean isValidInteger(final String theInteger) {
		if (theInteger == null) {
			return false;
		}
		
		final String aInteger = theInteger.trim();
				
		try {
			DatatypeConverter.parseInt(aInteger);
			return true;			
		}
		catch (IllegalArgumentException e) {
			return false;			
		}		
	}
	
	/**
	 * Any exception from the parse is wrapped, not only IllegalArgumentException.
	 */
	public static int toInteger(final String theInteger) throws FunctionEvaluationException {
		if (theInteger == null) {
			throw new FunctionEvaluationException("null is not a valid value to convert to an integer");
		}
		
		final String aInteger = theInteger.trim();
				
		try {
			return DatatypeConverter.parseInt(aInteger);
			
		}
		catch (Exception e) {
			throw new FunctionEvaluationException("Cannot convert to a valid integer", e);			
		}		
	}
	
	/**
	 * Absent for null, for non-integer text, or when the value overflows an int.
	 */
	public static Optional<Integer> intValue(final String theInteger) {
		if (theInteger == null) {
			return Optional.absent();
		}
		
		final String aInteger = theInteger.trim();
				
		try {
			return Optional.of(DatatypeConverter.parseInt(aInteger));			
		}
		catch (IllegalArgumentException e) {
			return Optional.absent();			
		}		
	}
	
	
	
	/**
	 * Trims and then reports whether DatatypeConverter can parse the text as a float.
	 */
	public static boolean isValidFloat(final String theFloat) {
		if (theFloat == null) {
			return false;
		}
		
		final String aFloat = theFloat.trim();
		
		try {
			DatatypeConverter.parseFloat(aFloat);
			return true;
		}
		catch (IllegalArgumentException e) {
			return false;			
		}		
	}
	
	
	/**
	 * Trims, parses as a float, and wraps any parse failure.
	 */
	public static float toFloat(final String theFloat) throws FunctionEvaluationException {
		if (theFloat == null) {
			throw new FunctionEvaluationException("null is not a valid value to convert to a float");
		}
		
		final String aFloat = theFloat.trim();
		
		try {
			return DatatypeConverter.parseFloat(aFloat);
		}
		catch (IllegalArgumentException e) {
			throw new FunctionEvaluationException("Cannot convert to a valid float", e);			
		}		
	}
	
	/**
	 * Absent for null or text that does not parse as a float.
	 */
	public static Optional<Float> floatValue(final String theFloat) {
		if (theFloat == null) {
			return Optional.absent();
		}
		
		final String aFloat = theFloat.trim();
		try {
			return Optional.of(DatatypeConverter.parseFloat(aFloat));
		}
		catch (IllegalArgumentException e) {
			return Optional.absent();		
		}		
	}
			
	
	/**
	 * Trims and then reports whether the text parses as a double.
	 */
	public static boolean isValidDouble(final String theDouble) {
		if (theDouble == null) {
			return false;
		}
		
		final String aDouble = theDouble.trim();
		
		try {
			DatatypeConverter.parseDouble(aDouble);
			return true;
		}
		catch (IllegalArgumentException e) {
			return false;			
		}		
	}	
	
	/**
	 * Absent for null or unparseable text.
	 */
	public static Optional<Double> doubleValue(final String theDouble) {
		if (theDouble == null) {
			return Optional.absent();
		}
		
		final String aDouble = theDouble.trim();
		
		try {
			return Optional.of(DatatypeConverter.parseDouble(aDouble));
		}
		catch (IllegalArgumentException e) {
			return Optional.absent();			
		}		
	}
	
	/**
	 * Trims and parses as a double; a failure becomes FunctionEvaluationException.
	 */
	public static double toDouble(final String theDouble) throws FunctionEvaluationException {
		if (theDouble == null) {
			throw new FunctionEvaluationException("null is not a valid value to convert to a double");
		}
		
		final String aDouble = theDouble.trim();
		
		try {
			return DatatypeConverter.parseDouble(aDouble);
		}
		catch (IllegalArgumentException e) {
			throw new FunctionEvaluationException("Cannot convert to a valid double", e);			
		}		
	}
	
	/**
	 * The input is not trimmed. Any 'e' or 'E' in the text rejects it even when the parse
	 * succeeds, so "1E3" gives false and "1.5" gives true.
	 */
	public static boolean isValidDecimal(final String theDecimal) {
		if (theDecimal == null) {
			return false;
		}
				
		try {
			DatatypeConverter.parseDecimal(theDecimal);
			
			if (theDecimal.toLowerCase().indexOf("e") == -1) {
				return true;
			}
			
			return false;
		}
		catch (IllegalArgumentException e) {
			return false;			
		}		
	}
	
	/**
	 * No trimming and no exponent check happen here; the result is whatever parseDecimal accepts.
	 */
	public static BigDecimal toDecimal(final String theDecimal) throws FunctionEvaluationException {
		if (theDecimal == null) {
			throw new FunctionEvaluationException("null is not a valid value to convert to a decimal");
		}
				
		try {
			return DatatypeConverter.parseDecimal(theDecimal);
		}
		catch (IllegalArgumentException e) {
			throw new FunctionEvaluationException("Cannot convert to a valid decimal string", e);			
		}		
	}
		
	public static Optional<BigDecimal> decimalValue(final String theDecimal) {
		if (theDecimal == null) {
			return Optional.absent();
		}
				
		// The exponent check runs on the untrimmed text, so "2e5" is absent before any parse is
		// attempted.
		if (theDecimal.toLowerCase().contains("e")) {
			return Optional.absent();
		}
		
		final String aDecimal = theDecimal.trim();
		
		try {
			return Optional.of(DatatypeConverter.parseDecimal(aDecimal));
		}
		catch (IllegalArgumentException e) {
			return Optional.absent();			
		}		
	}
	
	/**
	 * Parses the text and prints it back, so the result is DatatypeConverter's printed dateTime
	 * form rather than the input text.
	 */
	public static String toDateTime(final String theDateTime) throws FunctionEvaluationException {
		if (theDateTime == null) {
			throw new FunctionEvaluationException("null is not a valid value to convert to a dateTime");
		}
		
		try {
			final Calendar aCalendar = DatatypeConverter.parseDateTime(theDateTime);	
			return DatatypeConverter.printDateTime(aCalendar);
		}
		catch (IllegalArgumentException e) {
			throw new FunctionEvaluationException("Cannot convert to a valid dateTime", e);			
		}		
	}
	
	/**
	 * The text is parsed as given, without trimming.
	 */
	public static boolean isValidDateTime(final String theDateTime) {
		if (theDateTime == null) {
			return false;
		}
		
		try {
			DatatypeConverter.parseDateTime(theDateTime);
			
			return true;
		}
		catch (IllegalArgumentException e) {
			return false;			
		}		
	}
	
	public static boolean isCompatible(final Literal theArg1, final Literal theArg2) {
		return ((isSimpleLiteral(theArg1) || isStringTypedLiteral(theArg1)) &&
				(isSimpleLiteral(theArg2) || isStringTypedLiteral(theArg2))) 
				|| 
				(theArg1.getLanguage() != null
				 && theArg1.getLanguage().equals(theArg2.getLanguage()))
				||
				(theArg1.getLanguage() != null
				 && (isSimpleLiteral(theArg2) || isStringTypedLiteral(theArg2)));
	}
	
	/**
	 * Calling equals on the constant makes a null datatype give false rather than throw.
	 */
	public static boolean isStringTypedLiteral(final Literal theLiteral) {
		return XSD.STRING.equals(theLiteral.getDatatype());
	}
}
