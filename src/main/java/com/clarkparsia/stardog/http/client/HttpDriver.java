/*
 * Driver for URLs that start with http: or https:. connect takes the username and passwd entries
 * out of a copy of the properties, builds an HttpConnection and makes it call the server's home
 * before returning it. newAdminClient turns the URL into a host, port and HTTPS flag for
 * HttpAdminClientImpl. Guice supplies the connection views through the private injected
 * constructor.
 */
package com.clarkparsia.stardog.http.client;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.api.ConnectionViews;
import com.clarkparsia.stardog.api.Driver;
import com.clarkparsia.stardog.http.shared.HTTPProtocol;
import com.clarkparsia.stardog.security.StardogAuthenticationException;
import com.clarkparsia.stardog.snarl.admin.client.AdminClient;
import com.google.common.base.Throwables;
import com.google.inject.Inject;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Driver for connecting to Stardog performing HTTP and HTTPS protocols.</p>
 *
 */
final class HttpDriver implements Driver {

	private static final Logger LOG = LoggerFactory.getLogger(HttpDriver.class);

    private final ConnectionViews connectionViews;

    @Inject
    private HttpDriver(final ConnectionViews views) {
        connectionViews = views;
    }

	@Override
	public Connection connect(String url, Properties info) throws StardogException {
		if (acceptsURL(url)) {
            // Working on a copy leaves the caller's Properties unchanged and keeps the credentials
            // out of the properties the connection stores.
            final Properties withoutUsernamePassword = new Properties();
            withoutUsernamePassword.putAll(info);

            final String username = (String) withoutUsernamePassword.remove("username");
            // A missing username or password fails here with an authentication error, before any
            // request is made.
            if (null == username) {
                throw new StardogAuthenticationException("Username not contained in connection properties");
            }

            final String password = (String) withoutUsernamePassword.remove("passwd");
            if (null == password) {
                throw new StardogAuthenticationException("Password not contained in connection properties");
            }

            try {
                final HttpConnection conn = new HttpConnection(connectionViews, new URL(url), username, password, withoutUsernamePassword);
                // The connection makes a util.home() call before it is returned, so an unreachable
                // server makes connect fail.
                conn.goHome();

                return conn;
			} catch (Exception f) {
				// A StardogException is rethrown unchanged; any other exception becomes a
				// StardogException that carries only its message.
				Throwables.propagateIfInstanceOf(f, StardogException.class);
				throw new StardogException(f.getMessage());
			}
		}
		else {
			throw new StardogException("The HTTP driver does not accept URLs of the provided form");
		}
	}

	/**
	 * Returns a new {@code HttpAdminClient} instance.
	 * @param url the url of the server for the client to connect to
	 * @return new instance
	 * @throws StardogException on error creating the connection
	 */
	public HttpAdminClient newAdminClient(String url) throws StardogException {
		HttpAdminClient client = null;

		try {
            final URI loc = new URI(url);
            int port = loc.getPort() != -1 ? loc.getPort() : HTTPProtocol.DEFAULT_PORT; // default if not provided

            // HTTPS is used only when the scheme is exactly the lowercase "https"; "http" and any
            // other scheme give a plain connection.
            client = new HttpAdminClientImpl(new InetSocketAddress(loc.getHost(), port), loc.getScheme().equals("https"));

			return client;
        } catch (Exception e) {
            if (client != null) {
                client.close();
            }
            // StardogException and unchecked exceptions are rethrown as they are; checked ones,
            // such as URISyntaxException, are wrapped with their cause.
            Throwables.propagateIfPossible(e, StardogException.class);
            throw new StardogException(e);
        }
	}

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean acceptsURL(String url) {
        return url.startsWith("http:") || url.startsWith("https:");
    }

    @Override
    public AdminClient createAdminClient(final String url) throws StardogException, UnsupportedOperationException {
        return newAdminClient(url);
    }
}
