package com.clarkparsia.stardog.index.search;

import com.clarkparsia.common.pool.Poolable;
import com.clarkparsia.stardog.tx.SupportsTwoPhase;

import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TopDocs;

/**
 * This connection *must* support transactions. And operations *must* participate in transactions. That is
 * a query shall see changes that were output from an update operation.
 */
public interface SearchIndexConnection extends Poolable<SearchException>, SupportsTwoPhase<SearchException>{

  /**
   * Callers bracket writes with begin, then commit or rollback, and finally close, as
   * IndexingUtils does.
   */
  public boolean isOpen();

  /**
   * limit caps how many hits the returned TopDocs holds.
   */
  public TopDocs search(Query query, int limit) throws IOException;
  
  public TopDocs search(Query theQuery, int theLimit, Sort sort) throws IOException;

  /**
   * theDocId is a Lucene document number, such as one taken from TopDocs.
   */
  public Document doc(int theDocId) throws IOException;

  public int numDocs() throws IOException;

  public void addDocument(Document theDoc) throws IOException;

  public void deleteDocuments(Query theDeleteQuery) throws IOException;

  public boolean deleteDocument(int theDocId) throws IOException;
  
  public void deleteDocument(Term theTerm) throws IOException;
  
  public void deleteAll() throws IOException;

  public void close() throws SearchException;

  Searchable searchable();
}
