package com.clarkparsia.openrdf.util;

import org.openrdf.model.BNode;
import org.openrdf.model.Graph;
import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.OWL;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.RDFS;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * <p>Factory methods for {@link Expression Expressions}: OWL class expressions and axioms in their RDF form.</p>
 */
public final class ExpressionFactory {

	/**
	 * Only static methods; no instances.
	 */
	private ExpressionFactory() {
	}

	/**
	 * Return the expression with the statements of the graph; see {@link Expression}
	 *
	 * @param theGraph the graph
	 * @return the expression
	 */
	public static Expression fromGraph(final Graph theGraph) {
		return new Expression(theGraph);
	}

	/**
	 * Return the class with the given name; it has no statements
	 *
	 * @param theClass the name of the class
	 * @return the class expression
	 */
	public static ClassExpression namedClass(final URI theClass) {
		return new ClassExpression(theClass);
	}

	/**
	 * Return the axiom theSub rdfs:subClassOf theSuper
	 *
	 * @param theSub the subclass
	 * @param theSuper the superclass
	 * @return the axiom
	 */
	public static Expression subClassOf(final URI theSub, final URI theSuper) {
		return subClassOf(theSub, namedClass(theSuper));
	}

	/**
	 * Return the axiom theSub rdfs:subClassOf theSuper, with the statements of theSuper
	 *
	 * @param theSub the subclass
	 * @param theSuper the superclass expression
	 * @return the axiom
	 */
	public static Expression subClassOf(final URI theSub, final ClassExpression theSuper) {
		return new Expression(theSub).addNested(RDFS.SUBCLASSOF, theSuper);
	}

	/**
	 * Return the axiom theFirst owl:equivalentClass theSecond, with the statements of both
	 *
	 * @param theFirst the first class expression
	 * @param theSecond the second class expression
	 * @return the axiom
	 */
	public static Expression equivalentClasses(final ClassExpression theFirst, final ClassExpression theSecond) {
		return new Expression(theFirst.getRoot()).merge(theFirst).addNested(OWL.EQUIVALENTCLASS, theSecond);
	}

	/**
	 * Return the intersection of the classes: a blank node with owl:intersectionOf the RDF list of the classes
	 *
	 * @param theClasses the classes
	 * @return the intersection
	 */
	public static ClassExpression and(final ClassExpression... theClasses) {
		ClassExpression aAnd = new ClassExpression(Values.bnode());

		aAnd.addProperty(RDF.TYPE, OWL.CLASS);

		Resource aList = RDF.NIL;

		for (int i = theClasses.length - 1; i >= 0; i--) {
			BNode aNode = Values.bnode();

			aAnd.addStatement(aNode, RDF.FIRST, theClasses[i].getRoot());
			aAnd.addStatement(aNode, RDF.REST, aList);
			aAnd.merge(theClasses[i]);

			aList = aNode;
		}

		aAnd.addProperty(OWL.INTERSECTIONOF, aList);

		return aAnd;
	}

	/**
	 * Return the restriction of the individuals with some value of the property in the class
	 *
	 * @param theProperty the property
	 * @param theClass the class of the values
	 * @return the restriction
	 */
	public static ClassExpression some(final URI theProperty, final URI theClass) {
		return restriction(theProperty).addProperty(OWL.SOMEVALUESFROM, theClass);
	}

	/**
	 * Return the restriction of the individuals with at most the given number of values of the property
	 *
	 * @param theProperty the property
	 * @param theCardinality the maximum number of values
	 * @return the restriction
	 */
	public static ClassExpression max(final URI theProperty, final int theCardinality) {
		return restriction(theProperty).addProperty(OWL.MAXCARDINALITY, Values.literal(String.valueOf(theCardinality), XMLSchema.NON_NEGATIVE_INTEGER));
	}

	private static ClassExpression restriction(final URI theProperty) {
		ClassExpression aRestriction = new ClassExpression(Values.bnode());

		aRestriction.addProperty(RDF.TYPE, OWL.RESTRICTION);
		aRestriction.addProperty(OWL.ONPROPERTY, theProperty);

		return aRestriction;
	}

	/**
	 * <p>An expression for an OWL class: a named class, or a blank node with the statements describing it.</p>
	 */
	public static final class ClassExpression extends Expression {

		private ClassExpression(final Resource theClass) {
			super(theClass);
		}

		/**
		 * Return the resource standing for the class
		 *
		 * @return the class
		 */
		public Resource getClassResource() {
			return getRoot();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		ClassExpression addProperty(final URI thePred, final Value theValue) {
			super.addProperty(thePred, theValue);

			return this;
		}
	}
}
