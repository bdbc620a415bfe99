/*
 * Builds Sesame model values (URIs, blank nodes, literals and statements) as the package's own
 * value classes, handed out through a lazily created shared instance. Labels, names and language
 * tags pass through stringify, and datatypes and statement parts through asStardogValue; both
 * return their argument unchanged. Blank node IDs come from one static counter. Decimal and
 * calendar values go to Sesame's stock literal implementations instead of package classes.
 */
package com.clarkparsia.stardog.sesame.model;

import com.google.common.collect.MapMaker;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.BNode;
import org.openrdf.model.Literal;
import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.CalendarLiteralImpl;
import org.openrdf.model.impl.ContextStatementImpl;
import org.openrdf.model.impl.DecimalLiteralImpl;
import org.openrdf.model.impl.StatementImpl;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * Factory for Stardog Sesame model API values.
 */
public final class StardogValueFactory implements ValueFactory {

	/**
	 * Wraps a map whose keys and values are both held weakly, so an entry drops out once the
	 * garbage collector reclaims either side.
	 */
	private static class WeakObjectPool<T> {

		private Map<T, T> mMap;

		WeakObjectPool() {
			mMap = new MapMaker().weakKeys().weakValues().makeMap();
		}

	}

	/**
	 * Datatype URIs built as StardogURI instances when the class loads. Constants built from a
	 * single string re-split namespace and local name through URIUtil, while the two-argument ones
	 * keep the namespace and local name exactly as XMLSchema reports them.
	 */
	public static class XSD {

