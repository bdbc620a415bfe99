/*
 * Evaluates a full-text search property function as a query operator. The constructor reads the
 * query string, limit and threshold from the plan node's literal objects and configures a
 * DocumentSearchable, and the search itself runs only when the first solution is requested. Each
 * search result binds the first subject variable to the result id, an optional second subject to
 * the score, and an unbound context variable to the result's named graph. close() releases the
 * search connection after the base operator.
 */
package com.clarkparsia.stardog.index.search.waldo;

import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.Variable;
import com.clarkparsia.stardog.index.search.InternalSearchResult;
import com.clarkparsia.stardog.index.search.SearchException;
import com.clarkparsia.stardog.index.search.SearchIndexConnection;
import com.clarkparsia.stardog.plan.PropertyFunctionPlanNode;
import com.clarkparsia.stardog.plan.eval.operator.OperatorException;
import com.clarkparsia.stardog.plan.eval.operator.OperatorVisitor;
import com.clarkparsia.stardog.plan.eval.operator.PropertyFunctionOperator;
import com.clarkparsia.stardog.plan.eval.operator.Solution;
import com.clarkparsia.stardog.plan.eval.operator.impl.AbstractOperator;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.google.common.base.Function;
import com.google.common.collect.Iterators;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * Implementation of the search operator for the Waldo index type which simply creates an Iterator over the search results
 * in the {@link #nextSolution()} method.
 */
final class SearchOperator extends AbstractOperator implements PropertyFunctionOperator {
	/**
	 * Connection to the search index
	 */
	private final SearchIndexConnection connection;

	/**
	 * The plan node associated with the search operator
	 */
	private final PropertyFunctionPlanNode planNode;

	/**
	 * Filled from the plan node's objects in the constructor; any of them stays null when no
	 * matching literal is given.
	 */
	private String query;
	private Integer limit;
	private Float threshold;

	/**
	 * Object that actually performs the search
	 */
	private final DocumentSearchable searchable;

	/**
	 * Current solution bindings
	 */
	private final Solution solution;

	/**
	 * Created lazily by nextSolution and then reused until exhausted.
	 */
	private Iterator<Solution> solutions;
    private final Collection<Integer> vars;

    SearchOperator(final IndexReader index,
			final SearchIndexConnection connection,
			final PropertyFunctionPlanNode pfn,
			final Solution solution) {
        super (index);

		this.solution = solution;
		this.connection = connection;
		this.planNode = pfn;

        // Non-literal objects and literals of other datatypes are skipped, and when several
        // literals share a kind the last one wins. For objects "cats", 10 and 0.5 as xsd:decimal,
        // query is cats, limit 10 and threshold 0.5f.
        for (Variable aVar : pfn.getObjects()) {
            Value val = aVar.getValue();

            if (val instanceof Literal) {
                Literal aLit = (Literal)val;

                if (aLit.getDatatype() == null || aLit.getDatatype().equals(XMLSchema.STRING)) {
                    query = aLit.stringValue();
                }
                else if (aLit.getDatatype().equals(XMLSchema.INTEGER)) {
                    limit = aLit.integerValue().intValue();
                }
                else if (aLit.getDatatype().equals(XMLSchema.DECIMAL)) {
                    threshold = aLit.decimalValue().floatValue();
                }
            }
        }

		searchable = new DocumentSearchable(connection);

		// Limit and threshold are passed on only when given; otherwise they are not set on the
		// searchable.
		if (limit != null) {
			searchable.setDefaultLimit(limit);
        }

		if (threshold != null) {
			searchable.setThreshold(threshold);
        }

        // Will produce a set containing the following integer values
        //   - the variable id to which the result of the search will be bound
        //   - optional variable id to which the result's score will be bound
        //   - variable id for the context of the statement
        vars = Sets.newHashSet(pfn.getSubjects().get(0).getName());

        // These conditions match the ones apply() uses when binding, so getVars lists exactly the
        // variables a solution may set, with repeated ids collapsed by the set.
        if (planNode.getSubjects().size() == 2) {
            vars.add(planNode.getSubjects().get(1).getName());
        }

        if (planNode.getContext() != null && !planNode.getContext().hasValue()) {
            vars.add(planNode.getContext().getName());
        }
	}

	@Override
	public void close() throws OperatorException {
		// The base operator is closed first, and a SearchException from the connection is rethrown
		// as OperatorException.
		super.close();

		try {
			connection.close();
		}
		catch (SearchException e) {
			throw new OperatorException(e);
		}
	}

	protected Solution nextSolution() throws OperatorException {
		if (solutions == null) {
			solutions = createSolutions();
		}

		if (solutions.hasNext()) {
			return solutions.next();
		}
		else {
			return endOfData();
		}
	}

	private Iterator<Solution> createSolutions() throws OperatorException {
		try {
			// Only starting the search and building the iterator are guarded here, because
			// Iterators.transform applies the function lazily as each result is taken.
			final Iterator<InternalSearchResult> iter = searchable.search(query, planNode.getNamedGraphs()).iterator();
			return Iterators.transform(iter, new Function<InternalSearchResult, Solution>() {
				// Every result writes into and returns the same Solution instance, so a consumer
				// must read a solution's bindings before pulling the next one.
				@Override
				public Solution apply(InternalSearchResult res) {
                    List<Variable> subjects = planNode.getSubjects();

					solution.set(subjects.get(0).getName(), res.getId());

					if (subjects.size() == 2) {
						// The score is bound by id, so it must first become a literal known to the
						// mappings.
						Literal score = StardogValueFactory.instance().createLiteral(res.getScore());
						long id = getConnection().getMappings().getID(score);

						// -3 marks a value that has no mapping yet
						if (id == -3L) {
							id = getConnection().getMappings().add(score);
						}

						solution.set(subjects.get(1).getName(), id);
					}

                    if (planNode.getContext() != null &&
                        !planNode.getContext().hasValue()) {
                        solution.set(planNode.getContext().getName(), res.getNamedGraph());
                    }

					return solution;
				}
			});
		}
		catch (Exception e) {
			throw new OperatorException(e);
		}
	}

    public Collection<Integer> getVars() {
        return vars;
    }

	@Override
	public void accept(OperatorVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		return nextSolution();
	}
}
