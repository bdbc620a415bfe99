package com.clarkparsia.stardog.snarl.server;

import com.clarkparsia.stardog.server.Server;
import com.clarkparsia.stardog.server.ServerFactory;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

/**
 * <p>A factory interface for creating servers which implement the SNARL protocol.</p>
 * 
 */
public interface SNARLServerFactory extends ServerFactory {

	/**
	 * Create a server for the SNARL protocol used for direct (embedded) communication.
	 * 
	 * @return the server
	 */
	@Singleton
	@Named("Local")
	public Server createEmbeddedServer();

	/**
	 * Create a server for the SNARL protocol used for communication over TCP/IP.
	 * 
	 * @param thePort the TCP/IP port to associate
	 * @param theSecure true if the server should use SSL
	 * 
	 * @return the server
	 */
	@Override
	@Named("Remote")
	public Server createServer(int thePort, boolean theSecure);
}
