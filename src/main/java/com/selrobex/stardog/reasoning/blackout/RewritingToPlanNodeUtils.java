package com.selrobex.stardog.reasoning.blackout;

import com.clarkparsia.blackout.Substitution;
import com.clarkparsia.blackout.Term;
import com.clarkparsia.blackout.TermType;
import com.clarkparsia.blackout.Variable;
import com.clarkparsia.pellet.api.term.builtins.Functions;
import com.selrobex.common.base.Streams;
import com.selrobex.stardog.StardogException;
import com.selrobex.stardog.index.IndexOrder;
import com.selrobex.stardog.plan.BindPlanNode;
import com.selrobex.stardog.plan.FilterPlanNode;
import com.selrobex.stardog.plan.PlanNode;
import com.selrobex.stardog.plan.PlanNodeType;
import com.selrobex.stardog.plan.PlanNodes;
import com.selrobex.stardog.plan.QueryDataset;
import com.selrobex.stardog.plan.QueryTerm;
import com.selrobex.stardog.plan.ScanNode;
import com.selrobex.stardog.plan.ScopeNode;
import com.selrobex.stardog.plan.filter.Expression;
import com.selrobex.stardog.plan.filter.Expressions;
import com.selrobex.stardog.plan.filter.functions.rdfterm.UUIDFunction;
import com.selrobex.stardog.plan.filter.functions.string.Replace;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Contains some utility methods for use in the rewriting to plan node.
 */
abstract class RewritingToPlanNodeUtils {

    /**
     * Collects only Bind nodes joined directly in the filter's scope argument. Gives an empty set
     * for a null filter or a non-scope argument.
     */
    static Set<BindPlanNode> extractBindNodes(FilterPlanNode swrlFilter) {
        Set<BindPlanNode> result = Sets.newHashSet();

        if (swrlFilter != null) {
            PlanNode anArg = swrlFilter.getArg();

            if (anArg != null && anArg.getType() == PlanNodeType.Scope) {
                ScopeNode aScopeArg = (ScopeNode)anArg;
                Streams.stream(aScopeArg.getJoined()).filter(n -> n.getType() == PlanNodeType.Bind)
                       .map(BindPlanNode.class::cast).forEach(result::add);
            }
        }
        return result;
    }

    /*
     * Given a list of BindPlanNodes and a scope node builder, merges the bindings of all the bind nodes into a
     * single bind node over the built scope node, or returns the built scope node if there are no bindings.
     */
    static PlanNode getNodeFromPath(List<BindPlanNode> path, ScopeNode.ScopeNodeBuilder aBuilder) throws StardogException {
        BindPlanNode.BindPlanNodeBuilder myBindBinder = PlanNodes.bind();

        for (BindPlanNode node : path) {
            myBindBinder.bindAll(node.getBindings());
        }

        // With no bindings at all, the plain scope is returned, with no bind node over it.
        return myBindBinder.getBindings().isEmpty() ? aBuilder.build() : myBindBinder.arg(aBuilder.build()).build();
    }

    /**
     * Create a simple ScanNode.
     *
     * @param theSubject The subject term
     * @param thePred The predicate term
     * @param theObj The object term
     * @param theContext The context
     * @param theScope The scope
     * @return the newly created ScanNode
     */
    static ScanNode createScan(final QueryTerm theSubject, final QueryTerm thePred, final QueryTerm theObj, final QueryTerm theContext, QueryDataset.Scope theScope) {
        // Every scan is built with the POS index order, whatever its terms.
        final ScanNode.ScanNodeBuilder result = PlanNodes.scan().bgp(theSubject, thePred, theObj);

        if (theContext != null) {
            result.context(theContext);
        }

        // The scope is always set. The context is set only when it is non-null.
        result.scope(theScope);

        // TODO better way to order them so we get better indices used?
        result.order(IndexOrder.POS);

        return (ScanNode) result.build();
    }

    /**
     * Returns the appropriate BindPlanNode, if any, for rewriting queries. When the same head term appears at
     * several head positions, e.g. q(?x, ?x, ?x), the select variables at the repeated positions are bound to the
     * select variable of the first occurrence, e.g. BIND(?x_1 as ?x_2) and BIND(?x_1 as ?x_3), under a single bind
     * node over a singleton.
     *
     * @param theHead The head of the rule
     * @param theSelectVariablesList The select variable list
     *
     * @return
     *  The bind plan node created by the mechanism described above, or null if no binds is needed
     */
    static BindPlanNode getBindNodesForHead(Term theHead, List<QueryTerm> theSelectVariablesList) {
        // Keys compare by Term equality, and the first position of a term wins.
        // theSelectVariablesList needs at least as many entries as the head has arguments.
        Map<Term, QueryTerm> theDistinguishedTermMap = Maps.newHashMap();

        BindPlanNode.BindPlanNodeBuilder aBindBuilder = PlanNodes.bind();

        boolean nonEmptyBindPlanNode = false;
        int index = 0;
        for (Term arg : theHead.getArguments()) {
            if (theDistinguishedTermMap.get(arg) == null) {
                theDistinguishedTermMap.put(arg, theSelectVariablesList.get(index));
            }
            else {
                // the term was already seen at an earlier head position, bind this position's variable to it
                aBindBuilder.bindTo(theSelectVariablesList.get(index).getName(), Expressions.variable(theDistinguishedTermMap.get(arg).getName()));
                nonEmptyBindPlanNode = true;
            }
            index++;
        }

        if (nonEmptyBindPlanNode) {
            // The bind node sits over a singleton, so it produces one row carrying only these
            // bindings.
            aBindBuilder.arg(PlanNodes.singleton());
            return (BindPlanNode) aBindBuilder.build();
        }

        return null;
    }

