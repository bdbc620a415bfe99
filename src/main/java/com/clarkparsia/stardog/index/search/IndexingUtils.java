package com.clarkparsia.stardog.index.search;

import com.clarkparsia.stardog.index.Index;
import com.clarkparsia.stardog.index.IndexConnection;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.IndexUtils;
import com.clarkparsia.stardog.rdf.StatementSource;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;

import org.openrdf.model.ValueFactory;

/**
 * A simple class for various indexing helpers.
 */
public final class IndexingUtils {

  private static final ValueFactory valueFactory = StardogValueFactory.instance();

	private IndexingUtils() {
  }

  /**
   * Index the data index using the given search index and indexing strategy to index properties and determine
   *  documents.
   *
   * @param searchIndex the search index to add documents to
   * @param dataIndex the RDF index to be indexed
   * @param strategy the strategy to use during indexing
   * @throws IndexingException thrown if there is an error during indexing
   */
  public static void index(SearchIndex searchIndex, Index dataIndex, IndexingStrategy strategy) throws IndexingException, SearchException {
    // Opened before the try, so if opening fails there is nothing to roll back or close.
    SearchIndexConnection conn = searchIndex.openConnection();

    IndexConnection iconn = null;
    try {
      iconn = dataIndex.openConnection();
      IndexReader reader = iconn.getReader();

      // Everything the strategy writes joins one transaction. A checked failure below rolls all of
      // it back before rethrowing.
      conn.begin();
	  strategy.index(conn, reader);
      conn.commit();
      
      return;
    }
    catch (IndexingException e) {
      conn.rollback();
      throw e;
    }
    catch (SearchException e) {
      conn.rollback();
      throw e;
    }
    catch (IndexException e) {
      // IndexException is wrapped, so callers only deal with IndexingException and
      // SearchException.
      conn.rollback();
      throw new IndexingException(e);
    }
    finally {
      // Runs after both commit and rollback. iconn stays null if opening the data connection
      // failed. The data connection is closed before the search connection.
      IndexUtils.closeQuietly(iconn);
      conn.close();
    }
  }

  /**
   * Index the data index using the given search index and indexing strategy to index properties and determine
   *  documents.
   *
   * @param searchIndex the search index to add documents to
   * @param dataIndex the RDF index to be indexed
   * @param source the statements to index
   * @param strategy the strategy to use during indexing
   * @throws IndexingException thrown if there is an error during indexing
   */
  public static void index(SearchIndex searchIndex, Index dataIndex, StatementSource<Exception> source, IndexingStrategy strategy) throws IndexingException, SearchException {
	  // Same transaction and cleanup order as the overload above, but the strategy is also handed
	  // the statement source.
	  SearchIndexConnection conn = searchIndex.openConnection();
	  IndexConnection iconn = null;
	  try {
		  iconn = dataIndex.openConnection();
		  IndexReader reader = iconn.getReader();
		  conn.begin();
		  strategy.index(conn, reader, source);
		  conn.commit();
	  }
	  catch (IndexingException e) {
		  conn.rollback();
		  throw e;
	  }
	  catch (SearchException e) {
		  conn.rollback();
		  throw e;
	  }
	  catch (IndexException e) {
		  conn.rollback();
		  throw new IndexingException(e);
	  }
	  finally {
		  IndexUtils.closeQuietly(iconn);
		  conn.close();
	  }
  }

}
