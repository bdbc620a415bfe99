package com.clarkparsia.stardog.plan;

import com.clarkparsia.stardog.index.ID;
import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.IndexOrder.Field;
import com.clarkparsia.stardog.index.Variable;
import com.clarkparsia.stardog.plan.util.ExplainRenderer;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public final class PlanUtil {

    /**
     * Marker for the absence of variable information
     */
    public static final PlanVarInfo NO_INFO = null;

    /**
     * No joins appeared in the scan node
     */
    public static final int NO_JOINS = -1;

    /**
     * Should not be instantiated
     */
    private PlanUtil() {

    }

    /**
     * Return the string representation of the given plan node
     *
     * @param node the node to render the string value of
     * @return the string representation of the given node
     */
    public static String toString(PlanNode node) {
        // A new renderer per call, so no text from earlier renders leaks into the result.
        return new PlanRenderer().render(node);
    }

    /**
     * Return the string representation of the given plan
     *
     * @param plan the node to render the string value of
     * @return the string representation of the given node
     */
    public static String toString(Plan plan) {
        return toString(plan.getNode());
    }

    /**
     * Returns an "explain" representation of the string of the given plan.
     *
     * @param plan the plan to generate the explain plan for
     * @return a string representation of the given plan
     */
    public static String toExplainString(Plan plan) {
        return new ExplainRenderer().render(plan);
    }


    /**
     * Selects an index order for the given index operation.
     *
     * @param availableOrders the index orders available to choose from
     * @param op the index operation for which to choose an index order
     * @return the index order to be used for the given operation
     */
    public static IndexOrder selectOrder(final Set<IndexOrder> availableOrders,
                                         final ScanNode op,
                                         final PlanVarInfo varInfo,
                                         final int sortVar) {
        return selectOrder(availableOrders, op.getSubject(), op.getPredicate(), op.getObject(),
                           op.getContext(), varInfo, sortVar, op.getNamedGraphs());
    }

    /**
     * Selects an index order for the given subject, predicate and object nodes.
     *
     * @param availableOrders the index orders available to choose from
     * @param subj subject node of the triple pattern for which the order is selected
     * @param pred predicate node of the triple pattern for which the order is selected
     * @param obj object node of the triple pattern for which the order is selected
     * @param ctx graph context node of the triple pattern for which the order is selected
     * @param varInfo the variable information for the plan node to select index order for
     * @param sortKey the sort key to optimize the index order for
     * @param namedGraphs ids of the named graphs of the dataset if it any.
     *
     * @return the index order to be used for the given operation
     */
    public static IndexOrder selectOrder(final Set<IndexOrder> availableOrders,
                                         final Variable subj,
                                         final Variable pred,
                                         final Variable obj,
                                         final Variable ctx,
                                         final PlanVarInfo varInfo,
                                         final int sortKey,
                                         final long[] namedGraphs) {
        // Tries a specific order from the varInfo branch first, then falls back to building one
        // from bound and unbound fields. namedGraphs must not be null, since its length is always
        // read.
        IndexOrder result = null;

        final int sid = subj.getName();
        final int pid = pred.getName();
        final int oid = obj.getName();


        // With no varInfo (NO_INFO), no position counts as projected.
        final boolean sproj = varInfo != null && varInfo.isInProjection(sid);
        final boolean pproj = varInfo != null && varInfo.isInProjection(pid);
        final boolean oproj = varInfo != null &&  varInfo.isInProjection(oid);

        // A position is a join only when it is unbound and its variable is the sort key, so every
        // join flag refers to the same variable.
        final boolean sjoin = !subj.hasValue() && sortKey == sid;
        final boolean pjoin = !pred.hasValue() && sortKey == pid;
        final boolean ojoin = !obj.hasValue() && sortKey == oid;
        final boolean cjoin = (ctx != null && !ctx.hasValue() && sortKey == ctx.getName());

        // A position is used when it is projected, bound, or counted more than once in varInfo.
        final boolean useS = sproj || isJoinKey(subj, varInfo);
        final boolean useP = pproj || isJoinKey(pred, varInfo);
        final boolean useO = oproj || isJoinKey(obj, varInfo);

        assert !sjoin || !subj.hasValue() : "A constant subject cannot be in a join";
        assert !pjoin || !pred.hasValue() : "A constant predicate cannot be in a join";
        assert !ojoin || !obj.hasValue() : "A constant object cannot be in a join";

        int numJoins = countTrues(sjoin, pjoin, ojoin);

        // Two join positions holding the same variable count as a single join
        if (numJoins >= 2) {

            // if S is a join, and it is equal to P or O, then our input only has 1 join.
            if (sjoin && ((pjoin && sid == pid) || (ojoin && sid == oid))) {
                // Example: ?x <p> ?x with sort key ?x sets sjoin and ojoin, so numJoins drops from
                // 2 to 1.
                numJoins--;
            }
            // if P is a join, and it is equal to S or O, then our input only has 1 join.
            else if (pjoin && ((sjoin && sid == pid) || (ojoin && pid == oid))) {
                numJoins--;
            }
        }

        assert numJoins < 2 : String.format("More than one join key is not supported (%s,%s,%s) %s", subj, pred, obj, sortKey);

        // A bound context must equal the single named graph of the dataset.
        assert (ctx == null || !ctx.hasValue()) || (namedGraphs.length == 1 && namedGraphs[0] == ctx.getIndex());

        // Context is preferred in first position when it is the join key, when it is bound to a single
        // named graph, or when there is neither a join nor a bound field
        final boolean contextFirst = !(!cjoin && (namedGraphs.length != 1 || ID.isWildcard(namedGraphs[0])) &&
                                      (numJoins != 0 || countTrues(subj.hasValue(), pred.hasValue(), obj.hasValue()) != 0));

        // Example for contextFirst: ?s <p> ?o with no context join and several named graphs has a
        // bound field, so contextFirst is false. This branch is skipped when varInfo is null.
        if (varInfo != null) {
            if (!useS && !useP && !useO) {
                // Nothing is used, so any full scan will do: C when it is available, otherwise P.
                result = availableOrders.contains(IndexOrder.C) ? IndexOrder.C : IndexOrder.P;
            }
            else if (useS && !useP && !useO) {
                result = IndexOrder.S;
            }
            else if (!useS && useP && !useO) {
                result = IndexOrder.P;
            }
            else if (!useS && !useP && useO) {
                result = IndexOrder.O;
            }
            else if (useS && useP && !useO) {
                // A bound field leads. With neither bound, the field holding the sort key leads.
                if (subj.hasValue()) { // S could also be the only join key
                    result = IndexOrder.SP;
                }
                else if (pred.hasValue()) { // Similarly, P could also be the only join key
                    result = IndexOrder.PS;
                }
                else {
                    result = sjoin ? IndexOrder.SP : IndexOrder.PS;
                }
            }
            else if (useS && !useP && useO) {
                if (subj.hasValue()) { // S could also be the only join key
                    result = IndexOrder.SO;
                }
                else if (obj.hasValue()) { // Similarly, O could also be the only join key
                    result = IndexOrder.OS;
                }
                else {
                    result = sjoin ? IndexOrder.SO : IndexOrder.OS;
                }
            }
            else if (!useS && useP && useO) {
                if (pred.hasValue()) { // P could also be the only join key
                    result = IndexOrder.PO;
                }
                else if (obj.hasValue()) { // Similarly, O could also be the only join key
                    result = IndexOrder.OP;
                }
                else {
                    result = pjoin ? IndexOrder.PO : IndexOrder.OP;
                }
            }

            // When S, P and O are all used, no branch matches and result stays null here. Only the
            // chosen order and its context-flipped form are checked.
            if (result != null) {
                final boolean hasOrder = availableOrders.contains(result);
                final boolean hasFlippedOrder = availableOrders.contains(result.flipContext());
                // Use the flipped order when it is available, unless context first is preferred and the
                // selected order itself is available.
                if ((!contextFirst || !hasOrder) && hasFlippedOrder) {
                    result = result.flipContext();
                }
                // If neither current index order nor its flipped pair exists...
                else if (!hasOrder) {
                    // Recompute the index order: Do not constrain which field will be first except the
                    // requirement that a field in a join position will be first if there is any join.
                    result = null;
                }
            }
        }

        // Reached when varInfo is null, when all three fields are used, or when neither the chosen
        // order nor its flip is available.
        if (result == null) {
            final List<Field> keyFields = Lists.newArrayListWithExpectedSize(3);
            final List<Field> otherFields = Lists.newArrayListWithExpectedSize(3);

            if (subj.hasValue()) {
                keyFields.add(Field.S);
            }
            else {
                otherFields.add(Field.S);
            }

            if (pred.hasValue()) {
                keyFields.add(Field.P);
            }
            else {
                otherFields.add(Field.P);
            }

            if (obj.hasValue()) {
                keyFields.add(Field.O);
            }
            else {
                otherFields.add(Field.O);
            }

            // Ensure a join key is in first position among the unbound fields.
            if (ojoin) {
                // Join positions are always unbound, so indexOf finds them. Swaps run O, then P,
                // then S, so S ends up first if several are joins.
                Collections.swap(otherFields, 0, otherFields.indexOf(Field.O));
            }
            if (pjoin) {
                Collections.swap(otherFields, 0, otherFields.indexOf(Field.P));
            }
            if (sjoin) {
                Collections.swap(otherFields, 0, otherFields.indexOf(Field.S));
            }
            // contextFirst is inverted here because the helper takes a context-last flag.
            result = selectFirstAvailableOrder(availableOrders, keyFields, otherFields, !contextFirst);
        }

        return result;
    }

    /*
     * Returns the first available order built from the bound fields followed by the unbound ones,
     * trying the preferred context position first and then the other one.
     */
    private static IndexOrder selectFirstAvailableOrder(final Set<IndexOrder> availableOrders,
                                                        final List<Field> keyFields,
                                                        final List<Field> otherFields,
                                                        final boolean contextLast) {
        // Bound fields fill the leading positions in any order and unbound fields fill the rest.
        // Within each list, earlier entries are tried first.
        final int keyNum = keyFields.size();
        final Field[] fields = new Field[4];
        for (int ci = 0; ci < 2; ci++) { // first pass uses the preferred context position, second the other one
            final boolean contextLastPass = (ci == 0 ? contextLast : !contextLast);
            fields[contextLastPass ? 3 : 0] = Field.C;
            final int offset = contextLastPass ? 0 : 1; // insert other fields after C
            // Example: with S bound and O the join key, keyFields is [S] and otherFields is [O,
            // P], so S O P is tried before S P O.
            for (final Field f0 : keyNum >= 1 ? keyFields : otherFields) {
                fields[offset + 0] = f0;
                for (final Field f1 : keyNum >= 2 ? keyFields : otherFields) {
                    if (f1 == f0) {
                        continue;
                    }
                    fields[offset + 1] = f1;
                    for (final Field f2 : keyNum >= 3 ? keyFields : otherFields) {
                        if (f2 == f0 || f2 == f1) {
                            continue;
                        }
                        fields[offset + 2] = f2;
                        final IndexOrder order = IndexOrder.getOrder(fields);
                        assert order != null : "An invalid order: " + Arrays.toString(fields);
                        if (availableOrders.contains(order)) {
                            return order;
                        }
                    }
                }
            }
        }
        // Thrown when no permutation in either context position is among the available orders.
        throw new IllegalStateException("No order selected: " + availableOrders + " " + keyFields + " " + otherFields);
    }

    /**
     * Returns true if the given variable is bound to a value, or if the given variable
     * contributes to a join
     *
     * @param var the variable to test for bindedness
     * @param varInfo the variable information
     * @return true if the variable is bound or a join key in the variable info
     */
    private static boolean isJoinKey(final Variable var, final PlanVarInfo varInfo) {
        // Bound values count as join keys here too.
        return var.hasValue() ||
               (varInfo != null && varInfo.getVarCount(var.getName()) > 1);
    }

    /**
     * Count the number in the given parameters that are true
     *
     * @param a first param
     * @param b second param
     * @param c third param
     * @return num of trues
     */
    public static int countTrues(final boolean a, final boolean b, final boolean c) {
        int nts = 0;
        if (a) nts++;
        if (b) nts++;
        if (c) nts++;

        return nts;
    }

    /**
     * Determine the sort key for this scan based on the given index order and subject, predicate
     * and object.
     *
     * @param order the index order
     * @param subject the subject
     * @param predicate the predicate
     * @param object the object
     * @return the variable id the scan is sorted on, or the unsorted key
     */
    public static int determineSortKey(final IndexOrder order,
                                       final Variable subject,
                                       final Variable predicate,
                                       final Variable object) {
        // Stays unsorted when every field of the order is bound, or when the chosen field is not
        // S, P or O.
        int sortKey = SortType.UNSORTED.getSingleSortKey();

        final int numBounds = (subject.hasValue() ? 1 : 0) +
                              (predicate.hasValue() ? 1 : 0) +
                              (object.hasValue() ? 1 : 0);

        // Use the first field of the order after the bound ones
        if (numBounds < order.getArity()) {
            // Assumes the bound fields lead the order, and skips the C slot when context is first.
            // Example: with context first and one bound field, index 2 is read.
            final int keyIdx = (order.isContextFirst() ? numBounds + 1 : numBounds);
            final Field fld = order.getFields()[keyIdx];
            switch (fld) {
                case S: sortKey = subject.getName(); break;
                case P: sortKey = predicate.getName(); break;
                case O: sortKey = object.getName(); break;
                default: break;
            }
        }

        return sortKey;
    }

    public static Function<String, Integer> nameToIndex(final PlanVarInfo varInfo) {
        return new Function<String, Integer>() {
            @Override
            public Integer apply(String name) {
                // varInfo is captured by reference, so lookups see its state at call time.
                return varInfo.getVarId(name);
            }
        };
    }

    public static Function<Integer, String> indexToName(final PlanVarInfo varInfo) {
        return new Function<Integer, String>() {
            @Override
            public String apply(Integer id) {
                return varInfo.getName(id);
            }
        };
    }

    public static Function<Variable, Integer> varToIndex() {
        return new Function<Variable, Integer>() {
            @Override
            public Integer apply(Variable var) {
                return var.getName();
            }
        };
    }

    /**
     * Stateless, so one shared instance serves every caller.
     */
    private static final Predicate<Variable> boundPredicate = new Predicate<Variable>() {
        @Override
        public boolean apply(Variable input) {
            return input.hasValue();
        }
    };

    private static final Predicate<Variable> unboundPredicate = new Predicate<Variable>() {
        @Override
        public boolean apply(Variable input) {
            return !input.hasValue();
        }
    };

    public static Predicate<Variable> boundVariable() {
        return boundPredicate;
    }

    public static Predicate<Variable> unboundVariable() {
        return unboundPredicate;
    }

    public static boolean isBound(final Variable var) {
        return boundVariable().apply(var);
    }
}
