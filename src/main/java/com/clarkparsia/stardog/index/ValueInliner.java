/*
 * Packs certain XML Schema literals (decimal, the integer types, float, double, date, dateTime)
 * into a single long and unpacks them again. Bit 62 marks a long as inlined, bits 59–61 hold a
 * type code from INLINED_TYPES, and bits 0–58 hold a payload whose layout depends on the type.
 * inline picks a LiteralInliner by the literal's datatype. AbstractInliner.inline then writes the
 * code and the mark, and the subclass packs the payload. extract reads bit 62 and the code to pick
 * the inliner that rebuilds the literal. A literal that cannot be packed yields -1.
 */
package com.clarkparsia.stardog.index;

import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.clarkparsia.stardog.util.Bits;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Map;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.datatypes.XMLDatatypeUtil;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * Implementation of value bit inlining using Java bitwise operations.
 * 
 */
public class ValueInliner
{
	/**
	 * Lookup used by typeOf; built-in integer subtypes are folded into INTEGER there rather than
	 * listed here.
	 */
	static final Map<URI, INLINED_TYPES> typesByDatatype = Maps.newHashMap();
	
	static final Map<Long, LiteralInliner> inlinersByCode = Maps.newHashMap(); 
	static final Map<URI, LiteralInliner> inlinersByDatatype = Maps.newHashMap(); 
	
	static {
		// Each type gets two separate inliner instances from two createInliner calls, one for each
		// lookup map; codes must stay distinct because they key inlinersByCode.
		for (INLINED_TYPES t : INLINED_TYPES.values()) {
			inlinersByCode.put(t.code(), t.createInliner());
			inlinersByDatatype.put(t.xmlType(), t.createInliner());
			typesByDatatype.put(t.xmlType(), t);
		}
	}
	
	/**
	 * Returns the packed long, or -1 for null, non-literals, datatypes with no inliner, values an
	 * inliner rejects, and any exception thrown while reading the literal's value.
	 */
	public static long inline(final Value value) {
		try {
			if (value == null || !(value instanceof Literal)) {
				return -1;
			}
			
			LiteralInliner inliner = inlinerForLiteral((Literal) value);
			
			if (inliner == null) {
				return -1;
			}
			else {
				return inliner.inline((Literal) value);
			}
		}
		catch (Exception e) {
			return -1;
		}
	}
	
	/**
	 * Returns null when bit 62 is clear or the code in bits 59–61 has no inliner; otherwise the
	 * inliner chosen by that code decodes the payload.
	 */
	public static Literal extract(long value) {
		LiteralInliner inliner = inlinerForBits(value);
		if (inliner != null) {
			return inliner.extract(value);
		}
		else {
			return null;
		}
	}
	
	public static boolean isInlined(long value) {
		return Bits.isSet(value, 62);
	}
	
	/**
	 * Keeps only the payload bits, dropping the type code and the mark bit written by
	 * AbstractInliner.inline.
	 */
	public static long maskReservedBits(long value) {
		return value & Bits.bitMask(0, 59);
	}
	
	static LiteralInliner inlinerForBits(long bits) {
		if (!Bits.isSet(bits, 62)) { 
			return null;
		}

		// Three bits allow codes 0–7, but only 0–5 are registered, so 6 or 7 yields null.
		long typeCode = Bits.extractBits(bits, 59, 62);
		return inlinersByCode.get(typeCode);
	}	
	
	static LiteralInliner inlinerForLiteral(Literal literal) {
		URI type = literal.getDatatype();
		// Untyped literals and non-built-in datatypes are never inlined; built-in types with no
		// entry, such as xsd:string, get null from the map lookup.
		if (type != null && XMLDatatypeUtil.isBuiltInDatatype(type)) {
			// Subtypes such as xsd:int or xsd:long share the integer inliner, so extract returns
			// them as xsd:integer.
			if (XMLDatatypeUtil.isIntegerDatatype(type)) {
				return inlinersByDatatype.get(XMLSchema.INTEGER);
			}
			else {
				return inlinersByDatatype.get(type);
			}
		}
		else {
			return null;
		}		
	}
	
