/*
 * Replays unfinished distributed transactions for one database. The file-based entry points return
 * if a log file is missing or empty, otherwise read the logs and delegate to the log-based method.
 * For each recoverable global transaction in the branch log that the kb log shows as unfinished,
 * it opens one index connection and a JTA transaction, wraps each branch in an XA connection of
 * the matching kind (reasoner, search or plain index), enlists it, reinserts that branch's
 * commands and suspends it. ICV branches are only flagged and are validated once after all other
 * branches. The transaction is committed only if the kb log records that its commit had started,
 * and otherwise rolled back; afterwards both logs are pruned of this database's unfinished
 * transactions.
 */
package com.clarkparsia.stardog.db;

import com.clarkparsia.common.io.ReadIO;
import com.clarkparsia.stardog.Database;
import com.clarkparsia.stardog.DatabaseOptions;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.TxRecovery;
import com.clarkparsia.stardog.icv.tx.XaICValidator;
import com.clarkparsia.stardog.icv.tx.XaICValidatorFactory;
import com.clarkparsia.stardog.index.IndexConnection;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.IndexUtils;
import com.clarkparsia.stardog.index.search.SearchException;
import com.clarkparsia.stardog.index.search.SearchIndexConnection;
import com.clarkparsia.stardog.index.search.tx.XaSearchConnection;
import com.clarkparsia.stardog.index.search.tx.XaSearchConnectionFactory;
import com.clarkparsia.stardog.plan.PlanGenerator;
import com.clarkparsia.stardog.plan.eval.ExecutablePlanFactory;
import com.clarkparsia.stardog.query.DefaultQueryFactory;
import com.clarkparsia.stardog.reasoning.Reasoner;
import com.clarkparsia.stardog.reasoning.ReasonerConnection;
import com.clarkparsia.stardog.reasoning.ReasoningException;
import com.clarkparsia.stardog.reasoning.ReasoningType;
import com.clarkparsia.stardog.reasoning.xa.XaReasonerConnection;
import com.clarkparsia.stardog.reasoning.xa.XaReasonerConnectionFactory;
import com.clarkparsia.stardog.spi.OptionalConstructorParam;
import com.clarkparsia.stardog.tx.cmd.CommandFactory;
import com.clarkparsia.stardog.tx.cmd.CommandFactoryProvider;
import com.clarkparsia.stardog.tx.cmd.SerializeCommand;
import com.clarkparsia.stardog.tx.cmd.TxCommand;
import com.clarkparsia.stardog.tx.log.DefaultTxLogReader;
import com.clarkparsia.stardog.tx.log.NoOpBranchTxLog;
import com.clarkparsia.stardog.tx.log.RecordTxBranchLogReader;
import com.clarkparsia.stardog.tx.log.TxLogicalLog;
import com.clarkparsia.stardog.tx.util.BranchTx;
import com.clarkparsia.stardog.tx.util.GlobalTx;
import com.clarkparsia.stardog.tx.xa.XaConnection;
import com.clarkparsia.stardog.tx.xa.XaIndexConnectionFactory;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.google.common.io.Closeables;
import com.google.common.primitives.Bytes;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Collection;

import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

final class TxRecoveryImpl implements TxRecovery {

	/**
	 * Maps the type byte read from each logged command record to the factory that rebuilds that
	 * command.
	 */
	private final CommandFactoryProvider commandFactoryProvider;

	private final XaIndexConnectionFactory indexConnectionFactory;

	private final XaReasonerConnectionFactory reasonerConnectionFactory;

	private final XaSearchConnectionFactory searchConnectionFactory;

	private final XaICValidatorFactory icValidatorFactory;

	/**
	 * Obtained only when an ICV branch needs validating, to build that validator's query factory.
	 */
	private final Provider<PlanGenerator> planGeneratorProvider;

	private final Provider<ExecutablePlanFactory> executablePlanFactoryProvider;

	@Inject
	TxRecoveryImpl(final CommandFactoryProvider theFactoryProvider,
				   final XaIndexConnectionFactory theIdxConnFactory,
				   final OptionalConstructorParam<XaReasonerConnectionFactory> theReasonConnFactory,
				   final OptionalConstructorParam<XaSearchConnectionFactory> theSearchConnFactory,
				   final OptionalConstructorParam<XaICValidatorFactory> theICVFactory,
				   final Provider<PlanGenerator> theGenProvider,
				   final Provider<ExecutablePlanFactory> theExecPlanProvider) {
		commandFactoryProvider = theFactoryProvider;
		indexConnectionFactory = theIdxConnFactory;
		// The reasoner, search and ICV factories arrive as optional parameters and are used only
		// when a branch of that kind is replayed.
		reasonerConnectionFactory = theReasonConnFactory.get();
		searchConnectionFactory = theSearchConnFactory.get();
		icValidatorFactory = theICVFactory.get();
		planGeneratorProvider = theGenProvider;
		executablePlanFactoryProvider = theExecPlanProvider;
	}

