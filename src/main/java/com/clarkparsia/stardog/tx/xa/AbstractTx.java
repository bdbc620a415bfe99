package com.clarkparsia.stardog.tx.xa;

import com.clarkparsia.stardog.tx.cmd.TxCommand;
import com.clarkparsia.stardog.tx.log.TxBranchLog;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import javax.transaction.xa.XAException;

/**
 * <p>Base class for a two-phase commit transaction.</p>
 *
 */
public abstract class AbstractTx<T> {

    /**
     * Only commit(), rollback() and prepare() set these flags, and only to true; active starts
     * true and flips only through setActive.
     */
    private boolean committed = false;
    private boolean prepared = false;
    private boolean rolledBack = false;
    private boolean rollBackOnly = false;
    private boolean active = true;

    private boolean recovered = false;

    protected final int id;

    /**
     * Kept in insertion order; prepare() logs them in that order and close() closes and clears
     * them.
     */
    protected final List<TxCommand<T>> commands = Lists.newArrayList();

    protected final TxBranchLog log;

    protected AbstractTx(int id, TxBranchLog log) {
        this.id = id;
        this.log = log;
    }

    TxBranchLog getLog() {
        return log;
    }

    public int getId() {
        return id;
    }

    /**
     * Just commit, no preparing, pre-assertions, all that.
     *
     * @throws javax.transaction.xa.XAException if there is a problem executing any of the commands
     */
    protected abstract void _commit() throws XAException;

    /**
     * Prepare for commit but don't commit. No writing to the transaction log. The transaction should be mostly
     * finished, the resources allocated for each of the commands. Pre-execution assertions should be made in _prepare.
     *
     * @throws javax.transaction.xa.XAException if there is a problem executing any of the commands
     */
    protected abstract void _prepare() throws XAException;

    /**
     * Just rollback, no preparing, pre-assertions, all that.
     *
     * @throws javax.transaction.xa.XAException if there is a problem executing any of the commands
     */
    protected abstract void _rollback() throws XAException;

    /**
     * Close the transaction, cleanup all resources associated with the transaction
     *
     * @throws javax.transaction.xa.XAException if there is a problem doing the cleanup
     */
    protected abstract void _close() throws XAException;

    /**
     * Close the transaction
     *
     * @throws XAException if there is a problem closing the transaction
     */
    public void close() throws XAException {
        // Commands are closed and the list emptied before the subclass cleanup in _close runs.
        cleanupCommands();

        _close();
    }

    /**
     * Cleanup the commands this transaction knows about, notifying them that they're no longer needed and they should
     * cleanup any associated resources.
     */
    protected void cleanupCommands() {
        for (TxCommand tx : commands) {
            tx.close();
        }

        commands.clear();
    }

    /**
     * Add a new command to the transaction
     *
     * @param command      the command to add
     * @throws XAException if the transaction is not in a state where commands can be added to it
     */
    public void addCommand(final TxCommand<T> command) throws XAException {
        commands.add(command);
    }

    /**
     * Appends a command to the list of commands for this transaction.
     *
     * @param command the command to add
     */
    public void insertCommand(final TxCommand<T> command) {
        commands.add(command);
    }

    /**
     * Appends all the commands to the command list.
     *
     * @param theCommands the commands to add
     * @see #insertCommand(com.clarkparsia.stardog.tx.cmd.TxCommand)
     */
    public final void insertCommands(final Collection<TxCommand<T>> theCommands) {
        // Goes through the overridable insertCommand for each element, so a subclass hook sees
        // every command in iteration order.
        for (TxCommand<T> aCmd : theCommands) {
            insertCommand(aCmd);
        }
    }

    public boolean isRecovered() {
        return recovered;
    }

    public boolean isCommitted() {
        return committed;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isRolledBack() {
        return rolledBack;
    }

    public boolean isRollBackOnly() {
        return rollBackOnly;
    }

    public void setRollBackOnly() {
        rollBackOnly = true;
    }

    public void setRecovered(final boolean v) {
        recovered = v;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Commit the transaction.
     *
     * @throws javax.transaction.xa.XAException if we're in a bad state, or no consensus
     */
    public void commit() throws XAException {
        // Only the prepared flag is checked here; the rolled-back and rollback-only checks happen
        // in ResourceManager.commit.
        assertPrepared("Cannot commit an unprepared transaction");

        _commit();

        // Set only after _commit returns, so if _commit throws, the transaction is not committed
        // and rollback stays allowed.
        committed = true;
    }

    /**
     * Rollback the transaction.
     *
     * @throws javax.transaction.xa.XAException if we're in a bad state
     */
    public void rollback() throws XAException {
        // Allowed from any state except committed, including unprepared or already rolled back.
        assertNotCommitted("Cannot rollback a committed transaction");

        _rollback();

        rolledBack = true;
    }

    /**
     * Prepare for commit, get consensus on the transaction.
     *
     * @throws javax.transaction.xa.XAException if we're in a bad state, i.e. no consensus
     */
    public void prepare() throws XAException {
        assertNotCommitted("Cannot prepare a committed transaction");
        assertNotRolledBack("Cannot prepare a rolled-back transaction");

        // first add all commands to the log
        for (TxCommand<T> aCommand : commands) {
            // Every command is logged under this transaction's id before _prepare runs.
            log.recordCommand(aCommand, getId());
        }

        _prepare();

        // Set only after _prepare returns, so if _prepare throws, the transaction is not prepared
        // and commit() refuses it.
        prepared = true;
    }

    private void assertPrepared(final String msg) throws XAException {
        if (!prepared) {
            throw new XAException(msg);
        }
    }

    private void assertNotCommitted(final String msg) throws XAException {
        if (committed) {
            throw new XAException(msg);
        }
    }

    private void assertNotRolledBack(final String msg) throws XAException {
        if (rolledBack) {
            throw new XAException(msg);
        }
    }
}
