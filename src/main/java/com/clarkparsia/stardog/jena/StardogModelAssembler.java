/*
 * Builds a Jena Model backed by a Stardog database from an assembler description whose root is
 * typed with the Database term from the nested Vocabulary. openEmptyModel reads the name and url
 * (required), then optional username, password and reasoning type. From these it builds a
 * ConnectionConfiguration, connects, and wraps the connection through SDJenaFactory.createModel.
 * Its getString, getLiteral and getResource helpers all read through getNode, which allows at most
 * one value per property and exactly one for a required one. addContent then loads any content
 * named in the description into that Stardog-backed model.
 */
package com.clarkparsia.stardog.jena;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.ConnectionConfiguration;
import com.clarkparsia.stardog.reasoning.ReasoningType;
import com.google.common.collect.ImmutableMap;
import com.hp.hpl.jena.assembler.Assembler;
import com.hp.hpl.jena.assembler.BadObjectException;
import com.hp.hpl.jena.assembler.Content;
import com.hp.hpl.jena.assembler.Mode;
import com.hp.hpl.jena.assembler.assemblers.ModelAssembler;
import com.hp.hpl.jena.assembler.exceptions.AssemblerException;
import com.hp.hpl.jena.assembler.exceptions.NotUniqueException;
import com.hp.hpl.jena.assembler.exceptions.PropertyRequiredException;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.hp.hpl.jena.rdf.model.StmtIterator;

import java.util.Map;
import java.util.logging.Logger;

public class StardogModelAssembler extends ModelAssembler {
	public static final Logger log = Logger.getLogger(StardogModelAssembler.class.getName());

	/**
	 * Keys are compared as Jena resources, so the description must use exactly these profile URIs;
	 * for example the QL profile resource maps to ReasoningType.QL, and any other value reaches
	 * the unsupported-type error below.
	 */
	private static final Map<Resource, ReasoningType> REASONING_TYPES = ImmutableMap.<Resource, ReasoningType>builder()
							.put(OWL2Profile.DL, ReasoningType.DL)
							.put(OWL2Profile.EL, ReasoningType.EL)
							.put(OWL2Profile.QL, ReasoningType.QL)
							.put(OWL2Profile.RL, ReasoningType.RL)
							.build();

	/**
	 * Create a new, empty {@link Model model} from the passed in root resource.
	 * @param theAssembler the Assembler to use.
	 * @param root the bnode root of the assembler spec describing the Model to be opened.
	 * @param mode the open mode, not used
	 * @return a new empty Model of the described kind
	 */
	@Override
	protected Model openEmptyModel(final Assembler theAssembler, final Resource root, final Mode mode) {
		checkType(root, Vocabulary.Database);

		try {
			// The database name must be a literal; a URI value throws BadObjectException. The url,
			// read by getString, may be a literal or a URI.
			final String aName = getLiteral(root, Vocabulary.name, true).getLexicalForm();

			final String aURL = getString(root, Vocabulary.url, true);
			ConnectionConfiguration aConfig = ConnectionConfiguration.to(aName).url(aURL);

			final Literal aUsername = getLiteral(root, Vocabulary.username, false);
			final Literal aPassword = getLiteral(root, Vocabulary.password, false);

			// Credentials are set only when both are given; a username without a password, or the
			// reverse, leaves the configuration without credentials and raises no error.
			if (aUsername != null && aPassword != null) {
				aConfig = aConfig.credentials(aUsername.getLexicalForm(), aPassword.getLexicalForm());
			}

			final Resource aReasoning = getResource(root, Vocabulary.reasoningType, false);

			if (aReasoning != null) {
				final ReasoningType aType = REASONING_TYPES.get(aReasoning);

				// A reasoning value that is a URI but not one of the four OWL 2 profiles is
				// rejected here rather than passed on.
				if (aType == null) {
					throw new AssemblerException(root, "Unsupported reasoning type: " + aReasoning);
				}

				aConfig = aConfig.reasoning(aType);
			}

			// The connection is opened here, so connection failures surface as StardogException
			// and are turned into the AssemblerException below.
			return SDJenaFactory.createModel(aConfig.connect());
		}
		catch (StardogException e) {
			// The root resource is attached so the error points at the failing description.
			throw new AssemblerException(root, "Cannot assemble Stradog model", e);
		}
	}

