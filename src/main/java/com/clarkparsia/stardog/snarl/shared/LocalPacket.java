/*
 * Immutable in-process packet that carries an id, an int packet type, a connection context, an
 * optional typed object and an optional error. Every constructor ends in the five-argument one,
 * and the static create methods are the only way to build one. Creates without an id get a fresh
 * random UUID. The Throwable variant keeps the caller's id, fixes the type to PacketType.ERROR and
 * leaves the context and object null.
 */
package com.clarkparsia.stardog.snarl.shared;

import com.clarkparsia.stardog.snarl.server.SNARL.ConnectionContext;

import java.util.UUID;

/**
 * Represents a packet that is never serialized.  i.e., only ever used locally to server.
 *
 */
public final class LocalPacket<T> {
    private final UUID id;
    private final T object;
    private final int type;
    private final ConnectionContext context;
    private final Throwable exception;

    private LocalPacket(final int theType, final ConnectionContext theContext) {
        this(theType, theContext, null);
    }

    private LocalPacket(final int theType, final ConnectionContext theContext, final T theObject){
        // Each packet built without an id gets its own random UUID, so that id cannot match any
        // earlier packet.
        this(UUID.randomUUID(), theType, theContext, theObject, null);
    }

    private LocalPacket(UUID theId, final int theType, final ConnectionContext theContext) {
        this(theId, theType, theContext, null);
    }

    private LocalPacket(UUID theId, final int theType, final ConnectionContext theContext, final T theObject){
        this(theId, theType, theContext, theObject, null);
    }

    private LocalPacket(final UUID theId, final Throwable theException) {
        // This is the only path that sets the exception field, so hasException can be true only
        // for packets from create(UUID, Throwable).
        this(theId, PacketType.ERROR, null, null, theException);
    }

    private LocalPacket(final UUID theId, final int theType, final ConnectionContext theContext, final T theObject, final Throwable theException) {
        id = theId;
        type = theType;
        object = theObject;
        context = theContext;
        exception = theException;
    }

    public static LocalPacket<Void> create(final UUID theId, final Throwable theException) {
        return new LocalPacket<Void>(theId, theException);
    }

    public static <T> LocalPacket<T> create(final UUID theId, final int theType, final ConnectionContext theContext){
        return new LocalPacket<T>(theId, theType, theContext);
    }

    public static <T> LocalPacket<T> create(final UUID theId, final int theType, final ConnectionContext theContext, final T theObject){
        return new LocalPacket<T>(theId, theType, theContext, theObject);
    }

    public static <T> LocalPacket<T> create(final int theType, final ConnectionContext theContext, final T theObject){
        return new LocalPacket<T>(theType, theContext, theObject);
    }

    public static <T> LocalPacket<T> create(final int theType, final ConnectionContext theContext) {
        return new LocalPacket<T>(theType, theContext);
    }

    public int getType() {
        return type;
    }

    public ConnectionContext getContext() {
        return context;
    }

    public UUID getId() {
        return id;
    }

    public T getObject() {
        return object;
    }

    public boolean hasException() {
        // A null Throwable passed to the error factory reads here as no error, even though the
        // packet's type is ERROR.
        return exception != null;
    }

    public Throwable getException() {
        return exception;
    }
}