	/**
	 * <p>See {@link com.clarkparsia.stardog.TxRecovery#recover(File, File, Database)}</p>
	 */
	@Override
	public void recover(File theKBLog, File theBranchLog, final Database theDatabase)
		throws NotSupportedException, SystemException, IOException, StardogException, ReasoningException {
		
		// Recovery needs both logs; if either file is missing or empty there is nothing to replay
		// and the call returns silently.
		if (!theKBLog.exists() || theKBLog.length() <= 0 || !theBranchLog.exists() || theBranchLog.length() <= 0) {
			return;
		}
		
		// The two logs use different formats, so each has its own reader.
		TxLogicalLog kbLog = new DefaultTxLogReader().read(theKBLog);
		
		TxLogicalLog branchLog = new RecordTxBranchLogReader().read(theBranchLog);
		
		recover(kbLog, branchLog, theDatabase);
	}

	/**
	 * <p>See {@link com.clarkparsia.stardog.TxRecovery#recover(com.clarkparsia.stardog.tx.log.TxLogicalLog, java.io.File, Database)}</p>
	 */
	public void recover(TxLogicalLog theKBLog, File theBranchLog, final Database theDatabase)
		throws NotSupportedException, SystemException, IOException, StardogException, ReasoningException {
		if (!theBranchLog.exists() || theBranchLog.length() <= 0) {
			return;
		}

		TxLogicalLog branchLog = new RecordTxBranchLogReader().read(theBranchLog);
		
		recover(theKBLog, branchLog, theDatabase);
	}
	
