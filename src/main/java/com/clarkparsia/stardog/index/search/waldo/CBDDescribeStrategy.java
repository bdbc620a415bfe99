package com.clarkparsia.stardog.index.search.waldo;

import com.clarkparsia.openrdf.Graphs;
import com.clarkparsia.openrdf.util.AdunaIterations;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.search.IndexingException;
import com.clarkparsia.stardog.index.search.SearchIndexConnection;
import com.clarkparsia.stardog.plan.PlanGenerator;
import com.clarkparsia.stardog.plan.eval.ExecutablePlanFactory;
import com.clarkparsia.stardog.query.DefaultQueryFactory;
import com.clarkparsia.stardog.query.IndexQuery;
import com.clarkparsia.stardog.reasoning.ReasonerConnection;
import com.google.common.base.Predicate;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.HashSet;
import java.util.Set;

import org.openrdf.model.BNode;
import org.openrdf.model.Graph;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.Value;
import org.openrdf.query.BindingSet;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.parser.ParsedQuery;
import org.openrdf.query.parser.sparql.SPARQLParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A describe strategy that returns a Concise Bounded Description of the resource.
 *
 * Additional Resources may be described in this fashion if there are resources that reify the
 * statements of the main subject.
 */
final class CBDDescribeStrategy extends SubjectDescribeStrategy {

      private static final Logger log = LoggerFactory.getLogger(CBDDescribeStrategy.class);
      private final Provider<ExecutablePlanFactory> planFactoryProvider;
      private final Provider<PlanGenerator> planGeneratorProvider;

    @Inject
    CBDDescribeStrategy(final Provider<PlanGenerator> planGenerator,
                        final Provider<ExecutablePlanFactory> planFactory){

            planGeneratorProvider = planGenerator;
            planFactoryProvider = planFactory;

    }

    /**
     * The value must be a Resource; a literal fails the cast. The seen set is shared by the main
     * and reified descriptions, so a blank node reached from both is expanded only once.
     */
    @Override
    public Graph describe(final IndexReader index, final Value resource) throws IndexingException {
        Set<Resource> seen = Sets.newHashSet();
        Graph result = describeResource(index, (Resource) resource, seen);

        // Reifications are looked up only for statements of the main description and its blank
        // nodes. Statements added from reified resources are not checked again.
        Set<Resource> reifiedResources = findReifiedResources(index, result);
        for (Resource reifiedResource: reifiedResources) {
            result.addAll(describeResource(index, reifiedResource, seen));
        }

        return result;
    }

    private Graph describeResource(final IndexReader index,
                                    final Resource resource,
                                    final Set<Resource> visited)
            throws IndexingException{

        Graph result = super.describe(index, resource);

        result.addAll(describeBlankNodes(index, result, visited));

        return result;
    }

    /**
     * Depth-first expansion of blank-node objects. It returns only the statements found below
     * subjGraph, not subjGraph itself.
     */
    private Graph describeBlankNodes(final IndexReader index,
                                     final Graph subjGraph,
                                     final Set<Resource> visitedBlankNodes) throws IndexingException {

         // recursively get the blank nodes and add their statements to the return graph.
        Graph result = Graphs.newGraph();
        for (Statement stmt: subjGraph){
            if (stmt.getObject() instanceof BNode){
                // This also skips a blank node that appears as the object of several statements,
                // so its statements are added once.
                if (visitedBlankNodes.contains(stmt.getObject())){
                    // we have encountered a circular reference to a blank node -- short circuit to avoid
                    // an infinite loop
                    continue;
                }
                else {
                    // The node is marked before recursing, so a cycle back to it stops at this
                    // check.
                    visitedBlankNodes.add((Resource) stmt.getObject());
                }
                Graph blankNodeGraph = super.describe(index, stmt.getObject());
                blankNodeGraph.addAll(describeBlankNodes(index, blankNodeGraph, visitedBlankNodes));
                result.addAll(blankNodeGraph);
            }

        }
        return result;

    }

    /**
     * Search to see if any resources in the graph have reified statements.
     *
     * @param index reference to underlying Waldo index
     * @param graph graph of data to check for reifications
     * @return set of resources that reify statements of the graph
     */
    public Set<Resource> findReifiedResources(IndexReader index, Graph graph){

        final SPARQLParser parser = new SPARQLParser();
        final Set<Resource> reifiedResources = new HashSet<Resource>();

        for (Statement stmt: graph){
            ParsedQuery query = null;

            // Matches resources whose rdf:subject, rdf:predicate and rdf:object equal the current
            // statement. The variables are bound by name below.
            final String queryString = "select ?s "
                    + "where {"
                    + "{?s rdf:subject ?subj} "
                    + "{?s rdf:predicate ?pred} "
                    + "{?s rdf:object ?obj} "
                    + "}";
             
            final String baseURI = "http://base.example";

            try {
                query = parser.parseQuery(queryString, baseURI);
            } catch (MalformedQueryException e){
                // This should not happen!
                throw new RuntimeException(e);
            }

            // The factory gets no reasoner connection and no search connection.
            IndexQuery idxQuery = new DefaultQueryFactory(planGeneratorProvider.get(),
                                                          planFactoryProvider.get(),
                                                          index,
                                                          (ReasonerConnection) null,
                                                          (SearchIndexConnection) null).createQuery(query);

            // Binds the statement's parts to ?subj, ?pred and ?obj, so only reifications of this
            // exact statement match.
            idxQuery.parameter("subj", stmt.getSubject());
            idxQuery.parameter("pred", stmt.getPredicate());
            idxQuery.parameter("obj",  stmt.getObject());

            try {
                // The callback returns true so iteration continues through every row. Bindings of
                // ?s that are not resources are skipped.
                AdunaIterations.each(idxQuery.executeSelect(), new Predicate<BindingSet>() {
                    @Override
                    public boolean apply(BindingSet bindings){
                        Value val = bindings.getValue("s");
                        if (val instanceof Resource){
                            reifiedResources.add((Resource) val);
                        }
                        return true;
                    }
                });
            } catch (StardogException e) {
                // The reification check failed for this statement; log it and continue with the rest.
                log.debug("Query Exception encountered: " + e.getMessage());
                // A failure drops only this statement's reifications. The loop continues with the
                // next statement.
                log.debug("Skipping resource for reification and moving on.");
            } catch (QueryEvaluationException e) {
                // The reification check failed for this statement; log it and continue with the rest.
                log.debug("Query Exception encountered: " + e.getMessage());
                log.debug("Skipping resource for reification and moving on.");
            }


        }
        // The set is empty when no statement is reified or every query failed.
        return reifiedResources;
    }
}
