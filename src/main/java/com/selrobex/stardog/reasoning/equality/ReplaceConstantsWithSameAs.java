/*
 * Rewrites a query plan so that constants naming individuals also match their owl:sameAs
 * equivalents from an equality index. optimize opens an EqualityIndexConnection from the supplier
 * and keeps it in a field for the Visitor to read, then closes it when the walk ends. The Visitor
 * works in one of two modes. UNION expands a constant into a union of plans, one per equivalent.
 * JOIN, used while a property path's pattern is walked, swaps the constant for a fresh variable
 * and joins a SameAsPlanNode linking the two. The beforeReasoning instance rewrites scans and path
 * nodes and leaves property paths alone; the afterReasoning instance rewrites property paths and
 * the scans met while their pattern is walked through pathVisit.
 */
package com.selrobex.stardog.reasoning.equality;

import com.carrotsearch.hppc.LongSet;
import com.selrobex.common.primitives.CloseableLongIterator;
import com.selrobex.stardog.StardogException;
import com.selrobex.stardog.index.IndexException;
import com.selrobex.stardog.index.dictionary.MappingDictionary;
import com.selrobex.stardog.plan.ConstantPathTerminal;
import com.selrobex.stardog.plan.FilterPlanNode;
import com.selrobex.stardog.plan.PathPlanNode;
import com.selrobex.stardog.plan.PathTerminal;
import com.selrobex.stardog.plan.PathTerminalVisitor;
import com.selrobex.stardog.plan.PatternPathTerminal;
import com.selrobex.stardog.plan.PlanNode;
import com.selrobex.stardog.plan.PlanNodes;
import com.selrobex.stardog.plan.PlanUtil;
import com.selrobex.stardog.plan.Projection;
import com.selrobex.stardog.plan.PropertyPathPlanNode;
import com.selrobex.stardog.plan.QueryTerm;
import com.selrobex.stardog.plan.ScanNode;
import com.selrobex.stardog.plan.ScopeNode;
import com.selrobex.stardog.plan.TransformingPlanNodeVisitor;
import com.selrobex.stardog.plan.ValuesPlanNode;
import com.selrobex.stardog.plan.VariablePathTerminal;
import com.selrobex.stardog.plan.cache.ReuseDecisionFunction;
import com.selrobex.stardog.plan.cache.ReuseDecisionFunctions;
import com.selrobex.stardog.plan.filter.Expressions;
import com.selrobex.stardog.plan.filter.expr.Constant;
import com.selrobex.stardog.plan.filter.expr.Variable;
import com.selrobex.stardog.plan.optimizer.OptimizationContext;
import com.selrobex.stardog.plan.optimizer.OptimizationResult;
import com.selrobex.stardog.plan.optimizer.OptimizingVisitor;
import com.selrobex.stardog.plan.optimizer.VisitingPlanNodeOptimizer;
import com.selrobex.stardog.plan.util.PlanNodeVarReplacer;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Replaces constants with unions based on their SameAs links.</p>
 */