	/**
	 * Mirrors inlinerForLiteral but returns the enum constant, whose code AbstractInliner.inline
	 * writes into bits 59–61.
	 */
	static INLINED_TYPES typeOf(Literal literal) {
		URI type = literal.getDatatype();
		if (type != null && XMLDatatypeUtil.isBuiltInDatatype(type)) {
			if (XMLDatatypeUtil.isIntegerDatatype(type)) {
				return INLINED_TYPES.INTEGER;
			}
			else {
				return typesByDatatype.get(type);
			}
		}
		else {
			return null;
		}
	}
	
	interface LiteralInliner
	{
		long inline(Literal value);
		Literal extract(long bits);
		
	}
	
	/**
	 * Codes 0–5 fill the three-bit field that inlinerForBits reads back, so each code must map to
	 * exactly one inliner.
	 */
	enum INLINED_TYPES
	{
		DECIMAL {
			@Override
			long code() {
				return 0;
			}

			@Override
			LiteralInliner createInliner() {
				return new DecimalInliner();
			}

			@Override
			URI xmlType() {
				return XMLSchema.DECIMAL;
			}
		},
		INTEGER {
			@Override
			public long code() {
				return 1;
			}
			
			@Override
			LiteralInliner createInliner() {
				return new IntegerInliner();
			}

			@Override
			URI xmlType() {
				return XMLSchema.INTEGER;
			}
		},
		FLOAT {
			@Override
			public long code() {
				return 2;
			}
			
			@Override
			LiteralInliner createInliner() {
				return new FloatInliner();
			}

			@Override
			URI xmlType() {
				return XMLSchema.FLOAT;
			}
		},
		DOUBLE {
			@Override
			public long code() {
				return 3;
			}
			
			@Override
			LiteralInliner createInliner() {
				return new DoubleInliner();
			}

			@Override
			URI xmlType() {
				return XMLSchema.DOUBLE;
			}
		},
		DATE {
			@Override
			public long code() {
				return 4;
			}
			
			@Override
			LiteralInliner createInliner() {
				return new DateInliner();
			}

			@Override
			URI xmlType() {
				return XMLSchema.DATE;
			}
		},
		DATETIME {
			@Override
			public long code() {
				return 5;
			}
			
			@Override
			LiteralInliner createInliner() {
				return new DateTimeInliner();
			}

			@Override
			URI xmlType() {
				return XMLSchema.DATETIME;
			}
		};
		
		/**
		 * The "type code" that will be part of the numerical value
		 */
		abstract long code();
		
		/**
		 * Create instance of LiteralInliner.
		 */
		abstract LiteralInliner createInliner();
		
		/**
		 * The xml datatype.
		 */
		abstract URI xmlType(); 
	}
	
	abstract static class AbstractInliner implements LiteralInliner {
		protected static final StardogValueFactory mFactory = StardogValueFactory.instance(); 
		
		@Override
		public long inline(Literal literal) {
			INLINED_TYPES type = typeOf(literal);
			if (type != null) {
				// Starting from zero keeps the reserved bits clear; the code goes into bits 59–61,
				// then the mark bit is added and the subclass fills the payload.
				long result = Bits.setBits(0, type.code(), 59, 62);
				// set a mark bit to signal that data is inlined
				return inlineLiteral(Bits.setBits(result, 62, 63), literal);
			}
			else { 
				return -1;
			}
		}
		
		/**
		 * Inline a literal value assuming the correct literal type marker is
		 * already set.
		 * 
		 * The bits are guaranteed to be 0.  Inliners should leave all 
		 * reserved bits to the left of bit 62 as 0.  In-use bits may
		 * be set to 0 or 1.
		 */
		abstract long inlineLiteral(long bits, Literal literal);
	}
	
	/**
	 * Payload layout: seconds times 1000 plus milliseconds in bits 0–15, minute in 16–21, hour in
	 * 22–26, day in 27–31, month in 32–35, year in 36–48, and timezone in 49–55. The timezone is a
	 * signed count of quarter hours, with 126 for no timezone and 127 for a 'Z' suffix.
	 */
	static class DateTimeInliner extends AbstractInliner {
		protected final DatatypeFactory mJAXPFactory;
		
