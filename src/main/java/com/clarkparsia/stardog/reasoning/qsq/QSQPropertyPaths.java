/*
 * Translates a property-path plan node into clauses over generated auxiliary predicates and adds a
 * query clause over the path's start and end variables. It then builds a rule dependency graph
 * from all the clauses and wraps the query and graph in a QSQ plan node whose argument is a
 * singleton node. The translator is a plan visitor. Each visit leaves the predicate term for its
 * subtree in result and sets sawEmpty when the subtree can match a zero-length path, and a parent
 * reads both right after translating each child. The term-to-variable bimap is filled as variables
 * are created and becomes the node's mapping.
 */
package com.clarkparsia.stardog.reasoning.qsq;

import com.clarkparsia.blackout.BlackoutFactory;
import com.clarkparsia.blackout.Clause;
import com.clarkparsia.blackout.ClauseBuilder;
import com.clarkparsia.blackout.QueryBuilder;
import com.clarkparsia.blackout.Term;
import com.clarkparsia.stardog.index.Variable;
import com.clarkparsia.stardog.plan.BasePlanNodeVisitor;
import com.clarkparsia.stardog.plan.EmptyNode;
import com.clarkparsia.stardog.plan.JoinPlanNode;
import com.clarkparsia.stardog.plan.PlanNode;
import com.clarkparsia.stardog.plan.PlanNodes;
import com.clarkparsia.stardog.plan.PlanUtil;
import com.clarkparsia.stardog.plan.PropertyPathPlanNode;
import com.clarkparsia.stardog.plan.ScanNode;
import com.clarkparsia.stardog.plan.UnionPlanNode;
import com.google.common.base.Throwables;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.primitives.Longs;

import java.util.List;

public class QSQPropertyPaths {

    public static QSQPlanNode createQSQPlanNode(final PropertyPathPlanNode theNode) {
        try {
            final List<Clause> clauses = Lists.newArrayList();
            final BiMap<Term, Variable> termToVars = HashBiMap.create();
            final PropertyPathTranslator translator = new PropertyPathTranslator();

            System.out.println(PlanUtil.toString(theNode));

            Term root = translator.translate(theNode, clauses, termToVars);
            // Start and end are registered in termToVars, so the query head and the root assertion
            // share the same variable terms.
            Term rootArg1 = BlackoutFactory.variable(theNode.getPathStart(), termToVars);
            Term rootArg2 = BlackoutFactory.variable(theNode.getPathEnd(), termToVars);
            Term rootAssertion = BlackoutFactory.propertyAssertion(root.getName(), rootArg1, rootArg2);

            Clause query = QueryBuilder.newQuery()
                                       .headArgs(rootArg1, rootArg2)
                                       .body(rootAssertion)
                                       .build();

            // The query joins the translated rules, so the dependency graph is built over both.
            clauses.add(query);

            System.out.println(QSQUtil.formatClauses(clauses));

            RuleDependencyGraph ruleDependencyGraph = new RuleDependencyGraph(Sets.<Clause>newHashSet(clauses));
            // The contexts come from the last scan the translator visited, or the fallback list
            // when none was visited.
            return (QSQPlanNode) new QSQPlanNode.QSQNodeBuilder()
                    .clause(query)
                    .rules(ruleDependencyGraph)
                    .varMappings(termToVars)
                    .contexts(translator.namedGraphIds())
                    .arg(PlanNodes.singleton())
                    .build();
        } catch (Exception e) {
            e.printStackTrace();
            // Runtime exceptions are rethrown as they are; checked ones are wrapped in a
            // RuntimeException.
            throw Throwables.propagate(e);
        }
    }

    private static class PropertyPathTranslator extends BasePlanNodeVisitor {
        /**
         * Prefix and counter are joined with no separator, giving urn:aux0, urn:aux1, and so on.
         */
        private final String auxNamespace = "urn:aux";
        private final ClauseBuilder clauseBuilder = ClauseBuilder.newClause();
        private int auxCounter = 0;
        private Multimap<Term, Clause> clauses;
        private BiMap<Term, Variable> termToVars;
        private Term result;
        /**
         * True when the subtree just translated can match a zero-length path; each translateNode
         * call resets it, so a parent must read it before translating the next child.
         */
        private boolean sawEmpty = false;
        /**
         * Overwritten by every scan visited, so only the last one counts.
         */
        private long[] namedGraphs;
        /**
         * Only the node passed to translate receives the zero-length fact in
         * visit(PropertyPathPlanNode); nested nodes report through sawEmpty instead.
         */
        private PlanNode rootNode;

        private List<Long> namedGraphIds() {
            // Falls back to a one-element list holding -2 when no scan set namedGraphs.
            return namedGraphs == null ? ImmutableList.of(Long.valueOf(-2L)) : Longs.asList(namedGraphs);
        }

        /**
         * Resets the clause store but not auxCounter or namedGraphs, so a second call on the same
         * translator continues the numbering.
         */
        private Term translate(PlanNode node, List<Clause> list, BiMap<Term, Variable> theTermToVars) {
            rootNode = node;
            clauses = HashMultimap.create();
            this.termToVars = theTermToVars;
            translateNode(node);
            list.addAll(clauses.values());
            return result;
        }

