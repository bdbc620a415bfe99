/*
 * Turns a value provider expression tree into text for a query plan explanation by walking it as a
 * visitor and appending to one shared StringBuilder. render clears that state, stores the var info
 * used to turn binding ids into names, dispatches on the root, and returns what was appended. Each
 * visit method writes an operator name, recurses into its arguments through accept and closes the
 * parenthesis, so the text nests the way the tree does. Coalesce arguments are rendered by
 * separate renderer instances, and Exists subplans by the plan-level ExplainRenderer, and both are
 * then spliced into the buffer.
 */
package com.clarkparsia.stardog.plan.filter;

import com.clarkparsia.stardog.plan.PlanVarInfo;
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
import com.clarkparsia.stardog.plan.util.ExplainRenderer;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * <p>Renders a value provider tree for a query plan explanation</p>
 *
 */
public final class ValueProviderExplainRenderer implements ValueProviderVisitor {

	/**
	 * the buffer to build the render string
	 */
	private StringBuilder buffer;

	/**
	 * the var info
	 */
	private PlanVarInfo varInfo;

	/**
	 * Base constructor
	 */
	public ValueProviderExplainRenderer() {
		// Calling reset here means the buffer is never null, even before the first render.
		reset();
	}

	/**
	 * Resets the internal state of the expression so that the tree can be reused
	 */
	public void reset() {
		// A new builder discards anything a previous render wrote; varInfo stays null until render
		// supplies it.
		buffer = new StringBuilder();
		varInfo = null;
	}

	/**
	 * Render the value provider tree and return the plan output.
	 *
	 * @param theVarInfo the varinfo
	 * @param theValueProvider the value provider tree to explain
	 * @return the rendered plan string
	 */
	public String render(PlanVarInfo theVarInfo, ValueProvider theValueProvider) {
		// Without this reset, the text of an earlier render on the same instance would prefix the
		// new result.
		reset();

		varInfo = theVarInfo;

		// accept double-dispatches to the visit overload for the root's concrete type, and
		// recursion from there fills the buffer.
		theValueProvider.accept(this);

		return buffer.toString();
	}

	/**
	 * Render a plan tree to a String
	 * @param theVarInfo the var info
	 * @param theValueProvider the value provider tree
	 * @return the rendered string
	 */
	public static String toExplainString(final PlanVarInfo theVarInfo, final ValueProvider theValueProvider) {
		// A new instance per call keeps this rendering from touching the buffer of any renderer
		// already in progress, which is why the Coalesce visit can call it in the middle of a
		// walk.
		return new ValueProviderExplainRenderer().render(theVarInfo, theValueProvider);
	}

	/** {@inheritDoc} */
	@Override
	public void visit(final Str theStr) {
		buffer.append("Str(");

		theStr.getArg().accept(this);

		buffer.append(")");
	}

	/** {@inheritDoc} */
	@Override
	public void visit(final VarBindingProvider theProvider) {
		// Variables are printed by name, looked up by binding id in varInfo, so this depends on
		// render having set varInfo first.
		buffer.append(varInfo.getName(theProvider.getBindingName()));
	}

	/** {@inheritDoc} */
	@Override
	public void visit(final Exists theExists) {
		// EXISTS holds a plan node rather than an expression, so it is rendered by the plan
		// renderer with the same var info, and the result is trimmed so leading or trailing
		// whitespace does not affect the brace layout below.
		String planString = new ExplainRenderer().render(theExists.getNode(), varInfo).trim();

		// A one-line plan string P comes out as "Exists { P }", while a multi-line plan puts the
		// opening brace, the plan and the closing brace on separate lines.
		boolean newline = planString.contains("\n");

		buffer.append("Exists { ").append(newline ? "\n" : "");

		buffer.append(planString).append(newline ? "\n" : " ").append("}");
	}

	/** {@inheritDoc} */
	@Override
	public void visit(final And theAnd) {
		// Binary nodes use prefix form, so x AND y becomes "And(x, y)".
		buffer.append("And(");

		theAnd.getFirstArg().accept(this);

		buffer.append(", ");

		theAnd.getSecondArg().accept(this);

		buffer.append(")");
	}

	/** {@inheritDoc} */
	@Override
	public void visit(final Or theOr) {
		// Same layout as And: "Or(x, y)".
		buffer.append("Or(");

		theOr.getFirstArg().accept(this);

		buffer.append(", ");

		theOr.getSecondArg().accept(this);

		buffer.append(")");
	}

	/** {@inheritDoc} */
	@Override
	public void visit(final Not theNot) {
		buffer.append("Not(");

		theNot.getArg().accept(this);

		buffer.append(")");
	}

