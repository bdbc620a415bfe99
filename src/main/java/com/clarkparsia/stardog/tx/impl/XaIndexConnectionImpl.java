/*
 * Exposes an IndexConnection as an XA resource whose branch id is derived from the resource id and
 * whose transactions run against a WriterDelegate. Add, remove and clear are not applied directly:
 * each is wrapped in a command and handed to the current transaction, which runs it on the
 * delegate. The delegate looks up the connection's writer on every call, so commands reach
 * whatever writer mConn returns at that moment. The clear operations snapshot the affected
 * statements into a copied source that is shared by the command and the caller.
 */
package com.clarkparsia.stardog.tx.impl;

import com.clarkparsia.stardog.Contexts;
import com.clarkparsia.stardog.index.IndexConnection;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.IndexUtils;
import com.clarkparsia.stardog.index.IndexWriter;
import com.clarkparsia.stardog.index.IteratorBuilder;
import com.clarkparsia.stardog.index.MappingDictionary;
import com.clarkparsia.stardog.rdf.StatementIteration;
import com.clarkparsia.stardog.rdf.StatementSource;
import com.clarkparsia.stardog.rdf.StatementSources;
import com.clarkparsia.stardog.rdf.impl.QuadStatementIteration;
import com.clarkparsia.stardog.tx.log.TxBranchLog;
import com.clarkparsia.stardog.tx.xa.AbstractTx;
import com.clarkparsia.stardog.tx.xa.BaseResource;
import com.clarkparsia.stardog.tx.xa.ManagedResource;
import com.clarkparsia.stardog.tx.xa.ResourceManager;
import com.clarkparsia.stardog.tx.xa.XAExceptionWithCause;
import com.clarkparsia.stardog.tx.xa.XaIndexConnection;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.io.IOException;

import javax.transaction.xa.XAException;

import org.openrdf.model.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>A XaIndexConnection implementation.</p>
 */
final class XaIndexConnectionImpl implements XaIndexConnection {
	
	private static final Logger LOG = LoggerFactory.getLogger(XaIndexConnectionImpl.class);

	private final ManagedResource xaResource;
	
	protected final IndexConnection mConn;

	@Inject
	XaIndexConnectionImpl(ResourceManager factory, @Assisted String resourceId, @Assisted TxBranchLog log, @Assisted IndexConnection conn) {
		mConn = conn;
		// The same resource id always yields the same branch id, because generateBranchId(String)
		// is name-based.
		xaResource = new BaseResource(StardogXid.generateBranchId(resourceId), factory, new DefaultTxFactory(log, new WriterDelegate()));
	}

	@Override
	public void close() {
		try {
			mConn.close();
		} catch (IndexException e) {
			// A close failure is only logged, so close never throws. The branch id bytes are
			// turned into a String for the message.
			LOG.warn("Error while closing the index reader for {}, the error was: {}", new String(getXaResource().getBranchId()),
	                e.getMessage());
		}
	}

	@Override
	public ManagedResource getXaResource() {
		return xaResource;
	}

	@Override
	public AbstractTx<IndexWriter> getTransaction() throws XAException {
		return getXaResource().getTransaction();
	}
	
	private IndexWriter currentWriter() {
		return mConn.getWriter();
	}
	
	@Override
	public long size() throws XAException {
		IndexReader reader = mConn.getReader();
		
		// The reader is closed even when size() throws.
		try {
			return reader.size();
		} finally {
			IndexUtils.closeQuietly(reader);
		}
	}
	
	@Override
	public void add(StatementSource<? extends Exception> source) throws XAException {
		// Nothing is written here; the transaction decides when the command runs against the
		// index.
		getTransaction().addCommand(new AddCommand(source));
	}

	@Override
	public void remove(StatementSource<? extends Exception> source) throws XAException {
		getTransaction().addCommand(new RemoveCommand(source));
	}

