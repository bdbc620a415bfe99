/*
 * Answers type patterns under reasoning: for each solution from its input operator it sets the
 * object variables, and the subject variable when it is unbound, to ids of types the subject is
 * found or inferred to have. resolvePairs picks where types come from: entailed characteristics
 * for an object or data property, and owl:Class plus derived types for a declared class or any
 * other IRI. With an unbound subject, it derives types for every candidate URI in the chosen
 * contexts. deriveTypes chains forward over the Blackout knowledge-base clauses kept by the
 * constructor, adding each head class whose body holds, until a pass adds nothing. A body holds
 * either by the subject's known classes and properties or by running a rewritten query. The
 * operator keeps several caches for its whole lifetime: term ids, a two-way map between ids and
 * expressions, and query rewrites for each partially reduced clause.
 */
package com.clarkparsia.stardog.reasoning.blackout;

import com.clarkparsia.owl.kb.syntax.expr.ObjectPropertyExpression;
import com.clarkparsia.owl.kb.syntax.expr.IndividualExpression;
import com.clarkparsia.owl.kb.syntax.expr.Expression;
import com.clarkparsia.owl.kb.syntax.expr.ClassExpression;
import com.clarkparsia.owl.kb.syntax.expr.DataPropertyExpression;
import com.clarkparsia.owl.kb.syntax.ExpressionParser;
import com.clarkparsia.owl.kb.query.AxiomQueryBuilder;
import com.clarkparsia.owl.kb.query.AxiomQuery;
import com.clarkparsia.owl.kb.query.QueryEngine;
import com.clarkparsia.owl.kb.query.QueryEngines;
import com.clarkparsia.owl.kb.model.KnowledgeBase;
import com.clarkparsia.owl.taxonomy.Taxonomy;
import com.clarkparsia.owl.taxonomy.TaxonomyNode;
import com.clarkparsia.blackout.Blackout;
import com.clarkparsia.blackout.Clause;
import com.clarkparsia.blackout.ClauseUtilities;
import com.clarkparsia.blackout.QueryBuilder;
import com.clarkparsia.blackout.Term;
import com.clarkparsia.blackout.TermFactory;
import com.clarkparsia.blackout.TermType;
import com.clarkparsia.common.base.Pair;
import com.clarkparsia.openrdf.util.OWL2;
import com.clarkparsia.stardog.Contexts;
import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.IndexUtils;
import com.clarkparsia.stardog.index.Quad;
import com.clarkparsia.stardog.index.SkippingIterator;
import com.clarkparsia.stardog.index.Triple;
import com.clarkparsia.stardog.index.Variable;
import com.clarkparsia.stardog.plan.PlanGenerator;
import com.clarkparsia.stardog.plan.PlanUtil;
import com.clarkparsia.stardog.plan.eval.ExecutablePlanFactory;
import com.clarkparsia.stardog.plan.eval.operator.Operator;
import com.clarkparsia.stardog.plan.eval.operator.OperatorException;
import com.clarkparsia.stardog.plan.eval.operator.OperatorVisitor;
import com.clarkparsia.stardog.plan.eval.operator.ReasoningOperator;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.clarkparsia.stardog.plan.eval.operator.impl.AbstractUnaryOperator;
import com.clarkparsia.stardog.query.DefaultQueryFactory;
import com.clarkparsia.stardog.query.QueryFactory;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.clarkparsia.stardog.util.SkippingIterators;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.BiMap;
import com.google.common.collect.Collections2;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.vocabulary.OWL;
import org.openrdf.model.vocabulary.RDF;

/**
 * Each input solution may expand into zero or more output solutions, which are buffered and
 * returned one at a time.
 */
final class TypeOp extends AbstractUnaryOperator implements ReasoningOperator {

	private final Blackout blackout;
	
	/**
	 * When this has a value, it is a constant in the pattern and getIndex is the subject id;
	 * otherwise the id is read from each input row, where 0 means unbound.
	 */
	private final Variable subjectVariable;
	/**
	 * Only the first element is read to find a bound object, but every element gets the same type
	 * id in each output.
	 */
	private final Set<Variable> objectVariables;
	private final Provider<PlanGenerator> planGenerator;
	private final Provider<ExecutablePlanFactory> executablePlanFactory;
	/**
	 * When true, deriveTypes drops any id that lies among the taxonomy ancestors of another id in
	 * its result.
	 */
	private final boolean filterResults;

	/**
	 * Starts as an empty iterator, so the first computeNext call pulls from the input.
	 */
	private Iterator<Solution> pendingSolutions;
	
