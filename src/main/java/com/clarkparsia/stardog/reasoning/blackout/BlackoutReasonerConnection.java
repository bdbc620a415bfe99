package com.clarkparsia.stardog.reasoning.blackout;

import com.clarkparsia.blackout.Blackout;
import com.clarkparsia.blackout.BlackoutFactory;
import com.clarkparsia.blackout.Clause;
import com.clarkparsia.blackout.Clausifier;
import com.clarkparsia.blackout.IllegalRewritingException;
import com.clarkparsia.blackout.InferredClause;
import com.clarkparsia.blackout.ObjectClause;
import com.clarkparsia.blackout.QueryBuilder;
import com.clarkparsia.blackout.RewriterOptions;
import com.clarkparsia.blackout.RewritingResult;
import com.clarkparsia.blackout.Substitution;
import com.clarkparsia.blackout.Term;
import com.clarkparsia.blackout.TermFactory;
import com.clarkparsia.blackout.TermType;
import com.clarkparsia.common.base.Options;
import com.clarkparsia.common.base.Pair;
import com.clarkparsia.openrdf.Graphs;
import com.clarkparsia.openrdf.util.Expression;
import com.clarkparsia.openrdf.util.ExpressionFactory;
import com.clarkparsia.openrdf.util.OWL2;
import com.clarkparsia.openrdf.util.Values;
import com.clarkparsia.owl.kb.TBox;
import com.clarkparsia.owl.kb.TBoxFactory;
import com.clarkparsia.owl.kb.syntax.ExpressionParser;
import com.clarkparsia.owl.model.core.axioms.Axiom;
import com.clarkparsia.owl.model.core.axioms.DataPropertyDomain;
import com.clarkparsia.owl.model.core.axioms.DataPropertyRange;
import com.clarkparsia.owl.model.core.axioms.Declaration;
import com.clarkparsia.owl.model.core.axioms.DisjointClasses;
import com.clarkparsia.owl.model.core.axioms.EquivalentClasses;
import com.clarkparsia.owl.model.core.axioms.InverseObjectProperties;
import com.clarkparsia.owl.model.core.axioms.ObjectPropertyDomain;
import com.clarkparsia.owl.model.core.axioms.ObjectPropertyRange;
import com.clarkparsia.owl.model.core.axioms.SubClassOf;
import com.clarkparsia.owl.model.core.axioms.SubDataPropertyOf;
import com.clarkparsia.owl.model.core.axioms.SubObjectPropertyOf;
import com.clarkparsia.owl.model.core.axioms.SymmetricObjectProperty;
import com.clarkparsia.owl.model.core.axioms.TransitiveObjectProperty;
import com.clarkparsia.owl.model.core.terms.ClassExpression;
import com.clarkparsia.owl.model.core.terms.Entity;
import com.clarkparsia.owl.model.core.terms.NamedClass;
import com.clarkparsia.owl.model.core.terms.ObjectAllValuesFrom;
import com.clarkparsia.owl.model.core.terms.ObjectHasValue;
import com.clarkparsia.owl.model.core.terms.ObjectIntersectionOf;
import com.clarkparsia.owl.model.core.terms.ObjectSomeValuesFrom;
import com.clarkparsia.owl.model.core.terms.ObjectUnionOf;
import com.clarkparsia.reasoner.factory.OWLOntologyFactory;
import com.clarkparsia.stardog.Contexts;
import com.clarkparsia.stardog.DatabaseOptions;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.index.IndexConnection;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.Variable;
import com.clarkparsia.stardog.metadata.Metadata;
import com.clarkparsia.stardog.plan.FilterPlanNode;
import com.clarkparsia.stardog.plan.PlanNode;
import com.clarkparsia.stardog.plan.PlanNodes;
import com.clarkparsia.stardog.plan.PlanVarInfo;
import com.clarkparsia.stardog.plan.PropertyFunctionPlanNode;
import com.clarkparsia.stardog.plan.ScanNode;
import com.clarkparsia.stardog.plan.ScopeNode;
import com.clarkparsia.stardog.plan.TransformingPlanNodeVisitor;
import com.clarkparsia.stardog.plan.filter.BaseValueProviderVisitor;
import com.clarkparsia.stardog.plan.filter.ValueProviders;
import com.clarkparsia.stardog.plan.filter.expr.Exists;
import com.clarkparsia.stardog.plan.optimizer.AbstractPlanNodeOptimizer;
import com.clarkparsia.stardog.plan.optimizer.PlanNodeOptimizer;
import com.clarkparsia.stardog.query.DefaultQueryFactory;
import com.clarkparsia.stardog.query.QueryFactory;
import com.clarkparsia.stardog.reasoning.ReasonerConnection;
import com.clarkparsia.stardog.reasoning.ReasoningException;
import com.clarkparsia.stardog.reasoning.ReasoningLimit;
import com.clarkparsia.stardog.reasoning.ReasoningType;
import com.clarkparsia.stardog.reasoning.StardogExplainer;
import com.clarkparsia.stardog.reasoning.qsq.QSQPlanNode;
import com.clarkparsia.stardog.reasoning.qsq.RuleDependencyGraph;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.primitives.Longs;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.OWL;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.RDFS;
import org.openrdf.query.BindingSet;
import org.openrdf.query.TupleQueryResult;

/**
 * <p>A connection of a {@link BlackoutReasoner}. It takes the schema axioms from the schema graphs of
 * the database, keeps those of the profile of its reasoning level and clausifies them. Queries are
 * answered by rewriting: each type or property pattern becomes the union of the patterns that
 * entail it, patterns over the schema, over variable classes or properties, and over owl:Thing
 * become reasoning nodes, and patterns whose rewriting stays recursive are evaluated by QSQ.</p>
 */