	/**
	 * A literal gives its lexical form and a URI resource gives its URI string, so both spellings
	 * of the same address yield the same text; a blank node throws BadObjectException.
	 */
	private String getString(Resource root, Property name, boolean expectOneOnly) {
		final RDFNode node = getNode(root, name, expectOneOnly);

		if (node.isLiteral()) {
			return node.asLiteral().getLexicalForm();
		}
		else if (node.isURIResource()) {
			return node.asResource().getURI();
		}

		throw new BadObjectException(ResourceFactory.createStatement(root, name, node));
	}

	/**
	 * Returns null only when the property is optional and absent; a non-literal value throws
	 * BadObjectException.
	 */
	private Literal getLiteral(Resource root, Property name, boolean expectOneOnly) {
		final RDFNode n = getNode(root, name, expectOneOnly);
		if (n == null) {
			return null;
		}
		if (n.isLiteral()) {
			return n.asLiteral();
		}
		throw new BadObjectException(ResourceFactory.createStatement(root, name, n));
	}

	/**
	 * Only URI resources pass; a blank node or literal value throws BadObjectException.
	 */
	private Resource getResource(Resource root, Property name, boolean expectOneOnly) {
		final RDFNode n = getNode(root, name, expectOneOnly);
		if (n == null) {
			return null;
		}
		if (n.isURIResource()) {
			return n.asResource();
		}
		throw new BadObjectException(ResourceFactory.createStatement(root, name, n));
	}

	/**
	 * Reads the first statement and then checks for a second one. Zero values throw
	 * PropertyRequiredException when required and give null otherwise. Two or more values throw
	 * NotUniqueException even for an optional property.
	 */
	private RDFNode getNode(Resource root, Property name, boolean expectOneOnly) {
		final StmtIterator stmts = root.listProperties(name);
		if (!stmts.hasNext()) {
			if (expectOneOnly) {
				throw new PropertyRequiredException(root, name);
			}
			else {
				return null;
			}
		}
		final RDFNode node = stmts.nextStatement().getObject();
		if (stmts.hasNext()) {
			throw new NotUniqueException(root, name);
		}
		return node;
	}

	@Override
	protected void addContent(final Resource theRoot, final Model theModel, final Content theContent) {
		// Loads the content collected from the description straight into the Stardog-backed model,
		// so it is written through that model's graph.
		theContent.fill(theModel);
	}

	/**
	 * Each term is the namespace followed by its local name, for example name is URI + "name".
	 */
	public static final class Vocabulary {
		public static final String URI = "http://stardog.com/#";

		public static final Resource Database = ResourceFactory.createResource(URI + "Database");

		public static final Property url = ResourceFactory.createProperty(URI + "url");

		public static final Property name = ResourceFactory.createProperty(URI + "name");

		public static final Property username = ResourceFactory.createProperty(URI + "username");

		public static final Property password = ResourceFactory.createProperty(URI + "password");

		public static final Property reasoningType = ResourceFactory.createProperty(URI + "reasoningType");

		@Deprecated
		public static final Property singletonSecurity = ResourceFactory.createProperty(URI + "singletonSecurity");
	}

	/**
	 * http://www.w3.org/ns/owl-profile/
	 */
	public static final class OWL2Profile {
		/**
		 * Namespace of the profile resources that serve as keys of REASONING_TYPES.
		 */
		public static final String URI = "http://www.w3.org/ns/owl-profile/";

		public static final Resource DL = ResourceFactory.createResource(URI + "DL");

		public static final Resource EL = ResourceFactory.createResource(URI + "EL");

		public static final Resource QL = ResourceFactory.createResource(URI + "QL");

		public static final Resource RL = ResourceFactory.createResource(URI + "RL");
	}
}
