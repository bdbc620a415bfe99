package com.clarkparsia.owl.translation;

import com.clarkparsia.common.base.Options;
import com.clarkparsia.owl.model.core.axioms.Axiom;
import com.clarkparsia.rdf.factory.RdfFactory;

import org.openrdf.model.Graph;
import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.model.Value;

/**
 * <p>Creates {@link AxiomWriter}s.</p>
 */
public final class AxiomWriters {

	private AxiomWriters() {
	}

	/**
	 * Creates a writer making its values with the given factory.
	 *
	 * @param theFactory the factory of the values written
	 * @param theOptions the writer options ({@link com.clarkparsia.owl.model.rdf.WriterOptions})
	 * @return the writer
	 */
	public static AxiomWriter newWriter(final RdfFactory<?, ?, Value, Resource, URI, ?> theFactory, final Options theOptions) {
		return new AxiomWriter() {
			@Override
			public void write(final Iterable<Axiom> theAxioms, final Graph theGraph) {
				StatementWriter aWriter = new StatementWriter(theFactory, theGraph);

				for (Axiom aAxiom : theAxioms) {
					aWriter.write(aAxiom);
				}
			}
		};
	}
}
