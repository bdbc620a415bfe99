package com.clarkparsia.stardog.dht.dictionary;

import java.util.HashMap;
import java.util.Map;

import com.clarkparsia.stardog.sesame.model.StardogValueFactory.XSD;
import org.openrdf.model.URI;

/**
 * The XML Schema datatypes that {@link ValueIO} writes as a single byte instead of their URI. The byte of a datatype
 * is its position in {@link #DATATYPES} plus one; it is stored in the value files, so the order must not change.
 */
final class BuiltinDatatypes {

	private static final URI[] DATATYPES = {
		XSD.STRING, XSD.BOOLEAN, XSD.DECIMAL, XSD.INTEGER, XSD.DOUBLE, XSD.FLOAT, XSD.LONG, XSD.INT, XSD.SHORT,
		XSD.BYTE, XSD.DATETIME, XSD.DATE, XSD.TIME, XSD.GYEARMONTH, XSD.GYEAR, XSD.GMONTHDAY, XSD.GDAY, XSD.GMONTH,
		XSD.DURATION, XSD.DURATION_DAYTIME, XSD.DURATION_YEARMONTH, XSD.BASE64BINARY, XSD.HEXBINARY, XSD.ANYURI,
		XSD.QNAME, XSD.NOTATION, XSD.NORMALIZEDSTRING, XSD.TOKEN, XSD.LANGUAGE, XSD.NMTOKEN, XSD.NMTOKENS, XSD.NAME,
		XSD.NCNAME, XSD.ID, XSD.IDREF, XSD.IDREFS, XSD.ENTITY, XSD.ENTITIES, XSD.NON_POSITIVE_INTEGER,
		XSD.NEGATIVE_INTEGER, XSD.NON_NEGATIVE_INTEGER, XSD.POSITIVE_INTEGER, XSD.UNSIGNED_LONG, XSD.UNSIGNED_INT,
		XSD.UNSIGNED_SHORT, XSD.UNSIGNED_BYTE
	};

	private static final Map<URI, Byte> IDS = new HashMap<URI, Byte>();

	static {
		for (int i = 0; i < DATATYPES.length; i++) {
			IDS.put(DATATYPES[i], Byte.valueOf((byte) (i + 1)));
		}
	}

	private BuiltinDatatypes() {
	}

	/**
	 * Returns the byte of the given datatype, or null if it is not a built-in one.
	 */
	static Byte idOf(final URI theDatatype) {
		return IDS.get(theDatatype);
	}

	/**
	 * Returns the datatype written as the given byte.
	 */
	static URI datatype(final byte theId) {
		return DATATYPES[theId - 1];
	}
}
