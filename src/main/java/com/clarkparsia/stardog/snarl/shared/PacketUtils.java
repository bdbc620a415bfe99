package com.clarkparsia.stardog.snarl.shared;

import com.clarkparsia.stardog.DatabaseExistsException;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.security.OperationNotSupportedException;
import com.clarkparsia.stardog.security.ResourceExistsException;
import com.clarkparsia.stardog.security.ResourceInUseException;
import com.clarkparsia.stardog.security.ResourceNotFoundException;
import com.clarkparsia.stardog.security.StardogAuthenticationException;
import com.clarkparsia.stardog.security.StardogAuthorizationException;
import com.clarkparsia.stardog.security.StardogSecurityException;
import com.clarkparsia.stardog.server.UnknownTransactionException;
import com.clarkparsia.stardog.snarl.server.SNARL.AuthToken;
import com.clarkparsia.stardog.snarl.server.SNARL.BigPacket;
import com.clarkparsia.stardog.snarl.server.SNARL.ConnectionContext;
import com.clarkparsia.stardog.snarl.server.SNARL.ErrorCode;
import static com.clarkparsia.stardog.snarl.shared.Converters.ToJava;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.primitives.Ints;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.MessageLite;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.SSLException;

import org.openrdf.query.QueryEvaluationException;

/**
 * Utility methods for interacting with the SNARL.Packet type.
 *
 */
public final class PacketUtils {

	/**
	 * Same limit as a frame: 16,777,216 bytes.
	 */
	public static final int MAX_PACKET_SIZE = Protocol.MAX_FRAME_SIZE_IN_BYTES;
	public static final UUID UNKNOWN_ID = new UUID(0L, 0L);

	/**
	 * Creates an error message command for the specified throwable.
	 *
	 * @param theId the id for the command
	 * @param theCode the error code for the message
	 * @param theMsg the error message
	 * @return the created error command
	 */
	public static BigPacket error(final CoreProtocol.UID theId, final ErrorCode theCode, final String theMsg) {
		// Error packets built here are marked end of sequence and carry an empty payload but no
		// type, unlike throwableToErrorCommand.
		return BigPacket.newBuilder()
				.setId(theId)
		        .setMessage(theMsg)
		        .setError(theCode)
				.setEndOfSequence(true)
		        .setPayload(ByteString.EMPTY)
				.build();
	}

	/**
	 * Serializes the message. A null message yields an empty payload.
	 */
	private static <T extends MessageLite> BigPacket.Builder packetBuilder(final CoreProtocol.UID theId,
	                                                                       final ConnectionContext theCtx,
	                                                                       final int theType, final T theObj) {
		return packetBuilder(theId, theCtx, theType, toBytes(theObj));
	}

	private static BigPacket.Builder packetBuilder(final CoreProtocol.UID theId, final ConnectionContext theCtx,
	                                               final int theType, final byte[] theBytes) {
		// An id is required. A null id throws NullPointerException before any field is set.
		Preconditions.checkNotNull(theId);
		BigPacket.Builder aBuilder = BigPacket.newBuilder()
				.setId(theId)
		        .setType(theType);

		// Null and zero-length input both become ByteString.EMPTY, which decode() treats as no
		// payload and answers with null.
		if (theBytes == null || theBytes.length == 0) {
			aBuilder.setPayload(ByteString.EMPTY);
		}
		else {
			// copyFrom copies the bytes, so later changes to the array do not reach the packet.
			aBuilder.setPayload(ByteString.copyFrom(theBytes));
		}

		// Context is optional and is left unset when null.
		if (theCtx != null) {
			aBuilder.setContext(theCtx);
		}
		return aBuilder;
	}

	/**
	 * Creates a packet containing the specified command, id, and context.
	 *
	 * @param theId the id for the packet
	 * @param theType the packet type
	 * @param theCtx the context for the packet, null to send just the command
	 * @return the created packet
	 */
	public static BigPacket packet(final CoreProtocol.UID theId, final int theType, final ConnectionContext theCtx) {
		// Leaves end-of-sequence unset. Use streamPacket when more packets will follow for the
		// same id.
		return packetBuilder(theId, theCtx, theType, (byte[])null).build();
	}

