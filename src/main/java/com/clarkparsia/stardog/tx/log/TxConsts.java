package com.clarkparsia.stardog.tx.log;

/* package */ interface TxConsts {

	/**
	 * global transaction header
	 */
	public static final byte TX_HEADER = 3;

	/**
	 * main branch transaction header
	 */
	public static final byte BRANCH_HEADER = 2;

	/**
	 * savepoint header
	 */
	public static final byte SAVEPOINT_HEADER = 0x73;

	/**
	 * version of the record based log format
	 */
	public static final byte LOG_VERSION_RECORD = 5;
}
