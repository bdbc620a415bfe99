/*
 * Transactional validator that joins the caller's current JTA transaction and queues an
 * ICValidationCommand on it. The constructor creates an XA resource whose branch id is derived
 * from the database name and whose transactions come from ICValidatorTxFactory over the given
 * index connection. validate enlists that resource, adds the command, then delists it. The checks
 * themselves happen when the command is executed, not inside validate.
 */
package com.clarkparsia.stardog.icv.tx;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.icv.ConstraintDbProvider;
import com.clarkparsia.stardog.index.IndexConnection;
import com.clarkparsia.stardog.query.QueryFactory;
import com.clarkparsia.stardog.reasoning.ReasonerConnection;
import com.clarkparsia.stardog.spi.annotations.Nullable;
import com.clarkparsia.stardog.tx.impl.StardogXid;
import com.clarkparsia.stardog.tx.log.TxBranchLog;
import com.clarkparsia.stardog.tx.xa.AbstractXaConnection;
import com.clarkparsia.stardog.tx.xa.BaseResource;
import com.clarkparsia.stardog.tx.xa.ResourceManager;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.Collection;

import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import org.openrdf.model.URI;

/**
 * Transactional constraint validator implementation.
 * 
 */
final class XaICValidatorImpl extends AbstractXaConnection<IndexConnection> implements XaICValidator {
	private final TransactionManager transactionManager;
	private final ReasonerConnection reasonerConnection;
	private final QueryFactory queryFactory;
	private final Collection<URI> graphs;
	private final String dbName;
	/**
	 * When false, validate passes a null reasoner to the command, so only constraints are checked
	 * and consistency is skipped.
	 */
	private final boolean useReasoner;
	private final ConstraintDbProvider constraintDbProvider;

	@Inject
	XaICValidatorImpl(final ResourceManager xaManager,
								final ConstraintDbProvider constraintDbProvider,
								@Assisted final String dbName,
								@Assisted final TransactionManager transactionManager,
								@Assisted final TxBranchLog log,
								@Assisted final IndexConnection indexConnection,
								@Nullable @Assisted final ReasonerConnection reasonerConnection,
								@Assisted final QueryFactory queryFactory,
								@Assisted final Collection<URI> graphs,
								@Assisted final boolean useReasoner) {
		// Create the XA resource
		super(new BaseResource(StardogXid.generateBranchId(dbName + new String(ID)),
							   xaManager,
							   new ICValidatorTxFactory(log, indexConnection)),
			  indexConnection);

		this.dbName = dbName;
		this.transactionManager = transactionManager;
		this.reasonerConnection = reasonerConnection;
		this.queryFactory = queryFactory;
		this.graphs = graphs;
		this.constraintDbProvider = constraintDbProvider;
		this.useReasoner = useReasoner;
	}

	@Override
	public void close() {
		// Only the reasoner connection is closed here; the constraint database opened in validate
		// is closed by the command.
		if (reasonerConnection != null) { reasonerConnection.close(); }
	}

	@Override
	public void validate() throws StardogException {
		Transaction xaTx = null;
		try {
			// An active transaction must be bound to the manager. The resource is enlisted with it
			// before the command is added, so the command belongs to the enlisted XA resource.
			xaTx = transactionManager.getTransaction();
			xaTx.enlistResource(getXaResource());

			try {
				ReasonerConnection rc = useReasoner ? reasonerConnection : null;
				getTransaction().addCommand(new ICValidationCommand(constraintDbProvider.openConstraintDb(dbName), 
											queryFactory, rc, graphs));
	        }
			catch (XAException e) {
				throw new StardogException(e);
			}
			finally {
				try {
					// Delisting with TMSUCCESS runs in finally, so the resource leaves the
					// transaction even when opening the database or adding the command fails.
					xaTx.delistResource(getXaResource(), XAResource.TMSUCCESS);
				}
				catch (SystemException e) {
					throw new StardogException(e);
				}
			}
		}
		catch (SystemException e) {
			// SystemException and RollbackException from the transaction manager are rethrown as
			// StardogException, the only checked exception validate declares.
			throw new StardogException(e);
		}
		catch (RollbackException e) {
			throw new StardogException(e);
		}
	}
}