	private final QueryFactory queryFactory;
    /**
     * Axiom query engine over the knowledge base, used here only for property characteristic
     * checks.
     */
    private final QueryEngine entailmentChecker;
	/**
	 * Same contexts as contextIds in the same order, as URIs for the boolean queries run by
	 * deriveTypes.
	 */
	private final List<URI> contextUris;
	/**
	 * Raw context ids, used to restrict every index scan.
	 */
	private final long[] contextIds;
	private final Taxonomy<ClassExpression> classHierarchy;
	private final Taxonomy<ObjectPropertyExpression> propertyHierarchy;
	private final Taxonomy<DataPropertyExpression> dataPropertyHierarchy;

	/**
	 * Filled once in the constructor; deriveTypes works on copies of it.
	 */
	private final Set<Clause> candidateClauses = Sets.newHashSet();
	//stores partially reduced clauses to be used as templates
	private Map<Clause,Set<Clause>> rewriteCache = Maps.newHashMap();
	
	//will be populated with terms that represent data ranges and class/object/data property expressions
	private BiMap<Long,Expression> idToExpressionMap = HashBiMap.create();
	/**
	 * Term to dictionary id; a -3 result for a non-auxiliary term is returned but not stored, so
	 * that term is looked up again on each call.
	 */
	private Map<Term,Long> termIdCache = Maps.newHashMap();
	/**
	 * Predicate id used by classesOfSubject to scan the subject's asserted types.
	 */
	private long rdfTypeId;
	/**
	 * Maps a class to classes whose ids, together with their taxonomy ancestors,
	 * expandWithSuperclasses adds.
	 */
	private final Map<ClassExpression, Set<ClassExpression>> classAxiomMap;
	/**
	 * Ids that are never offered as candidate subjects when the subject is unbound.
	 */
	private final Set<Long> excludedIds;

	@Inject
	protected TypeOp(final Provider<PlanGenerator> planGenerator, final Provider<ExecutablePlanFactory> executablePlanFactory,
			final boolean filterResults,
			@Assisted final Blackout blackout,
			@Assisted final KnowledgeBase reasoningData, @Assisted final IndexReader indexReader,	
			@Assisted("subject") final Variable subjectVariable, 
			@Assisted("objects") final Set<Variable> objectVariables, 
			@Assisted final List<Long> ctxIds, @Assisted final Set<Long> excludedIds, 
			@Assisted final Map<ClassExpression, Set<ClassExpression>> classAxiomMap, @Assisted final Operator arg) {

		super(indexReader, arg);
		
		// Needs the connection that the super constructor has set up.
		rdfTypeId = getConnection().getMappings().getID(RDF.TYPE);

		this.planGenerator = planGenerator;
		this.executablePlanFactory = executablePlanFactory;
		this.filterResults = filterResults;
		this.blackout = blackout;
		this.objectVariables = objectVariables;
		this.subjectVariable = subjectVariable;
		this.pendingSolutions = Lists.<Solution>newArrayList().iterator();
		this.reasoningData = reasoningData;
		this.classHierarchy = reasoningData.getClassTaxonomy();
		this.propertyHierarchy = reasoningData.getObjectPropertyTaxonomy();
		this.dataPropertyHierarchy = reasoningData.getDataPropertyTaxonomy();
		// Built once, so all queries from deriveTypes share one plan generator and one executable
		// plan factory.
		this.queryFactory = new DefaultQueryFactory(this.planGenerator.get(), this.executablePlanFactory.get(), getConnection());
        this.entailmentChecker = QueryEngines.create(reasoningData);
		this.contextIds = new long[ctxIds.size()];
		this.contextUris = Lists.newArrayList();
		this.excludedIds = excludedIds;
		this.classAxiomMap = classAxiomMap;
		int i = 0;
		for (final long l : ctxIds) {
			contextIds[i++] = l;
			// -1 and -2 stand for the default graph and all graphs; any other id is looked up in
			// the dictionary as a URI.
			if (l == -1) {
				contextUris.add(Contexts.DEFAULT);
			}
			else if (l == -2) {
				contextUris.add(Contexts.ALL);
			}
			else {
				contextUris.add((URI) getConnection().getMappings().getValue(l));
			}
		}
		
		// Clause selection happens once per operator; see isCandidateClause for the rule.
		for (final Clause clause : this.blackout.getKBClauses()) {
			if (isCandidateClause(clause)) {
				candidateClauses.add(clause);
			}
		}		
	}

	@Override
	public Collection<Integer> getVars() {
		// Lists the index of each object variable that has no value in the pattern; the subject
		// variable is never reported, even when it is unbound.
		return Collections2.transform(
				Collections2.filter(objectVariables, PlanUtil.unboundVariable()),
				PlanUtil.varToIndex());
	}

	/**
	 * Drains buffered outputs first, then expands inputs one at a time; any exception from
	 * expansion is wrapped in OperatorException.
	 */
	@Override protected Solution computeNext() throws OperatorException {
		if (pendingSolutions.hasNext()) {
			return pendingSolutions.next();
		}
		
		while (getArg().hasNext()) {
			try {
				pendingSolutions = expandSolution(getArg().next());
			}
			catch (Exception e) {
				throw new OperatorException(e);
			}
			// An input with no pairs yields nothing. The loop moves on until some input
			// produces a result or the input ends.
			if (pendingSolutions.hasNext()) {
				return pendingSolutions.next();
			}
		}
		return endOfData();

	}

