package com.clarkparsia.stardog.index.search.waldo;

import com.carrotsearch.hppc.LongArrayList;
import com.carrotsearch.hppc.cursors.LongCursor;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.search.DescribeStrategy;
import com.clarkparsia.stardog.index.search.IndexingException;
import com.clarkparsia.stardog.index.search.IndexingStrategy;
import com.google.inject.Inject;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongField;
import org.openrdf.model.Graph;
import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>An IndexingStrategy that indexes the data around the objects in the RDF dataset where the objects are literals.</p>
 *
 */
class LiteralCentricIndexingStrategy extends AbstractLiteralCentricIndexingStrategy implements IndexingStrategy {

	/**
	 * Logger
	 */
	private static final Logger logger = LoggerFactory.getLogger(LiteralCentricIndexingStrategy.class);

	@Inject
	LiteralCentricIndexingStrategy(final DescribeStrategy theStrategy) {
		super(theStrategy);
	}

	/**
	 * Create a Lucene Document instance that represents the indexed data for the literal value of {@code theLiteral}
	 *
	 * @param theId
	 * @param theLiteral
	 * @return
	  */
	@Override
	protected Document createDocument(final IndexReader theIndexReader, final long theId, final Literal theLiteral, final LongArrayList theContextIds) throws IndexingException {
		try {
			Document aDoc = new Document();

			// Stored and numerically indexed. The id range delete during re-indexing and the id
			// lookup from search hits both rely on this field.
			aDoc.add(new LongField("id", theId, Field.Store.YES));
			// Analyzed for search but not stored, so hits cannot return the text itself.
			aDoc.add(new Field("value", theLiteral.stringValue(), Field.Store.NO, Field.Index.ANALYZED_NO_NORMS, Field.TermVector.NO));

			// index the context ids
			for(LongCursor aContext : theContextIds) {
				// One unstored field per context, allowing searches to be filtered by context.
				aDoc.add(new LongField("context", aContext.value, Field.Store.NO));
			}

			// With no describe strategy, the document holds only id, value and contexts.
			if (mDescribeStrategy != null) {
				final Graph aLabelData = mDescribeStrategy.describe(theIndexReader, theLiteral);

				for (final Statement aPredData : aLabelData) {
					aDoc.add(new Field("predicate", aPredData.getPredicate().toString(), 
							Field.Store.NO, Field.Index.ANALYZED_NO_NORMS, Field.TermVector.NO));

					Resource aSubj = aPredData.getSubject();

					// Subjects that are not URIs add their predicate but no subject field.
					if (aSubj instanceof URI) {
						aDoc.add(new Field("subject", aSubj.toString(), Field.Store.NO, Field.Index.ANALYZED_NO_NORMS, Field.TermVector.NO));
					}
				}
			}

			return aDoc;
		}
		catch (Exception e) {
			// skip literals that cannot be indexed instead of failing the whole indexing run
			logger.debug("Skipping literal: " + theLiteral + "due to exception. ", e);
			// The worker has already deleted this id's previous document, so a skipped literal is
			// left with none.
			return null;
		}
	}
}
