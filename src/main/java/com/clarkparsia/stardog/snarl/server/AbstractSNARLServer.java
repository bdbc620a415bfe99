package com.clarkparsia.stardog.snarl.server;

import com.clarkparsia.common.base.ThrowingSupplier;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.StardogKernel;
import com.clarkparsia.stardog.server.Server;
import com.clarkparsia.stardog.snarl.shared.secure.SSLChannelFactoryDecorator;
import com.clarkparsia.stardog.snarl.shared.secure.SSLContextFactory;
import com.google.inject.Provider;

import java.net.SocketAddress;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelException;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChildChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Base class for SNARL servers: binds a Netty server channel to an address and serves each
 * connection with the pipeline of the subclass, SSL-encrypted when the server is secure.
 * </p>
 */
public abstract class AbstractSNARLServer implements Server {

	private static final Logger logger = LoggerFactory.getLogger(AbstractSNARLServer.class);

	private final SocketAddress mAddress;

	private final boolean mSecure;

	private final Provider<StardogKernel> mKernelProvider;

	/**
	 * The bound server channel and every connection accepted on it; empty while stopped.
	 */
	private final ChannelGroup mChannels = new DefaultChannelGroup("SNARL");

	private ServerBootstrap mBootstrap;

	/**
	 * @param theAddress the address to listen on
	 * @param theSecure true if connections are SSL-encrypted
	 * @param theKernelProvider provides the kernel the server serves
	 */
	protected AbstractSNARLServer(final SocketAddress theAddress, final boolean theSecure, final Provider<StardogKernel> theKernelProvider) {
		mAddress = theAddress;
		mSecure = theSecure;
		mKernelProvider = theKernelProvider;
	}

	/**
	 * @return a new factory for the server channel and the channels of its connections
	 */
	protected abstract ChannelFactory createChannelFactory();

	/**
	 * @return the factory of the pipeline of each connection
	 */
	protected abstract ChannelPipelineFactory createPipelineFactory();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void start() throws StardogException {
		if (isRunning()) {
			return;
		}

		// The kernel is brought up before the first connection can be accepted, so a kernel that
		// cannot start stops the server from starting.
		mKernelProvider.get();

		final ServerBootstrap aBootstrap = new ServerBootstrap(createChannelFactory());

		try {
			aBootstrap.setPipelineFactory(mSecure ? new SSLChannelFactoryDecorator(createPipelineFactory(), new SSLEngineSupplier())
			                                      : createPipelineFactory());
		}
		catch (SSLException e) {
			aBootstrap.releaseExternalResources();
			throw new StardogException("Cannot create the SSL context of the server", e);
		}

		// Accepted connections are tracked so stop can close them.
		aBootstrap.setParentHandler(new SimpleChannelUpstreamHandler() {
			@Override
			public void childChannelOpen(final ChannelHandlerContext theCtx, final ChildChannelStateEvent theEvent) throws Exception {
				mChannels.add(theEvent.getChildChannel());
				// the parent hears of a new connection before its pipeline does, so its handler has the group when it opens
				theEvent.getChildChannel().getPipeline().get(ServerHandler.class).setChannelGroup(mChannels);
				super.childChannelOpen(theCtx, theEvent);
			}

			@Override
			public void exceptionCaught(final ChannelHandlerContext theCtx, final ExceptionEvent theEvent) {
				// A failed bind is reported by start itself.
				logger.debug("Error on the SNARL server channel", theEvent.getCause());
			}
		});
		aBootstrap.setOption("child.tcpNoDelay", true);
		aBootstrap.setOption("child.keepAlive", true);
		aBootstrap.setOption("reuseAddress", true);

		try {
			Channel aChannel = aBootstrap.bind(mAddress);
			mChannels.add(aChannel);
		}
		catch (ChannelException e) {
			aBootstrap.releaseExternalResources();
			throw new StardogException("Cannot start the SNARL server on " + mAddress, e);
		}

		mBootstrap = aBootstrap;

		logger.info("SNARL server listening on {}", mAddress);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void stop() {
		if (!isRunning()) {
			return;
		}

		mChannels.close().awaitUninterruptibly();
		mChannels.clear();

		mBootstrap.releaseExternalResources();
		mBootstrap = null;

		logger.info("SNARL server on {} stopped", mAddress);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized boolean isRunning() {
		return mBootstrap != null;
	}

	/**
	 * Builds one SSLContext per server start from the key store system properties
	 * (javax.net.ssl.keyStore, keyStorePassword, keyStoreType); each connection gets its own engine.
	 */
	private static final class SSLEngineSupplier implements ThrowingSupplier<SSLEngine, SSLException> {
		private final SSLContext mContext;

		private SSLEngineSupplier() throws SSLException {
			mContext = SSLContextFactory.createSSLContext(System.getProperty("javax.net.ssl.keyStoreType"),
			                                              System.getProperty("javax.net.ssl.keyStore"),
			                                              System.getProperty("javax.net.ssl.keyStorePassword"),
			                                              null, null, null);
		}

		@Override
		public SSLEngine get() throws SSLException {
			return SSLContextFactory.serverEngine(mContext);
		}
	}
}