		public static final URI BOOLEAN = new StardogURI(XMLSchema.BOOLEAN.toString());
		public static final URI INT = new StardogURI(XMLSchema.INT.toString());
		public static final URI INTEGER = new StardogURI(XMLSchema.INTEGER.toString());
		public static final URI LONG = new StardogURI(XMLSchema.LONG.toString());
		public static final URI FLOAT = new StardogURI(XMLSchema.FLOAT.toString());
		public static final URI DOUBLE = new StardogURI(XMLSchema.DOUBLE.toString());
        public static final URI BYTE = new StardogURI(XMLSchema.BYTE.toString());
		public static final URI SHORT = new StardogURI(XMLSchema.SHORT.toString());
        public static final URI STRING = new StardogURI(XMLSchema.STRING.toString());
        public static final URI TIME = new StardogURI(XMLSchema.TIME.getNamespace(), XMLSchema.TIME.getLocalName());
        public static final URI DATE = new StardogURI(XMLSchema.DATE.getNamespace(), XMLSchema.DATE.getLocalName());
        public static final URI GYEARMONTH = new StardogURI(XMLSchema.GYEARMONTH.getNamespace(), XMLSchema.GYEARMONTH.getLocalName());
        public static final URI GYEAR = new StardogURI(XMLSchema.GYEAR.getNamespace(), XMLSchema.GYEAR.getLocalName());
        public static final URI GMONTHDAY = new StardogURI(XMLSchema.GMONTHDAY.getNamespace(), XMLSchema.GMONTHDAY.getLocalName());
        public static final URI GDAY = new StardogURI(XMLSchema.GDAY.getNamespace(), XMLSchema.GDAY.getLocalName());
        public static final URI GMONTH = new StardogURI(XMLSchema.GMONTH.getNamespace(), XMLSchema.GMONTH.getLocalName());
        public static final URI BASE64BINARY = new StardogURI(XMLSchema.BASE64BINARY.getNamespace(), XMLSchema.BASE64BINARY.getLocalName());
        public static final URI HEXBINARY = new StardogURI(XMLSchema.HEXBINARY.getNamespace(), XMLSchema.HEXBINARY.getLocalName());
        public static final URI DECIMAL = new StardogURI(XMLSchema.DECIMAL.getNamespace(), XMLSchema.DECIMAL.getLocalName());
        public static final URI ANYURI = new StardogURI(XMLSchema.ANYURI.getNamespace(), XMLSchema.ANYURI.getLocalName());
        public static final URI QNAME = new StardogURI(XMLSchema.QNAME.getNamespace(), XMLSchema.QNAME.getLocalName());
        public static final URI NOTATION = new StardogURI(XMLSchema.NOTATION.getNamespace(), XMLSchema.NOTATION.getLocalName());
        public static final URI NORMALIZEDSTRING = new StardogURI(XMLSchema.NORMALIZEDSTRING.getNamespace(), XMLSchema.NORMALIZEDSTRING.getLocalName());
        public static final URI TOKEN = new StardogURI(XMLSchema.TOKEN.getNamespace(), XMLSchema.TOKEN.getLocalName());
        public static final URI LANGUAGE = new StardogURI(XMLSchema.LANGUAGE.getNamespace(), XMLSchema.LANGUAGE.getLocalName());
        public static final URI NMTOKEN = new StardogURI(XMLSchema.NMTOKEN.getNamespace(), XMLSchema.NMTOKEN.getLocalName());
        public static final URI NMTOKENS = new StardogURI(XMLSchema.NMTOKENS.getNamespace(), XMLSchema.NMTOKENS.getLocalName());
        public static final URI NAME = new StardogURI(XMLSchema.NAME.getNamespace(), XMLSchema.NAME.getLocalName());
        public static final URI NCNAME = new StardogURI(XMLSchema.NCNAME.getNamespace(), XMLSchema.NCNAME.getLocalName());
        public static final URI ID = new StardogURI(XMLSchema.ID.getNamespace(), XMLSchema.ID.getLocalName());
        public static final URI IDREF = new StardogURI(XMLSchema.IDREF.getNamespace(), XMLSchema.IDREF.getLocalName());
        public static final URI IDREFS = new StardogURI(XMLSchema.IDREFS.getNamespace(), XMLSchema.IDREFS.getLocalName());
        public static final URI ENTITY = new StardogURI(XMLSchema.ENTITY.getNamespace(), XMLSchema.ENTITY.getLocalName());
        public static final URI ENTITIES = new StardogURI(XMLSchema.ENTITIES.getNamespace(), XMLSchema.ENTITIES.getLocalName());
        public static final URI NON_POSITIVE_INTEGER = new StardogURI(XMLSchema.NON_POSITIVE_INTEGER.getNamespace(), XMLSchema.NON_POSITIVE_INTEGER.getLocalName());
        public static final URI NEGATIVE_INTEGER = new StardogURI(XMLSchema.NEGATIVE_INTEGER.getNamespace(), XMLSchema.NEGATIVE_INTEGER.getLocalName());
        public static final URI NON_NEGATIVE_INTEGER = new StardogURI(XMLSchema.NON_NEGATIVE_INTEGER.getNamespace(), XMLSchema.NON_NEGATIVE_INTEGER.getLocalName());
        public static final URI POSITIVE_INTEGER = new StardogURI(XMLSchema.POSITIVE_INTEGER.getNamespace(), XMLSchema.POSITIVE_INTEGER.getLocalName());
        public static final URI UNSIGNED_LONG = new StardogURI(XMLSchema.UNSIGNED_LONG.getNamespace(), XMLSchema.UNSIGNED_LONG.getLocalName());
        public static final URI UNSIGNED_INT = new StardogURI(XMLSchema.UNSIGNED_INT.getNamespace(), XMLSchema.UNSIGNED_INT.getLocalName());
        public static final URI UNSIGNED_SHORT = new StardogURI(XMLSchema.UNSIGNED_SHORT.getNamespace(), XMLSchema.UNSIGNED_SHORT.getLocalName());
        public static final URI UNSIGNED_BYTE = new StardogURI(XMLSchema.UNSIGNED_BYTE.getNamespace(), XMLSchema.UNSIGNED_BYTE.getLocalName());