	/**
	 * <p>See {@link TxRecovery#recover(TxLogicalLog, TxLogicalLog, Database)}</p>
	 */
	@Override
	public void recover(TxLogicalLog theKBLog, TxLogicalLog theBranchLog, final Database theDatabase)
		throws NotSupportedException, SystemException, IOException, StardogException, ReasoningException {

		// Needs DatabaseImpl for its index, transaction manager, reasoners and search index; other
		// types fail with IllegalArgumentException.
		Preconditions.checkArgument(theDatabase instanceof DatabaseImpl);

		DatabaseImpl db = (DatabaseImpl) theDatabase;

		// Check for the presence of any recoverable transactions
		if (!theKBLog.hasRecoverableTransactions()) {
			// The early exit checks the kb log, while the loop below walks the branch log's
			// recoverable transactions.
			return;
		}

		// For each recoverable GlobalTx
		// See if it exists in the TxLog -- if not we have a problem
		// See if it's done -- if it is, skip it
		// If not, get or create an XaConnection of the proper type
		// Enlist it, commit
		for (final GlobalTx aTx : theBranchLog.getRecoverableTransactions()) {
			// A transaction the branch log lists but the kb log does not know cannot be replayed,
			// so recovery stops with a SystemException.
			if (theKBLog.getTx(aTx.getId()) == null) {
				throw new SystemException("Recoverable transaction found in kb log, but does not exist in transaction log");
			}

			if (theKBLog.getTx(aTx.getId()).isDone()) {
				continue;
			}

			IndexConnection conn = null;
			XaICValidator icv = null;
			Transaction tx = null;

			boolean started = false;
			// The started flag ensures the index connection is closed here if beginning the JTA or
			// writer transaction fails; on success the connection stays open and is closed in the
			// finally block further down.
			try {
				conn = db.getIndex().openConnection();
				db.getTxMgr().begin();
				tx = db.getTxMgr().getTransaction();
				conn.getWriter().begin();
				started = true;
			}
			catch (IndexException ex) {
				throw new SystemException(ex.getMessage());
			}
			finally {
				if (!started && conn != null) {
					IndexUtils.closeQuietly(conn);
				}
			}

			// Collects every XA connection opened for this transaction so the finally block closes
			// them all, even when a later branch fails.
			final Collection<XaConnection> allConns = Sets.newHashSet();

			try {
				boolean icvInvolved = false;

				//get the transaction at each branch, and try insert the commands back into that
				//transaction
				for (final Integer aBranchId : aTx.getBranches()) {
					 BranchTx aBranchTx = theBranchLog.getBranch(aBranchId);

					if (aBranchTx == null) {
						throw new SystemException("Incomplete transaction found, but unrecoverable.  Unknown or invalid branch id associated with transaction");
					}
					
					//load the commands
					if (aBranchTx.getCommands().isEmpty()) {
						// Commands are read back from the log file only when the branch holds none
						// in memory.
						loadCommands (theBranchLog, aBranchTx);
					}

					XaConnection conn2 = null;
					try {
						//open the connection matching the branch type; the index connection is shared by all of them
						if (Bytes.indexOf(aBranchTx.getBranchQ(), XaReasonerConnection.ID) != -1) {
							// The qualifier's last byte is used as an ordinal into ReasoningType;
							// for example, a last byte of 1 selects the second constant.
							ReasoningType aReasoningType = ReasoningType.values()[aBranchTx.getBranchQ()[aBranchTx.getBranchQ().length-1]];

							final Reasoner aReasoner = db.getReasoner(aReasoningType);

							if (aReasoner == null) {
								throw new SystemException("Cannot recover.  Reasoner transaction found, but database does not have a reasoner, or does not have the specified reasoner installed.");
							}

							// Every branch connection is built over the one shared index
							// connection, so all replayed commands land in the same index
							// transaction.
							final ReasonerConnection aReasonerConn = aReasoner.openConnection(conn);

							conn2 = reasonerConnectionFactory.create(db.getName(), new NoOpBranchTxLog(), aReasonerConn);
						}
						else if (Bytes.indexOf(aBranchTx.getBranchQ(), XaICValidator.ID) != -1) {
							// ICV branches get no XA connection and no command replay; the flag
							// defers a single validation until every other branch has been
							// replayed.
							icvInvolved = true;
							continue;
						}
						else if (Bytes.indexOf(aBranchTx.getBranchQ(), XaSearchConnection.ID) != -1) {
							if (db.getSearchIndex() == null) {
								throw new SystemException("Cannot recover.  Search index transaction found, but database does not have a search index");
							}
							final SearchIndexConnection aSIndexConn = db.getSearchIndex().openConnection();

							// Search replays need both the shared index connection and a separate
							// search index connection.
							conn2 = searchConnectionFactory.create(db.getName(), new NoOpBranchTxLog(), conn, aSIndexConn, true);
						}
						else {
							conn2 = indexConnectionFactory.create(db.getName(), new NoOpBranchTxLog(), conn);
						}
					}
					catch (final StardogException e) {
						// These failures are rethrown as SystemException carrying only the
						// message.
						throw new SystemException(e.getMessage());
					}
					catch (final ReasoningException e) {
						throw new SystemException(e.getMessage());
					}
					catch (final SearchException e) {
						throw new SystemException(e.getMessage());
					}
					allConns.add(conn2);

					try {
						// The transaction was begun just above and not marked rollback-only, so
						// RollbackException is not expected here and is rethrown unchecked.
						tx.enlistResource(conn2.getXaResource());
					}
					catch (RollbackException ex) {
						throw new RuntimeException("The impossible is apparently possible", ex);
					}	

					//insert the commands into the transaction
					try {
						// The transaction is marked as recovered before the logged commands are
						// inserted into it.
						conn2.getTransaction().setRecovered(true);
						conn2.getTransaction().insertCommands(aBranchTx.getCommands());
					}
					catch (XAException ex) {
						throw new RuntimeException("The impossible is apparently possible", ex);
					}
					
					// TMSUSPEND ends this resource's association for now while keeping it in the
					// transaction, so each branch is enlisted, filled and suspended in turn and
					// every branch takes part in the final commit.
					tx.delistResource(conn2.getXaResource(), XAResource.TMSUSPEND);
				}

				if (tx != null) {
					//if there is an ICV branch, validate it
					if (icvInvolved) {
						//get a bunch of connections needed by ICV
						final Reasoner aReasoner = db.getReasoner(db.getOptions().get(DatabaseOptions.ICV_REASONING_TYPE));
						// The ICV reasoner is chosen by the ICV_REASONING_TYPE option and opened
						// over the same shared index connection.
						final ReasonerConnection aReasonerConn = aReasoner.openConnection(conn);

						icv = icValidatorFactory.create(db.getName(), db.getTxMgr(), new NoOpBranchTxLog(), conn, aReasonerConn, new DefaultQueryFactory(planGeneratorProvider.get(),
																									executablePlanFactoryProvider.get(),
																									conn,
																									aReasonerConn,
																									null
																	), db.getOptions().get(DatabaseOptions.ICV_ACTIVE_GRAPHS), db.getOptions().get(DatabaseOptions.ICV_CONSISTENCY_AUTOMATIC));

						// Validation runs before the commit decision; if it throws, commit is
						// never reached, and the finally block still closes every connection.
						icv.validate();
					}

					// Only transactions whose commit had begun before the crash are finished;
					// others are marked rollback-only so the commit call below rolls them back.
					if (!theKBLog.getTx(aTx.getId()).isCommitStarted()) {
						tx.setRollbackOnly();
					}
					try {
						// Under JTA, committing a rollback-only transaction throws
						// RollbackException, which is the expected outcome for the not-started
						// case.
						tx.commit();
					}
					catch (RollbackException ex) {
						//a rollback is expected when the commit had not been started
						if (theKBLog.getTx(aTx.getId()).isCommitStarted()) {
							// A rollback of a transaction whose commit had started means the
							// replay failed.
							throw new SystemException(ex.getMessage());
						}
					}
                    catch (final Exception ex) {
						throw new SystemException(ex.getMessage());
					}
				}
			}
			finally {
				//close everything
				for (final XaConnection aConn : allConns) {
					// The XA connections are closed before the shared index connection they are
					// built on.
					aConn.close();
				}
				
				IndexUtils.closeQuietly(conn);
			}
		}
		
		//now remove the unfinished global txs that have a branch tx referencing this database
		removeDatabaseTransactions(theKBLog, db);
		// Pruning is reached only when every transaction replayed without throwing, and applies to
		// both logs.
		removeDatabaseTransactions(theBranchLog, db);
	}
	
