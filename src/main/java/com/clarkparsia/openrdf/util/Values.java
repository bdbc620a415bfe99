package com.clarkparsia.openrdf.util;

import com.clarkparsia.stardog.sesame.model.StardogValueFactory;

import java.util.GregorianCalendar;

import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.BNode;
import org.openrdf.model.Literal;
import org.openrdf.model.Namespace;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;

/**
 * Utility class for creating various RDF values
 *
 */
public final class Values {

	/**
	 * Only static factory methods; no instances.
	 */
	private Values() {

	}
	/**
	 * The global value factory instance this utility class will use to create values
	 */
	private static final StardogValueFactory factory = StardogValueFactory.instance();
	
	/**
	 * A literal representation of the boolean value {@code true}
	 */
	public static final Literal TRUE = factory.createLiteral(true);
	
	/**
	 * A literal representation of the boolean value {@code false}
	 */
	public static final Literal FALSE = factory.createLiteral(false);

	/**
	 * Create a URI value from the given string
	 *
	 * @param theString the string which is an IRI
	 * @return the URI
	 */
	public static URI uri(final String theString) {
		// Every value here comes from the one shared StardogValueFactory instance.
		return factory.createURI(theString);
	}

	/**
	 * Create a URI value from a namespace and a localname which will be concatenated together into a URI string
	 *
	 * @param theNamespace the namespace of the IRI
	 * @param theLocalName the local name of the IRI
	 * @return the URI
	 */
	public static URI uri(final String theNamespace, final String theLocalName) {
		// According to the doc above, nothing is inserted between the two parts, so any separator
		// has to end theNamespace.
		return factory.createURI(theNamespace, theLocalName);
	}

	/**
	 * Create a new BNode
	 *
	 * Makes no guarantees about this BNode other than it will have a unique label, do not rely on any specific value for it.  An example would be _:node1acjnk23j
	 *
	 * @return the new BNode
	 */
	public static BNode bnode() {
		// Each call gives a new label; never parse it or compare labels across runs.
		return factory.createBNode();
	}

	/**
	 * Create a new BNode with the given label
	 *
	 * @param theID the label for the bnode
	 * @return the new BNode
	 */
	public static BNode bnode(final String theID) {
		return factory.createBNode(theID);
	}

	/**
	 * Create a literal with no datatype and no language tag
	 *
	 * @param theLabel the lexical form of the value
	 * @return the literal
	 */
	public static Literal literal(final String theLabel) {
		return factory.createLiteral(theLabel);
	}

	/**
	 * Create a literal with a language tag
	 *
	 * @param theLabel the lexical form of the value
	 * @param theLanguage the language tag of the Literal
	 * @return the literal
	 */
	public static Literal literal(final String theLabel, final String theLanguage) {
		// This overload takes no datatype; use the URI overload for a typed literal.
		return factory.createLiteral(theLabel, theLanguage);
	}

	/**
	 * Create a literal with an explicit XSD datatype
	 *
	 * @param theLabel the lexical form of the value
	 * @param theType the datatype of the Literal
	 * @return the literal
	 */
	public static Literal literal(final String theLabel, final URI theType) {
		// The label is only passed on; this method does not check it against theType.
		return factory.createLiteral(theLabel, theType);
	}

	/**
	 * Create a boolean literal
	 *
	 * @param theBool the boolean value
	 *
	 * @return the literal
	 */
	public static Literal literal(final boolean theBool) {
		// Booleans reuse the two shared constants instead of calling the factory each time.
		return theBool ? TRUE : FALSE;
	}

	/**
	 * Create a byte literal
	 *
	 * @param theByte the byte value
	 *
	 * @return the literal
	 */
	public static Literal literal(final byte theByte) {
		// The overload is picked by the argument's static type at compile time. literal((byte) 5),
		// literal(5) and literal(5L) each reach a different factory method.
		return factory.createLiteral(theByte);
	}

	/**
	 * Create a short literal
	 *
	 * @param theShort the short value
	 *
	 * @return the literal
	 */
	public static Literal literal(final short theShort) {
		return factory.createLiteral(theShort);
	}

	/**
	 * Create an integer literal
	 *
	 * @param theInt the integer value
	 *
	 * @return the literal
	 */
	public static Literal literal(final int theInt) {
		return factory.createLiteral(theInt);
	}

	/**
	 * Create a long literal
	 *
	 * @param theLong the long value
	 *
	 * @return the literal
	 */
	public static Literal literal(final long theLong) {
		return factory.createLiteral(theLong);
	}

	/**
	 * Create a float literal
	 *
	 * @param theFloat the float value
	 *
	 * @return the literal
	 */
	public static Literal literal(final float theFloat) {
		// A plain decimal such as 1.5 is a double and goes to the double overload; only 1.5f
		// arrives here.
		return factory.createLiteral(theFloat);
	}

	/**
	 * Create a double literal
	 *
	 * @param theDouble the double value
	 *
	 * @return the literal
	 */
	public static Literal literal(final double theDouble) {
		return factory.createLiteral(theDouble);
	}

	/**
	 * Create an XSD datetime literal
	 *
	 * @param theCal the XMLGregorianCalendar representation of the DateTime
	 *
	 * @return the literal
	 */
	public static Literal literal(final XMLGregorianCalendar theCal) {
		return factory.createLiteral(theCal);
	}

	/**
	 * Create an XSD DateTime literal
	 *
	 * @param theCal the GregorianCalendar representation of the DateTime
	 *
	 * @return the literal
	 */
	public static Literal literal(final GregorianCalendar theCal) {
		// Kept separate from the XMLGregorianCalendar overload; the factory receives the
		// GregorianCalendar as given.
		return factory.createLiteral(theCal);
	}

	/**
	 * Create an XSD Duration literal
	 *
	 * @param theDuration the Duration representation of the duration
	 *
	 * @return the literal
	 */
	public static Literal literal(final Duration theDuration) {
		return factory.createLiteral(theDuration);
	}

	/**
	 * Create a statement with the given subject, predicate and object
	 *
	 * @param theSubject the triple's subject
	 * @param thePredicate the triple's predicate
	 * @param theObject the triple's object
	 * @return the new triple
	 */
	public static Statement statement(final Resource theSubject, final URI thePredicate, final Value theObject) {
		// Creates a triple with no context; use the four-argument form for a quad.
		return factory.createStatement(theSubject, thePredicate, theObject);
	}

	/**
	 * Create a statement (quad) with the given subject, predicate, object and context
	 *
	 * @param theSubject the quad's subject
	 * @param thePredicate the quad's predicate
	 * @param theObject the quad's object
	 * @param theContext the quad's context
	 * @return the new quad
	 */
	public static Statement statement(final Resource theSubject, final URI thePredicate, final Value theObject, final Resource theContext) {
		return factory.createStatement(theSubject, thePredicate, theObject, theContext);
	}

	/**
	 * Create a namespace with a prefix and IRI
	 *
	 * @param thePrefix the prefix of the namespace
	 * @param theUri the IRI for the namespace
	 *
	 * @return the namespace
	 */
	public static Namespace namespace(String thePrefix, String theUri) {
		return factory.createNamespace(thePrefix, theUri);
	}
}
