/*
 * Writes every statement from a statement source into an index writer as four numeric IDs. Each
 * term goes through the writer's mapping dictionary, whose add returns the ID. The context comes
 * from the source when it has one, else from the statement. Any failure is rethrown as an
 * IndexException, and the iteration is closed in every case.
 */
package com.clarkparsia.stardog.index;

import com.clarkparsia.common.iterations.Iterations;
import com.clarkparsia.stardog.Contexts;
import com.clarkparsia.stardog.rdf.StatementIteration;
import com.clarkparsia.stardog.rdf.StatementSource;

import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * {@link IndexWriter} command that adds the given {@link Statement}s to the index.
 * </p>
 * 
 */
public final class IndexAddCommand implements IndexCommand<IndexWriter, Boolean> {

    private static final Logger logger = LoggerFactory.getLogger(IndexAddCommand.class);

    /**
     * Holds the source of data.
     */
    private final StatementSource<? extends Exception> source;

    public IndexAddCommand(final StatementSource<? extends Exception> source) {

        this.source = source;
    }

    @Override
    public Boolean apply(final IndexWriter writer) throws IndexException {

        logger.debug("Applying addition to index");

        StatementIteration it = null;
        try {
            MappingDictionary dictionary = writer.getMappings();

            it = source.statements();

            while (it.hasNext()) {
                final Statement st = it.next();

                Resource context = st.getContext();
                // A source-level context overrides each statement's own context; e.g. a statement
                // in graph g, read from a source fixed to graph h, is stored under h.
                if (source.getContext() != null) {
                    context = source.getContext();
                }

                // a null or default context is stored as -1
                writer.add(dictionary.add(st.getSubject()),
                           dictionary.add(st.getPredicate()),
                           dictionary.add(st.getObject()),
                           context == null || Contexts.DEFAULT.equals(context) ? -1 : dictionary.add(context));
            }

            return true;
        }
        catch (final Exception e) {
            throw new IndexException(e);
        }
        finally {
            // Runs on success and on failure, so the statement iteration is released even if
            // mapping or writing throws.
            Iterations.closeQuietly(it);
        }
    }
}
