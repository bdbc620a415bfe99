package com.clarkparsia.stardog.plan.filter;

import com.clarkparsia.stardog.plan.filter.expr.Compare;
import com.google.common.collect.Maps;
import com.google.common.primitives.Doubles;
import com.google.common.primitives.Floats;
import com.google.common.primitives.Longs;

import java.util.Map;

import javax.xml.datatype.DatatypeConstants;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * A helper class for performing specialized Literal comparisons. 
 */
public class LiteralComparator {

	/**
	 * Compares two literals that have already been unified to one datatype. The map below selects
	 * one comparator per datatype.
	 */
	private interface FixedTypeComparator {

		public int compareValues(final Literal theArg1, final Literal theArg2) throws ValueProviderException;
	}
	
	private static class IntComparator implements FixedTypeComparator {
		
		/**
		 * {@inheritDoc}
		 */		
		@Override
		public int compareValues(final Literal theArg1, final Literal theArg2) {
			return theArg1.integerValue().compareTo(theArg2.integerValue());
		}
	}
	
	private static class LongComparator implements FixedTypeComparator {
		
		/**
		 * {@inheritDoc}
		 */		
		@Override
		public int compareValues(final Literal theArg1, final Literal theArg2) {
			return Longs.compare(theArg1.longValue(), theArg2.longValue());
		}
	}

	private static class FloatComparator implements FixedTypeComparator {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int compareValues(final Literal theArg1, final Literal theArg2) {
			return Floats.compare(theArg1.floatValue(), theArg2.floatValue());
		}
	}
	
	private static class DoubleComparator implements FixedTypeComparator {
		
		/**
		 * {@inheritDoc}
		 */		
		@Override
		public int compareValues(final Literal theArg1, final Literal theArg2) {
			return Doubles.compare(theArg1.doubleValue(), theArg2.doubleValue());
		}
				
	}

	private static class StringComparator implements FixedTypeComparator {
		
		/**
		 * {@inheritDoc}
		 */		
		@Override
		public int compareValues(final Literal theArg1, final Literal theArg2) {
			return compareLabels(theArg1, theArg2);
		}		
	}
	
	private static class CalendarComparator implements FixedTypeComparator {
		
		/**
		 * {@inheritDoc}
		 */		
		@Override
		public int compareValues(final Literal theArg1, final Literal theArg2) throws ValueProviderException {
			// XMLGregorianCalendar.compare can return INDETERMINATE, for example when only one
			// side has a timezone. That constant would otherwise be read as an ordering result.
			final int aResult = theArg1.calendarValue().compare(theArg2.calendarValue());
			
			if (aResult == DatatypeConstants.INDETERMINATE) {
				throw new ValueProviderException("Date/time comparison yielded indeterminate result.");
			}
			
			return aResult;
		}		
	}
	
		
	/**
	 * Map of comparators by datatype
	 */
	private static final Map<URI, FixedTypeComparator> comparatorsByDatatype = Maps.newHashMap(); 
	static {
		final IntComparator anIntComparator = new IntComparator();
		final LongComparator aLongComparator = new LongComparator();
		final CalendarComparator aCalendarComparator = new CalendarComparator();
		
		// Later puts replace earlier ones, so a datatype listed in two sets keeps the last
		// comparator registered for it.
		for (URI aDatatype : EvalUtil.INT_DATATYPES) {
			comparatorsByDatatype.put(aDatatype, anIntComparator);
		}				

		for (URI aDatatype : EvalUtil.LONG_DATATYPES) {
			comparatorsByDatatype.put(aDatatype, aLongComparator);
		}				

		for (URI aDatatype : EvalUtil.CALENDAR_DATATYPES) {
			comparatorsByDatatype.put(aDatatype, aCalendarComparator);
		}				

		
		comparatorsByDatatype.put(XMLSchema.FLOAT, new FloatComparator());
		comparatorsByDatatype.put(XMLSchema.DOUBLE, new DoubleComparator());
		comparatorsByDatatype.put(XMLSchema.DECIMAL, new DoubleComparator());
		comparatorsByDatatype.put(XMLSchema.STRING, new StringComparator());
	}
	
	
    /**
     * Test if the specified operator can be used to compare the two arguments.
     * 
     * @param theArg1 The left Literal.
     * @param theArg2 The right Literal.
     * @param theOp The operator to apply.
     * @return <tt>true</tt> if the comparison holds
     * @throws ValueProviderException If the operation could not be evaluated.
     */
    public boolean compare(final Literal theArg1, final Literal theArg2, final Compare.Op theOp) throws ValueProviderException {
        final URI aDatatypeA = theArg1.getDatatype();
        final URI aDatatypeB = theArg2.getDatatype();

        Integer aCompResult = null;

        // Untagged string literals compare by label. Tagged ones leave the result null and fall
        // through to the equality-only handling below.
        if (EvalUtil.isStringLiteral(theArg1)
                && EvalUtil.isStringLiteral(theArg2)) {
            if (theArg1.getLanguage() == null && theArg2.getLanguage() == null) {
                aCompResult = compareLabels(theArg1, theArg2);
            }
            // TODO else: support for ICU-based language aware comparisons
            
        }
        else if ((aDatatypeA != null) && (aDatatypeB != null)) {
            // This is null unless the datatypes are equal or both numeric.
            final URI aCommonDatatype = commonDatatype(aDatatypeA, aDatatypeB);

            if (aCommonDatatype != null) {            
                final FixedTypeComparator aComparator = comparatorsByDatatype.get(aCommonDatatype);

            	try {
		            // A datatype with no registered comparator, such as xsd:boolean, leaves the
		            // result null.
		            if (aComparator != null) {
		                aCompResult = aComparator.compareValues(theArg1, theArg2);
		            }
            	}
            	catch (IllegalArgumentException e) {
            		// Equal literals still answer = and != when their values cannot be compared.
            		// Every other operator, and any unequal pair, becomes a type error.
            		if (theArg1.equals(theArg2)) {
            			switch (theOp) {
            			case EQ:
	            			return true;

            			case NE:
            				return false;
            			default:
            				
            			}
            		}
            		
            		throw new ValueProviderException("Incompatible datatypes during comparision", e);
            	
            	}
            }
        }

        // Only = and != can be answered here. Unequal values are allowed only for date/dateTime
        // pairs or for untyped literals that are both tagged or both untagged; any other mismatch
        // is a type error.
        if (aCompResult == null) {
            // The arguments do not have a common, supported datatype
            boolean equals = theArg1.equals(theArg2);
            if (!equals) {
                boolean isOkDateTimeTypeCase = (aDatatypeA != null && aDatatypeB != null)
                        && ((aDatatypeA.equals(XMLSchema.DATE) || aDatatypeA.equals(XMLSchema.DATETIME))
                                && (aDatatypeB.equals(XMLSchema.DATE) || aDatatypeB.equals(XMLSchema.DATETIME)));

                boolean isOkLanguageTypeCase = (aDatatypeA == null && aDatatypeB == null)
                        && ((theArg1.getLanguage() == null && theArg2.getLanguage() == null) || (theArg1.getLanguage() != null && theArg2.getLanguage() != null));

                if (!isOkDateTimeTypeCase && !isOkLanguageTypeCase) {
                    throw new ValueProviderException("Type error: " + theArg1 + ", " + theArg2);
                }
            }

            switch (theOp) {
                case EQ:
                    return equals;
                case NE:
                    return !equals;
                default:
                    throw new ValueProviderException("Unsupported < > <= >= operations");
            }

        }
        else {
            // The comparator result is used only by its sign, as in compareTo.
            switch (theOp) {
                case EQ:
                    return (aCompResult == 0);
                case NE:
                    return (aCompResult != 0);
                case GT:
                    return (aCompResult > 0);
                case GTE:
                    return (aCompResult >= 0);
                case LT:
                    return (aCompResult < 0);
                case LTE:
                    return (aCompResult <= 0);
                default:
                    throw new IllegalArgumentException("Invalid or unknown operator");
            }
        }
    }
	
