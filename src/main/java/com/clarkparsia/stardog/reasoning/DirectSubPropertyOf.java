/*
 * Provides the property function for direct subproperty relations, mirroring DirectSubClassOf. It
 * has its own URI in the same namespace and builds nodes with a DirectNodeBuilder. translate
 * creates the same DirectOperator but passes RDFS.SUBPROPERTYOF as the relation. newBuilder
 * narrows its return type to DirectNodeBuilder, and translate ignores the reasoner and search
 * connections.
 */
package com.clarkparsia.stardog.reasoning;

import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.search.SearchIndexConnection;
import com.clarkparsia.stardog.plan.PropertyFunction;
import com.clarkparsia.stardog.plan.PropertyFunctionPlanNode;
import com.clarkparsia.stardog.plan.eval.TranslateException;
import com.clarkparsia.stardog.plan.eval.operator.Operator;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;

import org.openrdf.model.URI;
import org.openrdf.model.vocabulary.RDFS;

final class DirectSubPropertyOf implements PropertyFunction {

	/** Property function for direct subproperty relations */
	public static final URI DIRECT_SUBPROPERTYOF = StardogValueFactory.instance().createURI(DirectSubClassOf.NS + "directSubPropertyOf");

	@Override
	public URI getProperty() {
		return DIRECT_SUBPROPERTYOF;
	}

	@Override
	public DirectNodeBuilder newBuilder() {
		return new DirectNodeBuilder(DIRECT_SUBPROPERTYOF);
	}

	@Override
	public Operator translate(IndexReader theReader, ReasonerConnection theReasonerConn,
	                          SearchIndexConnection theSearchConn, PropertyFunctionPlanNode theNode, Solution theInput)
		throws TranslateException {
		return new DirectOperator(theReader, theNode, theInput, RDFS.SUBPROPERTYOF);
	}
}
