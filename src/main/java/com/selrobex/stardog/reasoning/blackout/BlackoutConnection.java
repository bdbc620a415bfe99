/*
 * Connects an index connection to a Blackout reasoner, keeping the current reasoner state, its
 * paired Blackout instance and an explainer built from that instance in atomic references that
 * update() always replaces together. Changes only mark the connection dirty; state() and the
 * consistency check recompute the state through the reasoner before their next read.
 * applyRewriters inserts reasoning rewriters into the query optimization pipeline according to the
 * reasoning type: a Pellet scan rewriter for DL, or the Blackout rewriter and, with an equality
 * index, sameAs rewriters for other types. begin must precede performReasoning, commit and
 * rollback, and commit hands the current state back to the reasoner.
 */
package com.selrobex.stardog.reasoning.blackout;

import com.carrotsearch.hppc.LongSet;
import com.clarkparsia.blackout.Blackout;
import com.clarkparsia.blackout.BlackoutUtilities;
import com.clarkparsia.blackout.Clause;
import com.clarkparsia.pellet.api.io.OntologyWriterOptions;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.query.QueryFactory;
import com.clarkparsia.pellet.api.query.SPARQLSerializer;
import com.clarkparsia.pellet.api.query.SelectQuery;
import com.clarkparsia.pellet.api.term.axiom.Assertion;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.query.QueryAtom;
import com.clarkparsia.pellet.api.term.rule.Rule;
import com.clarkparsia.pellet.rdf.RDFAxiomWriter;
import com.clarkparsia.pellet.rdf.RDFAxiomWriters;
import com.clarkparsia.pellet.stark.StarkRDFOutputs;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Pair;
import com.selrobex.common.rdf.model.RuleVocab;
import com.selrobex.common.util.PrefixMapping;
import com.selrobex.stardog.Contexts;
import com.selrobex.stardog.StardogException;
import com.selrobex.stardog.index.IndexConnection;
import com.selrobex.stardog.index.IndexException;
import com.selrobex.stardog.index.IndexReader;
import com.selrobex.stardog.index.IndexUtils;
import com.selrobex.stardog.index.dictionary.MappingDictionary;
import com.selrobex.stardog.metadata.Metadata;
import com.selrobex.stardog.plan.PlanNode;
import com.selrobex.stardog.plan.PlanUtil;
import com.selrobex.stardog.plan.ScanNode;
import com.selrobex.stardog.plan.cache.ReuseDecisionFunctions;
import com.selrobex.stardog.plan.eval.service.ServiceTranslator;
import com.selrobex.stardog.plan.optimizer.ChoosePathDirection;
import com.selrobex.stardog.plan.optimizer.OptimizationContext;
import com.selrobex.stardog.plan.optimizer.OptimizationPipeline;
import com.selrobex.stardog.plan.optimizer.PlanNodeOptimizer;
import com.selrobex.stardog.plan.optimizer.VisitingPlanNodeOptimizer;
import com.selrobex.stardog.reasoning.Proof;
import com.selrobex.stardog.reasoning.ProofType;
import com.selrobex.stardog.reasoning.Proofs;
import com.selrobex.stardog.reasoning.ReasonerConnection;
import com.selrobex.stardog.reasoning.ReasonerExplainer;
import com.selrobex.stardog.reasoning.ReasonerExplainerOptions;
import com.selrobex.stardog.reasoning.ReasoningException;
import com.selrobex.stardog.reasoning.ReasoningOptions;
import com.selrobex.stardog.reasoning.ReasoningUtils;
import com.selrobex.stardog.reasoning.StardogExplainer;
import com.selrobex.stardog.reasoning.api.ReasoningType;
import com.selrobex.stardog.reasoning.equality.CanonicalizeInserter;
import com.selrobex.stardog.reasoning.equality.EqualityIndexConnection;
import com.selrobex.stardog.reasoning.equality.ReplaceConstantsWithSameAs;
import com.selrobex.stardog.reasoning.equality.ReplaceSameAsScans;
import com.selrobex.stardog.reasoning.pellet.PelletPlanNode;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Atomics;
import com.stardog.stark.BNode;
import com.stardog.stark.IRI;
import com.stardog.stark.Namespace;
import com.stardog.stark.Statement;
import com.stardog.stark.Values;
import com.stardog.stark.vocabs.RDF;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reasoner connection backed by a Blackout reasoner state, recomputing that state when it has been marked dirty.
 */
