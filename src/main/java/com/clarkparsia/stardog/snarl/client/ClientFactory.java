package com.clarkparsia.stardog.snarl.client;

import java.net.ConnectException;
import java.net.InetSocketAddress;

/**
 * 
 * <p>
 * 	Implementation of this class can create clients
 * </p>
 */
public interface ClientFactory<T extends Client> {

	/**
	 * Create a Client instance
	 * 
	 * @param theUrl the address of the server
	 * @param theUseSSL whether the connection should use SSL
	 * @return the new client
	 * @throws ConnectException
	 */
	public T createClient(InetSocketAddress theUrl, boolean theUseSSL) throws ConnectException;

	/**
	 * Create a Client instance
	 * 
	 * @return the new client
	 * @throws ConnectException
	 */
	public T createClient() throws ConnectException;
}
