package com.clarkparsia.stardog.profiler;

import com.clarkparsia.stardog.api.Query;
import com.clarkparsia.stardog.rdf.io.StreamStatementIteration;
import com.google.common.base.Charsets;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import info.aduna.iteration.CloseableIteration;
import info.aduna.iteration.Iterations;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openrdf.model.BNode;
import org.openrdf.model.Graph;
import org.openrdf.model.Statement;
import org.openrdf.model.Value;
import org.openrdf.model.impl.GraphImpl;
import org.openrdf.model.util.ModelUtil;
import org.openrdf.query.Binding;
import org.openrdf.query.BindingSet;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.impl.GraphQueryResultImpl;
import org.openrdf.query.resultio.QueryResultIO;
import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.rio.RDFFormat;

/**
 * <p>A <tt>CorrectnessQueryTest</tt> object executes a given query and compares
 * the result of the query with the result of a file.</p>
 * 
 * @see QueryTest
 */
public class CorrectnessQueryTest extends RunnableQueryTest {

	/**
	 * The serialization format for tuple query results
	 */
	private static final TupleQueryResultFormat tupleQueryResultFormat = TupleQueryResultFormat.SPARQL;

	/**
	 * The serialization format for RDF data
	 */
    private static final RDFFormat rdfFormat = RDFFormat.TURTLE;
	
	/**
	 * The file with the expected results.
	 */
	private File resultFile;
	
	/**
	 * @see RunnableQueryTest#RunnableQueryTest(String, Query)
	 */
	protected CorrectnessQueryTest(String name, Query query, File resultFile) {
		super(name, query);
		this.resultFile = resultFile;
	}
	
	/**
	 * <p>Execute the query and count the number of results.</p>
	 * 
	 * <p>If the query returns a boolean, then 1 is returned for <tt>true</tt>
	 * and 0 is returned for <tt>false</tt>.</p>
	 * 
	 * <p>Results for the other queries are negated if the actual and expected results
	 * differ; otherwise the number of expected results is returned.</p>
	 * 
	 * @return the negated number of results if the queries aren't the same otherwise 
	 * the number of results
	 */
	@Override
	protected int executeAndCount() throws Exception {
		// The expected file is read according to the result type: tuple results as SPARQL results,
		// graph results as Turtle, and anything else as a boolean.
		CloseableIteration<?, ?> aResult = super.execute();
		if (aResult instanceof TupleQueryResult) {
			// Expected rows are kept as a list, so a row the expected results repeat is counted
			// as often as equals counts it in the actual rows.
			FileInputStream aIn = new FileInputStream(resultFile);
			List<BindingSet> aExpected;
			try {
				aExpected = Iterations.asList(QueryResultIO.parse(aIn, tupleQueryResultFormat));
			} finally {
				aIn.close();
			}
			TupleQueryResult aActual = (TupleQueryResult) aResult;

			// Returns the expected size, made negative when actual and expected differ.
			return equals(aActual, aExpected) ? aExpected.size() : mismatch(aExpected.size());
		} else if (aResult instanceof GraphQueryResult) {
			Set<Statement> aExpected = Iterations.asSet(getGraphQueryResult(resultFile));
			Set<Statement> aActual   = Iterations.asSet((GraphQueryResult)aResult);

			// ModelUtil.equals compares the statements as graphs, matching up blank nodes that
			// have different names.
			return ModelUtil.equals(aActual, aExpected) ? aExpected.size() : mismatch(aExpected.size());
		}
		else
		{
            // parseBoolean is true only for "true" in any letter case; surrounding whitespace
            // such as a trailing newline is trimmed first.
            boolean aExpected = Boolean.parseBoolean(Files.toString(resultFile, Charsets.UTF_8).trim());
            boolean aActual = (Boolean)aResult.next();

			// A match on true gives 1, a match on false gives 0, and any mismatch gives -1.
			return (aExpected == aActual)
                // aExpected == aActual
				? aExpected
                       ? 1
                       : 0
                // aExpected != aActual
				: mismatch(1);
		}
	}

	/**
	 * Fails the test, whose results differ from the expected ones, and returns the negated count.
	 */
	private int mismatch(int theCount) {
		setFailure("The results differ from the expected ones in " + resultFile);
		return -theCount;
	}
	
