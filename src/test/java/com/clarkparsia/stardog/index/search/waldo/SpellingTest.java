package com.clarkparsia.stardog.index.search.waldo;

import com.clarkparsia.stardog.index.search.SearchConstants;
import com.clarkparsia.stardog.index.search.SearchIndexConnection;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.RAMDirectory;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Spelling suggestions: a spelling index built, as the searchable builders build it, from the text of a search index,
 * and a query whose term it does not know rewritten to the closest term it knows.
 */
public class SpellingTest {
	@Test
	public void suggestion() throws Exception {
		DocumentSearchIndex aIndex = DocumentSearchIndex.memory(SearchLimit.UNLIMITED);
		SearchIndexConnection aConn = aIndex.openConnection();
		aConn.begin();
		Document aDoc = new Document();
		aDoc.add(new Field(SearchConstants.TEXT, "the quick brown fox", TokenizedFieldType.INSTANCE));
		aConn.addDocument(aDoc);
		aConn.commit();
		aConn.close();

		SpellCheckQuerySuggestion aSuggestion = SpellCheckQuerySuggestion.build(aIndex.getDirectory(), new RAMDirectory(), SearchConstants.RDF, SearchConstants.TEXT);
		assertEquals(new TermQuery(new Term(SearchConstants.TEXT, "quick")), aSuggestion.suggest(new TermQuery(new Term(SearchConstants.TEXT, "quack"))));
		assertNull(aSuggestion.suggest(new TermQuery(new Term(SearchConstants.TEXT, "brown"))));
	}
}
