/*
 * Wraps another pipeline factory and adds TLS to each pipeline it returns. Every call to
 * getPipeline builds the delegate's pipeline, creates a new engine from the supplier and puts an
 * SslHandler at its head.
 */
package com.clarkparsia.stardog.snarl.shared.secure;

import com.clarkparsia.common.base.ThrowingSupplier;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.handler.ssl.SslHandler;

/**
 * <p>Decorates an existing ChannelPipelineFactory to return {@link org.jboss.netty.handler.ssl.SslHandler}s for SSL encryption.</p>
 */
public final class SSLChannelFactoryDecorator implements ChannelPipelineFactory {

	private final ChannelPipelineFactory delegate;
	private final ThrowingSupplier<SSLEngine, SSLException> engineSupplier;

	public SSLChannelFactoryDecorator(ChannelPipelineFactory theFactory, ThrowingSupplier<SSLEngine, SSLException> theEngineSupplier) {
		delegate = theFactory;
		engineSupplier = theEngineSupplier;
	}

	@Override
	public ChannelPipeline getPipeline()
		throws Exception {

		ChannelPipeline aPipeline = delegate.getPipeline();

		// Each pipeline gets its own engine, since one SSLEngine holds the handshake state of a
		// single connection.
		SslHandler aHandler = new SslHandler(engineSupplier.get());
		// With renegotiation off, a peer cannot restart the handshake on an open channel.
		aHandler.setEnableRenegotiation(false);

		// At the head of the pipeline, the handler decrypts incoming bytes before the delegate's
		// handlers see them and encrypts outgoing data last.
		aPipeline.addFirst("ssl", aHandler);

		return aPipeline;
	}
}