	/**
	 * <p>Checks if the given <tt>TupleQueryResult</tt> equals the given result set.</p>
	 * 
	 * @param result1      the first result to compare
	 * @param listResult2   the second result to compare
	 * @return             <tt>true</tt> if they are equal; otherwise, <tt>false</tt> 
	 * @throws QueryEvaluationException if there is an error iterating over result1
	 */
	private boolean equals(TupleQueryResult result1, List<BindingSet> listResult2) throws QueryEvaluationException {
		// Every actual row must be among the expected rows, with blank nodes allowed to be renamed,
		// and the number of actual rows must equal the number of expected rows.
		int index = 0;
		while (result1.hasNext()) {
			BindingSet bs = result1.next();
			
			if (!contains(bs, listResult2)) {
				return false;
			}
			
			index++;
		}
		
		return index == listResult2.size();
	}
	
	/**
	 * <p>Checks that the given result set contains the given binding set. If it 
	 * contains any blank nodes (Stardog internal representation of blank nodes MUST be BNode), 
	 * blank nodes mappings MUST be consistent.</p>
	 */ 
	private boolean contains(BindingSet bs, List<BindingSet> results) {
		if (results.contains(bs))
			return true;

		/*
		 * If we get here, then there was no exact match. It may be the case that the 
		 * query result and the expected result have blank nodes that although identical, 
		 * have different names. We need do a graph comparison to account for that blank 
		 * node naming difference.
		 */

		// First determine if any of the binding sets have any blank nodes
		boolean processBNodes = false;
		// Without blank nodes, failing the exact lookup is final.
		for (Binding b : bs) {
			if (b.getValue() instanceof BNode) {
				processBNodes = true;
				break;
			}
		}
		if (!processBNodes)
			return false;
		
		// This iterable does not return a binding from the binding set for 
		// a column(variable) that does not have a bound value (such as in 
		// the case of optionals, or unions)
		Set<Binding>itb = Sets.newHashSet(bs.iterator());
		
		// Compare node by node to determine if they are consistent
		for (BindingSet candidateBs : results) {
			// Each candidate gets a fresh mapping. The mapping stays one-to-one, because a new
			// blank node may not map to one that is already claimed.
			Map<BNode, BNode> bNodeMap = Maps.newHashMap();
			
			/*
			 * In order to create a map of bnodes from one graph to another we have to iterate over
			 * the collections of bindings from both and compare each column in turn. If they are both
			 * BNodes and the one graph does not map to the other then they can never be the same for any
			 * other pair in the the collection of results. A match is when either both are bnodes and 
			 * the same pair has already been mapped, or if both are URI values and they are the same.
			 */

			boolean success = true;
			for (Binding b : itb) {
				Value v = b.getValue();
				final Value candidateV = candidateBs.getValue(b.getName());
				
				if (v instanceof BNode) {
					if (!(candidateV instanceof BNode)) {
						success = false;
						break;
					} 
					else {
						// If they are both bnodes, then we can check the map.
						
						// If we have not seen the bnode even once, then we add the mapping.
						if (!bNodeMap.containsKey(v)) {
							// A blank node that is already claimed rules out this candidate only.
							if (bNodeMap.containsValue(candidateV)) {
								success = false;
								break;
							}
							bNodeMap.put((BNode) v, (BNode) candidateV);
						}
						else {
							// We have seen this bnode before
							if (!candidateV.equals(bNodeMap.get(v))) {
								success = false;
								break;
							}
						}
					}
				}
				else {
					// This is a URI or literal, so we expect them to be 
					// exactly equal.
					if (!v.equals(candidateV)) {
						success = false;
						break;
					}
				}
			}
			
			// Only the variables bound in bs are compared, so a candidate with extra bound
			// variables can still match.
			if (success)
				return true;
		}
		
		return false;
	}
	
	/**
	 * <p>Convert the content of the given result file into a <tt>GraphQueryResult</tt> object.</p>
	 * 
	 * @param resultFile  the file with the GraphQueryResult 
	 * @return            the <tt>GraphQueryResult</tt> object
	 */
	private GraphQueryResult getGraphQueryResult(File resultFile) throws Exception {
		// The expected graph is read as Turtle, held fully in memory, and wrapped with an empty
		// namespace map.
		StreamStatementIteration it = new StreamStatementIteration(new FileInputStream(resultFile), rdfFormat);
		
		Graph myGraph = new GraphImpl();
		
		while(it.hasNext() == true) {
			myGraph.add(it.next());			
		}
		
		return new GraphQueryResultImpl(Maps.<String, String>newHashMap(), myGraph);
	}
}
