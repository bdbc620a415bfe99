/*
 * Small stand-in for the writer of the LUBM data generator (edu.lehigh.swat.bench.uba) that hands
 * the generated data to a Sesame RDFHandler, written from the callers in this project.
 */
package edu.lehigh.swat.bench.uba;

import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.ValueFactoryImpl;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.rio.RDFHandler;
import org.openrdf.rio.RDFHandlerException;

/**
 * <p>
 * Turns what a {@link Generator} writes into statements for an {@link RDFHandler}: one RDF
 * document, with the univ-bench prefix "ub".
 * </p>
 */
public class RDFHandlerWriter {
	private final RDFHandler mHandler;

	private final ValueFactory mFactory = ValueFactoryImpl.getInstance();

	/**
	 * @param theGenerator the generator that writes into this writer
	 * @param theHandler   the handler that gets the statements
	 */
	public RDFHandlerWriter(final Generator theGenerator, final RDFHandler theHandler) {
		mHandler = theHandler;
	}

	void start() {
		try {
			mHandler.startRDF();
			mHandler.handleNamespace("ub", Generator.ONTOLOGY);
		}
		catch (RDFHandlerException e) {
			throw new IllegalStateException(e);
		}
	}

	void end() {
		try {
			mHandler.endRDF();
		}
		catch (RDFHandlerException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Writes that the subject is an instance of the univ-bench class.
	 */
	void type(final String theSubject, final String theClass) {
		handle(theSubject, RDF.TYPE.stringValue(), mFactory.createURI(Generator.ONTOLOGY, theClass));
	}

	/**
	 * Writes the univ-bench property between two resources.
	 */
	void resource(final String theSubject, final String theProperty, final String theObject) {
		handle(theSubject, Generator.ONTOLOGY + theProperty, mFactory.createURI(theObject));
	}

	/**
	 * Writes the univ-bench property with a plain literal value.
	 */
	void literal(final String theSubject, final String theProperty, final String theValue) {
		handle(theSubject, Generator.ONTOLOGY + theProperty, mFactory.createLiteral(theValue));
	}

	private void handle(final String theSubject, final String theProperty, final org.openrdf.model.Value theObject) {
		try {
			mHandler.handleStatement(mFactory.createStatement(mFactory.createURI(theSubject), mFactory.createURI(theProperty), theObject));
		}
		catch (RDFHandlerException e) {
			throw new IllegalStateException(e);
		}
	}
}