		public static final URI DATETIME = new StardogURI(XMLSchema.DATETIME.toString());
        public static final URI DURATION = new StardogURI(XMLSchema.DURATION.toString());
		public static final URI DURATION_DAYTIME = new StardogURI(XMLSchema.DAYTIMEDURATION.toString());
		/**
		 * Built from a literal string instead of an XMLSchema constant; its ':' passes the
		 * single-string constructor's absolute URI check.
		 */
		public static final URI DURATION_YEARMONTH = new StardogURI("http://www.w3.org/2001/XMLSchema#yearMonthDuration");
	}

	private static final String BNODE_PREFIX = "bnode";
	private static final boolean USE_STRING_POOL = false;
	private static final boolean USE_OBJECT_POOL = false;

	/**
	 * Created on the first call to instance() and returned on every later call; the private
	 * constructor leaves this as the way to get a factory.
	 */
	private static StardogValueFactory INSTANCE = null;
	public static StardogValueFactory instance() {
		if (INSTANCE == null) {
			INSTANCE = new StardogValueFactory();
		}
		return INSTANCE;
	}

	/**
	 * Static, so every createBNode() call draws from one counter that starts at 0: the first call
	 * yields "bnode0", the next "bnode1".
	 */
	private static final AtomicLong NODE_COUNT = new AtomicLong();

	private WeakObjectPool<String> mStringPool = new WeakObjectPool<String>();
	private WeakObjectPool<Value> mValuePool = new WeakObjectPool<Value>();

	private StardogValueFactory() {}

	/**
	 * Identity pass-through applied to each label, name and language tag before it is stored.
	 */
	private String stringify(final String n) {
        return n;
	}
	
	/**
	 * A string with no ':' makes the StardogURI constructor throw IllegalArgumentException.
	 */
	public URI createURI(final String uri) {
		return new StardogURI(stringify(uri));
	}
    
	@Override public URI createURI(String namespace, String localName) {
		return createURI(stringify(namespace) + stringify(localName));
	}	
	
	@Override public BNode createBNode() {
		// getAndIncrement returns the value before the increment, so concurrent callers each get a
		// distinct number.
		return createBNode(BNODE_PREFIX + NODE_COUNT.getAndIncrement());
	}
    
	@Override public BNode createBNode(String nodeID) {
        return new StardogBNode(stringify(nodeID));
    }
	
	@Override public Literal createLiteral(final String label) {
		return new StardogPlainLiteral(stringify(label));
	}

	@Override public Literal createLiteral(final String label, final String language) {
		// A null language falls back to a plain literal instead of a language-tagged one.
		return (language != null
                     ? new StardogLanguageLiteral(stringify(label), stringify(language))
                     : createLiteral(label));
	}
	
	public Literal createLiteral(String label, URI datatype) { 
        // The label is stored unparsed, so a label that is not a valid number fails only later,
        // when a numeric accessor is called.
        return new StardogTypedLiteral(stringify(label), asStardogValue(datatype));
    }

	@Override public Literal createLiteral(final boolean value) {
		return StardogBooleanLiteral.create(value);
	}

	@Override public Literal createLiteral(final byte value) {
		return new StardogByteLiteral(value);
	}

	@Override public Literal createLiteral(final short value) {
		return new StardogShortLiteral(value);
	}

	@Override public Literal createLiteral(final int value) {
		return new StardogIntLiteral(value);
	}

	/**
	 * Lets the caller choose the datatype for a long; the Number overload uses it to type Integer
	 * and Long values as xsd:integer.
	 */
	public Literal createLiteral(long value, URI type) {
		return new StardogLongLiteral(value, type);
	}

	@Override public Literal createLiteral(final long value) {
		return new StardogLongLiteral(value);
	}

	@Override public Literal createLiteral(final float value) {
		return new StardogFloatLiteral(value);
	}

	@Override public Literal createLiteral(final double value) {
		return new StardogDoubleLiteral(value);
	}

	public Literal createLiteral(final BigDecimal value) {
		return new DecimalLiteralImpl(value);
	}
    
	@Override public Literal createLiteral(final XMLGregorianCalendar calendar) {
		return new CalendarLiteralImpl(calendar);
	}

