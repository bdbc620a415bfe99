package com.clarkparsia.stardog.server;

import com.clarkparsia.stardog.StardogException;

/**
 * <p>A Stardog server speaking one protocol (SNARL or HTTP) which can be started and stopped.</p>
 *
 */
public interface Server {

	/**
	 * Start the server.  Starting a server which is already running does nothing.
	 *
	 * @throws StardogException if the server cannot be started
	 */
	public void start() throws StardogException;

	/**
	 * Stop the server.  Stopping a server which is not running does nothing.
	 */
	public void stop();

	/**
	 * @return true if the server has been started and not stopped since
	 */
	public boolean isRunning();
}