        private Term translateNode(PlanNode node) {
            // Clearing both first means the caller sees only what this node's visit set.
            this.result = null;
            this.sawEmpty = false;
            node.accept(this);
            return result;
        }

        private String nextAuxUri() {
            return auxNamespace + auxCounter++;
        }

        private Term freshVariable() {
            return BlackoutFactory.variable(100);
        }

        private boolean addClause(Clause clause) {
            // HashMultimap ignores a head and clause pair it already holds, so an identical clause
            // is stored once.
            return clauses.put(clause.getHead(), clause);
        }

        private void addFact(String uri) {
            Term var = freshVariable();
            // Builds uri(V, V) with an empty body, relating any term to itself, which covers the
            // zero-length path.
            result = BlackoutFactory.propertyAssertion(uri, var, var);
            addClause(clauseBuilder.head(result).body().build());
        }

        private void addDerivedRule(String uri, Term derived) {
            // Builds uri(a, b) <- derived(a, b), reusing derived's first two arguments.
            result = BlackoutFactory.propertyAssertion(uri, derived.getArgument(0), derived.getArgument(1));
            addClause(clauseBuilder.head(result).body(derived).build());
        }

        private void addJoinRule(String uri, Term left, Term right) {
            // Builds uri(l0, r1) <- left ^ right; the body chains only when left's second argument
            // equals right's first.
            result = BlackoutFactory.propertyAssertion(uri, left.getArgument(0), right.getArgument(1));
            addClause(clauseBuilder.head(result).body(left, right).build());
        }

        @Override
        public void visit(EmptyNode theNode) {
            // Leaves result null, so parents must handle a null child term.
            sawEmpty = true;
        }

        @Override
        public void visit(ScanNode theNode) {
            Term subject = BlackoutFactory.variable(theNode.getSubject(), termToVars);
            Term object = BlackoutFactory.variable(theNode.getObject(), termToVars);
            // The predicate must hold a constant value; its IRI becomes the assertion name.
            String iri = theNode.getPredicate().getValue().stringValue();

            result = BlackoutFactory.propertyAssertion(iri, subject, object);
            namedGraphs = theNode.getNamedGraphs();
        }

        @Override
        public void visit(final PropertyPathPlanNode theNode) {
            // For a path over p from ?s to ?e this adds urn:auxN(?s, ?e) <- p(?s, ?b) ^
            // urn:auxN(?b, ?e) and urn:auxN(a, b) <- p(a, b), which together give one or more p
            // steps.
            Term derived = translateNode(theNode.getPath());
            String rootUri = null;
            // When the child matched only the empty path, no step rules are made.
            if (!sawEmpty) {
                rootUri = nextAuxUri();
                Term arg1 = BlackoutFactory.variable(theNode.getPathStart(), termToVars);
                Term arg2 = BlackoutFactory.variable(theNode.getPathEnd(), termToVars);
                Term bridge = freshVariable();
                addJoinRule(rootUri, BlackoutFactory.propertyAssertion(derived.getName(), arg1, bridge), BlackoutFactory.propertyAssertion(rootUri, bridge, arg2));
                addDerivedRule(rootUri, derived);
            }
            // Replaces the child's flag with this node's own, so a parent sees whether this path
            // accepts zero steps.
            sawEmpty = theNode.getMinLength() == 0;

            if (rootNode == theNode && sawEmpty) {
                // The fact's name is this node's aux predicate if one was made, else the child's
                // predicate, else a new aux name.
                addFact(rootUri != null ? rootUri : derived != null ? derived.getName() : nextAuxUri());
            }

        }

        @Override
        public void visit(JoinPlanNode theNode) {
            Term left = translateNode(theNode.getLeft());
            // Each flag is saved before the next translateNode call clears it.
            boolean leftSawEmpty = sawEmpty;
            Term right = translateNode(theNode.getRight());
            boolean rightSawEmpty = sawEmpty;
            String rootUri = nextAuxUri();

            // Example: left p(?a, ?m) and right q(?m, ?b) give aux(?a, ?b) <- p(?a, ?m) ^ q(?m,
            // ?b); if they do not chain this way, the sides are tried in the other order.
            if (left.getArgument(1).equals(right.getArgument(0))) {
                addJoinRule(rootUri, left, right);
            } else {
                addJoinRule(rootUri, right, left);
            }
            // If one side can be empty, the join can also reduce to the other side alone, so a
            // plain copy rule for that side is added.
            if (leftSawEmpty) {
                addDerivedRule(rootUri, right);
            }
            if (rightSawEmpty) {
                addDerivedRule(rootUri, left);
            }
        }

        @Override
        public void visit(UnionPlanNode theNode) {
            // The aux name is taken before the children are translated, so a union gets a lower
            // number than its children.
            String rootUri = nextAuxUri();
            Term left = translateNode(theNode.getLeft());
            boolean leftSawEmpty = sawEmpty;
            Term right = translateNode(theNode.getRight());
            boolean rightSawEmpty = sawEmpty;
            // A null side comes from an empty node and adds no rule.
            if (left != null) {
                addDerivedRule(rootUri, left);
            }
            if (right != null) {
                addDerivedRule(rootUri, right);
            }
            // If either branch can match the empty path, the union gets a reflexive fact.
            if (leftSawEmpty || rightSawEmpty) {
                addFact(rootUri);
            }
        }
    }
}
