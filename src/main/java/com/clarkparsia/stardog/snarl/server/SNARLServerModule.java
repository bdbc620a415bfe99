/*
 * Wires the SNARL server into Guice. It binds the local address, message stream and payload
 * decoder, and has an assisted factory build the embedded and remote Server implementations. It
 * also provides the Netty pipeline factories for both modes. A public SNARLServerFactory wraps the
 * internal factory: it caches one embedded server and checks ports for remote ones. All remote
 * pipelines made by one module instance share a single ordered thread pool.
 */
package com.clarkparsia.stardog.snarl.server;

import com.clarkparsia.common.util.concurrent.Executors2;
import com.clarkparsia.stardog.StardogKernel;
import com.clarkparsia.stardog.StardogModule;
import com.clarkparsia.stardog.server.Server;
import com.clarkparsia.stardog.snarl.shared.BigPacketDecoder;
import com.clarkparsia.stardog.snarl.shared.BigPacketEncoder;
import com.clarkparsia.stardog.snarl.shared.PayloadDecoder;
import com.clarkparsia.stardog.snarl.shared.Protocol;
import com.clarkparsia.stardog.snarl.shared.SNARLPayloadDecoder;
import com.clarkparsia.stardog.snarl.shared.message.BlockingDequeMessageStream;
import com.clarkparsia.stardog.snarl.shared.message.MessageStream;
import com.clarkparsia.stardog.spi.OptionalConstructorParam;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Atomics;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.AbstractModule;
import com.google.inject.Provider;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.name.Named;
import com.google.inject.name.Names;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.local.LocalAddress;
import org.jboss.netty.handler.codec.frame.LengthFieldBasedFrameDecoder;
import org.jboss.netty.handler.codec.frame.LengthFieldPrepender;
import org.jboss.netty.handler.codec.protobuf.ProtobufDecoder;
import org.jboss.netty.handler.codec.protobuf.ProtobufEncoder;
import org.jboss.netty.handler.execution.ExecutionHandler;
import org.jboss.netty.handler.execution.OrderedMemoryAwareThreadPoolExecutor;

public final class SNARLServerModule extends AbstractModule implements StardogModule, Protocol {

	/**
	 * Core size scales with the machine: 8 processors give 40 threads. Each channel may queue up
	 * to 1000000 bytes of pending events and all channels together 10000000. Idle threads are kept
	 * for 1 second. Being ordered, the pool runs one channel's events one at a time in arrival
	 * order.
	 */
	private final OrderedMemoryAwareThreadPoolExecutor executor = new OrderedMemoryAwareThreadPoolExecutor(
		Runtime.getRuntime().availableProcessors() * 5, 1000000, 10 * 1000000, 1, TimeUnit.SECONDS, new ThreadFactoryBuilder().setNameFormat("Stardog.Server.RemoteExecutor-%d").build()
	);

	@Override
	protected void configure() {
		// EmbeddedStardogServer receives this address through its @Named("LocalAddress")
		// parameter.
		bind(LocalAddress.class).annotatedWith(Names.named("LocalAddress")).toInstance(new LocalAddress("stardog"));
		bind(MessageStream.class).to(BlockingDequeMessageStream.class);
		bind(PayloadDecoder.class).to(SNARLPayloadDecoder.class);

		// Assisted injection implements the internal factory: the method named "Local" returns an
		// EmbeddedStardogServer and the one named "Remote" a StardogServer.
		install(new FactoryModuleBuilder()
			.implement(Server.class, Names.named("Local"), EmbeddedStardogServer.class)
			.implement(Server.class, Names.named("Remote"), StardogServer.class)
			.build(InternalSNARLServerFactory.class));
	}

	@Provides
	@Named("NettyExecutor")
	public Executor getExecutor() {
		return Executors2.newCachedThreadPool(16384, new ThreadFactoryBuilder().setNameFormat("Stardog.Server.NettyExecutor-%d").build());
	}

	@Provides
	@Named("LocalServer")
	public ChannelPipelineFactory createEmbeddedServerChannelPipelineFactory(
			final Provider<StardogKernel> kernelProvider, final OptionalConstructorParam<Set<ServerFunction>> serverFunctions) {
		// Create a pipeline factory to use to create the pipeline for each connection to the server when operating in
		// embedded mode.
		return new ChannelPipelineFactory() {
			@Override
			public ChannelPipeline getPipeline() throws Exception {
				// Local channels pass message objects in memory, so embedded connections need no
				// framing or protobuf coding and use only the ServerHandler.
				return Channels.pipeline(new ServerHandler(kernelProvider, serverFunctions));
			}
		};
	}

	@Provides
	@Named("RemoteServer")
	public ChannelPipelineFactory createRemoteServerChannelPipelineFactory(
			final Provider<StardogKernel> kernelProvider, final Provider<BigPacketDecoder> bigPacketDecoderProvider,
			final Provider<BigPacketEncoder> bigPacketEncoderProvider, final OptionalConstructorParam<Set<ServerFunction>> serverFunctions) {
		// Create a pipeline factory to use to create the pipeline for each connection to the server when
		// operating in remote server mode.  A pipeline is created for each connection to the server.
		return new ChannelPipelineFactory() {
			@Override
			public ChannelPipeline getPipeline() throws Exception {
				// On the way in, a frame is cut at its SIZE_FRAME_IN_BYTES length header and the
				// header is stripped. The rest is parsed as a SNARL.BigPacket and handed to the
				// big-packet decoder. On the way out the handlers run in reverse: the big-packet
				// encoder's output is serialized by ProtobufEncoder and prefixed with its length.
				// The ExecutionHandler moves ServerHandler work off Netty's I/O threads onto the
				// shared executor.
				return Channels.pipeline(new LengthFieldBasedFrameDecoder(MAX_FRAME_SIZE_IN_BYTES, 0, SIZE_FRAME_IN_BYTES, 0, SIZE_FRAME_IN_BYTES),
						new ProtobufDecoder(SNARL.BigPacket.getDefaultInstance()),
						new LengthFieldPrepender(SIZE_FRAME_IN_BYTES),
						new ProtobufEncoder(), bigPacketDecoderProvider.get(), bigPacketEncoderProvider.get(),
						new ExecutionHandler(executor),
						new ServerHandler(kernelProvider, serverFunctions));
			}
		};
	}

	/**
	 * Singleton, so every injection point shares the same cached embedded server.
	 */
	@Singleton
    @Provides
    public SNARLServerFactory createServerFactory(final InternalSNARLServerFactory factory) {
        return new SNARLServerFactory() {
		final AtomicReference<Server> embeddedServer = Atomics.newReference();

		@Override
		public synchronized Server createEmbeddedServer() {
			if (embeddedServer.get() == null) {
				embeddedServer.compareAndSet(null, factory.createEmbeddedServer());
			}
			return embeddedServer.get();
		}

		@Override
		public Server createServer(int thePort, boolean theSecure) {
			// Ports such as 0 or 65536 fail with IllegalArgumentException; 1 and 65535 pass.
			Preconditions.checkArgument(thePort > 0 && thePort <= 65535, "Provided port '%s' is not valid, " +
					"must be in the range 1-65535", thePort);
			return factory.createServer(thePort, theSecure);
		}

		@Override
		public String getProtocolVersion() {
			// Reports the VERSION constant from Protocol as a decimal string.
			return Integer.toString(VERSION);
		}
           };
       }
}