	/**
	 * Create a packet containing the specified command, id and context along with the payload.
	 *  @param theId the id for the packet
	 * @param theType the packet type
	 * @param theCtx the context for the packet, null to send just the command
	 * @param thePayload the payload for the packet, null to send just the command
	 */
	public static <T extends MessageLite> BigPacket packet(final CoreProtocol.UID theId, final int theType,
	                                                       final ConnectionContext theCtx, final T thePayload) {
		return packetBuilder(theId, theCtx, theType, thePayload).build();
	}

	public static <T extends MessageLite> BigPacket packet(final CoreProtocol.UID theId, final int theType,
	                                                       final ConnectionContext theCtx,
	                                                       final boolean theIsEOS, final T thePayload) {
		return packetBuilder(theId, theCtx, theType, thePayload).setEndOfSequence(theIsEOS).build();
	}

	public static BigPacket packet(final CoreProtocol.UID theId, final int theType,
	                               final ConnectionContext theCtx, final byte[] thePayload) {
		return packetBuilder(theId, theCtx, theType, thePayload).build();
	}

	/**
	 * End-of-sequence is set to false explicitly to mark that more packets follow for this id.
	 */
	public static <T extends MessageLite> BigPacket streamPacket(final CoreProtocol.UID theId, final int theType,
	                                                             final ConnectionContext theCtx, final T thePayload) {
		return packetBuilder(theId, theCtx, theType, thePayload)
				.setEndOfSequence(false).build();
	}

	public static BigPacket streamPacket(final CoreProtocol.UID theId, final int theType,
	                                     final ConnectionContext theCtx, final byte[] thePayload) {
		return packetBuilder(theId, theCtx, theType, thePayload)
				.setEndOfSequence(false).build();
	}

	/**
	 * When theIsEOS is true, the flag is left unset rather than written as true. Only false is
	 * written explicitly.
	 */
	public static BigPacket packet(final CoreProtocol.UID theId, final int theType, final ConnectionContext theCtx, final byte[] thePayload, final boolean theIsEOS) throws IOException {
		return (theIsEOS) ? packet(theId, theType, theCtx, thePayload) : streamPacket(theId, theType, theCtx, thePayload);
	}

	/**
	 * Reverse of throwableToErrorCommand. UNKNOWN and any code without a case become a plain
	 * StardogException. MISSING_ID drops the packet message.
	 */
	public static Exception toException(BigPacket thePacket) {
		switch (thePacket.getError()) {
			case QUERY_EVAL:
				return new QueryEvaluationException(thePacket.getMessage());
			case AUTHENTICATION:
				return new StardogAuthenticationException(thePacket.getMessage());
			case AUTHORIZATION:
				return new StardogAuthorizationException(thePacket.getMessage());
			case MISSING_ID:
				return new MissingIdException();
			case UNKNOWN_TX:
				return new UnknownTransactionException(thePacket.getMessage());
			case SSL_EXCEPTION:
				return new SSLException(thePacket.getMessage());
			case SECURITY:
				return new StardogSecurityException(thePacket.getMessage());
			case SEC_NOT_SUPPORTED:
				return new OperationNotSupportedException(thePacket.getMessage());
			case SEC_RES_EXISTS:
				return new ResourceExistsException(thePacket.getMessage());
			case SEC_RES_IN_USE:
				return new ResourceInUseException(thePacket.getMessage());
			case SEC_RES_NOT_EXISTS:
				return new ResourceNotFoundException(thePacket.getMessage());
			case DB_EXISTS:
				return new DatabaseExistsException(thePacket.getMessage());
			default:
				return new StardogException(thePacket.getMessage());
		}
	}