	public Literal createLiteral(final Date date) {
		try {
			// new GregorianCalendar() takes the JVM default time zone, so the literal carries the
			// local offset of the machine that builds it.
			final GregorianCalendar calendar = new GregorianCalendar();
			calendar.setTime(date);
			// DatatypeFactory.newInstance() is looked up on each call, and its checked
			// configuration failure is rethrown unchecked.
			return createLiteral(DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar));
		} catch (DatatypeConfigurationException e) {
			throw new RuntimeException(e);
		}
	}

	public Literal createLiteral(final GregorianCalendar calendar) {
		try {
			// Keeps the time zone of the given calendar, unlike the Date overload.
			return createLiteral(DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar));
		} catch (DatatypeConfigurationException e) {
			throw new RuntimeException(e);
		}
	}

	public Literal createLiteral(final Duration value) {
		// The label is the lexical form from Duration.toString(), such as "P1DT2H", typed with
		// Sesame's XMLSchema.DURATION and not the XSD.DURATION constant above.
		return createLiteral(value.toString(), XMLSchema.DURATION);
	}

    /**
     * Maps boxed numbers to literals. Integer, Long and BigInteger become xsd:integer, and Double
     * becomes an xsd:decimal labelled without an exponent (1.5 gives "1.5", 1e10 gives
     * "10000000000"); NaN and the infinities, which no decimal holds, are rejected. Float, Byte and
     * Short use their typed overloads. Any other Number subclass is rejected.
     */
    public Literal createLiteral(Number value) {
        // A null value matches none of the instanceof tests and ends in the
        // IllegalArgumentException at the bottom.
        if (value instanceof Integer) {
            // The int widens to long and goes through createLiteral(long, URI), so 7 becomes a
            // StardogLongLiteral typed xsd:integer.
            return createLiteral(value.intValue(), XMLSchema.INTEGER);
        }
        else
        if (value instanceof BigInteger) {
            // Kept as its decimal string in a typed literal, so values beyond the long range are
            // not cut down.
            return createLiteral(value.toString(), XMLSchema.INTEGER);
        }
        else
        if (value instanceof Float) {
            return createLiteral(value.floatValue());
        }
        else
        if (value instanceof Double) {
            // BigDecimal.valueOf goes through Double.toString, so 0.1 gives "0.1" and not its full
            // binary expansion; NaN or an infinity makes it throw NumberFormatException.
            return createLiteral(BigDecimal.valueOf(value.doubleValue()).toPlainString(), XMLSchema.DECIMAL);
        }
        else
        if (value instanceof Byte) {
            return createLiteral(value.byteValue());
        }
        else
        if (value instanceof Short) {
            return createLiteral(value.shortValue());
        }
        else
        if (value instanceof BigDecimal) {
            return createLiteral((BigDecimal)value);
        }
        else
        if (value instanceof Long) {
            return createLiteral(value.longValue(), XMLSchema.INTEGER);
        }
        else {
            throw new IllegalArgumentException("Unsupported number type.");
        }
    }
	
	@Override public Statement createStatement(final Resource subject, final URI predicate, final Value object) {
		// Each part passes through asStardogValue, which returns it unchanged.
		return new StatementImpl(asStardogValue(subject), asStardogValue(predicate), asStardogValue(object));
	}

	@Override public Statement createStatement(final Resource subject, final URI predicate, final Value object, final Resource context) {
		// A null context yields a plain StatementImpl, the same as the three-argument form.
		if (context == null){
			return new StatementImpl(asStardogValue(subject), asStardogValue(predicate), asStardogValue(object));
		}
		return new ContextStatementImpl(asStardogValue(subject), asStardogValue(predicate), asStardogValue(object), asStardogValue(context));
	}

	public Namespace createNamespace(final String prefix, final String namespace) {
		return new StardogNamespace(prefix, namespace);
	}
	
    /**
     * Returns the argument itself with no conversion; the type parameter lets callers keep the
     * static type they passed in.
     */
    public <T extends Value> T asStardogValue(final T val) {
        return val;
    }
}
