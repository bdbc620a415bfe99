package com.clarkparsia.stardog.snarl.client;

/**
 * Base interface for clients
 * 
 */
public interface Client {
	/**
	 * @return true if the the client is closed
	 */
	public boolean isClosed();
	
	/**
	 * Close this client
	 */
	public void close();
}