		DateTimeInliner() {
			DatatypeFactory f;
			try {
				// A JAXP factory failure is rethrown unchecked; the static block builds the
				// inliners, so this would surface when ValueInliner is first loaded.
				f = DatatypeFactory.newInstance();
			}
			catch (DatatypeConfigurationException e) {
				throw new RuntimeException(e);
			}
			mJAXPFactory = f;
		}

		protected long time(long bits, int hour, int minute, int milliseconds) {
			// Time: H:22-27, M: 16-22, S: 0-16    
			long result = bits;
			result = Bits.setBits(result, hour, 22, 27);
			result = Bits.setBits(result, minute, 16, 22);
			result = Bits.setBits(result, milliseconds, 0, 16);
			return result;
		}
		
		protected long date(long bits, int year, int month, int day) {
			// Y: 36-49, M: 32-36, D: 27-32
			long result = bits;
			result = Bits.setBits(result, year, 36, 49);
			result = Bits.setBits(result, month, 32, 36);
			result = Bits.setBits(result, day, 27, 32);
			return result;
		}

		protected long tz(long bits, int minutes) {
			// 49-56
			return Bits.setBits(bits, minutes, 49, 56);
		}


		public long inlineLiteral(long bits, Literal literal)
		{
			String lex = literal.stringValue().trim();
			XMLGregorianCalendar cal = literal.calendarValue();

			// Refuses anything finer than milliseconds. A fraction of 0.250 shifted three places
			// compares equal to 250 milliseconds and is kept, while 0.2504 gives 250.4 and is
			// refused.
			if (cal.getFractionalSecond() != null && 
					cal.getFractionalSecond().movePointRight(3).compareTo(BigDecimal.valueOf(cal.getMillisecond())) != 0) {
				return -1;  // can't inline dates with fractional milliseconds
			}
			
			// The 13-bit year field holds up to 8191; negative years are also refused.
			if (cal.getYear() < 0 || cal.getYear() >= 8000) {
				return -1; 
			}

			long result = bits;
			result = date(result, cal.getYear(), cal.getMonth(), cal.getDay());
			// Seconds and milliseconds share one 16-bit field: 59 s 999 ms is 59999, which is
			// below 65536.
			result = time(result, cal.getHour(), cal.getMinute(), cal.getSecond()*1000+cal.getMillisecond());				

			// A 'Z' after the first character marks UTC and is stored as 127, so extract can
			// restore an offset of 0.
			if (lex.indexOf('Z') > 0) {
				// UTC...
				result = tz(result, 127);
			}
			else {
				int tz = cal.getTimezone();
				if (tz == DatatypeConstants.FIELD_UNDEFINED) {
					// undefined timezone
					result = tz(result, 126);
				}
				else if (tz % 15 != 0) {
					// Offsets that are not whole quarter hours, such as +05:20, cannot be packed.
					return -1;
				}
				else {
					// +05:30 is 330 minutes and is stored as 22; a negative count such as -20 is
					// read back by adjustTZafterExtraction as seven-bit two's complement.
					tz /= 15;
					result = tz(result, tz);
				}
			}
			return result;

		}

		public Literal extract(long bits)
		{
			int year = (int) Bits.extractBits(bits, 36, 49);
			int month = (int) Bits.extractBits(bits, 32, 36);
			int day = (int) Bits.extractBits(bits, 27, 32);
			int hour = (int) Bits.extractBits(bits, 22, 27);
			int minute = (int) Bits.extractBits(bits, 16, 22);
			int milliseconds = (int) Bits.extractBits(bits, 0, 16);
			int tzspec = (int) Bits.extractBits(bits, 49, 56);


			// A field value of 45250 splits into second 45 and fraction 0.25; a zero remainder
			// leaves the fractional second unset.
			int second = milliseconds / 1000;
			milliseconds = milliseconds % 1000;

			XMLGregorianCalendar cal = mJAXPFactory.newXMLGregorianCalendar();
			int tz = adjustTZafterExtraction(tzspec);
			cal.setYear(year);
			cal.setMonth(month);
			cal.setDay(day);
			cal.setHour(hour);
			cal.setMinute(minute);
			cal.setSecond(second);
			if (milliseconds != 0) {
				BigDecimal fracseconds = new BigDecimal(milliseconds);
				fracseconds = fracseconds.divide(BigDecimal.valueOf(1000l));
				cal.setFractionalSecond(fracseconds);
			}
			cal.setTimezone(tz);

			return mFactory.createLiteral(cal);
		}


