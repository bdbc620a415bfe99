package com.clarkparsia.stardog.sesame;

import com.clarkparsia.stardog.StardogConfiguration;

import org.openrdf.model.Literal;
import org.openrdf.model.vocabulary.XMLSchema;
import org.openrdf.rio.turtle.TurtleUtil;

/**
 * <p>
 * Utility methods for dealing with Sesame API interfaces.
 * </p>
 * 
 */
public final class SesameUtils {

	private SesameUtils() {
	}

	/**
	 * Returns true if the content of the literal is valid.
	 * <p/>
	 * This method does not look for bad/unknown datatypes.
	 * 
	 * @param theLiteral the literal to check
	 * @return true if the literal is valid
	 */
	public static boolean isLiteralValid(Literal theLiteral) {
		// When neither strict parsing nor insert-time checking is enabled, every literal counts as
		// valid without being examined.
		if (!StardogConfiguration.get().STRICT_PARSING && !StardogConfiguration.get().CHECK_LITERALS_ON_INSERT) {
			return true;
		}
		// check the language tag
		if (theLiteral.getLanguage() != null && theLiteral.getLanguage().length() > 0) {
			String langTag = theLiteral.getLanguage();
			if (!TurtleUtil.isLanguageStartChar(langTag.charAt(0))) {
				return false;
			}
			for (int i = 1; i < langTag.length(); i++) {
				if (!TurtleUtil.isLanguageChar(langTag.charAt(i))) {
					return false;
				}
			}
		}
		// validate the content stored in the data type
		if (theLiteral.getDatatype() != null && theLiteral.getDatatype().getNamespace().equals(XMLSchema.NAMESPACE)) {
			String localName = theLiteral.getDatatype().getLocalName();
			// Each typed accessor is called only to parse the lexical form. Its value is
			// discarded, and any exception it throws marks the literal as invalid.
			try {
				if (localName.equals(XMLSchema.DATETIME.getLocalName())) {
					theLiteral.calendarValue();
				}
				else if (localName.equals(XMLSchema.INT.getLocalName())) {
					theLiteral.intValue();
				}
				else if (localName.equals(XMLSchema.FLOAT.getLocalName())) {
					theLiteral.floatValue();
				}
				else if (localName.equals(XMLSchema.LONG.getLocalName())) {
					theLiteral.longValue();
				}
				else if (localName.equals(XMLSchema.DOUBLE.getLocalName())) {
					theLiteral.doubleValue();
				}
				else if (localName.equals(XMLSchema.SHORT.getLocalName())) {
					theLiteral.shortValue();
				}
				else if (localName.equals(XMLSchema.BOOLEAN.getLocalName())) {
					theLiteral.booleanValue();
				}
				else if (localName.equals(XMLSchema.BYTE.getLocalName())) {
					theLiteral.byteValue();
				}
				else if (localName.equals(XMLSchema.DECIMAL.getLocalName())) {
					theLiteral.decimalValue();
				}
			}
			catch (Exception e) {
				return false;
			}
		}

		return true;
	}
}