public final class BlackoutConnection implements ReasonerConnection {
    private static final Logger LOGGER = LoggerFactory.getLogger(BlackoutConnection.class);

    /**
     * Computes states, supplies the options and equality index, checks consistency and builds
     * proofs; it is told of this connection's closing.
     */
    private final BlackoutReasoner mReasoner;
    /**
     * The index connection every state is computed from; this connection closes it in close().
     */
    private final IndexConnection mConn;

    /**
     * the current state, returned by the computeState method of the BlackoutReasoner instance
     */
    private final AtomicReference<BlackoutReasonerState> mState;

    /**
     * The Blackout instance paired with the current state
     */
    private final AtomicReference<Blackout> mBlackout;

    /**
     * True between a successful begin() and the end of commit() or rollback(); assertInTx and
     * assertNotInTx check it.
     */
    private final AtomicBoolean mIsInTx = new AtomicBoolean(false);

    /**
     * Cleared by markDirty; rollback uses it to decide whether the state must be recomputed, and
     * both commit and rollback reset it to true.
     */
    private final AtomicBoolean mReadOnlyTx = new AtomicBoolean(true);

    /**
     * Set when the reasoner state is out of date and must be recomputed before its next use
     */
    private final AtomicBoolean mDirty = new AtomicBoolean(false);

    /**
     * Lets close() return early after its first call, so the reasoner and index connection are
     * closed once.
     */
    private final AtomicBoolean mIsClosed = new AtomicBoolean(false);

    /**
     * Replaced on every update so that it wraps the Blackout instance of the current state.
     */
    private final AtomicReference<ReasonerExplainer> mExplainer = Atomics.newReference();

    /**
     * The namespaces used as prefixes when serializing rules.
     */
    private final Iterable<Namespace> mNamespaces;

    /**
     * Creates a new connection with the provided reasoner, connection and initial state
     */
    BlackoutConnection(final BlackoutReasoner theReasoner,
                       final IndexConnection theConn,
                       Pair<BlackoutReasonerState, Blackout> thePair,
                       final Iterable<Namespace> theNamespaces) {
        this.mReasoner = theReasoner;
        this.mConn = theConn;
        // Both references start empty and are filled by the update call at the end of the
        // constructor.
        this.mState = new AtomicReference<>(null);
        this.mBlackout = new AtomicReference<>(null);

        mNamespaces = theNamespaces;
        // Sets the initial state, Blackout instance and explainer from the given pair.
        update(thePair);
    }

    @Override
    public ReasonerExplainer getExplainer() {
        return mExplainer.get();
    }

    @Override
    public EqualityIndexConnection openEqualityIndexConnection() {
        return mReasoner.openEqualityIndexConnection();
    }

    @Override
    public Iterable<Statement> getSchema() {
        // Collects the non-rule axioms as RDF statements, then adds two statements for each rule.
        List<Statement> aStatements = Lists.newArrayList();

        final RDFAxiomWriter writer =
                RDFAxiomWriters.create(Options.of(OntologyWriterOptions.DECLARATION_HANDLING,
                        OntologyWriterOptions.DeclarationHandling.WRITE_ASSERTED));

        final KnowledgeBase aKB = getKB();

        // Rules are excluded here because they are written below as serialized SPARQL text rather
        // than as RDF axioms.
        writer.write(Iterables.filter(aKB.getAxioms(), ax -> !(ax instanceof Rule)), StarkRDFOutputs.forCollection(aStatements));

        Iterable<Rule> aRules = Iterables.filter(aKB.getAxioms(), Rule.class);
        // Prefixes come only from the connection's namespaces, with auto-generation off, so rule
        // text uses exactly those prefixes.
        PrefixMapping aPrefixMapping = new PrefixMapping(false);
        for (Namespace aNamespace : mNamespaces) {
            aPrefixMapping.setMapping(aNamespace.prefix(), aNamespace.iri());
        }
        Options aOptions = Options.create()
                .set(OntologyWriterOptions.PREFIX_MAPPING, aPrefixMapping)
                .set(OntologyWriterOptions.AUTO_GENERATE_PREFIXES, false);
        SPARQLSerializer aSerializer = new SPARQLSerializer(aOptions);
        for (Rule aRule : aRules) {
            // Each rule gets a fresh blank node typed as a SPARQL rule, with its serialized text
            // as the content literal; two rules yield four statements.
            BNode aBNode = Values.bnode();
            aStatements.add(Values.statement(aBNode, RDF.TYPE, RuleVocab.SPARQLRule));
            aStatements.add(Values.statement(aBNode, RuleVocab.content, Values.literal(aSerializer.serialize(aRule))));
        }

        return aStatements;
    }

