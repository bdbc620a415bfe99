/*
 * Converts an openrdf (Sesame) algebra value expression into the engine's own ValueProvider tree
 * for filter evaluation. Each createValueProvider call builds a fresh ProviderBuilder holding the
 * dictionary, the var info and an optional supplier of plan generators. The builder's convert
 * visits one node, whose meet method converts its children through convert and leaves its own
 * result in the builder's value field, which convert then returns. Constants are paired with their
 * dictionary ids, variables become binding providers keyed by var id, and built-ins without a
 * dedicated node are looked up by name in the injected function registry. Quantified comparisons,
 * IN, LIKE and aggregates throw instead of converting.
 */
package com.clarkparsia.stardog.plan.filter;

import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.stardog.index.MappingDictionary;
import com.clarkparsia.stardog.plan.PlanException;
import com.clarkparsia.stardog.plan.PlanGenerator;
import com.clarkparsia.stardog.plan.PlanVarInfo;
import com.clarkparsia.stardog.plan.filter.expr.ConstantValueProvider;
import com.clarkparsia.stardog.plan.filter.expr.DefaultCompare;
import com.clarkparsia.stardog.plan.filter.expr.DefaultVarBindingProvider;
import com.clarkparsia.stardog.plan.filter.expr.FastCompare;
import com.clarkparsia.stardog.plan.filter.expr.FastVarBindingProvider;
import com.clarkparsia.stardog.plan.filter.expr.FunctionProvider;
import com.clarkparsia.stardog.plan.filter.expr.ProvidesLong;
import com.clarkparsia.stardog.plan.filter.functions.Function;
import com.clarkparsia.stardog.plan.filter.functions.FunctionRegistry;
import com.google.common.base.Supplier;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;

import org.openrdf.model.Resource;
import org.openrdf.query.algebra.And;
import org.openrdf.query.algebra.Bound;
import org.openrdf.query.algebra.Coalesce;
import org.openrdf.query.algebra.Compare;
import org.openrdf.query.algebra.CompareAll;
import org.openrdf.query.algebra.CompareAny;
import org.openrdf.query.algebra.Count;
import org.openrdf.query.algebra.Datatype;
import org.openrdf.query.algebra.Exists;
import org.openrdf.query.algebra.FunctionCall;
import org.openrdf.query.algebra.IRIFunction;
import org.openrdf.query.algebra.If;
import org.openrdf.query.algebra.In;
import org.openrdf.query.algebra.BNodeGenerator;
import org.openrdf.query.algebra.IsBNode;
import org.openrdf.query.algebra.IsLiteral;
import org.openrdf.query.algebra.IsNumeric;
import org.openrdf.query.algebra.IsResource;
import org.openrdf.query.algebra.IsURI;
import org.openrdf.query.algebra.Label;
import org.openrdf.query.algebra.Lang;
import org.openrdf.query.algebra.LangMatches;
import org.openrdf.query.algebra.Like;
import org.openrdf.query.algebra.LocalName;
import org.openrdf.query.algebra.MathExpr;
import org.openrdf.query.algebra.Max;
import org.openrdf.query.algebra.Min;
import org.openrdf.query.algebra.Not;
import org.openrdf.query.algebra.Or;
import org.openrdf.query.algebra.Regex;
import org.openrdf.query.algebra.SameTerm;
import org.openrdf.query.algebra.Str;
import org.openrdf.query.algebra.TupleExpr;
import org.openrdf.query.algebra.ValueConstant;
import org.openrdf.query.algebra.ValueExpr;
import org.openrdf.query.algebra.Var;
import org.openrdf.query.algebra.helpers.QueryModelVisitorBase;

/**
 * <p>
 * Convert from Sesame ValueExpr to internal value provider.
 * </p>
 */
@Singleton
public final class ValueProviderFactory {

	/** our function registry */
    private final FunctionRegistry functionRegistry;

    /**
     * Guice supplies the registry. The constructor is package-private, so outside the package
     * instances come only through injection.
     */
    @Inject
    ValueProviderFactory(final FunctionRegistry theFunctionRegistry) {
        functionRegistry = theFunctionRegistry;
    }

	/**
	 * Create value provider like {@link #createValueProvider(com.clarkparsia.stardog.index.MappingDictionary, org.openrdf.query.algebra.ValueExpr, PlanVarInfo, Supplier)}
	 * but without a supplier for subquery plan nodes.
	 * @param theMapping the dictionary
	 * @param theExpr the value expression in the query
	 * @param theVarInfo the var info
	 * @return the provider
	 */
	public ValueProvider createValueProvider(final MappingDictionary theMapping,
											 final ValueExpr theExpr,
											 final PlanVarInfo theVarInfo) throws Exception {
		// With a null supplier, any EXISTS inside the expression fails with a PlanException during
		// conversion.
		return createValueProvider(theMapping, theExpr, theVarInfo, null);
	}