	/**
	 * Works on a copy of the input row, so setting variables never changes the solution received
	 * from the argument; each pair gets a further copy of its own.
	 */
	private Iterator<Solution> expandSolution(Solution s) throws Exception {
		List<Solution> results = Lists.newArrayList();
		Solution input = s.copy();

		// A variable with a value is a pattern constant whose id is its index; otherwise the id
		// comes from the row, and 0 there sends resolvePairs to enumerate subjects.
		long sIndex =  subjectVariable.hasValue() ? subjectVariable.getIndex() : input.get(subjectVariable.getName());
		Variable objVar = objectVariables.iterator().next();
		// Only the first object variable decides whether the type is fixed.
		long oIndex =  objVar.hasValue() ? objVar.getIndex() : input.get(objVar.getName());
		Set<Pair<Long,Long>> idPairs = resolvePairs(sIndex, oIndex);
		
		//check to see if this is used
		Iterable<Pair<Long,Value>> valuePairs = Iterables.transform(
				idPairs,
				new Function<Pair<Long,Long>, Pair<Long,Value>>() {

					@Override
					public Pair<Long,Value> apply(Pair<Long,Long> pair) {
						return Pair.create(pair.first,getConnection().getMappings().getValue(pair.second));
					}

				}

				);
		
		// Example: subject 42 with pairs (42,7) and (42,9) gives two rows, one with every object
		// variable set to 7 and one with 9; the subject is written only when it was unbound.
		for (Pair<Long,Long> pair : idPairs) {
			Solution solution = input.copy();
			for (Variable v : objectVariables) {
				solution.set(v.getName(), pair.second);
			}
			if (sIndex == 0) {
				solution.set(subjectVariable.getName(), pair.first);
			}
			results.add(solution);
		}
				
		return results.iterator();	
	}	
	
	/**
	 * Returns (subject id, type id) pairs; when oIndex is 0 any type is allowed, otherwise
	 * filterByValue cuts each set down to that one type.
	 */
	private Set<Pair<Long,Long>> resolvePairs(long sIndex, long oIndex) throws Exception {
		//for each type expression (property, class, or data property)
		//and each subject, generate a query to see if that constraint
		//holds. If so, add the corresponding pair to the results
		Set<Pair<Long,Long>> results = Sets.newHashSet();
		Set<Long> types = Sets.newHashSet();
		
		// A bound subject is parsed three ways and the first matching signature wins, so an IRI
		// known as an object property is never also treated as a class.
		if (sIndex != 0) {
			Value value = getConnection().getMappings().getValue(sIndex);
			final ObjectPropertyExpression p = ExpressionParser.parseObjectProperty(value.stringValue());
			final DataPropertyExpression dpe = ExpressionParser.parseDataProperty(value.stringValue());
			final ClassExpression ce = ExpressionParser.parseClass(value.stringValue());
			
			if (reasoningData.getObjectProperties().contains(p)) {
				//the only types i can have are object property characteristics
				types = objectPropertyCharacteristics(p);
			}
			else if (reasoningData.getDataProperties().contains(dpe)) {
				types = dataPropertyCharacteristics(dpe);
			}
			else {
				// Copied into a mutable set because classIds returns an immutable singleton and
				// addAll follows; derived types are added for every subject that is not a known
				// property, whether or not it is a declared class.
				if (reasoningData.getClasses().contains(ce)) {
					types = Sets.newHashSet(classIds(ce));
				}
				types.addAll(deriveTypes(sIndex, oIndex));
			}
			
			for (long oId : filterByValue(types, oIndex)) {
				results.add(Pair.create(sIndex, oId));
			}
		}
		else {
			// Runs deriveTypes once for each candidate URI; results is a set, so a subject met
			// twice adds no duplicate pairs.
			Iterator<Long> subjects = candidateSubjects();
			while (subjects.hasNext()) {
				long id = subjects.next();
				for (long oId : filterByValue(deriveTypes(id, oIndex), oIndex)) {
					results.add(Pair.create(id, oId));
				}
			}
		}
		return results;
	}
	
	/**
	 * Example: possible {5,7} with bound 7 gives {7}, and with bound 9 gives an empty set; with 0
	 * the same set object is returned, not a copy.
	 */
	private Set<Long> filterByValue(Set<Long> possibleValues, long boundVal) {
		if (boundVal == 0) {
			return possibleValues;
		}
		else if (possibleValues.contains(boundVal)) {
			return Sets.newHashSet(boundVal);
		}
		else {
			return Sets.newHashSet();
		}
	}
	