    /**
     * Returns the underlying KB from the state.
     *
     * @return the KB representing the reasoned data
     */
    public KnowledgeBase getKB() {
        // Goes through getReasonerState, so a dirty connection recomputes its state first.
        return getReasonerState().getKb();
    }

    Blackout getBlackout() {
        return mBlackout.get();
    }

    /**
     * Gets the current reasoner state from this connection. A {@link ReasoningException} raised while computing
     * the state is wrapped in a {@link RuntimeException}.
     *
     * @return the current reasoner state
     */
    BlackoutReasonerState getReasonerState() {
        try {
            return state();
        } catch (ReasoningException e) {
            // Wrapping lets callers such as getKB avoid declaring the checked exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * Marks this connection as changed such that the reasoner state will be recomputed on its next use,
     * and the current transaction as not read-only
     */
    void markDirty() {
        // No work happens here; recomputation is deferred to the next state() or consistency
        // check.
        mDirty.set(true);
        mReadOnlyTx.set(false);
    }

    @Override
    public void close() {
        // The check and the set are separate steps, so only sequential repeat calls are made
        // harmless by this test.
        if (mIsClosed.get()) {
            return;
        }
        mIsClosed.set(true);
        // The reasoner is told of the close before the index connection is closed.
        mReasoner.close(this);

        IndexUtils.closeQuietly(mConn);
    }

    /**
     * Returns the current state of reasoning for this connection. If the connection has been marked dirty,
     * the state is recomputed first.
     *
     * @return the current reasoner state.
     * @throws ReasoningException if the state cannot be computed
     */
    private BlackoutReasonerState state() throws ReasoningException {
        if (mDirty.get()) {
            // Passes false as the second argument, whereas getConsistency passes true; the dirty
            // flag is cleared only after a successful update, so a failing computeState leaves it
            // set and the next call retries.
            update(mReasoner.computeState(mConn, false));

            mDirty.set(false);
        }

        return mState.get();
    }

    private boolean isPelletMode() {
        // Pellet mode means the reasoning type option is DL.
        return mReasoner.getOptions().get(ReasoningOptions.REASONING_TYPE) == ReasoningType.DL;
    }

    @Override
    public void applyRewriters(final OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
        try {
            // Computing the state first means a failure skips adding any rewriter, and is only
            // logged in the catch below.
            final BlackoutReasonerState aState = state();

            Class firstRewriterDependentOnReasoning = ServiceTranslator.class;

            // reasoning rewriters are placed relative to the service translator in the pre-optimization stage
            final OptimizationPipeline.PipelineStageBuilder aStageBuilder = theOptimizationPipeline.builderForStage(OptimizationPipeline.Stage.PreOptimization);

            // DL gets the Pellet rewriter, NONE gets nothing, and every other type gets the
            // Blackout rewriters.
            final ReasoningType aReasoningType = (ReasoningType) mReasoner.getOptions().get(ReasoningOptions.REASONING_TYPE);

            if (aReasoningType == ReasoningType.DL) {
                final PlanNodeOptimizer aPelletRewriter = new VisitingPlanNodeOptimizer() {
                    public String name() {
                        return "pellet";
                    }

                    @Override
                    protected RewriteVisitor createOptimizingVisitor(final OptimizationContext theContext) {
                        // Built-in keywords are registered with the reader before any scans are
                        // rewritten.
                        BlackoutReasonerUtils.addBuiltinKeywords(theContext.getReader());
                        return new RewriteVisitor() {
                            @Override
                            protected PlanNode rewriteScans(final Collection<ScanNode> theScans) throws Exception {
                                // Pellet plan nodes are never reused
                                mReuseFunction = ReuseDecisionFunctions.NEVER_REUSE;

                                // The first scan's scope and context decide the active graphs used
                                // for all scans in the group.
                                ScanNode aScan = Iterables.getFirst(theScans, null);

                                // the active graph is taken from the first scan
                                long[] aGraphs = PlanUtil.getActiveGraph(aScan.getScope(),
                                        aScan.getContext(),
                                        theContext.getCachedActiveGraph(),
                                        theContext.getReader().getMappings());

                                // Reads the state reference at rewrite time to build the ABox for
                                // those graphs; the resulting node is never reused.
                                return PelletPlanNode.create(theScans, BlackoutConnection.this.mState.get().getABox(theContext.getReader(), aGraphs));
                            }
                        };
                    }
                };

                aStageBuilder.addBefore(firstRewriterDependentOnReasoning, aPelletRewriter);
            }
            else if (aReasoningType != ReasoningType.NONE) {

                // The virtual graph option is passed both to the Blackout rewriter and to the
                // canonicalize inserter.
                final boolean aVirtualGraphReasoning = mReasoner.getOptions().is(ReasoningOptions.VIRTUAL_GRAPH);

                // The Blackout rewriter is built from the current Blackout instance and the
                // state's empty-predicate checker, KB, non-individuals and ID.
                aStageBuilder.addBefore(firstRewriterDependentOnReasoning, new BlackoutRewriter(mBlackout.get(),
                        aState.getEmptyPredicateChecker(), aState.getKb(),
                        aState.getNonIndividuals(), aVirtualGraphReasoning, aState.getID()));

                // RewriteOptimizer runs after the service translator, so after the reasoning
                // rewrite.
                aStageBuilder.addAfter(firstRewriterDependentOnReasoning, new RewriteOptimizer());

                // if we have equality reasoning, the equality rewriters are ordered around the reasoning rewriter
                if (mReasoner.hasEqualityIndex()) {
                    // sameAs scans are replaced before the reasoning rewriter runs
                    aStageBuilder.addBefore(BlackoutRewriter.class, new ReplaceSameAsScans());


                    // The mapping dictionary needs an open transaction, so one is begun only when
                    // none is active.
                    boolean aInTx = mConn.isInTransaction();

                    try {
                        if (!aInTx) {
                            mConn.begin();
                        }

                        final MappingDictionary aDict = mConn.getReader().getMappings();
                        // The two sameAs constant rewriters bracket BlackoutRewriter, and each
                        // opens equality index connections through this connection when it needs
                        // one.
                        aStageBuilder.addBefore(BlackoutRewriter.class, ReplaceConstantsWithSameAs.beforeReasoning(this::openEqualityIndexConnection, aDict, getNonIndividuals()));
                        aStageBuilder.addAfter(BlackoutRewriter.class, ReplaceConstantsWithSameAs.afterReasoning(this::openEqualityIndexConnection, aDict, getNonIndividuals()));

                        // choose the path direction again after the reasoning rewriter
                        aStageBuilder.remove(ChoosePathDirection.class);
                        // Removing and re-adding moves ChoosePathDirection so it sees the plan
                        // produced by the reasoning rewrite.
                        aStageBuilder.addAfter(BlackoutRewriter.class, new ChoosePathDirection());

                        final OptimizationPipeline.PipelineStageBuilder aPostOptimizationStageBuilder = theOptimizationPipeline.builderForStage(OptimizationPipeline.Stage.PostOptimization);
                        // The canonicalize inserter becomes the first step of the
                        // post-optimization stage.
                        aPostOptimizationStageBuilder.addFirst(new CanonicalizeInserter(aVirtualGraphReasoning));
                    }
                    catch (IndexException theE) {
                        // Index failures while reading the dictionary are converted to a
                        // StardogException.
                        throw new StardogException(theE);
                    }
                    finally {
                        if (!aInTx) {
                            // Only a transaction begun by this method is passed to
                            // rollbackAndRethrow; one that was already open is left alone.
                            IndexUtils.rollbackAndRethrow(mConn);
                        }
                    }
                }
            }
        }
        catch (ReasoningException e) {
            // The query then runs without reasoning rewriters, and the exception itself is not
            // logged.
            LOGGER.error("There was an exception computing the reasoner state, reasoning will not be performed for this query");
        }
    }

    @Override
    public Set<String> getRewriterNames() {
        // For any type but NONE the set holds "reasoning.rewrite", plus "reasoning.sameas" with an
        // equality index and "reasoning.virtual" with virtual graph reasoning; DL with an equality
        // index gives two names.
        Set<String> aRewriters = Sets.newHashSet();

        Metadata aOptions = mReasoner.getOptions();

        ReasoningType aReasoningType = (ReasoningType) aOptions.get(ReasoningOptions.REASONING_TYPE);

        if (aReasoningType != ReasoningType.NONE) {
            aRewriters.add("reasoning.rewrite");

            if (mReasoner.hasEqualityIndex()) {
                aRewriters.add("reasoning.sameas");
            }

            if (aOptions.is(ReasoningOptions.VIRTUAL_GRAPH)) {
                aRewriters.add("reasoning.virtual");
            }
        }

        return aRewriters;
    }

    @Override
    public boolean isConsistent(Collection<IRI> theActiveGraphs) {
        return getConsistency(theActiveGraphs).asBoolean();
    }

    private ConsistencyResult getConsistency(Collection<IRI> theActiveGraphs) {
        // the cached consistency value is only used when all graphs are active
        final boolean aDefaultConsistency = theActiveGraphs.contains(Contexts.ALL);
        // Recomputation is needed when dirty, or when all graphs are active and the cached
        // consistency is unknown; with only named graphs active, a clean state is not recomputed.
        final boolean aConsistency = aDefaultConsistency && !mState.get().getConsistency().isKnown();

        if (mDirty.get() || aConsistency) {
            try {
                // On failure the earlier state is kept and consistency is still checked against
                // it.
                update(mReasoner.computeState(mConn, true));
            }
            catch (ReasoningException e) {
                LOGGER.error("Error while updating state", e);
            }
        }

        // Stays unknown if any check below throws, since errors are only logged.
        ConsistencyResult aConsistent = Consistency.unknown();
        try {
            if (aDefaultConsistency) {
                // With all graphs active, the state's cached consistency is returned.
                aConsistent = mState.get().getConsistency();
            }
            else if (isPelletMode()) {
                // check consistency with Pellet over the ABox of the active graphs
                try (IndexReader aReader = mConn.getReader()) {
                    // The reader is closed by try-with-resources after Pellet checks the ABox of
                    // the active graphs.
                    final KnowledgeBase aABox = mState.get()
                            .getABox(aReader, IndexUtils.toIDs(theActiveGraphs, aReader.getMappings()));
                    aConsistent = Consistency.forPellet(aABox);
                }
            }
            else {
                // Other reasoning types run the consistency queries from the clausification result
                // over the active graphs.
                aConsistent = mReasoner.checkConsistency(mConn, mState.get().getClausificationResult().getConsistencyQueries(), theActiveGraphs, getBlackout());
            }
        }
        catch (Exception e) {
            LOGGER.error("Error while checking consistency", e);
        }

        return aConsistent;
    }

    @Override
    public void performReasoning() throws ReasoningException {
        // Throws if no transaction is open; otherwise only marks the state for recomputation.
        assertInTx();

        markDirty();
    }

    public LongSet getNonIndividuals() throws ReasoningException {
        // Recomputes first when dirty, and propagates a failure as ReasoningException.
        return state().getNonIndividuals();
    }

    @Override
    public void prepare() throws ReasoningException {
        // Forces any pending recomputation now instead of on first use.
        state();
    }

    @Override
    public void begin() throws ReasoningException {
        // A second begin without commit or rollback is rejected.
        assertNotInTx();

        try {
            mConn.begin();
        }
        catch (IndexException theE) {
            // Index failures are rethrown as ReasoningException and the flag stays false.
            throw new ReasoningException(theE);
        }

        // Set only after the index transaction began successfully.
        mIsInTx.set(true);
    }

    @Override
    public void commit() throws ReasoningException {
        assertInTx();

        try {
            // The finally block ends the transaction flags even if setState throws.
            mReasoner.setState(mState.get(), mConn);
        }
        finally {
            mIsInTx.set(false);
            mReadOnlyTx.set(true);
        }
    }

    @Override
    public void rollback() throws ReasoningException {
        assertInTx();

        try {
            // A read-only transaction changed nothing, so the state need not be recomputed.
            if (!mReadOnlyTx.get()) {
                // if reasoning related transactions were performed, ensure that the state will be recomputed.
                markDirty();
            }
        }
        finally {
            mIsInTx.set(false);
            mReadOnlyTx.set(true);
        }
    }

    /**
     * Synchronized so that two updates cannot interleave their three writes.
     */
    private synchronized void update(final Pair<BlackoutReasonerState, Blackout> thePair) {
        mState.set(thePair.first);
        mBlackout.set(thePair.second);
        // The explainer is built from the Blackout instance just set.
        mExplainer.set(new ReasonerExplainerImpl(new BlackoutExplanation(getBlackout())));
    }

    private void assertNotInTx() {
        Preconditions.checkState(!mIsInTx.get(), "Must NOT be in a transaction to complete this operation");
    }

    private void assertInTx() {
        Preconditions.checkState(mIsInTx.get(), "Must be in a transaction to complete this operation");
    }

    /**
     * Uses the outer connection's reasoner, index connection and state to answer explanation
     * requests.
     */
    private class BlackoutExplanation implements StardogAxiomExplainer {
        /**
         * Captured at creation, so this explainer keeps using the Blackout instance of the update
         * that built it.
         */
        private final Blackout mBlackout;

        BlackoutExplanation(Blackout theBlackout) {
            mBlackout = theBlackout;
        }

        @Override
        public Iterable<Proof> explain(final com.stardog.stark.Axiom theExpr,
                                       final Axiom axiom,
                                       final Options theOptions) {
            try {
                // Inconsistency is recognized by identity with the shared constant.
                boolean isInconsistency = theExpr == StardogExplainer.INCONSISTENCY;

                boolean isABox = axiom instanceof Assertion;

                boolean isPelletMode = isPelletMode();

                // Pellet explains whenever the mode is DL, or when the axiom is neither an
                // assertion nor an inconsistency request.
                if (!(isABox || isInconsistency) || isPelletMode) {
                    KnowledgeBase aKB = getKB();
                    if (isPelletMode) {
                        // In Pellet mode the KB is replaced by the ABox of the graphs in the
                        // ACTIVE_GRAPHS option, and the reader is closed in finally.
                        IndexReader aReader = mConn.getReader();
                        try {
                            aKB = mState.get().getABox(aReader, IndexUtils.toIDs((Collection<IRI>) theOptions.get(ReasonerExplainerOptions.ACTIVE_GRAPHS), aReader.getMappings()));
                        }
                        finally {
                            IndexUtils.closeQuietly(aReader);
                        }
                    }

                    Set<Axiom> aPelletExp = aKB.explain(axiom);

                    // An empty explanation gives no proofs; otherwise a single INFERRED proof
                    // holds all explaining axioms.
                    return aPelletExp.isEmpty() ?
                            ImmutableList.of() :
                            ImmutableList.of(Proofs.forExpressions(theExpr, ProofType.INFERRED, ReasoningUtils.convertToExpressions(aPelletExp)));
                }

                if (isInconsistency) {
                    // Inconsistencies outside Pellet mode are explained by the reasoner with this
                    // explainer's Blackout instance.
                    return mReasoner.explainInconsistency(mConn, theOptions, mBlackout);
                }

                // create a SelectAll query for the query atom
                SelectQuery selectQuery = (SelectQuery) QueryFactory.selectAll().where((QueryAtom) axiom).build();

                // The query is clausified with an empty list as the second argument.
                Clause queryClause = BlackoutUtilities.clausify(selectQuery, ImmutableList.of());

                // The reasoner builds proofs for the query clause with this explainer's Blackout
                // instance.
                List<Proof> aProofs = mReasoner.explainInference(queryClause, mConn, theOptions, mBlackout);
                return aProofs;
            }
            catch (Exception e) {
                // failures while explaining are logged and yield no proofs
                BlackoutConnection.LOGGER.warn("Error computing proofs for explanation", e);
                // Failures while explaining are logged as warnings and return no proofs.
                return ImmutableList.of();
            }
        }
    }
}
