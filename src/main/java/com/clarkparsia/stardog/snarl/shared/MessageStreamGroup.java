/*
 * Keeps a map, shared across threads, from request UUID to the message stream that carries that
 * request's data. openStream takes a fresh stream from the injected provider and registers it, and
 * getStream and containsStream look streams up. closeStream and close unregister streams and offer
 * each one the end-of-stream marker.
 */
package com.clarkparsia.stardog.snarl.shared;

import com.clarkparsia.stardog.snarl.shared.message.AbstractMessageStream;
import com.clarkparsia.stardog.snarl.shared.message.MessageStream;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Holds a group of streams for data streaming requests.
 *
 */
public final class MessageStreamGroup {
    private final Map<UUID, MessageStream> streams = Collections.synchronizedMap(Maps.<UUID, MessageStream>newHashMap());
    private final Provider<MessageStream> streamProvider;

    @Inject
    public MessageStreamGroup(Provider<MessageStream> theStreamProvider) {
        streamProvider = theStreamProvider;
    }

    public MessageStream openStream(UUID theId) {
        final MessageStream aStream = streamProvider.get();

        // A stream already registered under the same id is replaced and never receives the
        // end-of-stream marker.
        streams.put(theId, aStream);

        return aStream;
    }

    public MessageStream getStream(final UUID theId) {
        return streams.get(theId);
    }

    public void closeStream(UUID theId) {
        final MessageStream aStream = streams.get(theId);

        if (aStream != null) {
            streams.remove(theId);

            aStream.offer(AbstractMessageStream.EOS);
        }
    }

    /**
     * Drops every open stream, then offers end of stream to each of them.
     */
    public void close() {
        final List<MessageStream> aStreams;

        // Iterating a synchronized map's values needs the map's own lock, and the copy lets EOS be
        // offered after that lock is released.
        synchronized (streams) {
            aStreams = Lists.newArrayList(streams.values());
            streams.clear();
        }

        for (MessageStream aStream : aStreams) {
            aStream.offer(AbstractMessageStream.EOS);
        }
    }

    public boolean containsStream(UUID theId) {
        return streams.containsKey(theId);
    }
}
