package com.clarkparsia.stardog.rdf;

import com.clarkparsia.common.iterations.SupportsIteration;

import org.openrdf.model.Graph;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;

/**
 * Interface for a basic source of RDF statements which can be iterated over.
 * <p>
 * The basic usage pattern for a statement source is:
 * <code>
 * <pre>
 *      while(somecondition) {
 *          final StatementSource src = <setup statement source>;
 *          Iteration<Statement, Exception> it = null;
 *
 *          try {
 *              it = src.statements();
 *              while(it.hasNext()) {
 *                  Statement end = it.next();
 *                  ...
 *              }
 *          } finally {
 *              closeIterationQuietly(...);
 *          }
 *      }
 * </pre>
 * </code>
 * @param <E> the type of exception that can be thrown during iteration
 */
public interface StatementSource<E extends Exception> {
	/**
	 * Callers must close each returned iteration, as in the pattern above. Some sources can
	 * produce only one iteration.
	 */
	public StatementIteration<E> statements() throws E;

	/**
	 * Return the context associated with this source
	 * @return the source context
	 */
	public Resource getContext();

	/**
	 * Close the source
	 * @throws E if there is an exception closing the source (should not be thrown ever)
	 */
	public void close() throws E;


	/**
	 * Builder for building statement sources.
	 */
	public static interface Builder<E extends Exception> {
		public int size();

		public Builder<E> setContext(Resource resource);

		public Builder<E> add(Statement stmt) throws E;

		public Builder<E> add(Graph graph) throws E;

		/**
		 * E2 is the exception type of the added iteration. It is propagated alongside the
		 * builder's own E.
		 */
		public <E2 extends Exception> Builder<E> add(SupportsIteration<Statement, E2> stmtIter) throws E, E2;

		public <E2 extends Exception> Builder<E> add(StatementSource<E2> source) throws E, E2;

        /**
         * Closes the builder itself. It is separate from build(), which returns the source.
         */
        public void close() throws E;

		public StatementSource<E> build() throws E;
	}
}