		/**
		 * Reverses the timezone encoding. For example, 108 has bit 6 set, sign-extends to -20 and
		 * becomes -300 minutes.
		 */
		protected int adjustTZafterExtraction(int tzspec)
		{
			int tz;
			if (tzspec == 126) {
				// undefined timezone
				tz = DatatypeConstants.FIELD_UNDEFINED;
			}
			else if (tzspec == 127) {
				// UTC
				tz = 0;
			}
			else {
				if (Bits.isSet(tzspec, 6)) {
					// two's complement
					tzspec = (0xFFFFFF80 | tzspec);
				}
				// fifteen minute intervals
				tz = tzspec * 15;
			}
			return tz;
		}
	}
	
	/**
	 * Packs through the same DateTimeInliner.inlineLiteral path under DATE's type code; extract
	 * reads back only the date and timezone fields and ignores the time bits.
	 */
	static class DateInliner extends DateTimeInliner
	{
		@Override
		public long inline(Literal literal) {
			return super.inline(literal);
		}
		
		@Override
		public Literal extract(long bits) {
			int year = (int) Bits.extractBits(bits, 36, 49);
			int month = (int) Bits.extractBits(bits, 32, 36);
			int day = (int) Bits.extractBits(bits, 27, 32);
			int tzspec = (int) Bits.extractBits(bits, 49, 56);

			int tz = adjustTZafterExtraction(tzspec);
			XMLGregorianCalendar cal = mJAXPFactory.newXMLGregorianCalendar();
			cal.setYear(year);
			cal.setMonth(month);
			cal.setDay(day);
			cal.setTimezone(tz);
			return mFactory.createLiteral(cal);
		}
	}


	/**
	 * Stores the value as a 59-bit two's complement number in bits 0–58, with bit 58 as the sign.
	 */
	static class IntegerInliner extends AbstractInliner
	{
		/**
		 * Maximum absolute value for inlined integers
		 */
		final BigInteger MAX_INTEGER = BigInteger.valueOf((1l << 58));
		
		@Override
		public long inlineLiteral(long bits, Literal literal) {
			return withIntegerValue(bits,literal.integerValue());
		}
		
		/**
		 * Inline the specified value in the right-most 59 bits
		 * @param bits bit set to proceed with
		 * @param value long value
		 * @return new bit set
		 */
		protected long withValueBits(long bits, long value) {
			return Bits.setBits(bits, value, 0, 59);
		}		
		
		protected long withIntegerValue(long bits, BigInteger value) {
			// Values outside -2^58 .. 2^58-1 are rejected.
			if (value.compareTo(MAX_INTEGER) >= 0 || value.compareTo(MAX_INTEGER.negate()) < 0) {
				return -1;
			}
			else {
				return withValueBits(bits, value.longValue());
			}
		}
		
		/**
		 * Assumes the top-most bit of the value is a sign, and extracts
		 * the remainder.
		 */
		protected long extractValue(long bits) {
			// value bits are the first 59
			long extracted = Bits.extractBits(bits, 0, 59);
			
			// deal with sign...
			if (Bits.isSet(extracted, 58)) {
				// fill in leading bits with 1s
				extracted |= 0xF800000000000000l;
			}
			// If the field holds 59 one bits, it reads as 2^59-1; bit 58 is set, so the OR fills
			// bits 59–63 and gives -1.
			return extracted;
		}
		
		@Override
		public Literal extract(long bits) {
			long value = extractValue(bits);
			
			return mFactory.createLiteral(value, XMLSchema.INTEGER);
		}
	}
	