	/**
	 * Create value provider from sesame value expression.
	 * @param theMapping the dictionary
	 * @param theExpr the value expression in the query
	 * @param theVarInfo the var info
	 * @param theAlgebraToPlanNode the supplier of plan node generators for subquery evaluation
	 * @return the value provider
	 * @throws Exception thrown if the value expression cannot be converted
	 */
    public ValueProvider createValueProvider(final MappingDictionary theMapping,
                                             final ValueExpr theExpr,
				                             final PlanVarInfo theVarInfo,
											 final Supplier<PlanGenerator.AlgebraToPlanNode> theAlgebraToPlanNode) throws Exception {
        // A new builder per call keeps the mutable value field from being shared between
        // conversions; the factory itself holds only the registry.
        return new ProviderBuilder(theMapping, theVarInfo, theAlgebraToPlanNode).convert(theExpr);
    }

    /**
     * A visitor over the openrdf query model whose meet methods may throw Exception. Results pass
     * back through the value field rather than return values, so any method that converts two or
     * more children must capture each result before converting the next.
     */
    private class ProviderBuilder extends QueryModelVisitorBase<Exception> {
        /**
         * Mapping to convert constants to internal IDs
         */
        private final MappingDictionary mapping;

        /**
         * the varinfo of the input plan node
         */
        private final PlanVarInfo varInfo;

        /**
         * support for creating subquery for exists
         */
	    private final Supplier<PlanGenerator.AlgebraToPlanNode> planSupplier;

	    /**
         * The current converted value
         */
        private ValueProvider value;

		private ProviderBuilder(final MappingDictionary theMapping,
								final PlanVarInfo theVarInfo,
								final Supplier<PlanGenerator.AlgebraToPlanNode> thePlanSupplier) {
            mapping = theMapping;
            varInfo = theVarInfo;
	        planSupplier = thePlanSupplier;
        }

        @Override
        public void meet(final Coalesce theCoalesce) throws Exception {
            // Arguments are converted in order, so the coalesce provider sees them in query order.
            List<ValueProvider> args = Lists.newArrayList();

            for (ValueExpr va : theCoalesce.getArguments()) {
                args.add(convert(va));
            }

            value = ValueProviders.coalesce(args);
        }

        @Override
        public void meet(final And theAnd) throws Exception {
            // Java evaluates the call arguments left to right, so the left result is already held
            // as an argument before converting the right resets value.
            value = ValueProviders.and(convert(theAnd.getLeftArg()), convert(theAnd.getRightArg()));
        }

        @Override
        public void meet(final Bound theBound) throws Exception {
			value = new com.clarkparsia.stardog.plan.filter.expr.Bound(convert(theBound.getArg()));
        }

        @Override
        public void meet(final Compare theCompare) throws Exception {
			// EQ is the starting value, and the switch maps the six openrdf operators; GE and LE
			// become GTE and LTE.
			com.clarkparsia.stardog.plan.filter.expr.Compare.Op op = com.clarkparsia.stardog.plan.filter.expr.Compare.Op.EQ;

			switch (theCompare.getOperator()) {
				case EQ:
					op = com.clarkparsia.stardog.plan.filter.expr.Compare.Op.EQ;
					break;
				case NE:
					op = com.clarkparsia.stardog.plan.filter.expr.Compare.Op.NE;
					break;
				case GE:
					op = com.clarkparsia.stardog.plan.filter.expr.Compare.Op.GTE;
					break;
				case GT:
					op = com.clarkparsia.stardog.plan.filter.expr.Compare.Op.GT;
					break;
				case LE:
					op = com.clarkparsia.stardog.plan.filter.expr.Compare.Op.LTE;
					break;
				case LT:
					op = com.clarkparsia.stardog.plan.filter.expr.Compare.Op.LT;
					break;
			}

			// These conversions are kept in locals because each convert call overwrites value.
			ValueProvider left = convert(theCompare.getLeftArg());
			ValueProvider right = convert(theCompare.getRightArg());


			// Only EQ and NE take the FastCompare path, and only when both sides implement
			// ProvidesLong and one is a constant IRI or bnode: ids tell equal terms, not equal values, and two
			// literals with other ids may still be equal (1 = 1.0). Every other pair gets DefaultCompare.
			if ((op == com.clarkparsia.stardog.plan.filter.expr.Compare.Op.EQ || op == com.clarkparsia.stardog.plan.filter.expr.Compare.Op.NE) && left instanceof ProvidesLong && right instanceof ProvidesLong
			    && (isResource(left) || isResource(right))) {
				value = new FastCompare(op, left, right);
			}
			else {
				value = new DefaultCompare(op, left, right);
			}
		}

