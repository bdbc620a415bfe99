package com.clarkparsia.stardog.snarl.shared;

/**
 * Interface constant holding the configuration of the protocol
 *
 */
public interface Protocol {   

	/**
	 * Default SNARL server port
	 */
	public static final int DEFAULT_PORT = 5820;


	/**
	 * Version of SNARL
	 */	
	public static final int VERSION = 3;

	/**
	 * Three length bytes allow at most 2^24 = 16,777,216 bytes per frame.
	 */
	public static final int SIZE_FRAME_IN_BYTES = 3;
	public static final int MAX_FRAME_SIZE_IN_BYTES = (int)Math.pow(2, 8 * SIZE_FRAME_IN_BYTES);
}
