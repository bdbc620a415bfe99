/*
 * Identifies XA transaction branches by a format id, a global transaction id and a branch
 * qualifier, and compares them by value. Global ids are built as the UTF-8 bytes of "stardog"
 * followed by 8 bytes from a random UUID's high half; isValidGlobalId and toString read that same
 * layout back. Branch qualifiers come either from TxUtil or, when they must be stable, from a
 * name-based UUID of a string. The constructor rejects qualifiers over 16 bytes, and the getters
 * hand out copies of the stored arrays.
 */
package com.clarkparsia.stardog.tx.impl;

import com.clarkparsia.stardog.tx.util.TxUtil;
import com.google.common.base.Charsets;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;
import java.util.UUID;

import javax.transaction.xa.Xid;

/**
 * <p>A Xid implementation with some utility methods.</p>
 */
public final class StardogXid implements Xid {

	/**
	 * Every Xid built through the public constructor gets this format id.
	 */
	private static int defaultFormatId = 0x8;

	private static final byte[] globalIdPrefix = "stardog".getBytes(Charsets.UTF_8);

	private final int formatId;
	
	private final byte[] globalTransactionId;
	private final byte[] branchQualifier;
	
	private static final Random random = new Random();
	
	public StardogXid(byte[] globalTransactionId, byte[] branchQualifier) {
		this(defaultFormatId, globalTransactionId, branchQualifier);
	}
	
	private StardogXid(int formatId, byte[] globalTransactionId, byte[] branchQualifier) {
		validateBranchQualifier(branchQualifier);

		this.formatId = formatId;
		this.globalTransactionId = globalTransactionId;
		this.branchQualifier = branchQualifier;
	}

	private void validateBranchQualifier(byte[] qualifier) {
		// 16 bytes is exactly the size produced by generateBranchId(String), so those ids always
		// pass.
		if (qualifier.length > 16) {
			throw new IllegalArgumentException("Invalid branch id: " + new String(qualifier));
		}
	}

	/**
	 * Create a global transaction ID for a branch of a transaction.
	 * 
	 * @return a global transaction ID
	 */
	public static byte[] createGlobalId() {
		// "stardog" is 7 bytes in UTF-8, so the id is 7 + 8 = 15 bytes, with the prefix first and
		// the long after it.
		byte[] globalId = new byte[globalIdPrefix.length + 8];
		
		ByteBuffer.wrap(globalId)
			.put(globalIdPrefix)
			.putLong(UUID.randomUUID().getMostSignificantBits());
		
		return globalId;
	}

	/**
	 * Generate a unique branch ID.
	 * 
	 * @return a globally acceptable id
	 */
	public static byte[] generateBranchId() {
		return TxUtil.generateId();
	}

	/**
	 * Create a stable branch ID for a particular string.  The same branch ID will be returned for the same string.
	 * 
	 * @param qualifier the identifier to uniquely identify the branch
	 * @return a globally unique branch id
	 */
	public static byte[] generateBranchId(String qualifier) {
		// Two longs fill exactly 16 bytes. nameUUIDFromBytes derives the UUID from the input bytes
		// alone, so the same qualifier string always yields the same id.
		ByteBuffer buf = ByteBuffer.allocate(16);
		
		UUID uuid  = UUID.nameUUIDFromBytes(qualifier.getBytes(Charsets.UTF_8));
		buf.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
		
		return buf.array();
	}

	/**
	 * An array shorter than 15 bytes makes get or getLong throw, which is caught and reported as
	 * false. Extra bytes after the first 15 are ignored. A zero high-bits value is rejected.
	 */
	public static boolean isValidGlobalId(byte[] globalTxId) {
		try {
			ByteBuffer buf = ByteBuffer.wrap(globalTxId);
			byte[] prefix = new byte[globalIdPrefix.length];
			buf.get(prefix);
			
			long mostSig = buf.getLong();
			
			return Arrays.equals(prefix, globalIdPrefix) && mostSig != 0;
		} catch (Exception e) {
			return false;
		}
	}
	
	@Override
	public int getFormatId() {
		return formatId;
	}

	@Override
	public byte[] getGlobalTransactionId() {
		return Arrays.copyOf(globalTransactionId, globalTransactionId.length);
	}

	@Override
	public byte[] getBranchQualifier() {
		return Arrays.copyOf(branchQualifier, branchQualifier.length);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		StardogXid xid = (StardogXid) o;

		return formatId == xid.formatId &&
            Arrays.equals(branchQualifier, xid.branchQualifier) &&
            Arrays.equals(globalTransactionId, xid.globalTransactionId);
	}

	@Override
	public int hashCode() {
		int result = formatId;
		// Uses the same three fields as equals, so equal Xids hash alike.
		result = 31 * result + (globalTransactionId != null ? Arrays.hashCode(globalTransactionId) : 0);
		result = 31 * result + (branchQualifier != null ? Arrays.hashCode(branchQualifier) : 0);
		return result;
	}

	@Override
	public String toString() {
		// Skips the prefix and shows only the UUID bits as a long, following the createGlobalId
		// layout.
		ByteBuffer buf = ByteBuffer.wrap(globalTransactionId);
		buf.get(new byte[globalIdPrefix.length]);
		long mostSig = buf.getLong();

		StringBuffer bld = new StringBuffer();
		bld.append("xid(");
		bld.append("f/ ").append(formatId);
		bld.append(", g/ ").append(mostSig);
		bld.append(", b/ ").append(new String(branchQualifier));
		bld.append(")");
		
		return bld.toString();
	}
}
