package com.clarkparsia.stardog.api.impl;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.api.IO;
import com.clarkparsia.stardog.rdf.StatementSource;
import com.clarkparsia.stardog.rdf.impl.FileStatementSource;
import com.clarkparsia.stardog.rdf.impl.StreamStatementSources;

import java.io.File;
import java.io.InputStream;

import org.openrdf.model.Resource;
import org.openrdf.rio.RDFFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Implementation of the IO API for an underlying {@link AbstractConnection}.
 * </p>
 * 
 * 
 */
final class IOImpl implements IO {

    /**
     * Logger.
     */
    private static Logger log = LoggerFactory.getLogger(Connection.class);

    /**
     * For removes, the context from which to remove the statements.
     */
    private Resource graphContext = null;

    /**
     * The format of the inbound statements.
     */
    private RDFFormat rdfFormat = null;

    /**
     * Link back to the enclosing connection.
     */
    private AbstractConnection connection = null;

    /**
     * Listener for IO events.
     */
    private IOListener listener = null;

    /**
     * Create a new IOImpl for the indicated connection and listener.
     */
    IOImpl(AbstractConnection connection, IOListener listener) {
        // This class only builds statement sources; every one is handed to listener, which decides
        // what happens to it.
        this.connection = connection;
        this.listener = listener;
    }

    /**
     * @see com.clarkparsia.stardog.api.IO#format(org.openrdf.rio.RDFFormat)
     */
    public IO format(RDFFormat format) throws StardogException {
        // Format and context are kept on this instance and apply to every later stream or file
        // call.
        checkOpen();
        this.rdfFormat = format;
        return this;
    }

    /**
     * @see com.clarkparsia.stardog.api.IO#stream(java.io.InputStream)
     */
    public IO stream(InputStream is) throws StardogException {
        checkOpen();
        // A stream has no name to guess from, so format() must have been called first.
        checkFormat();

        StatementSource stmtSource;

        try {
            // pick the right type of statement source depending on whether the connection is embedded
            if (connection.isEmbbeddedConnection()) {
                stmtSource = StreamStatementSources.create(this.rdfFormat, is, graphContext);
            }
            else {
                // Other connection types get a source made by createOneTimeIteration instead.
                stmtSource = StreamStatementSources.createOneTimeIteration(this.rdfFormat, is, graphContext);
            }

            listener.accept(stmtSource);
        } catch (Exception e) {
            // Parse and listener failures are both wrapped in StardogException.
            throw new StardogException(e);
        }

        return this;
    }

    /**
     * @see com.clarkparsia.stardog.api.IO#context(org.openrdf.model.Resource)
     */
    public IO context(Resource ctx) {
        // Takes effect only for sources created after this call.
        this.graphContext = ctx;
        return this;
    }

    /**
     * @see com.clarkparsia.stardog.api.IO#file(java.io.File)
     */
    public IO file(File file) throws StardogException {
        checkOpen();

        StatementSource source = null;
        // A format from format() takes precedence. A guessed format applies to this file only.
        RDFFormat format = rdfFormat;
        if (format == null) {
            // guess the format from the file name
            format = RDFFormat.forFileName(file.getName(), null);
        }
        source = new FileStatementSource(format, file, graphContext);

        listener.accept(source);

        return this;
    }

    private void checkOpen() throws StardogException {
        // Throws IllegalStateException, not StardogException, when the connection is closed.
        if (!connection.isOpen()) {
            throw new IllegalStateException("Cannot complete IO operation, parent connection has been closed");
        }
    }

    private void checkFormat() throws StardogException {
        if (rdfFormat == null) {
            throw new StardogException("Cannot complete IO operation, no RDF format for IO has been specified");
        }
    }

    /**
     * An IOListener is responsible for taking the results of reading and parsing a new set of statements.
     */
    interface IOListener {

        /**
         * Accepts the results of a new set of statements.
         * 
         * @param statementSource
         * @throws StardogException
         */
        public void accept(StatementSource statementSource) throws StardogException;
    }
}
