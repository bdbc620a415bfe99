package com.clarkparsia.stardog.snarl.server;

import com.clarkparsia.stardog.snarl.shared.LocalPacket;

import org.jboss.netty.channel.Channel;

/**
 * SNARL server functions.
 *
 */
public interface ServerFunction {
	/**
	 * Returns true if this server function can process the request
	 * @param thePacketType the type of request packet
	 * @return true iff this server function can process the request
	 */
	boolean canHandle(int thePacketType);

	/**
	 * Process the request and send the appropriate response
	 * @param theRequest the request to process
	 * @param theChannel the channel over which to write the response or other packets around the request
	 * @throws Exception if there is an error processing the request
	 */
	void handleMessage(LocalPacket theRequest, Channel theChannel) throws Exception;
}
