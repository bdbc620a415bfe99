package com.clarkparsia.stardog.jena;

import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.google.common.base.Function;
import com.google.common.collect.Iterators;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.rdf.model.AnonId;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.rdf.model.impl.ModelCom;
import com.hp.hpl.jena.rdf.model.impl.StatementImpl;
import com.hp.hpl.jena.rdf.model.impl.StmtIteratorImpl;

import java.util.Iterator;

import org.openrdf.model.BNode;
import org.openrdf.model.Graph;
import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;

/**
 * <p>Conversion from Jena values to Sesame values and vice versa</p>
 *
 * @see com.hp.hpl.jena.rdf.model.Resource
 * @see org.openrdf.model.Resource
 */
public final class JenaSesameUtils {
	private JenaSesameUtils() {
	}

	/**
	 * All Sesame values built by the Jena-to-Sesame methods below come from this one shared
	 * factory.
	 */
	private static final ValueFactory VALUE_FACTORY = StardogValueFactory.instance();

	/**
	 * Each part goes through node(), so apply throws IllegalArgumentException for any value that
	 * is not a URI, bnode or literal.
	 */
	public static final Function<Statement, Triple> TOTRIPLE = new Function<Statement, Triple>() {
		public Triple apply(final Statement from) {
			return new Triple(node(from.getSubject()), node(from.getPredicate()), node(from.getObject()));
		}
	};

	/**
	 * Each call creates a new default model and attaches the statement to it.
	 */
	public static final Function<Triple, com.hp.hpl.jena.rdf.model.Statement> TOSTMT = new Function<Triple, com.hp.hpl.jena.rdf.model.Statement>() {
		public com.hp.hpl.jena.rdf.model.Statement apply(final Triple from) {
			return StatementImpl.toStatement(from, (ModelCom)ModelFactory.createDefaultModel());
		}
	};

	/**
	 * Lazy two-step pipeline from Sesame statement to triple, then to Jena statement; nothing is
	 * converted until the returned iterator is advanced.
	 */
	public static StmtIterator stmtIterator(final Iterator<Statement> theItr) {
		return new StmtIteratorImpl(Iterators.transform(Iterators.transform(theItr, TOTRIPLE), TOSTMT));
	}

	/**
	 * The result is attached to a fresh default model, not to any model it is later added to.
	 */
	public static com.hp.hpl.jena.rdf.model.Statement statement(org.openrdf.model.Statement theSesameStmt) {
		return StatementImpl.toStatement(triple(theSesameStmt), (ModelCom)ModelFactory.createDefaultModel());
	}

	public static Triple triple(org.openrdf.model.Statement theSesameStmt) {
		return new Triple(node(theSesameStmt.getSubject()), node(theSesameStmt.getPredicate()), node(theSesameStmt.getObject()));
	}

	/**
	 * Convert the openrdf.model Graph to a Jena Model
	 *
	 * @param theGraph the graph to convert
	 * @return the resulting model
	 */
	public static Model model(Graph theGraph) {
		// Statements are converted and added one at a time; an empty graph gives an empty model.
		Model aModel = ModelFactory.createDefaultModel();
		for (Statement aStatement : theGraph) {
			aModel.add(statement(aStatement));
		}
		return aModel;
	}

	/**
	 * Convert a Sesame value node to a Jena node
	 *
	 * @param theValue the value to convert
	 * @return the converted node
	 */
	public static Node node(Value theValue) {
		// Null passes through as null, so callers may hand over absent values, such as a variable
		// missing from a result row.
		if (theValue == null) {
			return null;
		}

		if (theValue instanceof org.openrdf.model.URI) {
			return uriNode((org.openrdf.model.URI)theValue);
		}
		else if (theValue instanceof BNode) {
			return anonNode((BNode)theValue);
		}
		else if (theValue instanceof Literal) {
			return literalNode((Literal)theValue);
		}

		// A Value that is neither URI, BNode nor Literal is rejected rather than guessed at.
		throw new IllegalArgumentException("Unknown sesame model type: " + theValue.getClass());
	}

	/**
	 * Convert a Sesame Literal to a Jena Node
	 * @param theLiteral the Literal to convert
	 * @return the resulting Jena Node
	 */
	public static Node literalNode(Literal theLiteral) {
		if (theLiteral == null) {
			return null;
		}

		// Datatype takes precedence over language, so a typed literal never carries a language tag
		// here. For example, "5" typed xsd:int gives a typed Jena literal, and "chat"@fr gives a
		// language-tagged one.
		if (theLiteral.getDatatype() != null) {
			return Node.createLiteral(theLiteral.getLabel(), null, Node.getType(theLiteral.getDatatype().stringValue()));
		}
		else if (theLiteral.getLanguage() != null) {
			return Node.createLiteral(theLiteral.getLabel(), theLiteral.getLanguage(), false);
		}
		else {
			return Node.createLiteral(theLiteral.getLabel());
		}
	}

