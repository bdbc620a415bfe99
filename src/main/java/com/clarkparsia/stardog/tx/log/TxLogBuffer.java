/*
 * Declares a byte sink over a FileChannel whose put methods return the buffer so writes can be
 * chained, with force declared apart from the writes.
 */
package com.clarkparsia.stardog.tx.log;

import java.io.Closeable;
import java.io.IOException;
import java.nio.channels.FileChannel;

public interface TxLogBuffer extends Closeable {

	public void force() throws IOException;

	public TxLogBuffer put(byte b) throws IOException;
	
	public TxLogBuffer putInt(int i) throws IOException;

	public TxLogBuffer putLong(long l) throws IOException;

	public TxLogBuffer put(byte[] src) throws IOException;

	public FileChannel getFileChannel();
}