	/** {@inheritDoc} */
	@Override
	public void visit(final Bound theBound) {
		buffer.append("Bound(");

		theBound.getArg().accept(this);

		buffer.append(")");
	}

	/** {@inheritDoc} */
	@Override
	public void visit(final IsBNode theIsBNode) {
		buffer.append("IsBNode(");

		theIsBNode.getArg().accept(this);

		buffer.append(")");
	}

	/** {@inheritDoc} */
	@Override
	public void visit(final IsLiteral theIsLiteral) {
		buffer.append("IsLiteral(");

		theIsLiteral.getArg().accept(this);

		buffer.append(")");
	}

	/** {@inheritDoc} */
	@Override
	public void visit(final IsResource theIsResource) {
		buffer.append("IsResource(");

		theIsResource.getArg().accept(this);

		buffer.append(")");
	}

	/** {@inheritDoc} */
	@Override
	public void visit(final IsURI theIsURI) {
		buffer.append("IsURI(");

		theIsURI.getArg().accept(this);

		buffer.append(")");
	}

	/** {@inheritDoc} */
	@Override
	public void visit(final Label theLabel) {
		buffer.append("Label(");

		theLabel.getArg().accept(this);
		
		buffer.append(")");
	}

	/** {@inheritDoc} */
	@Override
	public void visit(final Lang theLang) {
		buffer.append("Lang(");

		theLang.getArg().accept(this);
				
		buffer.append(")");
	}

	/** {@inheritDoc} */
	@Override
	public void visit(final LangMatches theLangMatches) {
		// Both operands are written in order, as in "LangMatches(x, y)".
		buffer.append("LangMatches(");

		theLangMatches.getFirstArg().accept(this);

		buffer.append(", ");

		theLangMatches.getSecondArg().accept(this);
		
		buffer.append(")");
	}

	/** {@inheritDoc} */
	@Override
	public void visit(final LocalName theLocalName) {
		buffer.append("LocalName(");
		
		theLocalName.getArg().accept(this);

		buffer.append(")");
	}

	/** {@inheritDoc} */
	@Override
	public void visit(final Datatype theDatatype) {
		buffer.append("Datatype(");

		theDatatype.getArg().accept(this);
		
		buffer.append(")");
	}

	/** {@inheritDoc} */
	@Override
	public void visit(final SameTerm theSameTerm) {
		buffer.append("SameTerm(");

		theSameTerm.getFirstArg().accept(this);

		buffer.append(", ");

		theSameTerm.getSecondArg().accept(this);
		
		buffer.append(")");
	}

	/** {@inheritDoc} */
	@Override
	public void visit(final Regex theRegex) {
		buffer.append("Regex(");

		// Only the matched argument is written, so the output reads "Regex(x)".
		theRegex.getArg().accept(this);

		buffer.append(")");
	}

	/** {@inheritDoc} */
	@Override
	public void visit(final If theIf) {
		// A three-way conditional is shown in ternary style inside the prefix name, as in "If(c ?
		// a : b)".
		buffer.append("If(");

		theIf.getFirstArg().accept(this);

		buffer.append(" ? ");

		theIf.getSecondArg().accept(this);

		buffer.append(" : ");

		theIf.getThirdArg().accept(this);

		buffer.append(")");

	}

	/** {@inheritDoc} */
	@Override
	public void visit(final Coalesce theCoalesce) {
		buffer.append("Coalesce(");

		// Each argument gets its own renderer, and the pieces are joined with ", ", so arguments x
		// and y give "Coalesce(x, y)" and an empty argument list gives "Coalesce()".
		List<String> temp = Lists.newArrayList();

		for (ValueProvider va : theCoalesce.getArgs()) {
			temp.add(toExplainString(varInfo, va));
		}

		buffer.append(Joiner.on(", ").join(temp));

		buffer.append(")");
	}

	/** {@inheritDoc} */
	@Override
	public void visit(final FunctionProvider theFunctionProvider) {
		// Function calls are shown by the provider's own toString, so their arguments are not
		// rendered through this visitor.
		buffer.append(theFunctionProvider.toString());
	}

	/** {@inheritDoc} */
	@Override
	public void visit(final Compare theCompare) {
		// Comparisons are written infix with no surrounding parentheses, as left, then the
		// operator text from toOpString, then right, so a comparison nested inside And shows no
		// grouping of its own.
		theCompare.getFirstArg().accept(this);

		buffer.append(Compare.toOpString(theCompare.getOp()));

		theCompare.getSecondArg().accept(this);
	}

	/** {@inheritDoc} */
	@Override
	public void visit(final ConstantValueProvider theConstant) {
		// StringBuilder.append(Object) writes the value's string form, or "null" if the value is
		// null.
		buffer.append(theConstant.getValue());
	}
}