        @Override
        public void meet(final CompareAll theCompareAll) throws Exception {
			// ALL and ANY quantified comparisons cannot be converted and abort the whole
			// conversion.
			throw new UnsupportedOperationException();
        }

        @Override
        public void meet(final CompareAny theCompareAny) throws Exception {
			throw new UnsupportedOperationException();
        }

        @Override
        public void meet(final Count theCount) throws Exception {
			// Aggregates such as COUNT, MAX and MIN are not converted into value providers;
			// meeting one here throws IllegalStateException.
			throw new IllegalStateException();
        }

        @Override
        public void meet(final Datatype theDatatype) throws Exception {
            value = new com.clarkparsia.stardog.plan.filter.expr.Datatype(convert(theDatatype.getArg()));
        }

        @Override
        public void meet(final Exists theExists) throws Exception {
			TupleExpr query = theExists.getSubQuery();

			// The supplier is null when the three-argument createValueProvider was used.
			if (planSupplier == null) {
				throw new PlanException("Unable to create subquery to exists");
			}

			// A fresh generator is taken for each EXISTS, and the subquery algebra is visited into
			// it so that its resulting plan node can be wrapped as the exists provider.
			PlanGenerator.AlgebraToPlanNode gen = planSupplier.get();

	        query.visit(gen);

			value = ValueProviders.exists(gen.getNode());
        }

        @Override
        public void meet(final FunctionCall theFunctionCall) throws Exception {
            // Functions are resolved by URI in the registry; an unknown URI stops conversion with
            // a ValueProviderException that names it.
            Function function = functionRegistry.get(theFunctionCall.getURI());
            if (function == null) {
                throw new ValueProviderException("Unknown function: " + theFunctionCall.getURI());
            }

            List<ValueProvider> va = Lists.newArrayList();
            // Each argument is visited directly, and its result is read from value straight
            // afterwards, so the argument order is kept.
            for (ValueExpr arg : theFunctionCall.getArgs()) {
                arg.visit(this);
                va.add(value);
            }

            value = new FunctionProvider(function, va);
        }

        @Override
        public void meet(final In theIn) throws Exception {
	        throw new UnsupportedOperationException();
        }

        @Override
        public void meet(final IsBNode theIsBNode) throws Exception {
            value = new com.clarkparsia.stardog.plan.filter.expr.IsBNode(convert(theIsBNode.getArg()));
        }

        @Override
        public void meet(final IsLiteral theIsLiteral) throws Exception {
            value = new com.clarkparsia.stardog.plan.filter.expr.IsLiteral(convert(theIsLiteral.getArg()));
        }

        @Override
        public void meet(final IsResource theIsResource) throws Exception {
            value = new com.clarkparsia.stardog.plan.filter.expr.IsResource(convert(theIsResource.getArg()));
        }

        @Override
        public void meet(final IsURI theIsURI) throws Exception {
            value = new com.clarkparsia.stardog.plan.filter.expr.IsURI(convert(theIsURI.getArg()));
        }

        @Override
        public void meet(final Label theLabel) throws Exception {
            value = new com.clarkparsia.stardog.plan.filter.expr.Label(convert(theLabel.getArg()));
        }

        @Override
        public void meet(final Lang theLang) throws Exception {
            value = new com.clarkparsia.stardog.plan.filter.expr.Lang(convert(theLang.getArg()));
        }

        @Override
        public void meet(final LangMatches theLangMatches) throws Exception {
            value = new com.clarkparsia.stardog.plan.filter.expr.LangMatches(convert(theLangMatches.getLeftArg()), convert(theLangMatches.getRightArg()));
        }

        @Override
        public void meet(final Like theLike) throws Exception {
            throw new UnsupportedOperationException();
        }

        @Override
        public void meet(final LocalName theLocalName) throws Exception {
            value = new com.clarkparsia.stardog.plan.filter.expr.LocalName(convert(theLocalName.getArg()));
        }

        @Override
        public void meet(final MathExpr theMath) throws Exception {
			ValueProvider provider;

			// Only the four arithmetic operators are handled, each converting left then right; any
			// other operator throws UnsupportedOperationException.
			switch (theMath.getOperator()) {
				case PLUS:
					provider = ValueProviders.add(convert(theMath.getLeftArg()), convert(theMath.getRightArg()));
					break;
				case MINUS:
					provider = ValueProviders.subtract(convert(theMath.getLeftArg()), convert(theMath.getRightArg()));
					break;
				case DIVIDE:
					provider = ValueProviders.divide(convert(theMath.getLeftArg()), convert(theMath.getRightArg()));
					break;
				case MULTIPLY:
					provider = ValueProviders.multiply(convert(theMath.getLeftArg()), convert(theMath.getRightArg()));
					break;
				default:
					throw new UnsupportedOperationException("Unknown or invalid math operation");
			}

			value = provider;
        }