    /**
     * Computes the most general unifier of the view head and the query atom. For every query variable that the
     * unifier maps to a view variable not yet in the substitution, the substitution is extended with the reverse
     * mapping; query variables mapped to non-variable terms are recorded in the given map so they can be bound
     * later.
     */
    static Substitution getUnifier(Term theViewHead, Term theQueryAtom, Map<Variable, Term> toBeBoundMap) {
        // A null unifier means the terms do not unify. It is returned as is, and the map is left
        // untouched.
        Substitution result = Substitution.mostGeneralUnifier(theViewHead, theQueryAtom);

        if (result != null) {
            for (Variable var : theQueryAtom.getVariables()) {
                if (result.containsKey(var)) {
                    Term viewArg = result.get(var);
                    if (viewArg.getType() == TermType.VARIABLE) {
                        Variable newVar = (Variable)viewArg;
                        // The reverse mapping is added only if the view variable is still unbound,
                        // so an earlier mapping is kept. For example, ?x to ?v adds ?v to ?x.
                        if (!result.containsKey(newVar)) {
                            Substitution.extendSubstitution(result, newVar, var);
                        }
                    }
                    else {
                        // non-variable view terms are bound to the query variable later
                        toBeBoundMap.put(var, viewArg);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Maps a SWRL builtin to a filter expression. AND, OR, ADD and MULTIPLY throw
     * NoSuchElementException on an empty list. The fixed-arity cases read only their first one to
     * three arguments. NEW_INDIVIDUAL ignores its arguments. Unlisted functions yield null.
     */
    static Expression getSWRLBuiltin(Functions theFunction, List<Expression> vps) {
        switch (theFunction) {
            case AND:
                // Left fold: [a, b, c] becomes and(and(a, b), c). ADD, OR and MULTIPLY nest the
                // same way.
                return vps.stream().reduce(Expressions::and).get();

            case OR:
                return vps.stream().reduce(Expressions::or).get();

            case NOT:
                return Expressions.not(vps.get(0));

            case ADD:
                return vps.stream().reduce(Expressions::add).get();

            case MULTIPLY:
                return vps.stream().reduce(Expressions::multiply).get();

            case REPLACE:
                Replace aSwrl = Replace.swrl();
                aSwrl.setArgs(Lists.newArrayList(vps.get(0), vps.get(1), vps.get(2)));
                return aSwrl;

            case MATCHES:
                return Expressions.matches(vps.get(0), vps.get(1));

            case EQUAL:
                return Expressions.eq(vps.get(0), vps.get(1));

            case LESS_THAN:
                return Expressions.lt(vps.get(0), vps.get(1));

            case LESS_THAN_OR_EQUAL:
                return Expressions.lte(vps.get(0), vps.get(1));

            case GREATER_THAN:
                return Expressions.gt(vps.get(0), vps.get(1));

            case GREATER_THAN_OR_EQUAL:
                return Expressions.gte(vps.get(0), vps.get(1));

            case NOT_EQUAL:
                return Expressions.ne(vps.get(0), vps.get(1));

            case NEW_INDIVIDUAL:
                return new UUIDFunction();

            default:
                return null;
        }
    }

    /**
     * Compute the mapping from head variables to query variables.
     *
     * @param theHead The head of the rule
     * @param theSelectVariablesList The select variable list
     * @return Map mapping head variables to query variables
     */
    public static Map<Term, QueryTerm> computeDistinguishedTermMap(Term theHead, List<QueryTerm> theSelectVariablesList) {
        // Same first-occurrence rule as getBindNodesForHead. For example, q(?a, ?b, ?a) with [?x,
        // ?y, ?z] gives {?a to ?x, ?b to ?y}, and ?z is unused.
        final Map<Term, QueryTerm> aMap = Maps.newHashMap();
        int index = 0;
        for (Term arg : theHead.getArguments()) {
            if (aMap.get(arg) == null) {
                aMap.put(arg, theSelectVariablesList.get(index));
            }
            index++;
        }
        return aMap;
    }
}