	//an upper bound of the possible subjects: every URI subject or object not excluded
	private Iterator<Long> candidateSubjects() {
		
		// Keeps index entries whose first position maps to a URI, which drops literals and blank
		// nodes.
		final Predicate<Triple> uriFilter = new Predicate<Triple>() {
			@Override
			public boolean apply(Triple quad) {
				return (getConnection().getMappings().getValue(quad.getX()) instanceof URI);
			}
		};
		
		// The SC and OC orders yield subjects and objects within the chosen contexts; the
		// exclusion filter runs on the union before each entry is reduced to its id.
		return Iterators.transform(
				SkippingIterators.filter(SkippingIterators.union(
						SkippingIterators.filter(IndexUtils.selectIterator(getConnection(), IndexOrder.SC).contexts(contextIds).iterator(), uriFilter),
						SkippingIterators.filter(IndexUtils.selectIterator(getConnection(), IndexOrder.OC).contexts(contextIds).iterator(), uriFilter)),
						new Predicate<Triple>() {

							@Override
							public boolean apply(Triple quad) {
								return !excludedIds.contains(quad.getX());
							}}),
							new Function<Triple, Long>() {

								@Override
								public Long apply(Triple triple) {
									return triple.getX();
								}

							});
	}


	
	/**
	 * Runs one entailment query per characteristic, and a characteristic counts as entailed when
	 * its query returns at least one result; owl:ObjectProperty is always included.
	 */
	private Set<Long> objectPropertyCharacteristics(ObjectPropertyExpression p) {
		Set<Long> results = Sets.newHashSet();
		AxiomQuery query;
        boolean entailed;
        
        //add defaults
        
		results.add(getConnection().getMappings().getID(OWL.OBJECTPROPERTY));
		
		query = AxiomQueryBuilder.create().axiom(p.getAsymmetricAxiom()).build();
		entailed = entailmentChecker.execute(query).iterator().hasNext();
		if (entailed) {
			results.add(getConnection().getMappings().getID(OWL2.ASYMMETRIC));
		}
		
		query = AxiomQueryBuilder.create().axiom(p.getFunctionalAxiom()).build();
		entailed = entailmentChecker.execute(query).iterator().hasNext();
		if (entailed) {
			results.add(getConnection().getMappings().getID(OWL2.FUNCTIONALPROPERTY));
		}
		
		query = AxiomQueryBuilder.create().axiom(p.getInverseFunctionalAxiom()).build();
		entailed = entailmentChecker.execute(query).iterator().hasNext();
		if (entailed) {
			results.add(getConnection().getMappings().getID(OWL2.INVERSEFUNCTIONALPROPERTY));
		}
		
		query = AxiomQueryBuilder.create().axiom(p.getIrreflexiveAxiom()).build();
		entailed = entailmentChecker.execute(query).iterator().hasNext();
		if (entailed) {
			results.add(getConnection().getMappings().getID(OWL2.IRREFLEXIVE));
		}
		
		query = AxiomQueryBuilder.create().axiom(p.getReflexiveAxiom()).build();
		entailed = entailmentChecker.execute(query).iterator().hasNext();
		if (entailed) {
			results.add(getConnection().getMappings().getID(OWL2.REFLEXIVE));
		}
		
		query = AxiomQueryBuilder.create().axiom(p.getSymmetricAxiom()).build();
		entailed = entailmentChecker.execute(query).iterator().hasNext();
		if (entailed) {
			results.add(getConnection().getMappings().getID(OWL2.SYMMETRICPROPERTY));
		}
		
		query = AxiomQueryBuilder.create().axiom(p.getTransitiveAxiom()).build();
		entailed = entailmentChecker.execute(query).iterator().hasNext();
		if (entailed) {
			results.add(getConnection().getMappings().getID(OWL2.TRANSITIVEPROPERTY));
		}
		
		return results;
	}

	/**
	 * Only functionality is checked here; owl:DatatypeProperty is always included.
	 */
	private Set<Long> dataPropertyCharacteristics(DataPropertyExpression expression) {
		Set<Long> results = Sets.newHashSet();
		AxiomQuery query;
        boolean entailed;
        
		results.add(getConnection().getMappings().getID(OWL.DATATYPEPROPERTY));
		
		query = AxiomQueryBuilder.create().axiom(expression.getFunctionalAxiom()).build();
		entailed = entailmentChecker.execute(query).iterator().hasNext();
		if (entailed) {
			results.add(getConnection().getMappings().getID(OWL2.FUNCTIONALPROPERTY));
		}
		
		return results;
	}

	/**
	 * Ignores its argument: any declared class yields just the owl:Class id.
	 */
	private Set<Long> classIds(ClassExpression ce) {
		return Collections.singleton(getConnection().getMappings().getID(OWL.CLASS));
	}
	
