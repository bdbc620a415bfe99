/*
 * Provides the property function for direct subclass relations, registered under the
 * DIRECT_SUBCLASSOF URI. newBuilder gives a DirectNodeBuilder tied to that URI. translate turns a
 * matching plan node into a DirectOperator that reads the index. It passes RDFS.SUBCLASSOF as the
 * relation for DirectOperator to use, and the reasoner and search connections go unused.
 */
package com.clarkparsia.stardog.reasoning;

import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.search.SearchIndexConnection;
import com.clarkparsia.stardog.plan.PropertyFunction;
import com.clarkparsia.stardog.plan.PropertyFunctionNodeBuilder;
import com.clarkparsia.stardog.plan.PropertyFunctionPlanNode;
import com.clarkparsia.stardog.plan.eval.TranslateException;
import com.clarkparsia.stardog.plan.eval.operator.Operator;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;

import org.openrdf.model.URI;
import org.openrdf.model.vocabulary.RDFS;

final class DirectSubClassOf implements PropertyFunction {

	/** Namespace for property function */
	public static final String NS = "http://pellet.owldl.com/ns/sdle#";

	/** Property function for direct subclass relations */
	public static final URI DIRECT_SUBCLASSOF = StardogValueFactory.instance().createURI(NS + "directSubClassOf");

	@Override
	public URI getProperty() {
		return DIRECT_SUBCLASSOF;
	}

	@Override
	public PropertyFunctionNodeBuilder newBuilder() {
		return new DirectNodeBuilder(DIRECT_SUBCLASSOF);
	}

	@Override
	public Operator translate(IndexReader theReader, ReasonerConnection theConn,
		                      SearchIndexConnection theSearchConn, PropertyFunctionPlanNode theNode, Solution theInput)
		throws TranslateException {
		// Only the reader, node, input solution and predicate reach the operator; this predicate
		// is the one that tells it apart from DirectSubPropertyOf.
		return new DirectOperator(theReader, theNode, theInput, RDFS.SUBCLASSOF);
	}
}