	/**
	 * Convenience method to wrap a throwable in a SNARL.Packet object containing an error
	 * and message that corresponds to the provided throwable e.
	 *
	 * @param theId the id for the command
	 * @param e the throwable to convert
	 * @return the created error command
	 */
	public static BigPacket throwableToErrorCommand(final CoreProtocol.UID theId, final Throwable e) {
		Preconditions.checkNotNull(theId, "Cannot create an error command without an id");
		ErrorCode aCode = ErrorCode.UNKNOWN;

		final Throwable original = e;
		Throwable cause = original;

		// Unwrap plain StardogException wrappers
		while (cause.getClass().equals(StardogException.class) && cause.getCause() != null) {
			cause = cause.getCause();
		}

		// The first match wins, so a type must be tested before any type it extends.
		// StardogSecurityException is tested after the resource and not-supported exceptions.
		if (cause instanceof StardogAuthorizationException) {
			aCode = ErrorCode.AUTHORIZATION;
		}
		else if (cause instanceof StardogAuthenticationException) {
			aCode = ErrorCode.AUTHENTICATION;
		}
		else if (cause instanceof QueryEvaluationException) {
			aCode = ErrorCode.QUERY_EVAL;
		}
		else if (cause instanceof MissingIdException) {
			aCode = ErrorCode.MISSING_ID;
		}
		else if (cause instanceof UnknownTransactionException) {
			aCode = ErrorCode.UNKNOWN_TX;
		}
		else if (cause instanceof SSLException) {
			aCode = ErrorCode.SSL_EXCEPTION;
		}
		else if (cause instanceof OperationNotSupportedException) {
			aCode = ErrorCode.SEC_NOT_SUPPORTED;
		}
		else if (cause instanceof ResourceNotFoundException) {
			aCode = ErrorCode.SEC_RES_NOT_EXISTS;
		}
		else if (cause instanceof ResourceExistsException) {
			aCode = ErrorCode.SEC_RES_EXISTS;
		}
		else if (cause instanceof ResourceInUseException) {
			aCode = ErrorCode.SEC_RES_IN_USE;
		}
		else if (cause instanceof StardogSecurityException) {
			aCode = ErrorCode.SECURITY;
		}
		else if (cause instanceof DatabaseExistsException) {
			aCode = ErrorCode.DB_EXISTS;
		}

		// The outer message is preferred over the unwrapped cause's. If neither has one, a fixed
		// text is used.
		String aMessage = (original.getMessage() != null)
						  ? original.getMessage() : (cause.getMessage() != null ? cause.getMessage() : "See server logs for details.");

		// Type is ERROR, but end-of-sequence is not set here.
		return BigPacket.newBuilder()
				.setId(theId)
				.setType(PacketType.ERROR)
				.setError(aCode)
				.setMessage(aMessage)
				.setPayload(ByteString.EMPTY)
				.build();
	}

	/**
	 * Convenience method to obtain the bytes for the provided message. If the message is null
	 * then null is returned.
	 *
	 * @param theMsg the message to convert to bytes
	 * @return the bytes for the message
	 */
	private static byte[] toBytes(final MessageLite theMsg) {
		if (theMsg == null) {
			return null;
		}

		return theMsg.toByteArray();
	}

	/**
	 * Decode the specified packet to the default instance of the specified message type
	 *
	 * @param thePacket the packet to decode
	 * @param theMsg the message type to decode the payload to
	 * @param <T> the return type
	 * @return the message the payload is decoded to
	 * @throws IOException if the payload cannot be read
	 */
	@SuppressWarnings("unchecked")
	public static <T> T decode(final BigPacket thePacket, final MessageLite theMsg) throws IOException {
		return (T)decode(thePacket, theMsg.newBuilderForType());
	}