	/**
	 * checked starts as the subject's asserted classes with their ancestors. Each pass adds the
	 * head of any clause whose body holds, together with that head's ancestors. The loop ends
	 * because every success puts its head id into checked, and excludeHeads then removes that
	 * clause, so a pass that finds no new success stops the loop.
	 */
	private Set<Long> deriveTypes(long sIndex, long oIndex) throws Exception {		
		
		boolean qEntailed = false;
		boolean entailedByThisBody;
		Set<Term> body = Sets.newHashSet();
		Set<Term> assumptions = Sets.newHashSet();
		// When oIndex names a type, only clauses with that head are tried; the copy leaves
		// candidateClauses untouched.
		Set<Clause> possibleTypes = clausesWithHead(Sets.newHashSet(candidateClauses), oIndex);
		Set<Long> checked = classesOfSubject(sIndex);
		Set<Long> superChecked = expandWithSuperclasses(checked);
		boolean satisfied;
		// Property ids, with their ancestors, from edges that leave the subject; filterBody drops
		// body atoms on these properties because such edges already exist.
		Set<Long> subjectValidation = typesOfSubject(sIndex);
		Set<Long> objectValidation = typesOfObject(sIndex);
		
        do {
        	satisfied = false;
        	qEntailed = false;
        	// Re-filtered on every pass, because checked and superChecked grow as heads succeed.
        	possibleTypes = excludeHeads(possibleTypes,checked,superChecked);
        	
			for (Clause type : possibleTypes) {
				entailedByThisBody = true;
				long typeId = termId(type.getHead());

				body.clear();
				assumptions.clear();
				// A clause with an empty body is skipped rather than treated as holding.
				if (type.getBody().length == 0) {
					continue;
				}
				for (Term atom : type.getBody()) {
					long aId = termId(atom);
					// A unary atom on the head's variable whose class is not in checked makes the
					// body fail at once, unless it is an auxiliary class atom, which goes into the
					// query. Such an atom already in checked matches no branch and is dropped as
					// satisfied.
					if (atom.getArity() == 1 && atom.getArgument(0).equals(type.getHead().getArgument(0)) && !checked.contains(aId)) {
						if (atom.getType() != TermType.AUXILIARY_CLASS_ASSERTION) {
							entailedByThisBody = false;
							break;
						}
						else {
							body.add(atom);
						}
					}
					
					//it's a triple, just add it
					else if (atom.getArity() == 2) {
						body.add(atom);
					}
					//it's a class/prop type check with a constant value
					else if (!atom.getArgument(0).equals(type.getHead().getArgument(0))) {
						body.add(atom);
						assumptions.add(atom.getArgument(0));
					}
				}
				
				if (!entailedByThisBody) {
					continue;
				}
				// Removes binary atoms already met by the subject's own edges.
				body = filterBody(type.getHead().getArgument(0), body, assumptions, subjectValidation, objectValidation);
				
				// An emptied body means known facts meet every condition, so no query is run.
				if (body.size() == 0) {
					entailedByThisBody = true;
				}
				else {
					// Without an individual expression for the subject, no query can be built and
					// the clause fails for this subject.
					IndividualExpression individual = resolveIndividual(sIndex);
					if (individual == null) {
						entailedByThisBody = false;
					}
					else {
						// The reduced body becomes a one-variable query, and its rewrites are
						// cached under that query, so subjects with the same reduced body share
						// one Blackout rewrite.
						Clause clause = QueryBuilder.newQuery().headArgs(type.getHead().getArgument(0)).body(body).build();
						Term individualTerm = TermFactory.constant(individual);
						
						Set<Clause> rewrites = rewriteCache.get(clause);
						if (rewrites == null) {						
							rewrites = blackout.rewrite(Collections.singleton(clause)).getUCQ();
							rewriteCache.put(clause, rewrites);
						}
						
						entailedByThisBody = false;
						for (Clause rewrite : rewrites) {
							// The head variable is replaced by the subject constant. A rewrite
							// with no body holds only if its head already is that constant;
							// otherwise it runs as a boolean query over the contexts, and the
							// first success stops the loop.
							Clause query = ClauseUtilities.replaceArgument(rewrite, clause.getHead().getArgument(0), individualTerm);
							
							if (query.getBody().length == 0) {
								if (query.getHead().getArgument(0).equals(individualTerm)) {
									entailedByThisBody = true;
									break;
								} else {entailedByThisBody = false;}
							}
							else {
								qEntailed = BlackoutReasoningUtils.executeQueryClauseBoolean(query, queryFactory, contextUris);
								if (qEntailed) {
									entailedByThisBody = true;
									break;
								}
								else {
									entailedByThisBody = false;
								}
							}
						}
					}
				}
				// A success forces another pass, because the classes just added may satisfy bodies
				// that failed earlier.
				if (entailedByThisBody) {
					satisfied = true;
					Set<Long> ids = subClassIds(typeId);
					checked.addAll(ids);
					superChecked.addAll(expandWithSuperclasses(ids));
				}
			}
        } while (satisfied);
		// filterObjectProperties keeps only ids whose expression is a declared class;
		// removeRedundant then applies when filterResults is set.
		return filterResults ? removeRedundant(filterObjectProperties(checked)) : filterObjectProperties(checked);
	}
	