	@Override
	public StatementSource<? extends Exception> clearAll() throws XAException {
		try {
			// The copy is taken now from a fresh reader, and that same copy both drives the
			// command and is returned. Any failure in reading or queuing becomes an
			// XAExceptionWithCause.
			StatementSource copy = StatementSources.copyOf(new AllStatementSource(mConn.getReader()));
			getTransaction().addCommand(new ClearCommand(copy));
			return copy;
		} catch (Exception e) {
			throw new XAExceptionWithCause("Failed to create copy of clear command, unable to persist or propagate change.", e);
		}
	}

	@Override
	public StatementSource<? extends Exception> clearContext(Resource context) throws XAException {
		try {
			// The default context is passed as -1L. Any other context is turned into its
			// dictionary id through the current writer's mappings.
			StatementSource copy = StatementSources.copyOf(new ContextStatementSource(mConn.getReader(), 
					context.equals(Contexts.DEFAULT) ? 
					                                   -1L 
					                                 : currentWriter().getMappings().getID(context)));
			getTransaction().addCommand(new ClearContextCommand(copy));
			return copy;
		} catch (Exception e) {
			throw new XAExceptionWithCause("Failed to create copy of clear context command, unable to persist or propagate change.", e);
		}
	}
	
	@Override
	public void begin() throws XAException {
		try {
			currentWriter().begin();
		} catch (IndexException e) {
			throw new XAException(e.getMessage());
		}
	}
	
	/**
	 * Forwards every call instead of holding a writer, so it stays valid if the connection hands
	 * out a different writer later.
	 */
	private class WriterDelegate implements IndexWriter {
		@Override
		public boolean isOpen() {
			return currentWriter().isOpen();
		}

		@Override
		public void add(long s, long p, long o, long c) throws IndexException {
			currentWriter().add(s, p, o, c);
		}

		@Override
		public void remove(long s, long p, long o, long c) throws IndexException {
			currentWriter().remove(s, p, o, c);
		}

		@Override
		public void close() throws IndexException {
			currentWriter().close();
		}
		
		@Override
		public void clear() throws IndexException {
			currentWriter().clear();
		}
		
		@Override
		public MappingDictionary getMappings() {
			return currentWriter().getMappings();
		}
		
		@Override
		public IndexReader getReader() {
			return currentWriter().getReader();
		}
		
		@Override
		public void begin() throws IndexException {
			currentWriter().begin();
		}
		
		@Override
		public void commit() throws IndexException {
			currentWriter().commit();
		}
		
		@Override
		public void rollback() throws IndexException {
			currentWriter().rollback();
		}
	}
	
	/**
	 * Base for the sources used by the clear operations. getContext returns null, and closing the
	 * source closes the reader it was given.
	 */
	private abstract class IndexConnectionStatementSource implements StatementSource<Exception> {
		protected final IndexReader mReader;

		protected IndexConnectionStatementSource(IndexReader reader) {
			mReader = reader;
		}
		
		@Override
		public Resource getContext() {
			return null;
		}
		
		@Override
		public void close() throws Exception {
			mReader.close();
		}
	}
	
	private class AllStatementSource extends IndexConnectionStatementSource {
		protected AllStatementSource(IndexReader reader) {
			super(reader);
		}

		@Override
		public StatementIteration<Exception> statements() throws IOException {
			// Lets IndexUtils.selectOrder pick an order starting from SPOC for this reader,
			// filters with context -2L, and maps ids back to values through the reader's
			// dictionary.
			return new QuadStatementIteration(
					IteratorBuilder.create(mReader, IndexUtils.selectOrder(mReader, IndexOrder.SPOC))
					               .context(-2L)
					               .iterator(), 
					mReader.getMappings());
		}
	}
	
	private class ContextStatementSource extends IndexConnectionStatementSource {
		private final long context;
		
		protected ContextStatementSource(IndexReader reader, long context) {
			super(reader);
			this.context = context;
		}
		
		@Override
		public StatementIteration<Exception> statements() throws IOException {
			// Always scans in SPO order, restricted to the id passed in by clearContext.
			return new QuadStatementIteration(
					IteratorBuilder.create(mReader, IndexOrder.SPO)
				                   .context(context)
				                   .iterator(), 
				    mReader.getMappings());
		}
	}
}
