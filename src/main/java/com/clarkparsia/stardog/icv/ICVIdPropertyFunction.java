package com.clarkparsia.stardog.icv;

import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.search.SearchIndexConnection;
import com.clarkparsia.stardog.plan.PropertyFunction;
import com.clarkparsia.stardog.plan.PropertyFunctionNodeBuilder;
import com.clarkparsia.stardog.plan.PropertyFunctionPlanNode;
import com.clarkparsia.stardog.plan.eval.TranslateException;
import com.clarkparsia.stardog.plan.eval.operator.Operator;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.clarkparsia.stardog.plan.eval.operator.impl.OperatorModule;
import com.clarkparsia.stardog.reasoning.ReasonerConnection;

import org.openrdf.model.URI;

/**
 * Property function of the ICV marker pattern (see {@link ICV#QUERY_FORMAT}): {@code ?x <ICV.ID> <ICV.ID>} binds
 * {@code ?x} to the id of {@link ICV#ID}, through an {@link ICVIdOperator}.
 */
final class ICVIdPropertyFunction implements PropertyFunction {

	@Override
	public URI getProperty() {
		return ICV.ID;
	}

	/**
	 * The object of the marker pattern is a constant, so the subject is the one variable the node assures.
	 */
	@Override
	public PropertyFunctionNodeBuilder newBuilder() {
		return new OperatorModule.PropertyNodeBuilder(ICV.ID);
	}

	@Override
	public Operator translate(final IndexReader theReader, final ReasonerConnection theReasoner,
	                          final SearchIndexConnection theSearchConn, final PropertyFunctionPlanNode theNode,
	                          final Solution theInput) throws TranslateException {
		return new ICVIdOperator(theReader, theNode, theInput);
	}
}
