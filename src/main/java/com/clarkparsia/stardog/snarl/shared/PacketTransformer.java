package com.clarkparsia.stardog.snarl.shared;

import com.clarkparsia.stardog.snarl.server.SNARL;
import com.clarkparsia.stardog.snarl.shared.io.ProtobufWriter;

/**
 * Interface to implement in order to be a custom source for being able to
 * encode or decode custom types.
 *
 */
public interface PacketTransformer {

	/**
	 * Return true if this transformer support performing a transform for packets of the specified packet type.
	 *
	 * @param thePacketType the packet type
	 * @return true if this transformer can perform a transform for packets of the specified type
	 */
	public boolean canTransform(final int thePacketType);

	/**
	 * Encodes the packet object to the specified writer.
	 * @param theValue  The value to be encoded
	 * @param theWriter the writer where the encoded bytes should be written
	 * @return the a SNARL.Packet with the encoded bytes in the payload
	 * @throws Exception if the packet cannot be encoded
	 */
	public SNARL.BigPacket encode(LocalPacket theValue, ProtobufWriter theWriter) throws Exception;

	/**
	 *
	 * @param thePacket the encoded packet
	 * @param theSubscribers to notify when the decoded packet is ready
	 * @return the decoded packet
	 * @throws Exception if the packet cannot be decoded
	 */
	public LocalPacket decode(SNARL.BigPacket thePacket, MessageStreamGroup theSubscribers) throws Exception;
}
