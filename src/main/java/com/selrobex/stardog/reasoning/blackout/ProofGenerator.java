/*
 * Builds a proof tree that explains why a query clause's head holds for one solution binding,
 * starting from the clause's recorded derivation. The constructor grounds the query body with the
 * binding, and the recursive getProofNode walks InferredClause premises, using unification to
 * carry substitutions from parent to main and side premises. Leaf clauses yield an INFERRED node
 * with the asserted source axiom and body atoms as children. Grounded atoms found in the query
 * body become ASSERTED leaves or, for property-path views, shortest-path explanations. Any other
 * atom waits in a shared map until a node whose head matches claims it.
 */
package com.selrobex.stardog.reasoning.blackout;

import com.carrotsearch.hppc.LongHashSet;
import com.clarkparsia.blackout.Clause;
import com.clarkparsia.blackout.FunctionalTerm;
import com.clarkparsia.blackout.InferredClause;
import com.clarkparsia.blackout.ObjectClause;
import com.clarkparsia.blackout.OrtizTermFactory;
import com.clarkparsia.blackout.QueryBuilder;
import com.clarkparsia.blackout.Substitution;
import com.clarkparsia.blackout.Term;
import com.clarkparsia.blackout.TermFactory;
import com.clarkparsia.blackout.TermType;
import com.selrobex.stardog.ContextSets;
import com.selrobex.stardog.db.index.ConnectableIndex;
import com.selrobex.stardog.index.ID;
import com.selrobex.stardog.index.IndexConnection;
import com.selrobex.stardog.index.IndexException;
import com.selrobex.stardog.index.IndexReader;
import com.selrobex.stardog.index.Indexes;
import com.selrobex.stardog.index.dictionary.MappingDictionary;
import com.selrobex.stardog.plan.Plan;
import com.selrobex.stardog.plan.PlanVarInfo;
import com.selrobex.stardog.plan.PropertyPathPlanNode;
import com.selrobex.stardog.plan.QueryDataset;
import com.selrobex.stardog.plan.eval.ExecutionContext;
import com.selrobex.stardog.plan.eval.operator.Solution;
import com.selrobex.stardog.plan.eval.operator.SolutionIterator;
import com.selrobex.stardog.plan.eval.operator.util.Pathfinder;
import com.selrobex.stardog.plan.filter.Expressions;
import com.selrobex.stardog.plan.filter.expr.Variable;
import com.selrobex.stardog.reasoning.MutableProof;
import com.selrobex.stardog.reasoning.ProofType;
import com.selrobex.stardog.reasoning.ProofWriter;
import com.selrobex.stardog.reasoning.ReasoningUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.stardog.stark.Axiom;
import com.stardog.stark.Axioms;
import com.stardog.stark.IRI;
import com.stardog.stark.Resource;
import com.stardog.stark.Statement;
import com.stardog.stark.Value;
import com.stardog.stark.Values;
import com.stardog.stark.vocabs.RDF;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates a Proof for a Clause and corresponding bindings
 */
class ProofGenerator {
  private static final Logger LOGGER = LoggerFactory.getLogger(ProofGenerator.class);
  /**
   * Grounded query body atoms not yet claimed; addNodeForBodyAtoms removes each one when it uses
   * it, so a given atom is shown as asserted at most once per proof.
   */
  private final Set<Term> mBodyTerms;
  /**
   * Solution binding as variable-to-constant pairs; it is the substitution the root clause is
   * processed with.
   */
  private final Substitution mSub;
  private final PropertyPathRewriter mPropertyPathRewriter;
  private final IndexConnection mConn;
  /**
   * Fetched once in the constructor and used throughout to convert between index IDs and values.
   */
  private final MappingDictionary mDict;

  /**
   * Entry point: unwraps the clause, builds a generator for the binding, and returns the proof
   * root, marked VIOLATED when a constraint is given.
   */
  public static MutableProof generateProof(final Clause theClause,
                                           final Solution theBinding,
                                           final Axiom theConstraint,
                                           final Set<Clause> theAdditionalClauses,
                                           final IndexConnection theConn) {
    // The rewriter is built from the extra clauses; it decides later which property atoms are
    // expanded as path searches.
    PropertyPathRewriter aPropertyPathRewriter = RecursiveReasoningUtils.createRewriter(theAdditionalClauses);

    // theClause must be an ObjectClause whose original() is a Clause, otherwise the casts throw
    // ClassCastException; everything else works on that original query clause.
    Clause theQueryClause = (Clause) ((ObjectClause)theClause).original();
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Derivation\n{}", derivationTree(theQueryClause, 0, ""));
    }

