/*
 * Guice module for the SNARL client. It binds the in-process local address, the message stream and
 * the payload decoder, generates SNARLClientFactory over SNARLClientImpl, registers SNARLDriver,
 * and provides the embedded and remote Netty pipeline factories. Remote clients share one NIO
 * channel factory and thread pool through SharedChannelFactory. That pool is built when the first
 * channel is opened and torn down when the count of unreleased instances falls to zero.
 */
package com.clarkparsia.stardog.snarl.client;

import com.clarkparsia.common.util.concurrent.Executors2;
import com.clarkparsia.stardog.StardogModule;
import com.clarkparsia.stardog.api.Driver;
import com.clarkparsia.stardog.snarl.server.SNARL;
import com.clarkparsia.stardog.snarl.shared.BigPacketDecoder;
import com.clarkparsia.stardog.snarl.shared.BigPacketEncoder;
import com.clarkparsia.stardog.snarl.shared.PayloadDecoder;
import com.clarkparsia.stardog.snarl.shared.Protocol;
import com.clarkparsia.stardog.snarl.shared.SNARLPayloadDecoder;
import com.clarkparsia.stardog.snarl.shared.message.BlockingDequeMessageStream;
import com.clarkparsia.stardog.snarl.shared.message.MessageStream;
import com.google.common.util.concurrent.Atomics;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.AbstractModule;
import com.google.inject.Provider;
import com.google.inject.Provides;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Named;
import com.google.inject.name.Names;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.local.LocalAddress;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.codec.frame.LengthFieldBasedFrameDecoder;
import org.jboss.netty.handler.codec.frame.LengthFieldPrepender;
import org.jboss.netty.handler.codec.protobuf.ProtobufDecoder;
import org.jboss.netty.handler.codec.protobuf.ProtobufEncoder;

public final class SNARLClientModule extends AbstractModule implements StardogModule, Protocol {

	/**
	 * The in-VM channel name that the embedded client connects to.
	 */
	public static final LocalAddress LOCAL_ADDRESS = new LocalAddress("stardog");

	protected void configure() {
		bind(LocalAddress.class).annotatedWith(Names.named("LocalAddress")).toInstance(LOCAL_ADDRESS);

		bind(MessageStream.class).to(BlockingDequeMessageStream.class);

		bind(PayloadDecoder.class).to(SNARLPayloadDecoder.class);

		// Each createClient method of the generated factory calls the SNARLClientImpl constructor
		// whose assisted parameters match its own.
		install(new FactoryModuleBuilder().implement(SNARLClient.class, SNARLClientImpl.class).build(SNARLClientFactory.class));

		Multibinder.newSetBinder(binder(), Driver.class).addBinding().to(SNARLDriver.class);
		// The binding is unscoped, so each injection creates a new SharedChannelFactory and
		// increments activeClients.
		bind(ChannelFactory.class).annotatedWith(Names.named("RemoteClientChannelFactory")).to(SharedChannelFactory.class);
	}


	/**
	 * Shared by all SharedChannelFactory instances; both references are null before the first
	 * channel and after the last release.
	 */
	private static final AtomicReference<ExecutorService> executor = Atomics.newReference();
	private static final AtomicReference<NioClientSocketChannelFactory> channelFactory = Atomics.newReference();

	/**
	 * Counts SharedChannelFactory instances not yet released.
	 */
	private static final AtomicInteger activeClients = new AtomicInteger(0);

	/**
	 * Channel factory sharing one NIO factory and thread pool between all instances; the shared resources are
	 * released once the last instance releases its resources.
	 */
	private static class SharedChannelFactory implements ChannelFactory {
		private SharedChannelFactory() {
			activeClients.incrementAndGet();
		}

		@Override
		public Channel newChannel(final ChannelPipeline pipeline) {
			// Locking on the reference makes the null check and the creation one step, so
			// concurrent first calls build a single pool and factory.
			synchronized (channelFactory) {
				if (SNARLClientModule.channelFactory.get() == null) {
					// A cached pool of at most 2048 daemon threads, whose idle threads end after
					// 10 seconds; the same pool serves as both the boss and the worker executor
					// below.
					executor.set(
					Executors2.cachedThreadPoolBuilder()
							.maxPoolSize(2048)
					       .keepAlive(10, TimeUnit.SECONDS)
							 .callerRuns()
					       .threadFactory(new ThreadFactoryBuilder()
							       .setDaemon(true)
							       .setNameFormat("SNARL.Client-%d")
							       .build())
						.build());

					channelFactory.set(new NioClientSocketChannelFactory(executor.get(), executor.get()));
				}
			}

			return channelFactory.get().newChannel(pipeline);
		}

		@Override
		public void releaseExternalResources() {
			// Each call decrements the count, including calls made through shutdown; only the call
			// that brings it to zero frees the shared resources.
			if (activeClients.decrementAndGet() == 0) {
				synchronized (channelFactory) {
					if (executor.get() != null) {
						// Both references are set to null, so a later newChannel builds a fresh
						// pool and factory.
						executor.get().shutdownNow();
						executor.set(null);
					}
					if (channelFactory.get() != null) {
						channelFactory.get().releaseExternalResources();
						channelFactory.set(null);
					}
				}
			}
		}

		@Override
		public void shutdown() {
			releaseExternalResources();
		}
	}

	@Provides @Named("LocalClient")
	public ChannelPipelineFactory createEmbeddedClientChannelPipelineFactory() {
		return new ChannelPipelineFactory() {

			@Override
			public ChannelPipeline getPipeline() {
				return Channels.pipeline(
						new ClientHandler()
				);
			}


		};
	}

	@Provides @Named("RemoteClient")
	public ChannelPipelineFactory create(final Provider<BigPacketDecoder> bigPacketDecoder, final Provider<BigPacketEncoder> bigPacketEncoder) {
		return new ChannelPipelineFactory() {

			@Override
			public ChannelPipeline getPipeline() {
				return Channels.pipeline(
						new LengthFieldBasedFrameDecoder(Protocol.MAX_FRAME_SIZE_IN_BYTES, 0, Protocol.SIZE_FRAME_IN_BYTES, 0, Protocol.SIZE_FRAME_IN_BYTES),
					    new ProtobufDecoder(SNARL.BigPacket.getDefaultInstance()),
					    new LengthFieldPrepender(Protocol.SIZE_FRAME_IN_BYTES),
					    new ProtobufEncoder(),
					    bigPacketDecoder.get(),
					    bigPacketEncoder.get(),
					    new ClientHandler()
				);
			}

		};
	}
}
