package com.clarkparsia.stardog.api;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.snarl.admin.client.AdminClient;

import java.util.Properties;

/**
 * <p>A JDBC-like driver creating connections to the Stardog servers of one protocol.  Drivers are registered
 * through Guice and chosen by the {@link DriverManager} from the URL of the server.</p>
 *
 */
public interface Driver {

	/**
	 * Connect to a database.
	 *
	 * @param theURL the URL of the database
	 * @param theProperties the connection properties; "username" and "passwd" hold the credentials
	 * @return the connection
	 * @throws StardogException if the URL is not accepted or the connection cannot be made
	 */
	public Connection connect(String theURL, Properties theProperties) throws StardogException;

	/**
	 * @param theURL the URL of the server
	 * @return a client for administering the server
	 * @throws StardogException if the client cannot be created
	 */
	public AdminClient createAdminClient(String theURL) throws StardogException;

	/**
	 * @param theURL a URL
	 * @return true if this driver can connect to the URL
	 */
	public boolean acceptsURL(String theURL);

	public int getMajorVersion();

	public int getMinorVersion();
}