	/**
	 * Reuses the integer payload: the float's 32 raw bits, widened as a signed int, sit in the low
	 * bits with the sign in bit 58, so extractValue followed by the cast to int recovers them.
	 */
	static class FloatInliner extends IntegerInliner
	{
		@Override
		public long inlineLiteral(long bits, Literal literal) {
			float value = literal.floatValue();
			// NaN and the infinities are refused outright.
			if (Float.isNaN(value) || Float.isInfinite(value)) {
				return -1;
			}
			else {
				return super.withValueBits(bits, Float.floatToIntBits(value));
			}
		}
		
		@Override
		public Literal extract(long bits) {
			int extracted = (int) extractValue(bits);
			
			return mFactory.createLiteral(Float.intBitsToFloat(extracted));
		}
	}
	
	/**
	 * Packs through DecimalInliner, so a double is inlined only when its decimal form fits the
	 * mantissa and scale limits; it is decoded through a BigDecimal back to a double literal.
	 */
	static class DoubleInliner extends DecimalInliner
	{
		@Override
		public Literal extract(long bits) {
			BigDecimal decimal = toDecimal(bits);
			return mFactory.createLiteral(decimal.doubleValue());
		}
	}
	
	/**
	 * Stores the unscaled value as a 49-bit two's complement number in bits 0–48 and the scale,
	 * offset by 512, in the ten bits 49–58.
	 */
	static class DecimalInliner extends AbstractInliner
	{
		static final BigInteger MAX_MANTISSA = BigInteger.valueOf((1l<<48) - 1);
		static final BigInteger MIN_MANTISSA = BigInteger.valueOf(-1l<<48);
		
		/**
		 * starting bit position of the scale (49)
		 */
		private static int SCALE_START = 49;
		
		/**
		 * end of scale (exclusive) (59)
		 */
		private static int SCALE_END = SCALE_START + 10;
		
		/**
		 * starting bit position of  the value (0)
		 */
		private static int VALUE_START = 0;
		
		/**
		 * end of value (exclusive) (49)
		 */
		private static int VALUE_END = VALUE_START + SCALE_START;
		
		
		public long inlineLiteral(long bits, Literal value) {
			BigDecimal decimal = value.decimalValue();
			BigInteger mantissa = decimal.unscaledValue();
			int scale = decimal.scale();
			double doubleValue = decimal.doubleValue();
			// The mantissa must lie in -2^48..2^48-1 and the scale in -512..511, so the offset
			// scale fits in 0..1023.
			if ((mantissa.compareTo(MAX_MANTISSA) <= 0
					&& mantissa.compareTo(MIN_MANTISSA) >= 0)
					&& (scale <= 511
					&& scale >= -512)
					&& ! Double.isNaN(doubleValue)
					) 
			{
				long result = bits;
				// 12.34 has unscaled value 1234 and scale 2, so the scale field gets 514 and the
				// value field gets 1234.
				result = Bits.setBits(result, scale - -512, SCALE_START, SCALE_END);
				result = Bits.setBits(result, mantissa.longValue(), VALUE_START, VALUE_END);
				return result;
			}
			else {
				return -1;

			}
		}
		
		@Override
		public Literal extract(long bits) {
			BigDecimal value = toDecimal(bits);
			
			return mFactory.createLiteral(value);
			
		}
		
		protected BigDecimal toDecimal(long bits) {
			long scale = Bits.extractBits(bits, SCALE_START, SCALE_END);
			// Removes the 512 offset, turning a stored 514 back into scale 2.
			scale = scale - 512;
			long mantissa = Bits.extractBits(bits, VALUE_START, VALUE_END);
			
			// Sign-extends the 49-bit mantissa: unscaled -5 (from -0.5) has bit 48 set, so ORing
			// ones above bit 48 restores -5.
			if (Bits.isSet(bits, VALUE_END - 1)) {
				mantissa = mantissa | (-1l << VALUE_END);

			}
			
			return BigDecimal.valueOf(mantissa, (int) scale);
		}
	}
}
