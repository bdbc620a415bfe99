package com.clarkparsia.stardog.snarl.client;

import com.clarkparsia.common.base.Preconditions2;
import com.clarkparsia.common.base.ThrowingSupplier;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.snarl.server.SNARL;
import com.clarkparsia.stardog.snarl.shared.LocalPacket;
import com.clarkparsia.stardog.snarl.shared.secure.SSLChannelFactoryDecorator;
import com.clarkparsia.stardog.snarl.shared.secure.SSLContextFactory;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.Uninterruptibles;
import com.google.inject.Provider;

import java.net.ConnectException;
import java.net.SocketAddress;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for SNARL clients
 * 
 */
public abstract class AbstractClient implements Client {

	private static final Logger logger = LoggerFactory.getLogger(AbstractClient.class);

	// the channel factory used by this client.
	private final ChannelFactory channelFactory;

	/**
	 * the future result of waiting for the connection to complete.
	 */
	protected final ChannelFuture mChannelFuture;	
	/**
	 * Whether this client has been closed; a closed client cannot be used.
	 */
	private boolean closed = false;
	
	/**
	 * Creates an instance of a client which is ready to send requests to the server
	 * at the address provided.  The client will assume the role indicated by the
	 * ChannelPipelineFactory which is provided.
	 * 
	 * @param theAddr the address the client is connecting to
	 * @param theChannelFactory the factory to use for creating the channels
	 * @param theFactoryProvider provides the pipelines/roles the connection will have
	 * @param theIsSSL if the connection should be SSL encrypted
	 * @throws ConnectException if there is an error creating the channel
	 */
	protected AbstractClient(final SocketAddress theAddr,
						   final ChannelFactory theChannelFactory,
						   final Provider<ChannelPipelineFactory> theFactoryProvider,
						   final boolean theIsSSL) throws ConnectException {
		// The constructor blocks until the connect attempt finishes; it either returns a connected
		// client or throws ConnectException.
		ClientBootstrap aBootStrap = new ClientBootstrap(theChannelFactory);

		if (theIsSSL) {
			try {
				// The SSL engine supplier reads the trust store from system properties. An
				// SSLException here is rethrown as ConnectException, keeping only its message.
				aBootStrap.setPipelineFactory(new SSLChannelFactoryDecorator(theFactoryProvider.get(),
																			 new SSLEngineSupplier()));								
			}
			catch (SSLException e) {
				throw new ConnectException(e.getMessage());
			}
		}
		else {
			aBootStrap.setPipelineFactory(theFactoryProvider.get());			
		}

		channelFactory = theChannelFactory;
		// tcpNoDelay sends small request packets at once instead of batching them.
		aBootStrap.setOption("tcpNoDelay", true);
		aBootStrap.setOption("keepAlive", true);

		mChannelFuture = aBootStrap.connect(theAddr);
		// Waits without reacting to interrupts, so the result below is always final when it is
		// checked.
		mChannelFuture.awaitUninterruptibly();

		if (!mChannelFuture.isSuccess()) {
			// On failure no client object reaches the caller, so channel, factory and bootstrap
			// resources are released here before the exception leaves.
			try {
				logger.debug(String.format("Failed to connect to %s", theAddr), mChannelFuture.getCause());

				throw new ConnectException(mChannelFuture.getCause().getMessage());
			}
			finally {
				// the client connection was unsuccessful, close any resources we created.
				mChannelFuture.getChannel().close().awaitUninterruptibly();

				// Releasing the factory's resources also affects any other client built on the
				// same factory.
				channelFactory.releaseExternalResources();
				aBootStrap.releaseExternalResources();
			}
		}
	}

	@Override
	public final boolean isClosed() {
		return closed;
	}
	
	protected final void assertOpen() throws StardogException {
		Preconditions2.check(!closed, StardogException.class, "Cannot use a closed client connection.");
	}
	
	protected final void assertNotOpen() throws StardogException {
		Preconditions2.check(closed, StardogException.class, "Client connection must be closed to perform this operation");
	}
	
