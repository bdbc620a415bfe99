/*
 * Turns a search hit into the literal it indexes: the hit's document id fetches the Lucene
 * document through the search connection, its stored "id" field is parsed as a node id, and that
 * id is looked up in the mapping dictionary. A missing document or id field yields null.
 */
package com.clarkparsia.stardog.index.search.waldo;

import com.clarkparsia.stardog.index.MappingDictionary;
import com.clarkparsia.stardog.index.search.InternalSearchResult;
import com.clarkparsia.stardog.index.search.SearchIndexConnection;
import com.google.common.base.Function;

import org.apache.lucene.document.Document;
import org.openrdf.model.Literal;

public class InternalSearchResultToLiteral implements Function<InternalSearchResult, Literal> {

    private MappingDictionary mappingDictionary;
    private SearchIndexConnection searchConnection;

    public InternalSearchResultToLiteral(MappingDictionary mappingDictionary, SearchIndexConnection searchConnection) {
        this.mappingDictionary = mappingDictionary;
        this.searchConnection = searchConnection;
    }


    @Override
    public Literal apply(InternalSearchResult theResult) {
        try {
            Document aDoc = searchConnection.doc(theResult.getDocumentId());

            Literal aLiteral = null;

            // the id is null if there is no document for the hit or it has no id field
            String anId = aDoc != null ? aDoc.get("id") : null;

            if(anId != null) {
                // A non-numeric id throws NumberFormatException here, which the catch below wraps.
                long aNodeId = new Long(anId);
                aLiteral = (Literal) mappingDictionary.getValue(aNodeId);
            }

            return aLiteral;

        }
        catch(Exception ex) {
            // Function.apply cannot declare checked exceptions, so every failure is rethrown
            // unchecked.
            throw new RuntimeException(ex);
        }
    }

}