public class ReplaceConstantsWithSameAs extends VisitingPlanNodeOptimizer {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReplaceConstantsWithSameAs.class);
    /**
     * Shared empty result of getReplacements, meaning the term is left as it is.
     */
    private static final List<QueryTerm> NO_REPLACEMENTS = ImmutableList.of();
    /**
     * Gives a connection for each optimize call; mEqualityIndexConnection holds it only for that
     * call, and it is closed afterwards.
     */
    private final Supplier<EqualityIndexConnection> mEqIdxConnSupplier;
    private EqualityIndexConnection mEqualityIndexConnection;
    private final MappingDictionary mDictionary;
    /**
     * Dictionary IDs of constants that are never expanded, even when the index has equivalents for
     * them.
     */
    private final LongSet mNonIndividuals;
    /**
     * True for beforeReasoning: scans and PathPlanNodes are rewritten and PropertyPathPlanNodes
     * are left alone. False reverses this, except that scans are still rewritten while a property
     * path's pattern is being visited.
     */
    private final boolean mSkipPropertyPaths;

    /**
     * UNION replaces a constant by every equivalent and unions the resulting plans; JOIN replaces
     * it by one fresh variable and joins a SameAsPlanNode that ties the variable to the constant.
     */
    public enum SameAsType {JOIN, UNION}

    private ReplaceConstantsWithSameAs(final Supplier<EqualityIndexConnection> theEqIdxConnSupplier, final MappingDictionary theDictionary,
                                       final LongSet theNonIndividuals, final boolean theSkipPropertyPaths) {
        mEqIdxConnSupplier = theEqIdxConnSupplier;
        mDictionary = theDictionary;
        mNonIndividuals = theNonIndividuals;
        mSkipPropertyPaths = theSkipPropertyPaths;
    }

    public String name() {
        return "sameas.constants";
    }

    @Override
    public OptimizationResult optimize(final PlanNode theNode, final OptimizationContext theContext) {
        // The connection must be open before the walk because the visitor's lookups read it; the
        // finally block closes it even when optimization throws.
        mEqualityIndexConnection = mEqIdxConnSupplier.get();
        try {
            return super.optimize(theNode, theContext);
        }
        finally {
            mEqualityIndexConnection.close();
        }
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
        // Seeds fresh-variable numbering with the plan's variable count, so the first fresh
        // variable takes that index.
        return new Visitor(theContext.getPlanVarInfo().getNumVariables());
    }

    /**
     * Holds per-walk state: the current mode, the next fresh variable index and whether a property
     * path's pattern is being visited.
     */
    protected class Visitor extends OptimizingVisitor {
        private SameAsType mType = SameAsType.UNION;

        private int mNewVarCount = 0;

        /** set while the path of a property path node is being visited */
        private boolean mTransformingPropertyPath = false;

        private Visitor(final int theVarCount) {
            mNewVarCount = theVarCount;
        }

        /**
         * Post-increment hands out consecutive indices; with a plan of 5 variables, successive
         * calls yield variables 5, 6, 7.
         */
        private QueryTerm nextVar() {
            return Expressions.variable(mNewVarCount++);
        }

        /**
         * Rebuilds the scope from its transformed scans followed by its other joined nodes, so a
         * scan that expanded into a union becomes one more join operand.
         */
        protected PlanNode transform(final ScopeNode theNode) {
            final ScopeNode.ScopeNodeBuilder aScopeNodeBuilder = PlanNodes.scope();
            currentParent(theNode);
            for (final ScanNode aNode : theNode.getScans()) {
                aScopeNodeBuilder.join(transform(aNode, this));
            }
            for (final PlanNode aNode : theNode.getJoined()) {
                aScopeNodeBuilder.join(transform(aNode, this));
            }

            return aScopeNodeBuilder.build();
        }

        protected PlanNode transform(final PropertyPathPlanNode theNode) {
            // Before reasoning, property paths are returned untouched.
            if (mSkipPropertyPaths) {
                return theNode;
            }

            // With a constant start, the start is expanded over its equivalents in UNION mode, and
            // the path pattern is transformed with the current mode and flag rather than through
            // pathVisit.
            if (theNode.getPathStart().isConstant()) {
                final List<QueryTerm> aStarts = getReplacements(theNode.getPathStart());
                final boolean aEndConstant = theNode.getPathEnd().isConstant();
                Variable aEndVar = null;
                final PlanNode aNewPath = TransformingPlanNodeVisitor.transform(theNode.getPath(), this);
                final PropertyPathPlanNode.PropertyPathPlanNodeBuilder aBuilder = theNode.toBuilder().path(aNewPath);
                PropertyPathPlanNode aInitial = aBuilder.build();

                // A constant end becomes a fresh variable, substituted both as the node's end and
                // inside the path pattern; the filter added below constrains that variable again.
                if (aEndConstant) {
                    aEndVar = PlanUtil.generateFreshVariable(theNode, null);
                    aInitial = (PropertyPathPlanNode) aBuilder.pathEnd(aEndVar)
                                       .path(new PlanNodeVarReplacer().insertBind(false).constant(theNode.getPathEnd().getValue().value(), aEndVar)
                                                                      .replace(aNewPath))
                                       .build();
                }

                // When the start has no equivalents besides itself, aStarts is empty and o stays
                // the single rewritten node.
                PlanNode o = aInitial;
                // for starts, add a part for each considered equivalent of the original start of this path node
                if (aStarts.size() > 1) {
                    for (final QueryTerm aStart : aStarts) {
                        final PropertyPathPlanNode aNext = replacePathStart(aInitial, aStart.getIndex());
                        // The first part replaces aInitial outright and later parts fold into a
                        // left-deep union, so equivalents a, b, c give union(union(a, b), c); the
                        // original start is one of those parts.
                        o = (o == aInitial) ? aNext : PlanNodes.union(o, aNext);
                    }
                }

                // Only set when the end was constant. Rows are kept where the fresh end variable
                // equals the canonical constant of the original end, projected back to the
                // original node's variables and wrapped in a slice from 0 to 1.
                if (aEndVar != null) {
                    final Constant aCanonicalEnd = getCanonical(theNode.getPathEnd().getIndex());
                    final FilterPlanNode aFilter = PlanNodes.filter(Expressions.eq(aEndVar, aCanonicalEnd), o);
                    final PlanNode aRoot = PlanNodes.projection(Projection.of(theNode.getAllVars()), aFilter);
                    return PlanNodes.slice(aRoot, 0, 1);
                }
                else {
                    return o;
                }
            }

            // Start is not constant: rebuild through pathVisit, which rewrites the path pattern in
            // JOIN mode.
            final PropertyPathPlanNode.PropertyPathPlanNodeBuilder aBuilder = theNode.toBuilder();
            pathVisit(theNode, aBuilder);

            return aBuilder.build();
        }

        @SuppressWarnings("unchecked")
        private PropertyPathPlanNode replacePathStart(final PropertyPathPlanNode theNode, final long theStart) {
            final Constant aPathStart = Expressions.constant(theStart, mDictionary);

            final PlanNodeVarReplacer aReplacer = new PlanNodeVarReplacer().insertBind(false)
                                                                           .constant(theNode.getPathStart().getValue().value(), aPathStart);

            final PlanNode aNewPath = aReplacer.replace(theNode.getPath());
            return (PropertyPathPlanNode) theNode.toBuilder().pathStart(aPathStart).path(aNewPath).build();
        }

        @Override
        protected void pathVisit(final PropertyPathPlanNode theOldNode, final PropertyPathPlanNode.PropertyPathPlanNodeBuilder theBuilder) {
            // Switches to JOIN and sets the property-path flag for the pattern. The earlier flag
            // value is saved and UNION is restored only if it was active on entry, so a nested
            // property path returns to the state of its enclosing one.
            final boolean aUnionType = mType == SameAsType.UNION;
            if (aUnionType) {
                mType = SameAsType.JOIN;
            }
            final boolean aWasTransforming = mTransformingPropertyPath;
            mTransformingPropertyPath = true;
            super.pathVisit(theOldNode, theBuilder);
            mTransformingPropertyPath = aWasTransforming;
            if (aUnionType) {
                mType = SameAsType.UNION;
            }
        }

        protected PlanNode transform(final PathPlanNode theNode) {
            // Path nodes are rewritten only before reasoning; otherwise they are returned
            // unchanged.
            if (!mSkipPropertyPaths) {
                return theNode;
            }

            PathPlanNode.PathPlanNodeBuilder aBuilder = theNode.toBuilder();
            // The start terminal keeps any constant; only a constant end becomes a VALUES pattern,
            // and pattern terminals on either side are transformed recursively.
            aBuilder = aBuilder.pathStart(replaceInTerminal(theNode.getPathStart(), false))
                               .pathEnd(replaceInTerminal(theNode.getPathEnd(), true));

            return aBuilder.build();
        }

        /**
         * Returns a VALUES node with one row per replacement, binding theVar to that term's value,
         * or null when getReplacements finds nothing so the caller keeps the constant terminal;
         * Lists.transform yields a lazy view of aEqs.
         */
        private ValuesPlanNode replaceConstantByValues(final Constant theConstant, final int theVar) {
            final List<QueryTerm> aEqs = getReplacements(theConstant);
            if (aEqs.size() > 0) {
                final Iterable<ValuesPlanNode.Bindings> aBindings = Lists.transform(aEqs,
                                                                     t -> PlanNodes.bindings(PlanNodes.binding(theVar, t.getValue().value())));

                return (ValuesPlanNode) PlanNodes.values()
                                .setBindings(Collections.singleton(theVar), aBindings)
                                .build();
            }

            return null;
        }

        private PathTerminal replaceInTerminal(final PathTerminal theTerminal, final boolean theReplaceConstantTerminal) {
            return theTerminal.accept(new PathTerminalVisitor<PathTerminal>() {
                @Override
                public PathTerminal visit(final VariablePathTerminal theTerminal) {
                    return theTerminal;
                }

                @Override
                public PathTerminal visit(final ConstantPathTerminal theTerminal) {
                    if (theReplaceConstantTerminal) {
                        final ValuesPlanNode aValues = replaceConstantByValues(theTerminal.getConstant(), theTerminal.getVariable());
                        if (aValues != null) {
                            return new PatternPathTerminal(theTerminal.getVariable(), aValues);
                        }
                    }
                    return theTerminal;
                }

                @Override
                public PathTerminal visit(final PatternPathTerminal theTerminal) {
                    // The nested pattern is walked with this same visitor, so it shares the mode
                    // and the fresh-variable counter.
                    final PlanNode aPattern = TransformingPlanNodeVisitor.transform(theTerminal.getPattern(), Visitor.this);
                    return new PatternPathTerminal(theTerminal.getVariable(), aPattern);
                }
            });
        }

        @Override
        protected PlanNode transform(final ScanNode theNode) {
            // Before reasoning scans are rewritten everywhere; after reasoning only while a
            // property path's pattern is visited through pathVisit.
            if (!(mSkipPropertyPaths || mTransformingPropertyPath)) {
                return theNode;
            }
            final QueryTerm aSubj = theNode.getSubject();
            final List<QueryTerm> aSubjReplacements = getReplacements(aSubj);

            final QueryTerm aObj = theNode.getObject();
            final List<QueryTerm> aObjReplacements = getReplacements(aObj);

            LOGGER.debug("Replacements:\n\t{}\n\t{}", aSubjReplacements, aObjReplacements);

            // Neither side has anything to expand, so the scan is kept as is.
            if (aSubjReplacements.isEmpty() && aObjReplacements.isEmpty()) {
                return theNode;
            }

            // Sizes of at most one with something non-empty arise only in JOIN mode, because a
            // UNION list is empty or holds two or more terms. Each constant is swapped for its
            // fresh variable and joined to a SameAsPlanNode linking the two.
            if (aSubjReplacements.size() <= 1 && aObjReplacements.size() <= 1) {
                ScanNode aScan = theNode;
                if (!aSubjReplacements.isEmpty()) {
                    aScan = (ScanNode) aScan.toBuilder().subject(aSubjReplacements.get(0)).build();
                }
                if (!aObjReplacements.isEmpty()) {
                    aScan = (ScanNode) aScan.toBuilder().object(aObjReplacements.get(0)).build();
                }

                PlanNode aResult = aScan;
                if (!aSubjReplacements.isEmpty()) {
                    // Subject link first, then object, so with both constant the result is
                    // join(join(scan, sameAs(s)), sameAs(o)).
                    aResult = sameAsNode(aResult, aSubj, aScan.getSubject());
                }
                if (!aObjReplacements.isEmpty()) {
                    aResult = sameAsNode(aResult, aObj, aScan.getObject());
                }

                return aResult;
            }

            // UNION mode: builds the cross product of subject and object equivalents; a side
            // without replacements keeps its original term.
            final List<ScanNode> aScans = Lists.newArrayList();
            if (aSubjReplacements.isEmpty()) {
                aScans.add(theNode);
            }
            else {
                for (final QueryTerm aSubjReplacement : aSubjReplacements) {
                    final ScanNode aScan = (ScanNode) theNode.toBuilder().subject(aSubjReplacement).build();
                    aScans.add(aScan);
                }
            }

            if (!aObjReplacements.isEmpty()) {
                // Each pass removes the first scan from the front and appends one copy per object
                // equivalent at the back, so after n passes only expanded scans remain; 2 subjects
                // and 3 objects give 6 scans.
                for (int i = 0, n = aScans.size(); i < n; i++) {
                    final ScanNode aScan = aScans.remove(0);
                    for (final QueryTerm aObjReplacement : aObjReplacements) {
                        final ScanNode aNewScan = (ScanNode) aScan.toBuilder().object(aObjReplacement).build();
                        aScans.add(aNewScan);
                    }
                }
            }

            PlanNode o = aScans.get(0);
            for (int i = 1, n = aScans.size(); i < n; i++) {
                final ScanNode aScan = aScans.get(i);

                // Each step wraps both operands in scopes and puts the newest scan on the left, so
                // scans s0..s2 give union(s2, union(s1, s0)) with scope wrappers.
                o = PlanNodes.union(PlanNodes.scopeOf(aScan), PlanNodes.scopeOf(o));
            }

            return o;
        }

        /**
         * Maps a node ID to its canonical equivalent through the index and turns it into a
         * constant; index failures surface as StardogException.
         */
        private Constant getCanonical(final long theNode) {
            try {
                final long aCanonical = mEqualityIndexConnection.getCanonical(theNode);

                return Expressions.constant(aCanonical, mDictionary);
            }
            catch (final IndexException theE) {
                throw new StardogException("Error accessing the owl:sameAs index", theE);
            }
        }

        /**
         * Only constants not listed as non-individuals are expanded. In UNION mode the list holds
         * every equivalent from the index, reusing the original term where the equivalent is its
         * own ID; a single entry means there are no other equivalents and gives NO_REPLACEMENTS.
         * In JOIN mode one fresh variable is returned without reading the index.
         */
        private List<QueryTerm> getReplacements(final QueryTerm theVar) {
            if (theVar.isConstant() && !mNonIndividuals.contains(theVar.getIndex())) {
                if (mType == SameAsType.UNION) {
                    try {
                        final long aID = theVar.getIndex();
                        // try-with-resources closes the index iterator even when reading it fails.
                        try (final CloseableLongIterator aEqs = mEqualityIndexConnection.getEquivalents(aID)) {
                            final List<QueryTerm> aReplacements = Lists.newArrayList();
                            while (aEqs.hasNext()) {
                                final long aEq = aEqs.next();
                                aReplacements.add(aEq == aID ? theVar : Expressions.constant(aEq, mDictionary));
                            }

                            LOGGER.debug("Replace: {} {} {} ", theVar, aID, aReplacements);

                            return aReplacements.size() == 1 ? NO_REPLACEMENTS : aReplacements;
                        }
                    }
                    catch (final IndexException e) {
                        throw new StardogException("Error accessing the owl:sameAs index", e);
                    }
                }

                return ImmutableList.of(nextVar());
            }

            return NO_REPLACEMENTS;
        }

        private PlanNode sameAsNode(final PlanNode theArg, final QueryTerm theVar, final QueryTerm theValue) {
            // A term that was not replaced needs no sameAs link.
            if (theVar == theValue) {
                return theArg;
            }

            switch (mType) {
                case JOIN:
                    // -1 marks that neither term of the link is known to be unjoined, as
                    // ReplaceSameAsScans uses that argument.
                    return PlanNodes.join(theArg, SameAsPlanNode.create(theVar, theValue, -1));
                default:
                    // should never happen
                    throw new AssertionError();
            }
        }

        protected ReuseDecisionFunction getReuseDecisionFunction() {
            return ReuseDecisionFunctions.NEVER_REUSE;
        }

        /**
         * Reports updated variables; the visitor can introduce fresh ones through nextVar.
         */
        protected boolean updatedVars() {
            return true;
        }
    }

    /**
     * Same optimizer with property paths skipped; created only by beforeReasoning.
     */
    private static class ReplaceConstantsWithSameAsSkipPropertyPaths extends ReplaceConstantsWithSameAs {
        public ReplaceConstantsWithSameAsSkipPropertyPaths(final Supplier<EqualityIndexConnection> theEqIdxConnSupplier,
                                                           final MappingDictionary theDictionary,
                                                           final LongSet theNonIndividuals) {
            super(theEqIdxConnSupplier, theDictionary, theNonIndividuals, true);
        }
    }

    /**
     * Instance for use before reasoning: rewrites scans and path nodes and leaves property paths
     * untouched.
     */
    public static ReplaceConstantsWithSameAs beforeReasoning(final Supplier<EqualityIndexConnection> theEqIdxConnSupplier,
                                                             final MappingDictionary theDictionary,
                                                             final LongSet theNonIndividuals) {
        return new ReplaceConstantsWithSameAsSkipPropertyPaths(theEqIdxConnSupplier, theDictionary, theNonIndividuals);
    }

    /**
     * Instance for use after reasoning: rewrites property paths and the scans met while their
     * pattern is visited through pathVisit.
     */
    public static ReplaceConstantsWithSameAs afterReasoning(final Supplier<EqualityIndexConnection> theEqIdxConnSupplier,
                                                            final MappingDictionary theDictionary,
                                                            final LongSet theNonIndividuals) {
        return new ReplaceConstantsWithSameAs(theEqIdxConnSupplier, theDictionary, theNonIndividuals, false);
    }
}
