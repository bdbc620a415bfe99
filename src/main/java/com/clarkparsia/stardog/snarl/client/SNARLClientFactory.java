/*
 * Creates SNARLClient instances; Guice generates it over SNARLClientImpl's assisted constructors.
 */
package com.clarkparsia.stardog.snarl.client;

import java.net.ConnectException;
import java.net.InetSocketAddress;

public interface SNARLClientFactory extends ClientFactory<SNARLClient> {

	/**
	 * Creates a new embedded SNARLClient
	 */
	SNARLClient createClient() throws ConnectException;
	
	/**
	 * The address and forward flag go to SNARLClientImpl's remote constructor.
	 */
	SNARLClient createClient(final InetSocketAddress address, final boolean forward) throws ConnectException;
	
}