	protected static void assertAuth(final SNARL.ConnectionContext theCxn) throws StardogException {
		Preconditions2.check(theCxn.hasAuth(), StardogException.class, "Authentication credentials missing from client request, cannot initiate.");
	}
	
	/**
	 * Closes the connection and releases the channel factory's resources.
	 */
	@Override
	public void close() {
		// A second close does nothing.
		if (isClosed()) {
			return;
		}

		// The flag is set before the channel closes, so assertOpen rejects new requests during
		// shutdown.
		closed = true;

		mChannelFuture.getChannel().close().awaitUninterruptibly();
		channelFactory.releaseExternalResources();
	}

	/**
	 * Makes a request to the server, waiting indefinitely for the response.
	 * 
	 * @param t the request
	 * @return the response
	 * @throws Exception
	 */
	public final <T> LocalPacket<T> execute(final LocalPacket<?> t) throws Exception {
		// Closed clients and contexts without auth are rejected before anything is written.
		assertOpen();
		
		assertAuth(t.getContext());

		return awaitResponse(getHandler().request(t));
	}
	
	private ClientHandler getHandler() throws StardogException {
		// The pipeline from the factory provider must contain a ClientHandler for requests to be
		// sent.
		return mChannelFuture.getChannel().getPipeline().get(ClientHandler.class);
	}

	/**
	 * Blocks until a response is available for a request, and it has been 
	 * returned, or the channel has been disconnected. This method should be called only once per request.
	 * 
	 */
	private <T> LocalPacket<T> awaitResponse(final Future<LocalPacket> aFut) throws Exception {

		try {
			// Elapsed time never reaches Long.MAX_VALUE, so the loop ends only on a result, an
			// error packet or a dead channel.
			for (long aStart = System.currentTimeMillis(); (System.currentTimeMillis() - aStart) < Long.MAX_VALUE;) {

				LocalPacket aRes = null;
				try {
					// Waits in 5000 ms slices. A timeout only means the channel is checked again
					// before the next wait.
					aRes = Uninterruptibles.getUninterruptibly(aFut, 5000, TimeUnit.MILLISECONDS);
				}
				catch (TimeoutException e) {}
				
				if (aRes != null) {
					if (aRes.hasException()) {
						Throwable aEx = aRes.getException();
						
						// A StardogException from the server is rethrown as is; any other
						// throwable is wrapped.
						Throwables.propagateIfInstanceOf(aEx, StardogException.class);
						
						throw new StardogException(aEx);
					}
					else {
						return aRes;
					}
				}

				// see if the channel is open, if not, then return.
				if (!mChannelFuture.getChannel().isOpen() || !mChannelFuture.getChannel().isConnected()) {
					throw new StardogException("Channel closed before response from server",
					                             new ConnectException("Channel closed before response from server"));
				}
			}

			// something happened with the server, and it took too long, throw a timeout exception
			throw new StardogException("Request timed out", new ConnectException("Request timed out"));
		}
		catch (ExecutionException e) {
			if (e.getCause() != null) {
				throw new StardogException(e.getCause());
			}
			else {
				throw new StardogException(e.getCause()); 
			}
		}
	}
	
	/**
	 * Builds one SSLContext per client from the trust store system properties read at
	 * construction; later changes to those properties do not affect this client.
	 */
	private static final class SSLEngineSupplier implements ThrowingSupplier<SSLEngine, SSLException> {
		private final SSLContext sslContext;
		
		private SSLEngineSupplier() throws SSLException {
			String kf = System.getProperty("javax.net.ssl.trustStore");
			String kfp = System.getProperty("javax.net.ssl.trustStorePassword");			
			sslContext = SSLContextFactory.createSSLContext(null, null, null,
										  System.getProperty("javax.net.ssl.trustStoreType"),
										  kf,
										  kfp);
		}
		
		@Override
		public SSLEngine get() throws SSLException {
			// A fresh engine on every call, since one SSLEngine serves a single connection.
			return SSLContextFactory.clientEngine(sslContext);
		}				
	}
}
