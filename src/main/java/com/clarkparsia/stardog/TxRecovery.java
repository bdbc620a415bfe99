/*
 * Rebuilds a Database from a transaction log. The three overloads take the source as a file or a
 * live log, and the target as a file or a log.
 */
package com.clarkparsia.stardog;

import com.clarkparsia.stardog.reasoning.ReasoningException;
import com.clarkparsia.stardog.tx.log.TxLogicalLog;

import java.io.File;
import java.io.IOException;

import javax.transaction.NotSupportedException;
import javax.transaction.SystemException;

public interface TxRecovery {
	public void recover(File theOriginal, File theRecovered, Database theDatabase) throws NotSupportedException, SystemException, IOException, StardogException, ReasoningException;

	public void recover(TxLogicalLog theActiveLog, File theRecovered, Database theDatabase) throws NotSupportedException, SystemException, IOException, StardogException, ReasoningException;

	public void recover(TxLogicalLog theActiveLog, TxLogicalLog theRecovery, Database theDatabase) throws NotSupportedException, SystemException, IOException, StardogException, ReasoningException;
}