    ProofGenerator generator = new ProofGenerator(theQueryClause, theBinding, aPropertyPathRewriter, theConn);

    MutableProof proof = generator.getProofNode(theQueryClause, theConstraint);
    // A root with no expression, or an empty one, and exactly one child is a wrapper only; the
    // child is returned in its place.
    if ((proof.getExpression() == null || !proof.getExpression().iterator().hasNext()) &&
        Iterables.size(proof.getChildren()) == 1) {
      proof = (MutableProof) Iterables.getOnlyElement(proof.getMutableChildren());
    }

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Proof\n{}", ProofWriter.toString(proof));
    }

    return proof;
  }

  private ProofGenerator(final Clause theQueryClause,
                         final Solution theBinding,
                         final PropertyPathRewriter thePropertyPathRewriter,
                         final IndexConnection theConn) {
    mPropertyPathRewriter = thePropertyPathRewriter;
    mConn = theConn;
    mBodyTerms = Sets.newHashSet();
    mSub = new Substitution();
    // The reader is opened only to get the mapping dictionary and is closed right away; an
    // IndexException becomes an unchecked exception.
    try (IndexReader aReader = mConn.getReader()) {
      mDict = aReader.getMappings();
    }
    catch (IndexException e) {
      throw new RuntimeException(e);
    }

    // With an empty binding, the body atoms keep their variables and mSub stays empty.
    if (theBinding.size() == 0) {
      mBodyTerms.addAll(theQueryClause.getBody());
    }
    else {
      // Each bound ID is resolved through the dictionary; IDs with no value are skipped, so that
      // variable stays unbound and later shows up as a placeholder blank node.
      theBinding.forEach(c -> {
        Value aValue = mDict.getValue(c.value);
        if (aValue != null) {
          mSub.put(TermFactory.variable(c.name), OrtizTermFactory.constant(ReasoningUtils.convertToValue(aValue)));
        }
      });

      // The body is grounded with the same substitution used later, so atoms rebuilt during the
      // walk compare equal to these entries.
      for (Term aTerm : theQueryClause.getBody()) {
        mBodyTerms.add(aTerm.apply(mSub));
      }
    }

    LOGGER.debug("query {}\nsub {}\n", theQueryClause, mSub);
  }

  /**
   * Runs the recursive walk with a fresh parents map shared by the whole traversal, then attaches
   * whatever that map still holds.
   */
  private MutableProof getProofNode(final Clause theClause,
                                    final Axiom theConstraint) {
    final Map<Term, MutableProof> parents = Maps.newHashMap();

    final MutableProof root = getProofNode(theClause, mSub, mBodyTerms, parents);

    if (theConstraint != null) {
      root.setType(ProofType.VIOLATED);
      root.setExpression(theConstraint);
    }

    // Entries left in the map are body atoms that no derived head matched; their owning nodes are
    // put under the root, flattened by addChild when they have no expression.
    if (!parents.isEmpty()) {
      LOGGER.debug("Unresolved terms: {}", parents.keySet());
      for (MutableProof aNode : parents.values()) {
        addChild(root, aNode);
      }
    }

    return root;
  }

  /**
   * A node without an expression is not added itself; its children are moved up into the parent
   * instead.
   */
  private void addChild(final MutableProof aParent, final MutableProof aNode) {
    if (aNode.getExpression() != null) {
      aParent.addChild(aNode);
    }
    else {
      aParent.addChildren(aNode.getMutableChildren());
    }
  }

  /**
   * Returns the node for theClause under theSub; side effects on theBodyTerms and theParents link
   * nodes built in separate recursive calls.
   */
  private MutableProof getProofNode(final Clause theClause,
                                    final Substitution theSub,
                                    final Set<Term> theBodyTerms,
                                    final Map<Term, MutableProof> theParents) {
    MutableProof aNode = null;

    if (theClause instanceof InferredClause) {
      final InferredClause aInferredClause = (InferredClause) theClause;
      final Clause aMain = aInferredClause.mainPremise();
      final Clause aSide = aInferredClause.sidePremise();

      // When both premises are the same clause, it is processed once, with the incoming
      // substitution unchanged.
      if (aMain.equals(aSide)) {
        aNode = getProofNode(aMain, theSub, theBodyTerms, theParents);
      }
      else {
        LOGGER.debug("clause {}", theClause);
        LOGGER.debug("sub {}", theSub);
        LOGGER.debug("side {}", aSide);
        // The side substitution is computed first because computeMainSubstitution reuses it for
        // main-premise terms that unify with the side head.
        final Substitution aSideSub = computeSideSubstitution(aInferredClause, theSub);

        LOGGER.debug("sub {}", aSideSub);
        LOGGER.debug("main {}", aMain);
        final Substitution aMainSub = computeMainSubstitution(aInferredClause, theSub, aSideSub);

        LOGGER.debug("sub {}\n", aMainSub);
        // The main premise goes first so its unresolved body atoms are in theParents before the
        // side premise runs; the side node's result is then dropped, and it joins the tree only
        // when its grounded head removes such an entry.
        aNode = getProofNode(aMain, aMainSub, theBodyTerms, theParents);
        getProofNode(aSide, aSideSub, theBodyTerms, theParents);
      }
    }
    else {
      // Leaf clause: the grounded head becomes this node's statement, and getExpression returns
      // null for heads that are neither class nor property assertions.
      final Term aHead = theClause.getHead().apply(theSub);
      Axiom aExpression = getExpression(aHead, theSub);
      aNode = new MutableProof(aExpression, ProofType.INFERRED);
      addNodeForOriginal(theClause, aNode);

      addNodeForBodyAtoms(theClause, theSub, aNode, theBodyTerms, theParents);

      // remove makes sure that one waiting owner gets this node exactly once; if no one was
      // waiting, the node is reachable only as a return value.
      MutableProof aParent = theParents.remove(aHead);
      if (aParent != null) {
        addChild(aParent, aNode);
      }
    }

    return aNode;
  }

  /**
   * Get the original source Clause for the inference represented by {@code theClause}
   */
  private void addNodeForOriginal(final Clause theClause, final MutableProof theNode) {
    Object aOriginal = theClause;

    while (aOriginal instanceof ObjectClause) {
      aOriginal = ((ObjectClause) aOriginal).original();
      if (aOriginal instanceof com.clarkparsia.pellet.api.term.axiom.Axiom) {
        com.clarkparsia.pellet.api.term.axiom.Axiom aOriginalAxiom = (com.clarkparsia.pellet.api.term.axiom.Axiom) aOriginal;

        theNode.addChild(new MutableProof(ReasoningUtils.convertToExpression(aOriginalAxiom), ProofType.ASSERTED));

        return;
      }
    }
  }

  /**
   * Add a proof node for every body atom from {@code theClause} that has been substituted with {@code theSub}
   */
  private void addNodeForBodyAtoms(final Clause theClause,
                                   final Substitution theSub,
                                   final MutableProof theNode,
                                   final Set<Term> theBodyTerms,
                                   final Map<Term, MutableProof> theParents) {
    // Each body atom is grounded with theSub and then handled in one of three ways: path
    // explanation, asserted leaf, or a pending entry in theParents.
    for (final Term aBodyTerm : theClause.getBody()) {
      Term aTerm = aBodyTerm.apply(theSub);
      // remove is true only for the first occurrence of an atom, so a duplicate atom, or one not
      // in the query body, falls to the pending branch.
      boolean inQueryBody = theBodyTerms.remove(aTerm);

      if (inQueryBody) {
        // Only property atoms whose name plus the _VIEW suffix is known to the rewriter are
        // explained by path search.
        String aViewName = aTerm.getName() + "_" + "VIEW";

        if (aTerm.getType() == TermType.PROPERTY_ASSERTION && mPropertyPathRewriter.canRewrite(aViewName)) {

          try (IndexReader aReader = mConn.getReader()) {
            Resource aStartNode = (Resource) createValue(aTerm.getArgument(0), theSub);
            // createValue on the whole term yields the predicate, while arguments 0 and 1 give the
            // path's start and end.
            IRI p = (IRI) createValue(aTerm, theSub);
            Value aEndNode = createValue(aTerm.getArgument(1), theSub);

            PropertyPathRewriter.PropertyPath aPropertyPath = mPropertyPathRewriter.rewrite(Values.iri(aViewName));

            // Fresh start and end variables are created in the same builder, so the plan and the
            // Pathfinder agree on their names.
            PlanVarInfo.Builder aVarInfoBuilder = PlanVarInfo.builder();
            Variable aStartVar = aVarInfoBuilder.getNewVariable();
            Variable aEndVar = aVarInfoBuilder.getNewVariable();

            PropertyPathPlanNode aNode = (PropertyPathPlanNode) RecursiveReasoningUtils.convertPropertyPath(aPropertyPath, aStartVar,
                                                                                     aEndVar, null, QueryDataset.Scope.All,
                                                                                     aVarInfoBuilder, mDict, new LongHashSet());

            final ExecutionContext theExecutionCxt =
                    ExecutionContext.create(ConnectableIndex.of(mConn), Plan.create(aNode, QueryDataset.ALL, aVarInfoBuilder.build()));

            // The start and end are fixed constants and the length limit is Integer.MAX_VALUE, so
            // only the path length is left open.
            Pathfinder aPathfinder = new Pathfinder(theExecutionCxt, aNode.getPath(), aStartVar,
                                                    Expressions.constant(aStartNode, mDict.getID(aStartNode)),
                                                    aEndVar,
                                                    Expressions.constant(aEndNode, mDict.getID(aEndNode)),
                                                    Integer.MAX_VALUE, null, QueryDataset.ALL, QueryDataset.Scope.All);

            Collection<Clause> aClauses = mPropertyPathRewriter.getClauses(aViewName);
            // The transitivity clause is the first transitive clause whose head is the view
            // itself; it is null when there is none.
            final Clause aTransitivityClause = Iterables.tryFind(aClauses, c -> RecursiveReasoningUtils.isTransitive(c) && c.getHead().getName().equals(aViewName)).orNull();

            MutableProof aPathInference = null;
            // Every shortest path is one alternative proof of the same statement: the first is
            // added to theNode, and each later one hangs off the previous through setAlternate.
            for (List<Solution> aPath : aPathfinder.findShortestPath()) {
              MutableProof aNewPathInference = new MutableProof(getExpression(aStartNode, p, aEndNode), ProofType.INFERRED);

              // only transitive need proof of path; non-transitive will be evaluated for every link in the path
              if (aPath.size() > 1 && aTransitivityClause != null) {
                addNodeForOriginal(aTransitivityClause, aNewPathInference);
              }

              for (Solution aEdge : aPath) {

                final long aStartID = aEdge.get(aStartVar.getName());
                final long aEndID = aEdge.get(aEndVar.getName());

                // An edge counts as asserted when the triple with predicate p exists in any graph;
                // otherwise it is labelled INFERRED and is explained below.
                boolean isAsserted = Indexes.ask(aReader, aStartID, mDict.getID(p), aEndID, ID.ALL_GRAPHS);

                MutableProof aEdgeInference = new MutableProof(getExpression((Resource)mDict.getValue(aStartID), p, mDict.getValue(aEndID)),
                                                               isAsserted ? ProofType.ASSERTED : ProofType.INFERRED);
                aNewPathInference.addChild(aEdgeInference);

                if (!isAsserted) {
                  // Each non-transitive clause of the view is tried in turn: its head arguments
                  // are bound to the edge's endpoints and its body is run as a query.
                  for (Clause aClause : aClauses) {
                    if (aClause != aTransitivityClause) {
                      Substitution aSub = new Substitution();
                      aSub.put((com.clarkparsia.blackout.Variable) aClause.getHead().getArgument(0),
                               TermFactory.constant(mDict.getValue(aStartID).toString(), TermType.INDIVIDUAL));
                      aSub.put((com.clarkparsia.blackout.Variable) aClause.getHead().getArgument(1),
                               TermFactory.constant(mDict.getValue(aEndID).toString(), TermType.INDIVIDUAL));

                      // The query has no head arguments; only the grounded body matters, for
                      // checking whether this clause produces the edge.
                      Clause aQueryClause = QueryBuilder.newQuery()
                                                        .headArgs()
                                                        .body(aClause.getBody().stream().map(t -> t.apply(aSub)).collect(Collectors.toList()))
                                                        .build();

                      // The clause itself is passed in alongside the query; the iterator is closed
                      // on every path by try-with-resources.
                      try (SolutionIterator<Solution> i = BlackoutEvalUtils.executeQueryClause(aQueryClause, ContextSets.ALL, mConn, ImmutableSet.of(aClause))) {
                        if (i.hasNext()) {
                          addNodeForOriginal(aClause, aEdgeInference);
                          Solution soln = i.next();

                          // The same substitution object is cleared and refilled with the query
                          // solution, so the body can be grounded fully, including the variables
                          // the head did not bind.
                          aSub.clear();
                          soln.forEach(c -> {
                            Term term = aSub.put(TermFactory.variable(c.name), OrtizTermFactory.constant(ReasoningUtils.convertToValue(mDict.getValue(c.value))));
                          });

                          // The grounded query body plays the role of mBodyTerms for the nested
                          // proof, so its atoms become ASSERTED leaves.
                          Set<Term> aQueryBody = Sets.newHashSet();
                          for (Term aQueryTerm : aQueryClause.getBody()) {
                            aQueryBody.add(aQueryTerm.apply(aSub));
                          }
                          // A fresh parents map is used, so atoms left unresolved in this nested
                          // proof are not attached anywhere.
                          MutableProof proof = getProofNode(aQueryClause, aSub, aQueryBody, Maps.newHashMap());
                          // The same flattening rule as in generateProof: a node with a non-empty
                          // expression is attached whole, otherwise only its children are.
                          if (proof.getExpression() != null && proof.getExpression().iterator().hasNext()) {
                            aEdgeInference.addChild(proof);
                          }
                          else {
                            for (MutableProof child : proof.getMutableChildren()) {
                              aEdgeInference.addChild(child);
                            }
                          }
                          // The first clause that yields a solution explains the edge, and the
                          // remaining clauses are not tried.
                          break;
                        }
                      }
                    }
                  }
                }
              }

              // Builds the alternate chain: the first path hangs under theNode and each later path
              // is linked from the one before it.
              if (aPathInference == null) {
                theNode.addChild(aNewPathInference);
              }
              else {
                aPathInference.setAlternate(aNewPathInference);
              }

              aPathInference = aNewPathInference;
            }
          }
          catch (IndexException e) {
            throw new RuntimeException(e);
          }
        }
        else {
          // Plain atom taken from the query body: it becomes an ASSERTED leaf, except for term
          // types getExpression does not handle, which are skipped.
          Axiom aChildExpression = getExpression(aTerm, theSub);
          if (aChildExpression != null) {
            theNode.addChild(new MutableProof(aChildExpression, ProofType.ASSERTED));
          }
        }
      }
      else {
        // The atom must be derived elsewhere; this node waits for it, and a later put for an equal
        // atom replaces the earlier owner.
        theParents.put(aTerm, theNode);
      }
    }
  }

  /**
   * Compute the substitution for the main premise based on term matching
   */
  private Substitution computeMainSubstitution(final InferredClause theParentClause,
                                               final Substitution theParentSub,
                                               final Substitution theSideSub) {
    final Clause aMain = theParentClause.mainPremise();
    final Term aSideTerm = theParentClause.sidePremise().getHead();
    final Substitution aMainSub = new Substitution();

    for (Term aMainTerm : aMain.getBody()) {
      // first try the side premise
      Substitution aNewSub = mostGeneralUnifier(aMainTerm, aSideTerm);
      if (aNewSub != null) {
        aMainSub.putAll(composeSubstitution(aMainTerm.getVariables(), aNewSub, theSideSub));
      }
      // if no match on the side premise, try other goals in the parent
      else {
        for (Term aParentTerm : theParentClause.getBody()) {
          aNewSub = mostGeneralUnifier(aMainTerm, aParentTerm);
          if (aNewSub != null) {
            aMainSub.putAll(composeSubstitution(aMainTerm.getVariables(), aNewSub, theParentSub));
            break;
          }
        }
      }
    }

    return aMainSub;
  }

  /**
   * Compute the substitution for the side premise based on term matching
   */
  private Substitution computeSideSubstitution(final InferredClause theParentClause,
                                               final Substitution theParentSub) {
    final Clause aSide = theParentClause.sidePremise();
    Substitution aChildSub = new Substitution();

    List<Term> aParentTerms = Lists.newArrayList(theParentClause.getBody());

    for (Term aChildTerm : aSide.getBody()) {
      aChildTerm = aChildTerm.apply(aChildSub);
      Iterator<Term> i = aParentTerms.iterator();
      while (i.hasNext()) {
        Term aParentTerm = i.next();

        Substitution aNewSub = mostGeneralUnifier(aChildTerm, aParentTerm);
        if (aNewSub != null) {
          i.remove();
          aChildSub.putAll(aNewSub);
          break;
        }
      }
    }

    // The composition maps the side's variables, through the parent variables they unified with,
    // to the parent's values; side variables left unmatched get whatever theParentSub holds for
    // them, which may be null.
    return composeSubstitution(aSide.getVariables(),
                               aChildSub,
                               theParentSub);
  }

  /**
   * Merge the substitutions {@code theSub1} and {@code theSub2} which apply to terms in the group of variables {@code theVars}
   */
  private Substitution composeSubstitution(Iterable<com.clarkparsia.blackout.Variable> theVars, Substitution theSub1, Substitution theSub2) {
    Set<com.clarkparsia.blackout.Variable> aVars = Sets.newHashSet(theVars);
    Substitution aFinalSub = new Substitution();
    for (Map.Entry<com.clarkparsia.blackout.Variable, Term> aEntry : theSub1.entrySet()) {
      com.clarkparsia.blackout.Variable aVar = aEntry.getKey();
      aVars.remove(aVar);

      Term aValue = aEntry.getValue();
      if (aValue instanceof com.clarkparsia.blackout.Variable && theSub2.containsKey(aValue)) {
        aValue = theSub2.get(aValue);
      }

      aFinalSub.put(aVar, aValue);
    }

    for (com.clarkparsia.blackout.Variable aVar : aVars) {
      aFinalSub.put(aVar, theSub2.get(aVar));
    }

    return aFinalSub;
  }

  /**
   * A class assertion becomes the triple s rdf:type C and a property assertion becomes s p o; any
   * other term type yields null, which callers check for.
   */
  private Axiom getExpression(final Term theTerm, final Substitution theSubstitution) {
    Resource s;
    IRI p;
    Value o;

    if (theTerm.getType() == TermType.CLASS_ASSERTION) {
      s = (Resource) createValue(theTerm.getArgument(0), theSubstitution);
      p = RDF.TYPE;
      o = createValue(theTerm, theSubstitution);
    }
    else if (theTerm.getType() == TermType.PROPERTY_ASSERTION) {
      s = (Resource) createValue(theTerm.getArgument(0), theSubstitution);
      p = (IRI) createValue(theTerm, theSubstitution);
      o = createValue(theTerm.getArgument(1), theSubstitution);
    }
    else {
      return null;
    }

    return getExpression(s, p, o);
  }

  private Axiom getExpression(final Resource s, final IRI p, final Value o) {
    return Axioms.fromStatements(new Statement[] { Values.statement(s, p, o) });
  }

  private Value createValue(final Term theTerm, final Substitution theSubstitution) {
    // Only a VARIABLE term is looked up in the substitution; constants and named terms are passed
    // through to BlackoutEvalUtils as they are.
    final Term aTerm = theTerm.getType() == TermType.VARIABLE ? theSubstitution.get(theTerm) : theTerm;
    if (aTerm == null) {
      // Need to return something for the query, so fake it...
      return Values.bnode("?" + System.identityHashCode(theTerm));
    }
    else {
      return BlackoutEvalUtils.createValue(aTerm);
    }
  }

  /**
   * Debug rendering: one tab per level, the original flattened to a single line, and then the main
   * and side premises recursively at the next level.
   */
  private static String derivationTree(final Clause theClause, int level, final String heading) {
    final StringBuilder result = new StringBuilder();
    for (int i = 0; i < level; i++)
      result.append("\t");
    Object original = null;
    if (theClause instanceof ObjectClause) {
      original = ((ObjectClause) theClause).original();
    }
    result.append(heading);
    if (original != null) {
      result.append("Original: ").append(original.toString().replace('\n', ' '));
      result.append("\n");
      for (int i = 0; i < level; i++)
        result.append("\t");
    }
    result.append("Clause: ").append(theClause.toString());
    result.append("\n");
    if (theClause instanceof InferredClause) {
      level++;
      result.append(derivationTree(((InferredClause) theClause).mainPremise(), level, "Main:"));
      result.append(derivationTree(((InferredClause) theClause).sidePremise(), level, "Side: "));
    }
    return result.toString();

  }

  /**
   * Returns bindings for the variables of term1, or null when the terms do not unify; the reverse
   * bindings for term2's variables are used only during matching.
   */
  public static Substitution mostGeneralUnifier(final Term term1, final Term term2) {
    Substitution result = new Substitution();
    Substitution reverse = new Substitution();
    if (mostGeneralUnifier(term1, term2, result, reverse)) {
      return result;
    }
    else {
      return null;
    }
  }

  /**
   * term1 is first rewritten with the bindings gathered so far, so a variable bound by an earlier
   * argument is compared by its value in later arguments.
   */
  private static boolean mostGeneralUnifier(final Term term1,
                                            final Term term2,
                                            final Substitution substitution,
                                            final Substitution reverse) {
    final Term aTerm1 = term1.apply(substitution);
    if (aTerm1.equals(term2)) {
      return true;
    }
    // Two functional terms with the same name and the same arity unify if all their arguments unify.
    else if ((aTerm1 instanceof FunctionalTerm) && (term2 instanceof FunctionalTerm)) {
      if ((aTerm1.getArity() == term2.getArity())
          && ((FunctionalTerm) aTerm1).getName().equals(((FunctionalTerm) term2).getName())) {
        for (int index = 0; index < aTerm1.getArity(); index++) {
          if (!mostGeneralUnifier(aTerm1.getArgument(index), term2.getArgument(index), substitution, reverse)) {
            return false;
          }
        }
        return true;
      }
      else {
        return false;
      }
    }
    // One variable can be substituted by any term if the term does not contain that variable.
    else if (aTerm1 instanceof com.clarkparsia.blackout.Variable) {
      final com.clarkparsia.blackout.Variable var = (com.clarkparsia.blackout.Variable) aTerm1;
      if (contains(term2, var)) {
        return false;
      }
      else {
        extendSubstitution(substitution, var, term2);
      }
    }
    // The same holds in the reverse direction for a variable in the second term.
    if (term2 instanceof com.clarkparsia.blackout.Variable) {
      final com.clarkparsia.blackout.Variable var = (com.clarkparsia.blackout.Variable) term2;
      if (contains(aTerm1, var)) {
        return false;
      }
      else {
        extendSubstitution(reverse, var, aTerm1);
      }
    }

    return true;
  }

  /**
   * Extend the substitution {@code substitution} so that {@code variable} is replaced with {@code term}.
   *
   * @param substitution The substitution that should be updated.
   * @param variable     The variable assigned by the binding.
   * @param term         The value assigned by the binding.
   */
  public static void extendSubstitution(final Substitution substitution,
                                        final com.clarkparsia.blackout.Variable variable,
                                        final Term term) {
    // Binding an already bound variable throws IllegalStateException instead of silently
    // overwriting it.
    Preconditions.checkState(!substitution.containsKey(variable));
    substitution.put(variable, term);
  }

  /**
   * Check whether the given parent term contains the given childterm as argument, recursively and including the parent itself.
   *
   * @param parent The parent term.
   * @param child  The child term that is searched in the ancestorship of the parent term.
   * @return <code>true</code> if the parent contains the child as an argument.
   */
  private static final boolean contains(final Term parent,
                                        final Term child) {
    // Occurs check: a term contains itself; otherwise its arguments are searched recursively, last
    // to first.
    if (parent.equals(child)) {
      return true;
    }
    for (int index = parent.getArguments().size() - 1; index >= 0; index--) {
      if (contains(parent.getArgument(index), child)) {
        return true;
      }
    }
    return false;
  }
}
