/*
 * Loads every subject id from the S unary index of the index named by the second argument into a
 * paged on-disk hash table, with the constant value 1, then reads each id back. Progress monitors
 * time both passes. The table file named by the first argument is deleted first, so each run
 * starts from an empty table.
 */
package com.clarkparsia.stardog.dht.impl;

import com.clarkparsia.stardog.TestUtil;
import com.clarkparsia.stardog.dht.DiskHashTable;
import com.clarkparsia.stardog.dht.HashFunction;
import com.clarkparsia.stardog.dht.HashFunctions;
import com.clarkparsia.stardog.dht.Serializers;
import com.clarkparsia.stardog.index.Index;
import com.clarkparsia.stardog.index.IndexConnection;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.Triple;
import com.clarkparsia.stardog.index.UnaryIndex;
import com.clarkparsia.stardog.util.ProgressMonitor;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;

/**
 * <p>
 * Ad hoc test harness for checking performance of out of core table for VarLongs
 * </p>
 *
 */
public class DHT4CharSetsPerformance {

	/**
	 * Hashes a key by decoding its bytes as a variable-length long and casting the result to int,
	 * which keeps only the low 32 bits; the buffer and array overloads work the same way.
	 */
	public static final HashFunction IDENTITY = new HashFunction() {
		public final int hash(final ByteBuffer b, final int offset, final int length)
		{
			return (int) Serializers.VAR_LONG.deserialize(b, offset, length);
		}

		public final int hash(final byte[] b, final int offset, final int length)
		{
			return (int) Serializers.VAR_LONG.deserialize(b, offset, length);
		}
	};

	public static void main(final String[] args) throws IOException, IndexException {
		final File file = new File(args[0]);
		if (file.exists()) {
			file.delete();
		}

		final Serializers.VarLongSerializer KEY = Serializers.VAR_LONG;
		
		final HashFunction function = HashFunctions.IDENTITY;

		// Small 256-byte pages and a 512-byte initial table with a 0.01 overflow ratio threshold,
		// under a cache limit of 838,860,800 bytes (800 MiB).
		final PagedDiskHashTableBuilder builder = new PagedDiskHashTableBuilder(file).pageSizeInBytes(256)
			       .initTableSizeInBytes(512L)
			       .maxCacheSizeInBytes(838860800L)
			       .overflowRatioThreshold(0.01F)
			       .hashFunction(function);
		
		final DiskHashTable dht = builder.build();

		System.out.println("Init index");

		final Index index = TestUtil.getIndexIO().read(new File(args[1]));

		final IndexConnection conn = index.openConnection();

		try {

			UnaryIndex s = conn.getReader().getUnaryIndex(IndexOrder.S);
			
			Iterator<Triple> iter = s.iterator();
			
			ProgressMonitor monitor = new ProgressMonitor.Builder("Writing").maxProgress(s.size()).build();

			while (iter.hasNext()) {
				Triple triple = iter.next();
				
				dht.put(KEY.serialize(triple.getX()), KEY.serialize(1L));
				
				monitor.increment(1);
			}
			
			// The table is persisted before its size is printed and before the read pass starts,
			// so every lookup runs after all writes are persisted.
			dht.persist();
			monitor.stop();
			
			// Prints the table's entry count beside the index size, so a difference shows up here.
			System.out.println(dht.size() + ", " + s.size());

			iter = s.iterator();
			
            monitor = new ProgressMonitor.Builder("Reading").maxProgress(s.size()).build();

            while (iter.hasNext()) {
                Triple triple = iter.next();

                final byte[] fromDHT = dht.get(KEY.serialize(triple.getX()));
                // A null result means the subject id is absent from the table; the id is printed
                // and the pass goes on.
                if ( fromDHT == null ) {
                	System.out.println(triple.getX());
                }
                else {
                	KEY.deserialize(fromDHT);
                }

                monitor.increment(1);
            }
            
            monitor.stop();
            
		} catch (Exception e) {
			// A failure in either pass is printed and swallowed, and the finally block still
			// closes the table and then the connection.
			e.printStackTrace();
		} finally {
			dht.close();
			conn.close();
		}
	}
}