	/**
	 * Convert a Sesame anon node to a Jena Node
	 *
	 * @param theNode the node to convert
	 * @return the resulting converted node
	 */
	public static Node anonNode(BNode theNode) {
		if (theNode == null) {
			return null;
		}

		// The Sesame bnode ID becomes the Jena anon id, so equal IDs map to equal Jena blank
		// nodes.
		return Node.createAnon(new AnonId(theNode.getID()));
	}

	/**
	 * Convert a Sesame URI to a Jena Node
	 *
	 * @param theURI the uri to convert
	 * @return the resulting converted node
	 */
	public static Node uriNode(org.openrdf.model.URI theURI) {
		if (theURI == null) {
			return null;
		}

		return Node.createURI(theURI.stringValue());
	}

	/**
	 * Convert a Jena Node to a Sesame Value
	 * @param theValue the node to convert
	 * @return the resulting Sesame value
	 */
	public static Value value(Node theValue) {
		if (theValue == null) {
			return null;
		}

		// Anything that is not a literal is treated as a resource; resource() throws for nodes
		// that are neither URI nor blank.
		if (theValue.isLiteral()) {
			return literal(theValue);
		}
		else {
			return resource(theValue);
		}
	}

	/**
	 * Null, Node.ANY and Node.NULL all count as a wildcard.
	 */
	public static boolean isAnyOrNull(Node theNode) {
		return theNode == null || theNode.equals(Node.ANY) || theNode.equals(Node.NULL);
	}

	/**
	 * Convert a Jena Node to a Sesame Resource
	 * @param theNode the node to convert
	 * @return the resulting resource
	 */
	public static Resource resource(Node theNode) {
		if (theNode == null) {
			return null;
		}

		if (theNode.isBlank()) {
			return bnode(theNode);
		}
		else if (theNode.isURI()) {
			return uri(theNode);
		}

		throw new IllegalArgumentException("Not a valid resource value, neither a URI or a bnode.");
	}

	/**
	 * Convert a Jena Node to a sesame URI
	 * @param theNode the node to convert
	 * @return the resulting uri
	 */
	public static URI uri(Node theNode) {
		if (theNode == null) {
			return null;
		}

		return VALUE_FACTORY.createURI(theNode.getURI());
	}

	/**
	 * Convert a Jena Node to a Sesame BNode
	 * @param theNode the node to convert
	 * @return the resulting bnode
	 */
	public static BNode bnode(Node theNode) {
		if (theNode == null) {
			return null;
		}

		// The Jena label is rewritten by toBlankNodeLabel before the bnode is created.
		return VALUE_FACTORY.createBNode(toBlankNodeLabel(theNode.getBlankNodeLabel()));
	}

	/**
	 * Prefixes "bnode_" and turns every ':' and '-' into '_'. For example, "a1:b-2" becomes
	 * "bnode_a1_b_2". A null label throws NullPointerException.
	 */
	static String toBlankNodeLabel(String theNodeLabel) {
		return "bnode_" + theNodeLabel.replace(':', '_').replace('-', '_');
	}

	/**
	 * Convert a Jena Node to a Sesame Literal
	 * @param theNode the node to convert
	 * @return the resulting Literal
	 */
	public static Literal literal(Node theNode) {
		if (theNode == null) {
			return null;
		}

		// Same precedence as literalNode: datatype first, then a non-empty language. An empty
		// language string counts as no language.
		if (theNode.getLiteralDatatype() != null) {
			return VALUE_FACTORY.createLiteral(theNode.getLiteralLexicalForm(), VALUE_FACTORY.createURI(theNode.getLiteralDatatypeURI()));
		}
		else if (theNode.getLiteralLanguage() != null && theNode.getLiteralLanguage().length() > 0) {
			return VALUE_FACTORY.createLiteral(theNode.getLiteralLexicalForm(), theNode.getLiteralLanguage());
		}

		return VALUE_FACTORY.createLiteral(theNode.getLiteralLexicalForm());
	} 

	/**
	 * Convert the Jena Triple to a Sesame Statement
	 * @param theTriple the triple to convert
	 * @return the resulting Statement
	 */
	public static org.openrdf.model.Statement statement(Triple theTriple) {
		// The subject must be a URI or blank node, and the predicate is read as a URI; the object
		// may be any value. A null triple throws NullPointerException.
		return new org.openrdf.model.impl.StatementImpl(resource(theTriple.getSubject()), uri(theTriple.getPredicate()), value(theTriple.getObject()));
	}
}