	/**
	 * Rebuilds a branch's commands from the log file: for each stored offset it skips the 4-byte
	 * length, reads the type byte to pick a factory, then seeks back so deserialization reads the
	 * whole record. For a record at offset 1024, the type is read at 1028 and decoding restarts at
	 * 1024.
	 */
	private void loadCommands(TxLogicalLog theLog, BranchTx theTx) throws SystemException {
		ReadIO in = null;
		RandomAccessFile aFile = null;
		
		try {
			aFile = new RandomAccessFile(theLog.getLogFile(), "r");
			
			in = ReadIO.io().use(aFile.getChannel());
			
			final Collection<Long> aLocations = theLog.getCommandLocations().get(theTx.getId());
			
			for (final long aLoc : aLocations) {
				in.go(aLoc);
				//read the length and throw away
				in.readInt();
				//read the type
				final byte aType = in.readByte();
				
				final CommandFactory aFactory = commandFactoryProvider.getFactory(aType);
				
				if (aFactory == null) {
					// An unknown type byte aborts loading; this IOException becomes a
					// SystemException below.
					throw new IOException("Invalid or unknown command found, command type id: " + aType);
				}
				
				in.go(aLoc);
				
				final TxCommand aCommand = aFactory.create(SerializeCommand.deserialize(in.channel()));
				theTx.addCommand(aCommand);
			}
		}
		catch (final IOException e) {
			e.printStackTrace();
			throw new SystemException(e.getMessage());
		}
		finally {
			// Both the file and the reader are closed, and errors while closing are ignored.
			Closeables.closeQuietly(aFile);
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				//ignored, closing quietly
			}
		}
	}
	
	/**
	 * Finds unfinished global transactions with any branch whose qualifier equals this database's
	 * id byte for byte, then removes them. Matches are gathered into a set first, so the log is
	 * changed only after its transactions have all been scanned.
	 */
	private static void removeDatabaseTransactions(TxLogicalLog theLog, Database theDatabase) {
		//get all the GlobalTxs
		final Collection<GlobalTx> toRemove = Sets.newHashSet();
		
		for (final GlobalTx aTx : theLog.getTxs()) {
			if (aTx.isDone()) {
				continue;
			}
			
			//get all the BranchTxs for this Global tx and see if they reference this repo
			for (final Integer aBranchId : aTx.getBranches()) {
				final BranchTx aTxBranch = theLog.getBranch(aBranchId);
				
				Database toAdd = null;
				
				// Exact byte equality, unlike the marker search used to pick branch kinds during
				// replay.
				if (Arrays.equals(theDatabase.getId(), aTxBranch.getBranchQ())) {
					toAdd = theDatabase;
				} 
				
				if (toAdd != null) {
					toRemove.add(aTx);
					// One matching branch is enough to mark the whole global transaction for
					// removal.
					break;
				}
			}
		}
		
		//now remove each of these GlobalTxs and the associated BranchTxs
		for (final GlobalTx aTx : toRemove) {
			removeTransaction(theLog, aTx);
		}
	}
	
	/**
	 * Drops the global transaction, then each of its branches, closing every command the removed
	 * branch held.
	 */
	private static void removeTransaction(TxLogicalLog theLog, GlobalTx theTx) {
		//remove the GlobalTx from the log
		theLog.removeTx(theTx.getId());
		
		//remove each of the associated branch txs
		for (final Integer aBranchId : theTx.getBranches()) {
			final BranchTx aBranch = theLog.removeBranch(aBranchId);
			
			for (final TxCommand aCommand : aBranch.getCommands()) {
				aCommand.close();
			}
		}
	}
}
