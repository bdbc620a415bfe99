package com.clarkparsia.stardog.api;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.impl.ImmutableNamespaces;

import org.openrdf.model.Namespace;
import org.openrdf.model.impl.NamespaceImpl;
import org.openrdf.model.vocabulary.OWL;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.model.vocabulary.RDFS;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * <p>The namespaces (prefix to namespace URI mappings) of a database.</p>
 *
 */
public interface Namespaces extends Iterable<Namespace> {

	/**
	 * The namespaces of the standard vocabularies: rdf, rdfs, xsd and owl.
	 */
	public static final Namespaces DEFAULT = new ImmutableNamespaces(new NamespaceImpl("rdf", RDF.NAMESPACE),
	                                                                 new NamespaceImpl("rdfs", RDFS.NAMESPACE),
	                                                                 new NamespaceImpl("xsd", XMLSchema.NAMESPACE),
	                                                                 new NamespaceImpl("owl", OWL.NAMESPACE));

	/**
	 * Map a prefix to a namespace URI, replacing the previous mapping of the prefix.
	 *
	 * @return true if the namespaces changed
	 * @throws StardogException if the namespaces cannot be saved
	 */
	public boolean add(String thePrefix, String theURI) throws StardogException;

	/**
	 * Remove the mapping of a prefix.
	 *
	 * @return true if the namespaces changed
	 * @throws StardogException if the namespaces cannot be saved
	 */
	public boolean remove(String thePrefix) throws StardogException;
}
