package com.clarkparsia.stardog.snarl.icv.shared;

import com.google.common.collect.Range;
import com.google.common.collect.Ranges;

/**
 *
 * Packet type ids for ICV related operations.
 */
public interface ICVPacketType {
	/**
	 * The base ID, beginning, of ICV related operations
	 */
	public static final int BASE_ID = 200;

	/**
	 * Ids run one after another from BASE_ID, and RANGE assumes there is no gap between CLEAR and
	 * LAST.
	 */
	public static final int CLEAR = 200;
	public static final int ADD = 201;
	public static final int REMOVE = 202;
	public static final int GET = 203;
	public static final int VALIDATE = 204;
	public static final int VIOLATIONS = 205;
	public static final int VIOLATIONS_RESULT = 206;
	public static final int CONVERT = 207;

	/**
	 * The last field in the ICV interface
	 */
	public static final int LAST = CONVERT;

	/**
	 * Closed range, so both ends are included: 200 through 207. A new type placed after CONVERT
	 * must also become LAST.
	 */
	public static final Range<Integer> RANGE = Ranges.closed(CLEAR, LAST);
}