public final class BlackoutReasonerConnection implements ReasonerConnection {

	/**
	 * The predicates of the schema patterns answered from the schema.
	 */
	private static final Set<URI> TBOX_PREDICATES = ImmutableSet.of(RDFS.SUBCLASSOF, OWL.EQUIVALENTCLASS, OWL.DISJOINTWITH,
	                                                                 TBoxOp.DIRECT_SUBCLASSOF, TBoxOp.STRICT_SUBCLASSOF,
	                                                                 RDFS.SUBPROPERTYOF, OWL.EQUIVALENTPROPERTY, OWL2.PROPERTY_DISJOINT_WITH,
	                                                                 TBoxOp.DIRECT_SUBPROPERTYOF, TBoxOp.STRICT_SUBPROPERTYOF,
	                                                                 OWL.INVERSEOF, RDFS.DOMAIN, RDFS.RANGE);

	private final BlackoutReasoner mReasoner;

	private final IndexConnection mConnection;

	/**
	 * The ids of the vocabulary and schema terms in the dictionary of the connection; computed on
	 * first use.
	 */
	private Set<Long> mVocabulary;

	BlackoutReasonerConnection(final BlackoutReasoner theReasoner, final IndexConnection theConnection) {
		mReasoner = theReasoner;
		mConnection = theConnection;
	}

	@Override
	public ReasoningType getReasoningType() {
		return mReasoner.getReasoningType();
	}

	/**
	 * The schema of the reasoner, read from the database when the reasoner keeps none.
	 */
	Schema getSchema() throws ReasoningException {
		Schema aSchema = mReasoner.getSchema();
		if (aSchema == null) {
			aSchema = Schema.read(mConnection.getReader(), mReasoner.getMetadata(), getReasoningType());
			mReasoner.setSchema(aSchema);
		}
		return aSchema;
	}

