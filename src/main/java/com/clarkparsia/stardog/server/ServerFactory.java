package com.clarkparsia.stardog.server;

/**
 * <p>A factory for creating the {@link Server servers} of one protocol.</p>
 *
 */
public interface ServerFactory {

	/**
	 * Create a server listening on the given port.
	 *
	 * @param thePort the TCP/IP port of the server
	 * @param theSecure true if the server should use SSL
	 *
	 * @return the server, not yet started
	 */
	public Server createServer(int thePort, boolean theSecure);

	/**
	 * @return the version of the protocol spoken by the servers of this factory
	 */
	public String getProtocolVersion();
}