    /**
     * Mixed numeric types unify in the order decimal, double, float, otherwise integer. For
     * example, int with double gives double, long with decimal gives decimal, float with double
     * gives double, and int with long gives integer.
     */
    private URI commonDatatype(final URI theDatatypeA, final URI theDatatypeB) {
        URI anUnifiedDatatype = null;

        // TODO: Support for user defined data types.
		if (theDatatypeA.equals(theDatatypeB)) {
            anUnifiedDatatype = theDatatypeA;
        }
		else if (EvalUtil.isNumericDatatype(theDatatypeA) && EvalUtil.isNumericDatatype(theDatatypeB)) {
		    // Numeric types are unified to decimal, then double, then float, else integer
			anUnifiedDatatype = XMLSchema.INTEGER;
				
			
			if (theDatatypeA.equals(XMLSchema.DECIMAL) || theDatatypeB.equals(XMLSchema.DECIMAL)) {
				anUnifiedDatatype = XMLSchema.DECIMAL;
			}
			else if (theDatatypeA.equals(XMLSchema.DOUBLE) || theDatatypeB.equals(XMLSchema.DOUBLE)) {
			    anUnifiedDatatype = XMLSchema.DOUBLE;
			}			
			else if (theDatatypeA.equals(XMLSchema.FLOAT) || theDatatypeB.equals(XMLSchema.FLOAT)) {
                anUnifiedDatatype = XMLSchema.FLOAT;
			}				
		}
		
		return anUnifiedDatatype;		
    }

	/**
	 * A compareTo implementation using label. If labels are equal, then 
	 * language is used for further comparison
	 * 
	 * @param theArg1 the first literal argument to compare
	 * @param theArg2 the second literal argument to compare
	 * @return a value greater than 0 if the first argument is greater based on the label and 
	 * 	       language parameters
	 */
	private static int compareLabels(Literal theArg1, Literal theArg2) {
		// Labels compare by String.compareTo. Ties are broken by language tag, with an untagged
		// literal ordered before a tagged one.
		int aResult = theArg1.getLabel().compareTo(theArg2.getLabel());
		
		if (aResult == 0) {
			String aLanguage1 = theArg1.getLanguage();
			String aLanguage2 = theArg2.getLanguage();
			
			if (aLanguage1 != null) {
				if (aLanguage2 != null) {
					aResult = aLanguage1.compareTo(aLanguage2);
				}
				else {
					aResult = 1; // Arg1 is larger
				}
			}
			else if (aLanguage2 != null){
				aResult = -1; // Arg2 is larger
			}			
			// else: literals are equal
		}
		
		return aResult;		
	}

}