	/**
	 * With headId 0 the given set itself is returned; otherwise only clauses whose head term id
	 * equals headId are kept.
	 */
	private Set<Clause> clausesWithHead(Set<Clause> clausesWithType, long headId) {
		
		if (headId == 0) {
			return clausesWithType;
		}
		
		Set<Clause> result = Sets.newHashSet();
		for (Clause clause : clausesWithType) {
			if (headId == termId(clause.getHead())) {
				result.add(clause);
			}
		}
		return result;
	}

	/**
	 * Example: for {A, B} where A is among B's taxonomy ancestors, subClassIds(B) minus B contains
	 * A, so A is dropped and only B is kept.
	 */
	private Set<Long> removeRedundant(Set<Long> classes) {
		Set<Long> results = Sets.newHashSet();
		Set<Long> redundant = Sets.newHashSet();
		for (Long c : classes) {
			redundant.addAll(
					Sets.difference(
							subClassIds(c),
							Sets.newHashSet(c)
							));
		}
		for (Long c : classes) {
			if (!redundant.contains(c)) {
				results.add(c);
			}
		}
		return results;
	}

	/**
	 * Classes with no entry in classAxiomMap contribute nothing, and input ids are not copied into
	 * the result. Each mapped class adds itself and the members of its taxonomy ancestors.
	 */
	private Set<Long> expandWithSuperclasses(Set<Long> classIds) {
		Set<Long> result = Sets.newHashSet();
		Set<ClassExpression> supers;

		for (long classId : classIds) {
			supers = classAxiomMap.get(toClassExpression(classId));
			if (supers != null) {
				for (ClassExpression s : supers) {
					result.add(toClassId(s));
					for (TaxonomyNode<ClassExpression> parent : classHierarchy.getAncestors(s)) {
						for (ClassExpression c : parent.getMembers()) {
							result.add(toClassId(c));
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Treats the term's name as a URI and looks up its dictionary id.
	 */
	private long termId(Term term) {
		Long result = termIdCache.get(term);
		if (result == null) {
			final URI uri = valueFactory.createURI(term.getName());
			result = getConnection().getMappings().getID(uri);
			//-3 marks a URI without an id; only auxiliary class terms get one added
			if (result == -3) {
				if (term.getType() == TermType.AUXILIARY_CLASS_ASSERTION) {
				    // Adding the name gives an auxiliary class a real id, so it can be tracked in
				    // checked like a named class.
				    result = getConnection().getMappings().add(uri);
				}
				else {
					return -3;
				}
			}
			termIdCache.put(term,result);
		}
		return result;
	}

	/**
	 * Returns the id plus the id of each member of each ancestor node in the object property
	 * taxonomy.
	 */
	private Set<Long> superPropertyIds(long propertyId) {
		Set<Long> result = Sets.newHashSet();
		result.add(propertyId);
		for (TaxonomyNode<ObjectPropertyExpression> parent : propertyHierarchy.getAncestors(toPropertyExpression(propertyId))) {
			for (long c : Iterables.transform(
					parent.getMembers(),
					new Function<ObjectPropertyExpression, Long>() {
						@Override
						public Long apply(ObjectPropertyExpression p) {
							return toPropertyId(p);
						}
					}
					)) {
				result.add(c);
			}
		}
		return result;
	}
	
	/**
	 * Same as superPropertyIds, over the data property taxonomy.
	 */
	private Set<Long> superDataPropertyIds(long propertyId) {
		Set<Long> result = Sets.newHashSet();
		result.add(propertyId);
		for (TaxonomyNode<DataPropertyExpression> parent : dataPropertyHierarchy.getAncestors(toDataPropertyExpression(propertyId))) {
			for (long c : Iterables.transform(
					parent.getMembers(),
					new Function<DataPropertyExpression, Long>() {
						@Override
						public Long apply(DataPropertyExpression p) {
							return toDataPropertyId(p);
						}
					}
					)) {
				result.add(c);
			}
		}
		return result;
	}

	/**
	 * Collects the id with the members of every ancestor node in the class taxonomy, so the set
	 * grows upward from the class; deriveTypes and removeRedundant both depend on this.
	 */
	private Set<Long> subClassIds(long classId) {
		Set<Long> result = Sets.newHashSet();
		result.add(classId);
		for (TaxonomyNode<ClassExpression> parent : classHierarchy.getAncestors(toClassExpression(classId))) {
			for (long c : Iterables.transform(
					parent.getMembers(),
					new Function<ClassExpression, Long>() {
						@Override
						public Long apply(ClassExpression a) {
							return toClassId(a);
						}
					}
					)) {
				result.add(c);
			}
		}
		return result;
	}

	/**
	 * Scans (subject, rdf:type, object, context) entries; only objects that are declared classes
	 * count, each together with its ancestors.
	 */
	private Set<Long> classesOfSubject(long sIndex) {
		Set<Long> classes = Sets.newHashSet();
		for (SkippingIterator quads = IndexUtils.selectIterator(getConnection(), IndexOrder.SPOC).
				first(sIndex).second(rdfTypeId).
				contexts(contextIds).iterator(); quads.hasNext(); ) {
			long type = ((Quad) quads.next()).getZ();
			if (reasoningData.getClasses().contains(toClassExpression(type))) {
				classes.addAll(subClassIds(type));
			}
		}
		return classes;
	}

	/**
	 * Scans every edge that leaves the subject. An edge whose predicate id is cached as another
	 * kind of expression makes the cast in toDataPropertyExpression fail, and that edge is
	 * skipped.
	 */
	private Set<Long> typesOfSubject(long sIndex) {
		Set<Long> types = Sets.newHashSet();
		for (SkippingIterator quads = IndexUtils.selectIterator(getConnection(), IndexOrder.SPOC).
				first(sIndex).contexts(contextIds).
				iterator(); quads.hasNext(); ) {
			try {	
				long index = ((Quad) quads.next()).getY();
				if (reasoningData.getObjectProperties().contains(ExpressionParser.parseObjectProperty(getConnection().getMappings().getValue(index).stringValue()))) {
					types.addAll(superPropertyIds(index));
				}
				else if (reasoningData.getDataProperties().contains(toDataPropertyExpression(index))) {
					types.addAll(superDataPropertyIds(index));
				}
			}
			catch (ClassCastException e) {
				continue;
			}
		}
		return types;
	}

	/**
	 * Same pattern as typesOfSubject, but scans the OSPC index with the given id in its third key
	 * position.
	 */
	private Set<Long> typesOfObject(long oIndex) {
		Set<Long> types = Sets.newHashSet();
		for (SkippingIterator quads = IndexUtils.selectIterator(getConnection(), IndexOrder.OSPC).
				third(oIndex).contexts(contextIds).
				iterator(); quads.hasNext(); ) {
			try {
				long index = ((Quad) quads.next()).getY();
				if (reasoningData.getObjectProperties().contains(ExpressionParser.parseObjectProperty(getConnection().getMappings().getValue(index).stringValue()))) {
					types.addAll(superPropertyIds(index));
				}
				else if (reasoningData.getDataProperties().contains(toDataPropertyExpression(index))) {
					types.addAll(superDataPropertyIds(index));
				}
			}
			catch (ClassCastException e) {
				continue;
			}
		}
		return types;
	}
	
	/**
	 * When both validation sets are empty, the body is returned unchanged. Otherwise a binary atom
	 * with no assumed argument is kept only if it touches the head term through a property not
	 * already seen in that direction, and all other atoms stay. Example: p(x,y) with p in
	 * validSubjects is dropped, while q(x,y) with q unseen is kept.
	 */
	private Set<Term> filterBody(Term constant, Set<Term> body, Set<Term> assumptions, Set<Long> validSubjects, Set<Long> validObjects) {
		Set<Term> result = Sets.newHashSet();
		if (validSubjects.isEmpty() && validObjects.isEmpty()) {
			return body;
		}
		for (Term atom : body) {
			if (atom.getArity() == 2 && !assumptions.contains(atom.getArgument(0)) && !assumptions.contains(atom.getArgument(1))) {
				long aId = termId(atom);
				if (atom.getArgument(0).equals(constant) && !validSubjects.contains(aId)) {
					result.add(atom);
				}
				if (atom.getArgument(1).equals(constant) && !validObjects.contains(aId)) {
					result.add(atom);
				}
			}
			else {
				result.add(atom);
			}
		}
		return result;
	}
	
	/**
	 * Keeps ids whose expression is a declared class of the knowledge base.
	 */
	private Set<Long> filterObjectProperties(Set<Long> classIds) {
		Set<Long> result = Sets.newHashSet();
		for (long classId : classIds) {
			if (reasoningData.getClasses().contains(toClassExpression(classId))) {
				result.add(classId);
			}
		}
		return result;
	}
	
	/**
	 * Drops clauses whose head id is already known, directly or through superChecked.
	 */
	private Set<Clause> excludeHeads(Set<Clause> possibleTypes, final Set<Long> checked, final Set<Long> superChecked) {

		Set<Clause> result = Sets.newHashSet();
		
		for (Clause type : possibleTypes) {
			long typeId = termId(type.getHead());
			if (!checked.contains(typeId) && !superChecked.contains(typeId)) {
				result.add(type);
			}
		}
		return result;
	}
	
	/**
	 * Accepts clauses that have a one-argument head over an argument with no arguments of its own
	 * and that are not headed by owl:Nothing. A clause whose body is just one unary atom over the
	 * head's argument is rejected.
	 */
	private boolean isCandidateClause(Clause clause) {
		return (clause.getHead().getArity() == 1 &&
				clause.getHead().getArgument(0).getArity() == 0 &&
				!clause.getHead().getName().equals(OWL2.NOTHING.stringValue()) &&
				(clause.getBody().length != 1 ||
						clause.getBody()[0].getArity() != 1 ||
						!clause.getBody()[0].getArgument(0).equals(clause.getHead().getArgument(0))));
	}

	/**
	 * Returns null when the id is already cached as another kind of expression, because the cast
	 * then fails; otherwise it parses the value and caches it as an individual.
	 */
	private IndividualExpression resolveIndividual(long id) {
		try {
			IndividualExpression result = (IndividualExpression) idToExpressionMap.get(id);
			if (result == null) {
				String value = getConnection().getMappings().getValue(id).stringValue();			
				result = ExpressionParser.parseIndividual(value);
				idToExpressionMap.put(id, result);
			}
			return result;
		}
		catch (ClassCastException e) {
			return null;
		}
	}
	
	private ClassExpression toClassExpression(long id) {
		// -3 (e.g. owl:Thing when the data never names it) has no value and is no class of the data
		if (id == -3) {
			return null;
		}
		// idToExpressionMap is a Guava BiMap, and put throws if the same expression is already
		// stored under a different id.
		ClassExpression result = (ClassExpression) idToExpressionMap.get(id);
		if (result == null) {			
			String value = getConnection().getMappings().getValue(id).stringValue();			
			result = ExpressionParser.parseClass(value);
			idToExpressionMap.put(id, result);
		}
		return result;
	}
	
	/**
	 * Reads the inverse view of the shared map, so ids learnt by the id-to-expression methods are
	 * reused here without a dictionary lookup.
	 */
	private long toClassId(ClassExpression expr) {
		Long result = idToExpressionMap.inverse().get(expr);
		if (result == null) {	
			result = getConnection().getMappings().getID(valueFactory.createURI(expr.getIri()));
			// -3, the id of every term not in the dictionary (e.g. owl:Nothing), is not cached
			if (result != -3) {
				idToExpressionMap.inverse().put(expr, result);
			}
		}
		return result;
	}
	
	private ObjectPropertyExpression toPropertyExpression(long id) {
		ObjectPropertyExpression result = (ObjectPropertyExpression) idToExpressionMap.get(id);
		if (result == null) {			
			final String value = getConnection().getMappings().getValue(id).stringValue();
			result = ExpressionParser.parseObjectProperty(value);
			idToExpressionMap.put(id, result);
		}
		return result;
	}
	
	/**
	 * Like toClassId: a -3 result is returned but not cached.
	 */
	private long toPropertyId(ObjectPropertyExpression expr) {
		Long result = idToExpressionMap.inverse().get(expr);
		if (result == null) {	
			result = getConnection().getMappings().getID(valueFactory.createURI(expr.getIri()));
			if (result != -3) {
				idToExpressionMap.inverse().put(expr, result);
			}
		}
		return result;
	}
	
	private DataPropertyExpression toDataPropertyExpression(long id) {
		DataPropertyExpression result = (DataPropertyExpression) idToExpressionMap.get(id);
		if (result == null) {			
			final String value = getConnection().getMappings().getValue(id).stringValue();
			result = ExpressionParser.parseDataProperty(value);
			idToExpressionMap.put(id, result);
		}
		return result;
	}
	
	/**
	 * Like toClassId: a -3 result is returned but not cached.
	 */
	private long toDataPropertyId(DataPropertyExpression expr) {
		Long result = idToExpressionMap.inverse().get(expr);
		if (result == null) {	
			result = getConnection().getMappings().getID(valueFactory.createURI(expr.getIri()));
			if (result != -3) {
				idToExpressionMap.inverse().put(expr, result);
			}
		}
		return result;
	}
	
	/**
	 * Double dispatch: the visitor receives this operator as a ReasoningOperator-capable unary
	 * operator.
	 */
	@Override
	public void accept(OperatorVisitor visitor) {
		visitor.visit(this);		
	}

	/**
	 * Shared by every instance; used only to build URIs from term names and expression IRIs for
	 * dictionary lookups.
	 */
	private static final ValueFactory valueFactory = StardogValueFactory.instance();
	/**
	 * Supplies the declared signature, the taxonomies and the entailment engine, all taken in the
	 * constructor.
	 */
	private final KnowledgeBase reasoningData;
}
