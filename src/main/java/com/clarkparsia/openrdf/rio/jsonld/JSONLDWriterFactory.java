package com.clarkparsia.openrdf.rio.jsonld;

import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.openrdf.model.BNode;
import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFWriter;
import org.openrdf.rio.RDFWriterFactory;

/**
 * <p>Creates writers of {@link JSONLDRDFFormat#FORMAT JSON-LD}. They write the expanded form of JSON-LD: an array of
 * one node object per subject, with the statements of each named graph in a node object for the graph.</p>
 */
public class JSONLDWriterFactory implements RDFWriterFactory {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public RDFFormat getRDFFormat() {
		return JSONLDRDFFormat.FORMAT;
	}

	/**
	 * Return a writer of UTF-8 encoded JSON-LD to the stream
	 */
	@Override
	public RDFWriter getWriter(final OutputStream theOutput) {
		return getWriter(new OutputStreamWriter(theOutput, Charsets.UTF_8));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public RDFWriter getWriter(final Writer theWriter) {
		return new JSONLDWriter(theWriter);
	}

	/**
	 * Keeps the statements until {@link #endRDF}, which writes them grouped by graph and subject, and flushes the
	 * writer
	 */
	private static final class JSONLDWriter implements RDFWriter {

		private final Writer mWriter;

		/**
		 * graph (null for the default graph) -&gt; subject -&gt; predicate -&gt; objects
		 */
		private final Map<Resource, Map<Resource, Map<URI, List<Value>>>> mGraphs = Maps.newLinkedHashMap();

		private JSONLDWriter(final Writer theWriter) {
			mWriter = theWriter;
		}

		@Override
		public RDFFormat getRDFFormat() {
			return JSONLDRDFFormat.FORMAT;
		}

		@Override
		public void startRDF() throws RDFHandlerException {
			mGraphs.clear();
		}

		@Override
		public void handleNamespace(final String thePrefix, final String theURI) throws RDFHandlerException {
			// the expanded form has full IRIs only
		}

		@Override
		public void handleComment(final String theComment) throws RDFHandlerException {
			// JSON has no comments
		}

		@Override
		public void handleStatement(final Statement theStmt) throws RDFHandlerException {
			Map<Resource, Map<URI, List<Value>>> aNodes = mGraphs.get(theStmt.getContext());

			if (aNodes == null) {
				aNodes = Maps.newLinkedHashMap();
				mGraphs.put(theStmt.getContext(), aNodes);
			}

			Map<URI, List<Value>> aProperties = aNodes.get(theStmt.getSubject());

			if (aProperties == null) {
				aProperties = Maps.newLinkedHashMap();
				aNodes.put(theStmt.getSubject(), aProperties);
			}

			List<Value> aValues = aProperties.get(theStmt.getPredicate());

			if (aValues == null) {
				aValues = Lists.newArrayList();
				aProperties.put(theStmt.getPredicate(), aValues);
			}

			aValues.add(theStmt.getObject());
		}

		@Override
		public void endRDF() throws RDFHandlerException {
			try {
				mWriter.write("[");

				boolean aFirst = true;

				// the default graph first, as top level node objects
				if (mGraphs.containsKey(null)) {
					aFirst = writeNodes(mGraphs.get(null), "\n  ", aFirst);
				}

				for (Map.Entry<Resource, Map<Resource, Map<URI, List<Value>>>> aGraph : mGraphs.entrySet()) {
					if (aGraph.getKey() == null) {
						continue;
					}

					mWriter.write(aFirst ? "\n  " : ",\n  ");
					aFirst = false;

					mWriter.write("{\n    \"@id\" : " + string(id(aGraph.getKey())) + ",\n    \"@graph\" : [");
					writeNodes(aGraph.getValue(), "\n      ", true);
					mWriter.write("\n    ]\n  }");
				}

				mWriter.write("\n]\n");
				mWriter.flush();
			}
			catch (IOException e) {
				throw new RDFHandlerException(e);
			}
		}

		/**
		 * Write a node object for each subject, each on a line starting with theIndent, and return whether none was
		 * written before them
		 */
		private boolean writeNodes(final Map<Resource, Map<URI, List<Value>>> theNodes, final String theIndent, final boolean theFirst) throws IOException {
			boolean aFirst = theFirst;

			for (Map.Entry<Resource, Map<URI, List<Value>>> aNode : theNodes.entrySet()) {
				mWriter.write(aFirst ? theIndent : "," + theIndent);
				aFirst = false;

				mWriter.write("{ \"@id\" : " + string(id(aNode.getKey())));

				for (Map.Entry<URI, List<Value>> aProperty : aNode.getValue().entrySet()) {
					mWriter.write(", " + string(aProperty.getKey().stringValue()) + " : [ ");

					for (Iterator<Value> aIter = aProperty.getValue().iterator(); aIter.hasNext(); ) {
						mWriter.write(object(aIter.next()));

						if (aIter.hasNext()) {
							mWriter.write(", ");
						}
					}

					mWriter.write(" ]");
				}

				mWriter.write(" }");
			}

			return aFirst;
		}

		/**
		 * A node reference for a resource, a value object for a literal
		 */
		private static String object(final Value theValue) {
			if (!(theValue instanceof Literal)) {
				return "{ \"@id\" : " + string(id((Resource) theValue)) + " }";
			}

			Literal aLit = (Literal) theValue;

			StringBuilder aObject = new StringBuilder("{ \"@value\" : ").append(string(aLit.getLabel()));

			if (aLit.getLanguage() != null) {
				aObject.append(", \"@language\" : ").append(string(aLit.getLanguage()));
			}
			else if (aLit.getDatatype() != null) {
				aObject.append(", \"@type\" : ").append(string(aLit.getDatatype().stringValue()));
			}

			return aObject.append(" }").toString();
		}

		private static String id(final Resource theResource) {
			return theResource instanceof BNode ? "_:" + ((BNode) theResource).getID() : theResource.stringValue();
		}

		/**
		 * The string as a JSON string, quoted and escaped
		 */
		private static String string(final String theString) {
			StringBuilder aBuffer = new StringBuilder(theString.length() + 2).append('"');

			for (char aChar : theString.toCharArray()) {
				switch (aChar) {
					case '"': aBuffer.append("\\\""); break;
					case '\\': aBuffer.append("\\\\"); break;
					case '\n': aBuffer.append("\\n"); break;
					case '\r': aBuffer.append("\\r"); break;
					case '\t': aBuffer.append("\\t"); break;
					default:
						if (aChar < 0x20) {
							aBuffer.append(String.format("\\u%04x", (int) aChar));
						}
						else {
							aBuffer.append(aChar);
						}
				}
			}

			return aBuffer.append('"').toString();
		}
	}
}
