/*
 * Visitor over the engine's value provider tree, with one overload per node kind; each node's
 * accept picks the overload for its type. The interface holds no traversal logic, so an
 * implementation such as the explain renderer must call accept on child nodes itself to descend.
 */
package com.clarkparsia.stardog.plan.filter;

import com.clarkparsia.stardog.plan.filter.expr.And;
import com.clarkparsia.stardog.plan.filter.expr.Bound;
import com.clarkparsia.stardog.plan.filter.expr.Coalesce;
import com.clarkparsia.stardog.plan.filter.expr.Compare;
import com.clarkparsia.stardog.plan.filter.expr.ConstantValueProvider;
import com.clarkparsia.stardog.plan.filter.expr.Datatype;
import com.clarkparsia.stardog.plan.filter.expr.Exists;
import com.clarkparsia.stardog.plan.filter.expr.FunctionProvider;
import com.clarkparsia.stardog.plan.filter.expr.If;
import com.clarkparsia.stardog.plan.filter.expr.IsBNode;
import com.clarkparsia.stardog.plan.filter.expr.IsLiteral;
import com.clarkparsia.stardog.plan.filter.expr.IsResource;
import com.clarkparsia.stardog.plan.filter.expr.IsURI;
import com.clarkparsia.stardog.plan.filter.expr.Label;
import com.clarkparsia.stardog.plan.filter.expr.Lang;
import com.clarkparsia.stardog.plan.filter.expr.LangMatches;
import com.clarkparsia.stardog.plan.filter.expr.LocalName;
import com.clarkparsia.stardog.plan.filter.expr.Not;
import com.clarkparsia.stardog.plan.filter.expr.Or;
import com.clarkparsia.stardog.plan.filter.expr.Regex;
import com.clarkparsia.stardog.plan.filter.expr.SameTerm;
import com.clarkparsia.stardog.plan.filter.expr.Str;
import com.clarkparsia.stardog.plan.filter.expr.VarBindingProvider;

public interface ValueProviderVisitor {
	void visit(final Str theStr);

	/**
	 * One overload receives every VarBindingProvider, so the different binding provider kinds the
	 * factory creates all arrive here.
	 */
	void visit(final VarBindingProvider theProvider);

	void visit(final ConstantValueProvider theConstant);

	void visit(final Not theNot);

	void visit(final LangMatches theLangMatches);

	void visit(final LocalName theLocalName);

	void visit(final Label theLabel);

	void visit(final Lang theLang);

	void visit(final SameTerm theSameTerm);

	void visit(final Bound theBound);

	void visit(final Datatype theDatatype);

	/**
	 * Built-ins that the factory resolves from the registry, such as IRI, BNODE and isNumeric,
	 * arrive here rather than at dedicated overloads.
	 */
	void visit(final FunctionProvider theFunctionProvider);

	void visit(final IsBNode theIsBNode);

	void visit(final IsURI theIsURI);

	void visit(final IsResource theIsResource);

	void visit(final IsLiteral theIsLiteral);

	void visit(final And theAnd);

	void visit(final Or theOr);

	void visit(final Compare theCompare);

	void visit(final Regex theRegex);

	void visit(final If theIf);

	void visit(final Coalesce theCoalesce);

	void visit(final Exists theExists);
}
