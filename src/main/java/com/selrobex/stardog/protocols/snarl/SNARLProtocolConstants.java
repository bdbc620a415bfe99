package com.selrobex.stardog.protocols.snarl;

import com.selrobex.barc.ProtocolConstants;

import io.netty.channel.local.LocalAddress;

public interface SNARLProtocolConstants extends ProtocolConstants {

	/**
	 * The address to use when embedding SNARL
	 */
	LocalAddress EMBEDDED_ADDRESS = new LocalAddress("stardog");

	/**
	 * The magic byte to tag the client handshake
	 */
	byte MAGIC_BYTE  = '$';

	/**
	 * The header to prefix all of the SNARL messages with.
	 */
	byte[] HEADER = new byte[] { MAGIC_BYTE, 0b0000_0111 };

	/**
	 * Type byte for read mode
	 */
	byte READ_BYTE = 'R';

	/**
	 * Type byte for write mode
	 */
	byte WRITE_BYTE = 'W';

	/**
	 * Write type byte array
	 */
	byte[] WRITE = new byte[] { WRITE_BYTE };

	/**
	 * Read type byte array
	 */
	byte[] READ  = new byte[] { READ_BYTE  };
	
	/**
	 * Whether to always split up streams into continuation packets.
	 */
	boolean ALWAYS_DELIMIT = true;
}
