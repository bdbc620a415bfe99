/*
 * Feeds parsed RDF into a statement collector. As a Rio handler, it adds each statement passed to
 * handleStatement to the wrapped StatementSource.Builder. Any exception from the builder is
 * rethrown as RDFHandlerException, the only checked exception a handler method may throw, with the
 * original as its cause.
 */
package com.clarkparsia.stardog.sesame;

import com.clarkparsia.stardog.rdf.StatementSource;

import org.openrdf.model.Statement;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.helpers.RDFHandlerBase;

/**
 * <p>RDF handler that adds every parsed statement to a {@link StatementSource.Builder}.</p>
 */
public final class StatementSourceBuilderRDFHandler extends RDFHandlerBase {
    private final StatementSource.Builder builder;

    public StatementSourceBuilderRDFHandler(StatementSource.Builder builder) {
        this.builder = builder;
    }

    @Override
    public void handleStatement(Statement st) throws RDFHandlerException {
        try {
            builder.add(st);
        }
        catch (Exception e) {
            throw new RDFHandlerException(e);
        }
    }
}
