package com.clarkparsia.stardog.http.server;

import com.clarkparsia.stardog.server.Server;
import com.clarkparsia.stardog.server.ServerFactory;

public interface HttpServerFactory extends ServerFactory {

    /**
     * Creates a server for port, with ssl and withDocs set per server.
     */
    public Server createServer(final int port, final boolean ssl, final boolean withDocs);

}