	private Schema schema() {
		try {
			return getSchema();
		}
		catch (ReasoningException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * The schema as a knowledge base for hierarchy and property queries.
	 */
	com.clarkparsia.reasoner.core.kb.KnowledgeBase getHierarchy() {
		return schema().mHierarchy;
	}

	/**
	 * The schema as a knowledge base with class and property taxonomies.
	 */
	com.clarkparsia.owl.kb.model.KnowledgeBase getReasoningData() {
		return schema().mReasoningData;
	}

	/**
	 * The rewriter over the clauses of the schema.
	 */
	Blackout getBlackout() {
		return schema().mBlackout;
	}

	/**
	 * Each named class with its told superclasses.
	 */
	Map<com.clarkparsia.owl.kb.syntax.expr.ClassExpression, Set<com.clarkparsia.owl.kb.syntax.expr.ClassExpression>> getClassAxioms() {
		return schema().mClassAxioms;
	}

	/**
	 * The oracle of the predicates without data.
	 */
	StardogStatisticsOracle getStatisticsOracle() {
		return new StardogStatisticsOracle(mConnection.getReader());
	}

	/**
	 * The ids of the terms of the RDF, RDFS, OWL and XML Schema vocabularies and of the entities of
	 * the schema: none of them is an individual.
	 */
	synchronized Set<Long> getVocabulary() {
		if (mVocabulary == null) {
			final Set<Long> aIds = Sets.newHashSet();
			for (URI aTerm : Iterables.concat(ReasoningUtils.VOCAB_TERMS, schema().mEntities)) {
				final long aId = mConnection.getReader().getMappings().getID(aTerm);
				// -3 marks a term without an id
				if (aId != -3L) {
					aIds.add(aId);
				}
			}
			mVocabulary = aIds;
		}
		return mVocabulary;
	}

	/**
	 * Checks the union of the given graphs for a contradiction: an instance of owl:Nothing,
	 * directly or through the schema.
	 */
	@Override
	public boolean isConsistent(final Collection<URI> theGraphs) {
		try {
			final Term x = TermFactory.variable(0);
			final Clause aQuery = QueryBuilder.newQuery().headArgs(x).body(TermFactory.classAtom(OWL2.NOTHING, x)).build();
			final QueryFactory aFactory = queryFactory();

			boolean aConsistent = true;
			RewritingResult aResult = null;
			if (!schema().isRecursive(aQuery.getBody()[0])) {
				try {
					aResult = getBlackout().rewrite(aQuery);
				}
				catch (IllegalRewritingException e) {
					// evaluated over the rules instead
				}
			}
			if (aResult == null || !aResult.isUCQ()) {
				// no finite rewriting: the query is answered with the reasoning of this connection, by QSQ
				aConsistent = !BlackoutReasoningUtils.executeQueryClauseBoolean(aQuery, reasoningQueryFactory(), theGraphs);
			}
			else {
				for (Clause aRewriting : aResult.getUCQ()) {
					if (aRewriting.getBody().length > 0
					    && BlackoutReasoningUtils.executeQueryClauseBoolean(aRewriting, aFactory, theGraphs)) {
						aConsistent = false;
						break;
					}
				}
			}
			mReasoner.setConsistent(aConsistent);
			return aConsistent;
		}
		catch (Exception e) {
			throw new IllegalStateException("Could not check the consistency: " + e.getMessage(), e);
		}
	}

	@Override
	public void begin() throws ReasoningException {
	}

	/**
	 * The data has changed: the schema is read again, and with automatic consistency checking on,
	 * a contradiction in the active graphs fails the reasoning.
	 */
	@Override
	public void performReasoning() throws ReasoningException {
		mReasoner.markDirty();
		synchronized (this) {
			mVocabulary = null;
		}
		getSchema();

		final Metadata aMetadata = mReasoner.getMetadata();
		if (aMetadata.is(DatabaseOptions.CONSISTENCY_AUTOMATIC) && !isConsistent(Collections.singleton(Contexts.ALL))) {
			throw new ReasoningException("The database is inconsistent");
		}
	}

	@Override
	public void prepare() throws ReasoningException {
	}

	@Override
	public void commit() throws ReasoningException {
	}

	@Override
	public void rollback() throws ReasoningException {
	}

	@Override
	public void close() {
	}

	/**
	 * Query rewriting, then the merging of the reasoning nodes with common inputs.
	 */
	@Override
	public Iterable<Pair<String, PlanNodeOptimizer>> getRewriterPipeline() {
		return ImmutableList.<Pair<String, PlanNodeOptimizer>>of(Pair.<String, PlanNodeOptimizer>create("BlackoutRewriter", new QueryRewriter()),
		                                                        Pair.<String, PlanNodeOptimizer>create("BlackoutRewriteOptimizer", new RewriteOptimizer()));
	}

	/**
	 * Explains an entailed statement by the schema axioms of the rewriting that the data satisfies, and
	 * a stored statement by itself.
	 */
	@Override
	public StardogExplainer getExplainer() {
		return new StardogExplainer() {
			@Override
			public Set<Expression> explain(final Statement theStmt) throws StardogException {
				final Set<Axiom> aAxioms = Sets.newLinkedHashSet();
				final Set<Statement> aStored = Sets.newLinkedHashSet();
				try {
					final Clause aQuery = queryClause(theStmt);
					if (aQuery == null) {
						return Collections.emptySet();
					}
					// a stored statement is its own explanation
					if (BlackoutReasoningUtils.executeQueryClauseBoolean(aQuery, queryFactory(), Collections.singleton(Contexts.ALL))) {
						return Collections.singleton(ExpressionFactory.fromGraph(Graphs.newGraph(theStmt)));
					}
					BlackoutReasonerConnection.this.explain(aQuery.getBody()[0], aAxioms, aStored, Sets.newHashSet(aQuery.getBody()[0]));
				}
				catch (StardogException e) {
					throw e;
				}
				catch (Exception e) {
					throw new StardogException(e);
				}
				final Set<Expression> aExplanation = ReasoningUtils.convertToExpressions(aAxioms);
				for (Statement aStmt : aStored) {
					aExplanation.add(ExpressionFactory.fromGraph(Graphs.newGraph(aStmt)));
				}
				return aExplanation;
			}

			@Override
			public Set<Expression> explain(final Expression theExpr) throws StardogException {
				final Set<Expression> aExplanation = Sets.newLinkedHashSet();
				for (Statement aStmt : theExpr.graph()) {
					aExplanation.addAll(explain(aStmt));
				}
				return aExplanation;
			}
		};
	}

	/**
	 * The query clause asking for the statement: a type statement is a class atom, any other a
	 * property atom; null for a statement the rewriter cannot ask.
	 */
	private static Clause queryClause(final Statement theStmt) {
		final Term aSubject = TermFactory.constant(theStmt.getSubject());
		if (theStmt.getPredicate().equals(RDF.TYPE)) {
			return theStmt.getObject() instanceof URI
			       ? QueryBuilder.newQuery().body(TermFactory.classAtom(theStmt.getObject(), aSubject)).build()
			       : null;
		}
		return QueryBuilder.newQuery().body(TermFactory.objectPropertyAtom(theStmt.getPredicate(), aSubject, TermFactory.constant(theStmt.getObject()))).build();
	}

	/**
	 * The axioms a clause was made from, following the premises of inferred clauses.
	 */
	private static void collectAxioms(final Object theOrigin, final Set<Axiom> theAxioms) {
		if (theOrigin instanceof Axiom) {
			theAxioms.add((Axiom) theOrigin);
		}
		else if (theOrigin instanceof InferredClause) {
			collectAxioms(((InferredClause) theOrigin).getFirstPremise(), theAxioms);
			collectAxioms(((InferredClause) theOrigin).getSecondPremise(), theAxioms);
		}
		else if (theOrigin instanceof ObjectClause) {
			collectAxioms(((ObjectClause) theOrigin).getOriginal(), theAxioms);
		}
	}

	/**
	 * The statements of the ground class and property atoms: a class atom is a type statement.
	 */
	private static void collectStatements(final Iterable<Term> theAtoms, final Set<Statement> theStmts) {
		for (Term aAtom : theAtoms) {
			if (aAtom.getType() == TermType.CLASS_ASSERTION) {
				theStmts.add(Values.statement((Resource) BlackoutReasoningUtils.createValue(aAtom.getArgument(0)), RDF.TYPE,
				                              BlackoutReasoningUtils.createValue(aAtom)));
			}
			else if (aAtom.getType() == TermType.OBJECT_PROPERTY_ASSERTION || aAtom.getType() == TermType.DATA_PROPERTY_ASSERTION) {
				theStmts.add(Values.statement((Resource) BlackoutReasoningUtils.createValue(aAtom.getArgument(0)), (URI) BlackoutReasoningUtils.createValue(aAtom),
				                              BlackoutReasoningUtils.createValue(aAtom.getArgument(1))));
			}
		}
	}

	/**
	 * The body of the clause with its variables bound to the values of the answer.
	 */
	private static List<Term> bind(final Clause theClause, final BindingSet theRow) {
		final Substitution aBinding = new Substitution();
		for (com.clarkparsia.blackout.Variable aVar : theClause.getVariables()) {
			aBinding.put(aVar, TermFactory.constant(theRow.getValue(aVar.getName())));
		}
		return Arrays.asList(aBinding.apply(Arrays.asList(theClause.getBody())));
	}

	/**
	 * Collects the axioms and the stored statements that entail the ground atom, and whether it found
	 * them. Without recursion they are those of the first rewriting the data satisfies, its atoms bound
	 * to the first answer. A recursive predicate has no finite rewriting (its saturation does not end):
	 * the first instance of a rule whose body this connection entails, with no atom met before, and whose
	 * body atoms are all explained gives the rule's axiom and their explanations; a stored atom is its own.
	 */
	private boolean explain(final Term theAtom, final Set<Axiom> theAxioms, final Set<Statement> theStored, final Set<Term> theSeen) throws Exception {
		final Clause aQuery = QueryBuilder.newQuery().body(theAtom).build();
		final Set<URI> aAll = Collections.singleton(Contexts.ALL);
		if (!schema().isRecursive(theAtom)) {
			for (Clause aRewriting : getBlackout().rewrite(aQuery).getUCQ()) {
				final TupleQueryResult aRows = BlackoutReasoningUtils.executeQueryClause(aRewriting, queryFactory(), aAll);
				try {
					if (aRewriting.getBody().length == 0 || aRows.hasNext()) {
						collectAxioms(aRewriting, theAxioms);
						if (aRows.hasNext()) {
							collectStatements(bind(aRewriting, aRows.next()), theStored);
						}
						return true;
					}
				}
				finally {
					aRows.close();
				}
			}
			return false;
		}
		if (BlackoutReasoningUtils.executeQueryClauseBoolean(aQuery, queryFactory(), aAll)) {
			collectStatements(Collections.singleton(theAtom), theStored);
			return true;
		}
		for (Clause aRule : schema().mRules) {
			final Substitution aUnifier = new Substitution();
			if (!aUnifier.unify(aRule.getHead(), theAtom)) {
				continue;
			}
			final Clause aInstance = aUnifier.apply(aRule);
			final TupleQueryResult aRows = BlackoutReasoningUtils.executeQueryClause(aInstance, reasoningQueryFactory(), aAll);
			try {
				while (aRows.hasNext()) {
					final List<Term> aBody = bind(aInstance, aRows.next());
					if (Collections.disjoint(aBody, theSeen)) {
						final Set<Axiom> aAxioms = Sets.newLinkedHashSet();
						final Set<Statement> aStored = Sets.newLinkedHashSet();
						final Set<Term> aSeen = Sets.newHashSet(theSeen);
						aSeen.addAll(aBody);
						boolean aExplained = true;
						for (Term aAtom : aBody) {
							aExplained = aExplained && explain(aAtom, aAxioms, aStored, aSeen);
						}
						if (aExplained) {
							collectAxioms(aRule, theAxioms);
							theAxioms.addAll(aAxioms);
							theStored.addAll(aStored);
							theSeen.addAll(aSeen);
							return true;
						}
					}
				}
			}
			finally {
				aRows.close();
			}
		}
		return false;
	}

	private QueryFactory queryFactory() {
		return new DefaultQueryFactory(mReasoner.getPlanGenerator().get(), mReasoner.getExecFactory().get(), mConnection);
	}

	/**
	 * A query factory whose queries are answered with the reasoning of this connection.
	 */
	private QueryFactory reasoningQueryFactory() {
		return new DefaultQueryFactory(mReasoner.getPlanGenerator().get(), mReasoner.getExecFactory().get(), mConnection, this, null);
	}

	/**
	 * Whether the axiom belongs to the profile of the reasoning level.
	 */
	private static boolean inProfile(final Axiom theAxiom, final ReasoningType theType) {
		if (theType == ReasoningType.DL) {
			return true;
		}
		if (theAxiom instanceof Declaration || theAxiom instanceof SubObjectPropertyOf || theAxiom instanceof SubDataPropertyOf
		    || theAxiom instanceof DataPropertyRange) {
			return true;
		}
		if (theAxiom instanceof SubClassOf) {
			return isSub(((SubClassOf) theAxiom).getSubClass(), theType) && isSuper(((SubClassOf) theAxiom).getSuperClass(), theType);
		}
		if (theAxiom instanceof ObjectPropertyDomain) {
			return isSuper(((ObjectPropertyDomain) theAxiom).getDomain(), theType);
		}
		if (theAxiom instanceof ObjectPropertyRange) {
			return isSuper(((ObjectPropertyRange) theAxiom).getRange(), theType);
		}
		if (theAxiom instanceof DataPropertyDomain) {
			return isSuper(((DataPropertyDomain) theAxiom).getDomain(), theType);
		}
		if (theType == ReasoningType.RDFS) {
			return false;
		}
		if (theAxiom instanceof EquivalentClasses || theAxiom instanceof DisjointClasses) {
			final Set<ClassExpression> aClasses = theAxiom instanceof EquivalentClasses
			                                      ? ((EquivalentClasses) theAxiom).getClasses()
			                                      : ((DisjointClasses) theAxiom).getClasses();
			for (ClassExpression aClass : aClasses) {
				if (!isSub(aClass, theType) || (theAxiom instanceof EquivalentClasses && !isSuper(aClass, theType))) {
					return false;
				}
			}
			return true;
		}
		if (theAxiom instanceof InverseObjectProperties || theAxiom instanceof SymmetricObjectProperty) {
			return theType != ReasoningType.EL;
		}
		if (theAxiom instanceof TransitiveObjectProperty) {
			return theType != ReasoningType.QL;
		}
		return false;
	}

	/**
	 * Whether the class expression may be the sub class of an inclusion in the profile.
	 */
	private static boolean isSub(final ClassExpression theClass, final ReasoningType theType) {
		if (theClass instanceof NamedClass) {
			return true;
		}
		switch (theType) {
			case QL:
				return theClass instanceof ObjectSomeValuesFrom && isThing(((ObjectSomeValuesFrom) theClass).getFiller());
			case RL:
				if (theClass instanceof ObjectIntersectionOf || theClass instanceof ObjectUnionOf) {
					return allOperands(theClass, true, theType);
				}
				return theClass instanceof ObjectHasValue
				       || theClass instanceof ObjectSomeValuesFrom && isSub(((ObjectSomeValuesFrom) theClass).getFiller(), theType);
			case EL:
				return isEL(theClass);
			default:
				return false;
		}
	}

	/**
	 * Whether the class expression may be the super class of an inclusion in the profile.
	 */
	private static boolean isSuper(final ClassExpression theClass, final ReasoningType theType) {
		if (theClass instanceof NamedClass) {
			return true;
		}
		switch (theType) {
			case QL:
				if (theClass instanceof ObjectIntersectionOf) {
					return allOperands(theClass, false, theType);
				}
				return theClass instanceof ObjectSomeValuesFrom && ((ObjectSomeValuesFrom) theClass).getFiller() instanceof NamedClass;
			case RL:
				if (theClass instanceof ObjectIntersectionOf) {
					return allOperands(theClass, false, theType);
				}
				return theClass instanceof ObjectHasValue
				       || theClass instanceof ObjectAllValuesFrom && isSuper(((ObjectAllValuesFrom) theClass).getFiller(), theType);
			case EL:
				return isEL(theClass);
			default:
				return false;
		}
	}

	private static boolean isEL(final ClassExpression theClass) {
		if (theClass instanceof NamedClass || theClass instanceof ObjectHasValue) {
			return true;
		}
		if (theClass instanceof ObjectIntersectionOf) {
			return allOperands(theClass, true, ReasoningType.EL);
		}
		return theClass instanceof ObjectSomeValuesFrom && isEL(((ObjectSomeValuesFrom) theClass).getFiller());
	}

	private static boolean allOperands(final ClassExpression theClass, final boolean theSub, final ReasoningType theType) {
		final Set<ClassExpression> aOperands = theClass instanceof ObjectIntersectionOf
		                                       ? ((ObjectIntersectionOf) theClass).getOperands()
		                                       : ((ObjectUnionOf) theClass).getOperands();
		for (ClassExpression aOperand : aOperands) {
			if (theSub ? !isSub(aOperand, theType) : !isSuper(aOperand, theType)) {
				return false;
			}
		}
		return true;
	}

	private static boolean isThing(final ClassExpression theClass) {
		return theClass instanceof NamedClass && ((NamedClass) theClass).getUri().equals(OWL2.THING.stringValue());
	}

	/**
	 * <p>The schema of a reasoning level: the axioms of its profile, their clauses, and the views of
	 * them the reasoning operators use.</p>
	 */
	static final class Schema {

		private final Blackout mBlackout;

		private final com.clarkparsia.reasoner.core.kb.KnowledgeBase mHierarchy;

		private final com.clarkparsia.owl.kb.model.KnowledgeBase mReasoningData;

		private final Map<com.clarkparsia.owl.kb.syntax.expr.ClassExpression, Set<com.clarkparsia.owl.kb.syntax.expr.ClassExpression>> mClassAxioms;

		private final Set<URI> mEntities;

		/**
		 * The function-free clauses of the schema, which QSQ evaluates.
		 */
		private final Set<Clause> mRules = Sets.newHashSet();

		/**
		 * The predicates of the function-free clauses that depend on themselves, by predicate key.
		 */
		private final Set<String> mCyclic = Sets.newHashSet();

		/**
		 * The predicates each predicate depends on directly, by predicate key.
		 */
		private final Multimap<String, String> mDependencies = HashMultimap.create();

		private Schema(final Set<Axiom> theAxioms, final TBox theTBox) {
			// the rewritings are unfolded to clauses over the stored predicates only
			mBlackout = new Blackout(Clausifier.clausify(theAxioms),
			                         Options.create().set(RewriterOptions.MAX_NUMBER_OF_PREDICATES_TO_UNFOLD, Integer.MAX_VALUE));

			for (Clause aClause : mBlackout.getKBClauses()) {
				if (isFunctionFree(aClause)) {
					mRules.add(aClause);
					for (Term aAtom : aClause.getBody()) {
						mDependencies.put(key(aClause.getHead()), key(aAtom));
					}
				}
			}
			for (String aKey : mDependencies.keySet()) {
				if (reachable(aKey).contains(aKey)) {
					mCyclic.add(aKey);
				}
			}
			mHierarchy = OWLOntologyFactory.INSTANCE.createKnowledgeBase(theAxioms);
			mReasoningData = TBoxFactory.getInstance().createKnowledgeBase(theTBox);

			mClassAxioms = Maps.newHashMap();
			final Set<Entity> aEntities = Sets.newHashSet();
			for (Axiom aAxiom : theAxioms) {
				aAxiom.collectEntities(aEntities);
				if (aAxiom instanceof SubClassOf && ((SubClassOf) aAxiom).getSubClass() instanceof NamedClass
				    && ((SubClassOf) aAxiom).getSuperClass() instanceof NamedClass) {
					addSuper((NamedClass) ((SubClassOf) aAxiom).getSubClass(), (NamedClass) ((SubClassOf) aAxiom).getSuperClass());
				}
				else if (aAxiom instanceof EquivalentClasses) {
					for (ClassExpression aFirst : ((EquivalentClasses) aAxiom).getClasses()) {
						for (ClassExpression aSecond : ((EquivalentClasses) aAxiom).getClasses()) {
							if (aFirst instanceof NamedClass && aSecond instanceof NamedClass && !aFirst.equals(aSecond)) {
								addSuper((NamedClass) aFirst, (NamedClass) aSecond);
							}
						}
					}
				}
			}

			mEntities = Sets.newHashSet();
			for (Entity aEntity : aEntities) {
				mEntities.add(StardogValueFactory.instance().createURI(aEntity.getUri()));
			}
		}

		/**
		 * Whether the atom's predicate depends on a predicate that depends on itself, so that no
		 * finite union of rewritings answers it.
		 */
		boolean isRecursive(final Term theAtom) {
			final String aKey = key(theAtom);
			if (mCyclic.contains(aKey)) {
				return true;
			}
			for (String aReached : reachable(aKey)) {
				if (mCyclic.contains(aReached)) {
					return true;
				}
			}
			return false;
		}

		private Set<String> reachable(final String theKey) {
			final Set<String> aReached = Sets.newHashSet();
			final List<String> aQueue = Lists.newArrayList(mDependencies.get(theKey));
			while (!aQueue.isEmpty()) {
				final String aNext = aQueue.remove(aQueue.size() - 1);
				if (aReached.add(aNext)) {
					aQueue.addAll(mDependencies.get(aNext));
				}
			}
			return aReached;
		}

		private static String key(final Term theAtom) {
			return theAtom.getName() + "_" + theAtom.getType();
		}

		private static boolean isFunctionFree(final Clause theClause) {
			for (Term aAtom : Lists.asList(theClause.getHead(), theClause.getBody())) {
				if (!aAtom.isFunctionFree()) {
					return false;
				}
			}
			return true;
		}

		private void addSuper(final NamedClass theSub, final NamedClass theSuper) {
			final com.clarkparsia.owl.kb.syntax.expr.ClassExpression aSub = ExpressionParser.parseClass(theSub.getUri());
			Set<com.clarkparsia.owl.kb.syntax.expr.ClassExpression> aSupers = mClassAxioms.get(aSub);
			if (aSupers == null) {
				aSupers = Sets.newHashSet();
				mClassAxioms.put(aSub, aSupers);
			}
			aSupers.add(ExpressionParser.parseClass(theSuper.getUri()));
		}

		/**
		 * Reads the schema graphs of the database and keeps the axioms of the profile of the level.
		 * The number of axioms is bounded by the reasoning limit of the licence.
		 */
		static Schema read(final IndexReader theReader, final Metadata theMetadata, final ReasoningType theType) throws ReasoningException {
			final List<Long> aContexts = Lists.newArrayList();
			for (URI aGraph : theMetadata.get(DatabaseOptions.SCHEMA_GRAPHS)) {
				if (aGraph.equals(Contexts.DEFAULT)) {
					aContexts.add(-1L);
				}
				else if (aGraph.equals(Contexts.ALL)) {
					aContexts.add(-2L);
				}
				else {
					final long aId = theReader.getMappings().getID(aGraph);
					if (aId != -3L) {
						aContexts.add(aId);
					}
				}
			}

			final TBox aTBox;
			try {
				aTBox = ReasoningUtils.extractTBox(theReader, theMetadata, Longs.toArray(aContexts));
			}
			catch (IndexException e) {
				throw new ReasoningException("Could not read the schema", e);
			}

			final ReasoningLimit aLimit = theMetadata.get(ReasoningLimit.KEY);
			if (aLimit != null && aTBox.getAxioms().size() > aLimit.getSchemaSizeLimit()) {
				throw new ReasoningException("The schema has " + aTBox.getAxioms().size() + " axioms, more than the " + aLimit.getSchemaSizeLimit() + " the licence allows");
			}

			final Set<Axiom> aAxioms = Sets.newLinkedHashSet();
			for (Axiom aAxiom : aTBox.getAxioms()) {
				if (inProfile(aAxiom, theType)) {
					aAxioms.add(aAxiom);
				}
			}
			return new Schema(aAxioms, aTBox);
		}
	}

	/**
	 * Replaces the triple patterns of a plan by their rewritings.
	 */
	private final class QueryRewriter extends AbstractPlanNodeOptimizer {
		@Override
		protected TransformingPlanNodeVisitor createOptimizingVisitor(final IndexReader theReader, final PlanVarInfo theVarInfo) {
			int aMax = 0;
			for (Integer aId : theVarInfo.getVarIndexLookup().keySet()) {
				aMax = Math.max(aMax, aId);
			}
			return new RewritingVisitor(theReader, aMax + 1);
		}
	}

	private final class RewritingVisitor extends TransformingPlanNodeVisitor {

		private final IndexReader mReader;

		/**
		 * The next plan variable id no variable of the plan uses.
		 */
		private int mNextVar;

		private RewritingVisitor(final IndexReader theReader, final int theNextVar) {
			mReader = theReader;
			mNextVar = theNextVar;
		}

		@Override
		protected PlanNode transform(final ScopeNode theNode) {
			final ScopeNode.ScopeNodeBuilder aBuilder = PlanNodes.scope();
			aBuilder.setEmpty(theNode.isEmpty());
			aBuilder.addOrders(theNode.getOrders());

			for (PlanNode aJoined : theNode.getJoined()) {
				aJoined.accept(this);
				aBuilder.join(getNode());
			}

			for (ScanNode aScan : theNode.getScans()) {
				final PlanNode aRewritten = rewrite(aScan);
				if (aRewritten == aScan) {
					aBuilder.addScan(aScan);
				}
				else {
					aBuilder.join(aRewritten);
				}
			}
			return aBuilder.build();
		}

		@Override
		protected PlanNode transform(final ScanNode theNode) {
			return rewrite(theNode);
		}

		/**
		 * A schema pattern the plan generator took as a property function, such as sdle:directSubClassOf,
		 * is rewritten as its scan would be.
		 */
		@Override
		protected PlanNode transform(final PropertyFunctionPlanNode theNode) {
			if (!TBOX_PREDICATES.contains(theNode.getURI())) {
				return super.transform(theNode);
			}
			return rewrite(PlanNodes.scan().bgp(theNode.getSubjects().get(0), Variable.of(theNode.getURI(), mReader.getMappings().getID(theNode.getURI())),
			                                    theNode.getObjects().get(0), theNode.getContext())
			                        .activeGraph(theNode.getNamedGraphs()).build());
		}

		/**
		 * The patterns of the EXISTS subplans of the condition are rewritten as well.
		 */
		@Override
		protected PlanNode transform(final FilterPlanNode theNode) {
			theNode.getCondition().accept(new BaseValueProviderVisitor() {
				@Override
				public void visit(final Exists theExists) {
					theExists.setNode(TransformingPlanNodeVisitor.transform(theExists.getNode(), RewritingVisitor.this));
				}
			});
			return super.transform(theNode);
		}

		/**
		 * The node answering the pattern with reasoning, or the scan itself when the pattern needs
		 * none.
		 */
		private PlanNode rewrite(final ScanNode theScan) {
			final Variable aSubject = theScan.getSubject(), aPredicate = theScan.getPredicate(), aObject = theScan.getObject();
			final List<Long> aContexts = theScan.getNamedGraphs() == null || theScan.getNamedGraphs().length == 0
			                             ? ImmutableList.of(-2L)
			                             : Longs.asList(theScan.getNamedGraphs());

			if (!aPredicate.hasValue()) {
				// any property between subject and object, stored or inferred, read from the stored triples
				final ScanNode aArg = theScan.toBuilder().predicate(freshVariable()).build();
				final PlanNode aProperties = HybridReasoningPlanNode.property(Sets.newLinkedHashSet(ImmutableList.of(aSubject, aObject)),
				                                                              Sets.newLinkedHashSet(ImmutableList.of(aPredicate)), aContexts, null)
				                                                    .toBuilder().arg(aArg).build();
				// the property node gives no rdf:type: the types of the subject, stored or inferred, with the predicate bound to rdf:type
				return PlanNodes.union(aProperties, withGraphs(theScan, PlanNodes.bind().bindTo(aPredicate.getName(), ValueProviders.constant(RDF.TYPE))
				                                                                 .setArg(HybridReasoningPlanNode.type(Sets.newLinkedHashSet(ImmutableList.of(aSubject)),
				                                                                                                      Sets.newLinkedHashSet(ImmutableList.of(aObject)), aContexts,
				                                                                                                      TermFactory.typeAtom(term(aSubject), term(aObject))))
				                                                                 .build()));
			}

			final Value aPred = aPredicate.getValue();
			if (TBOX_PREDICATES.contains(aPred)) {
				return withGraphs(theScan, HybridReasoningPlanNode.tbox(Sets.newLinkedHashSet(ImmutableList.of(aPredicate)),
				                                                        Sets.newLinkedHashSet(ImmutableList.of(aSubject, aObject)), aContexts,
				                                                        TermFactory.atom(TermType.OBJECT_PROPERTY_ASSERTION, aPred.stringValue(), term(aSubject), term(aObject))));
			}

			if (aPred.equals(RDF.TYPE)) {
				if (!aObject.hasValue()) {
					return withGraphs(theScan, HybridReasoningPlanNode.type(Sets.newLinkedHashSet(ImmutableList.of(aSubject)),
					                                                        Sets.newLinkedHashSet(ImmutableList.of(aObject)), aContexts,
					                                                        TermFactory.typeAtom(term(aSubject), term(aObject))));
				}
				if (aObject.getValue().equals(OWL2.THING)) {
					return withGraphs(theScan, HybridReasoningPlanNode.top(Sets.newLinkedHashSet(ImmutableList.of(aSubject)), aContexts));
				}
				if (!(aObject.getValue() instanceof URI)) {
					return theScan;
				}
				return rewrite(theScan, TermFactory.classAtom(aObject.getValue(), term(aSubject)), aContexts, aSubject);
			}

			if (ReasoningUtils.VOCAB_TERMS.contains(aPred)) {
				return theScan;
			}
			return rewrite(theScan, TermFactory.objectPropertyAtom(aPred, term(aSubject), term(aObject)), aContexts, aSubject, aObject);
		}

		/**
		 * The union of the rewritings of the atom, or a QSQ node when the rewriting is recursive.
		 */
		private PlanNode rewrite(final ScanNode theScan, final Term theAtom, final List<Long> theContexts, final Variable... theArgs) {
			final BiMap<Term, Variable> aTermToVars = HashBiMap.create();
			final List<Term> aHeadArgs = Lists.newArrayList();
			for (Variable aArg : theArgs) {
				aHeadArgs.add(BlackoutFactory.variable(aArg, aTermToVars));
			}
			final Term aAtom = TermFactory.getFunctionalTerm(theAtom.getType(), theAtom.getName(), aHeadArgs);
			final Clause aQuery = QueryBuilder.newQuery().headArgs(aHeadArgs).body(aAtom).build();

			final Schema aSchema = schema();
			RewritingResult aResult = null;
			if (!aSchema.isRecursive(aAtom)) {
				try {
					aResult = aSchema.mBlackout.rewrite(aQuery);
				}
				catch (IllegalRewritingException e) {
					// evaluated over the rules instead
				}
			}

			if (aResult == null || !aResult.isUCQ()) {
				final Set<Clause> aRules = Sets.newHashSet(aSchema.mRules);
				aRules.add(aQuery);
				return withGraphs(theScan, new QSQPlanNode.QSQNodeBuilder().clause(aQuery)
				                                                           .rules(new RuleDependencyGraph(aRules))
				                                                           .varMappings(aTermToVars)
				                                                           .contexts(theContexts)
				                                                           .arg(PlanNodes.singleton())
				                                                           .build());
			}

			PlanNode aUnion = null;
			for (Clause aRewriting : aResult.getUCQ()) {
				final PlanNode aJoin = toPlan(theScan, aRewriting, theArgs);
				if (aJoin != null) {
					aUnion = aUnion == null ? aJoin : PlanNodes.union(aUnion, aJoin);
				}
			}
			return aUnion == null ? PlanNodes.empty() : aUnion;
		}

		/**
		 * The node whose answers give no graph, optionally joined with the scan when the scan is in
		 * GRAPH ?g: an answer asserted in a graph is given with that graph, one no graph asserts without.
		 */
		private PlanNode withGraphs(final ScanNode theScan, final PlanNode theNode) {
			if (theScan.getContext() == null || theScan.getContext().hasValue()) {
				return theNode;
			}
			return PlanNodes.join().left(theNode).right(theScan).leftOuter().build();
		}

		/**
		 * The join of the scans of the body of a rewriting, with the head arguments on the plan
		 * variables of the pattern; null when the rewriting has no such form.
		 */
		private PlanNode toPlan(final ScanNode theScan, final Clause theRewriting, final Variable[] theArgs) {
			final Map<Term, Variable> aVars = Maps.newHashMap();
			final Map<Variable, Value> aConstants = Maps.newHashMap();
			for (int i = 0; i < theArgs.length; i++) {
				final Term aArg = theRewriting.getHead().getArgument(i);
				if (aArg.getType() != TermType.VARIABLE) {
					// a constant answer binds the pattern's variable, or needs the pattern's own constant
					final Value aValue = BlackoutReasoningUtils.createValue(aArg);
					if (!theArgs[i].hasValue()) {
						if (aConstants.containsKey(theArgs[i]) && !aConstants.get(theArgs[i]).equals(aValue)) {
							return null;
						}
						aConstants.put(theArgs[i], aValue);
					}
					else if (!theArgs[i].getValue().equals(aValue)) {
						return null;
					}
				}
				else if (aVars.containsKey(aArg) && !aVars.get(aArg).equals(theArgs[i])) {
					return null;
				}
				else {
					aVars.put(aArg, theArgs[i]);
				}
			}

			PlanNode aJoin = null;
			for (Term aAtom : theRewriting.getBody()) {
				final ScanNode aScan;
				if (aAtom.getType() == TermType.CLASS_ASSERTION) {
					aScan = theScan.toBuilder().subject(variable(aAtom.getArgument(0), aVars))
					               .predicate(constant(RDF.TYPE))
					               .object(constant(BlackoutReasoningUtils.createValue(aAtom))).build();
				}
				else if (aAtom.getType() == TermType.OBJECT_PROPERTY_ASSERTION || aAtom.getType() == TermType.DATA_PROPERTY_ASSERTION) {
					aScan = theScan.toBuilder().subject(variable(aAtom.getArgument(0), aVars))
					               .predicate(constant(BlackoutReasoningUtils.createValue(aAtom)))
					               .object(variable(aAtom.getArgument(1), aVars)).build();
				}
				else {
					return null;
				}
				if (aScan.getSubject() == null || aScan.getPredicate() == null || aScan.getObject() == null) {
					return null;
				}
				aJoin = aJoin == null ? aScan : PlanNodes.join(aJoin, aScan);
			}
			if (aJoin != null) {
				for (Map.Entry<Variable, Value> aConstant : aConstants.entrySet()) {
					aJoin = PlanNodes.bind().bindTo(aConstant.getKey().getName(), ValueProviders.constant(aConstant.getValue())).setArg(aJoin).build();
				}
			}
			return aJoin;
		}

		/**
		 * The plan variable of a body argument: the one it is mapped to, a fresh one for a new
		 * variable, or a constant; null for a function term or a constant without an id.
		 */
		private Variable variable(final Term theTerm, final Map<Term, Variable> theVars) {
			if (theTerm.getType() == TermType.VARIABLE) {
				Variable aVar = theVars.get(theTerm);
				if (aVar == null) {
					aVar = freshVariable();
					theVars.put(theTerm, aVar);
				}
				return aVar;
			}
			if (theTerm.getType() == TermType.FUNCTION) {
				return null;
			}
			return constant(BlackoutReasoningUtils.createValue(theTerm));
		}

		private Variable constant(final Value theValue) {
			final long aId = mReader.getMappings().getID(theValue);
			return aId == -3L ? null : Variable.of(theValue, aId);
		}

		private Variable freshVariable() {
			return new Variable(mNextVar++);
		}

		private Term term(final Variable theVar) {
			return theVar.hasValue() ? TermFactory.constant(theVar.getValue()) : TermFactory.variable(theVar.getName());
		}
	}
}
