/*
 * ClientFactory specialized to AdminClient<C>, creating a client either with no arguments or for a
 * given address.
 */
package com.clarkparsia.stardog.snarl.admin.client;

import com.clarkparsia.stardog.snarl.client.ClientFactory;

import java.net.ConnectException;
import java.net.InetSocketAddress;

public interface AdminClientFactory<C, T extends AdminClient<C>> extends ClientFactory<T> {

	public T createClient() throws ConnectException;

	/**
	 * Both overloads declare ConnectException for a failed connection.
	 */
	public T createClient(InetSocketAddress theLocation, boolean theSSL) throws ConnectException;
}