        @Override
        public void meet(final Max theMax) throws Exception {
            throw new IllegalStateException();
        }

        @Override
        public void meet(final Min theMin) throws Exception {
	        throw new IllegalStateException();
        }

        @Override
        public void meet(final Not theNot) throws Exception {
			value = new com.clarkparsia.stardog.plan.filter.expr.Not(convert(theNot.getArg()));
        }

        @Override
        public void meet(final Or theOr) throws Exception {
            value = new com.clarkparsia.stardog.plan.filter.expr.Or(convert(theOr.getLeftArg()), convert(theOr.getRightArg()));
        }

        @Override
        public void meet(final Regex theRegex) throws Exception {
            // The flags expression may be absent, and convert returns null for a null expression,
            // so a regex without flags gets a null third child.
            value = new com.clarkparsia.stardog.plan.filter.expr.Regex(convert(theRegex.getArg()),
                                                                                   convert(theRegex.getPatternArg()),
                                                                                   convert(theRegex.getFlagsArg()));
        }

        @Override
        public void meet(final SameTerm theSameTerm) throws Exception {
            value = new com.clarkparsia.stardog.plan.filter.expr.SameTerm(convert(theSameTerm.getLeftArg()), convert(theSameTerm.getRightArg()));
        }

        @Override
        public void meet(final Str theStr) throws Exception {
            value = new com.clarkparsia.stardog.plan.filter.expr.Str(convert(theStr.getArg()));
        }

		/**
		 * True only for a constant whose value is an openrdf Resource, that is, an IRI or blank
		 * node; a constant literal or a variable gives false.
		 */
		private boolean isResource(final ValueProvider theProvider) {
			return theProvider instanceof ConstantValueProvider && ((ConstantValueProvider) theProvider).getValue() instanceof Resource;
		}

		private ValueProvider convert(final ValueExpr theExpr) throws Exception {
            // Clearing value first means a node whose meet method sets nothing yields null instead
            // of the previous node's result.
            value = null;

            // A null expression yields a null provider without visiting anything.
            if (theExpr == null) {
                return null;
            }

            theExpr.visit(this);

            return value;
        }

        @Override
        public void meet(final If theIf) throws Exception {
            value = new com.clarkparsia.stardog.plan.filter.expr.If(convert(theIf.getCondition()),
                                                                                convert(theIf.getResult()),
                                                                                convert(theIf.getAlternative()));
        }

        @Override
        public void meet(final IRIFunction theFunction) throws Exception {
            // IRI() becomes the registry function "IRIFunction", called with the base URI as a
            // constant first argument and the converted expression second. When there is no base
            // URI, the first argument is a constant holding null.
            value = new FunctionProvider(functionRegistry.get("IRIFunction"),
                    ValueProviders.constant(theFunction.getBaseURI() == null ? null : Values.uri(theFunction.getBaseURI())),
                    convert(theFunction.getArg()));
        }

        @Override
        public void meet(final BNodeGenerator theGenerator) throws Exception {
            // BNODE() or BNODE(str) within an expression; a BIND of BNODE() alone is made by the plan generator
            value = theGenerator.getNodeIdExpr() == null
                    ? new FunctionProvider(functionRegistry.get("BNODE"))
                    : new FunctionProvider(functionRegistry.get("BNODE"), convert(theGenerator.getNodeIdExpr()));
        }

        @Override
        public void meet(final IsNumeric theIsNumeric) throws Exception {
            // isNumeric has no dedicated provider and is resolved from the registry by name.
            value = new FunctionProvider(functionRegistry.get("isNumeric"),
                                                   convert(theIsNumeric.getArg()));
        }

        @Override
        public void meet(final ValueConstant theConstant) throws Exception {
            // The constant carries both its value and its dictionary id, so later steps can
            // compare by id as well as by value.
            value = new com.clarkparsia.stardog.plan.filter.expr.ConstantValueProvider(theConstant.getValue(), mapping.getID(theConstant.getValue()));
        }

        @Override
        public void meet(final Var theVar) throws Exception {
            // A Var that already has a value is treated as a constant. Otherwise it is bound by
            // var id: vars that varInfo reports as resource vars get FastVarBindingProvider, and
            // all others get DefaultVarBindingProvider.
            value = theVar.hasValue() ? new com.clarkparsia.stardog.plan.filter.expr.ConstantValueProvider(theVar.getValue(), mapping.getID(theVar.getValue())) :
                    varInfo.isResourceVar(varInfo.getVarId(theVar.getName())) ? new FastVarBindingProvider(varInfo.getVarId(theVar.getName())) :  new DefaultVarBindingProvider(varInfo.getVarId(theVar.getName()));
        }
    }
}