	/**
	 * Decode the specified packet to an object using the specific builder instance that to construct the object.
	 *
	 * @param thePacket the packet to decode
	 * @param theBuilder the builder used to create the message returned
	 * @param <T> the return type
	 * @return the message the payload is decoded to
	 * @throws IOException if the payload cannot be read
	 */
	public static <T> T decode(final BigPacket thePacket, final MessageLite.Builder theBuilder) throws IOException {
		// An empty payload gives null, not a default instance, so callers must handle null.
		if (thePacket.getPayload() == ByteString.EMPTY ||
		    thePacket.getPayload().size() == 0) {
			return null;
		}

		// The payload must hold the plain message encoding with no length prefix.
		theBuilder.mergeFrom(createInputStream(thePacket));

		return (T)theBuilder.build();
	}

	/**
	 * Returns an InputStream over the bytes in the given packet.
	 *
	 * @param thePkt the packet the creates the stream
	 * @return the input stream over the packet's bytes
	 * @throws IOException if the stream cannot be created
	 */
	public static InputStream createInputStream(final BigPacket thePkt) throws IOException {
		return thePkt.getPayload().newInput();
	}

	/**
	 * Layout: a 4-byte big-endian count, then for each element a varint32 length followed by that
	 * many bytes. The builder is reused and cleared per element. A count of zero or less gives an
	 * empty list.
	 */
	public static <T extends MessageLite> List<T> decodeList(final CodedInputStream theStream, T theList) throws IOException {
		int aSize = readListSize(theStream);

		MessageLite.Builder aBuilder = theList.newBuilderForType();
		List<T> aList = Lists.newArrayList();

		for (int i = 0; i < aSize; i++) {
			aBuilder.clear();
			aBuilder.mergeFrom(theStream.readRawBytes(theStream.readRawVarint32()));

			aList.add((T)aBuilder.build());
		}

		return aList;
	}

	private static int readListSize(final CodedInputStream theStream) throws IOException {
		byte b1 = theStream.readRawByte();
		byte b2 = theStream.readRawByte();
		byte b3 = theStream.readRawByte();
		byte b4 = theStream.readRawByte();

		// Big-endian. For example, bytes 00 00 01 02 give 258.
		return Ints.fromBytes(b1, b2, b3, b4);
	}

	/**
	 * Expects a varint length prefix and reads only the first message; trailing bytes are ignored.
	 * Returns null when the input is already at its end.
	 */
	public static <T extends MessageLite> T parseDelimitedFrom(final ByteString theBytes, final T theDefault) throws IOException {
		MessageLite.Builder aBuilder = theDefault.getDefaultInstanceForType().newBuilderForType();

		// toByteArray copies the whole payload before parsing.
		if (aBuilder.mergeDelimitedFrom(new ByteArrayInputStream(theBytes.toByteArray()))) {
			return (T)aBuilder.build();
		}

		return null;
	}

	public static <T extends MessageLite> T parseDelimitedFrom(final BigPacket thePkt, final T theDefault) throws IOException {
		MessageLite.Builder aBuilder = theDefault.getDefaultInstanceForType().newBuilderForType();

		// Reads straight from the payload stream, with no copy.
		if (aBuilder.mergeDelimitedFrom(createInputStream(thePkt))) {
			return (T)aBuilder.build();
		}

		return null;
	}

    public static AuthToken authToken(final String username, final char[] password) {
        return AuthToken.newBuilder()
                .setUsername(username)
                .setPassword(ToJava.toByteString(password))
                .build();
    }

	public static ConnectionContext newConnectionContext(final AuthToken theToken) {
		return ConnectionContext.newBuilder()
				.setAuth(theToken).build();
	}

	/**
	 * Local-only packet reusing the caller's id so it matches the request it answers.
	 */
	public static LocalPacket<Boolean> bool(final UUID theId, final ConnectionContext theCtx, final boolean theVal) {
		return LocalPacket.create(theId, PacketType.BOOL, theCtx, theVal);
	}

	public static LocalPacket<String> string(final UUID theId, final ConnectionContext theCtx, final String theVal) {
		return LocalPacket.create(theId, PacketType.STRING, theCtx, theVal);
	}
}
