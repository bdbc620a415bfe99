package com.clarkparsia.stardog.snarl.shared;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.snarl.server.SNARL;
import com.google.protobuf.MessageLite;

/**
 * Interface for a class which is able to decode the payload of an encoded packet.
 *
 *
 */
public interface PayloadDecoder {

	/**
	 * Decode the provided SNARL.Packet and return the object it encoded.
	 *
	 * @param thePkt the packet with the encoded payload
	 * @return the decoded object
	 */
	public MessageLite decode(SNARL.BigPacket thePkt) throws StardogException;
}
