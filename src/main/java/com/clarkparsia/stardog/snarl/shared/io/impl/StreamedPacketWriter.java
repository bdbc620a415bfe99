package com.clarkparsia.stardog.snarl.shared.io.impl;

import com.clarkparsia.stardog.snarl.server.SNARL;
import com.clarkparsia.stardog.snarl.shared.BigPacketFactory;
import com.clarkparsia.stardog.snarl.shared.PacketUtils;
import com.clarkparsia.stardog.snarl.shared.io.ProtobufWriter;
import com.google.common.primitives.Bytes;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.MessageLite;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * <p/>
 * Base class for objects that enable writing long messages to a {@link ProtobufWriter} when the data
 * is too large to fit into a single packet. Such data is broken up and streamed over multiple
 * {@link SNARL.BigPacket}s to the recipient.
 * </p>
 *
 *
 */
public abstract class StreamedPacketWriter {

	/**
	 * Maximum number of bytes of payload in a {@link SNARL.BigPacket}.
	 */
	private static final int maxPayloadSize = PacketUtils.MAX_PACKET_SIZE - 1024;

	/**
	 * Threshold at which to send a packet when the payload exceeds a certain size but is still below the max.
	 */
	private static final int flushThreshold = Math.min(maxPayloadSize, 1024 * 1024);

	/**
	 * Packet payload buffer.
	 */
	private final ByteArrayOutputStream buffer;

	/**
	 * Coded output stream wrapping {@link #buffer}.
	 */
	private final CodedOutputStream codedOutput;

	/**
	 * Protobuf output to the peer.
	 */
	private final ProtobufWriter writer;

	/**
	 * Utility object for actually creating the underlying packets
	 */
	private final BigPacketFactory packetFactory;

	/**
	 * The field number for the embedded, long message.
	 */
	private final int fieldNumber;

	/**
	 * Serialized wrapping message placed before the payload of each packet.
	 */
	private final byte[] messageBytes;

	/**
	 * Create a new packet writer sending packets to {@code writer}.
	 *
	 * @param writer the protobuf output to the peer
	 * @param toWrap the prototype for the message
	 * @param tag the field number for the message
	 */
	public StreamedPacketWriter(final ProtobufWriter writer, final MessageLite toWrap, final int tag,
	                            final BigPacketFactory packetFactory) {
		this.writer = writer;
		// Starts at no more than 64 KiB and grows as payload is added.
		this.buffer = new ByteArrayOutputStream(Math.min(maxPayloadSize, 64 * 1024));
		this.codedOutput = CodedOutputStream.newInstance(buffer);

		this.packetFactory = packetFactory;
		this.fieldNumber = tag;
		// Serialized once and prepended to every packet.
		this.messageBytes = toWrap.toByteArray();
	}

	/**
	 * Get the packet factory.
	 *
	 * @return packet factory
	 */
	protected BigPacketFactory getPacketFactory() {
		return packetFactory;
	}

	/**
	 * Write an arbitrary {@code packet} out to the stream.
	 *
	 * @param packet the packet
	 * @throws IOException if there is an error reading or writing to the source
	 */
	protected void writeImmediately(final SNARL.BigPacket packet) throws IOException {
		sendPacket(packet);
	}

	/**
	 * Write a protobuf message to the stream.
	 *
	 * @param message protobuf message to write
	 * @throws IOException if there is an error reading or writing to the source
	 */
	protected void write(final MessageLite message) throws IOException {
		// This figure leaves out the field tag and length prefix that writeMessage adds. The
		// payload can therefore end a few bytes above it.
		int nextSize = (message.getSerializedSize() + buffer.size());
		// If this message would overflow the payload, send what is buffered first so the message
		// starts a new packet.
		if (nextSize > maxPayloadSize) {
			prePacketWrite();
			sendPacket(createPacket(false));
			buffer.reset();
		}

		codedOutput.writeMessage(fieldNumber, message);
		// CodedOutputStream buffers internally; flushing makes buffer.size() include this message.
		codedOutput.flush();

		// nextSize still holds the pre-reset figure. If the first branch fired, it also exceeds
		// flushThreshold (at most maxPayloadSize), so the message just written goes out alone.
		// Otherwise a buffer past the threshold is sent now rather than grown toward the maximum.
		if (nextSize > flushThreshold) {
			prePacketWrite();
			sendPacket(createPacket(false));
			buffer.reset();
		}
	}

	/**
	 * Write the given packet to the output.
	 *
	 * @param packet the packet to write
	 * @throws IOException if there is an error writing the packet
	 */
	private void sendPacket(final SNARL.BigPacket packet) throws IOException {
		writer.write(packet);
	}

	/**
	 * Subclass callback invoked right before a packet is created and sent.
	 *
	 * @throws IOException if there is an error updating the packet
	 */
	protected void prePacketWrite() throws IOException {
	}

	/**
	 * Flush all remaining data, marking the last packet as such.
	 *
	 * @throws IOException if there is an error flushing the data
	 */
	protected void finish() throws IOException {
		prePacketWrite();
		// Always sends a last-marked packet, even with an empty buffer, so the peer sees the end.
		sendPacket(createPacket(true));
		buffer.reset();
	}

	/**
	 * Create the {@link com.clarkparsia.stardog.snarl.server.SNARL.BigPacket} to send.
	 *
	 * @return the packet
	 * @throws java.io.IOException if there is an error creating the packet
	 */
	private SNARL.BigPacket createPacket(final boolean last) throws IOException {
		// Push any bytes still held by codedOutput into buffer before copying it.
		codedOutput.flush();

		byte[] bytes = buffer.toByteArray();

		// Varint size of the combined length: a 10-byte wrapper plus 300 payload bytes gives 310,
		// which needs 2 bytes. Totals below 128 need 1 byte.
		byte[] lengthBuffer = new byte[CodedOutputStream.computeRawVarint32Size(bytes.length + messageBytes.length)];
		CodedOutputStream output = CodedOutputStream.newInstance(lengthBuffer);
		output.writeRawVarint32(bytes.length + messageBytes.length);

		// The layout is length varint, wrapper bytes, then payload. Concatenated protobuf
		// encodings merge, so the peer parses one length-delimited message carrying the wrapper's
		// fields plus the repeated field fieldNumber.
		return packetFactory.createPacket(Bytes.concat(lengthBuffer, messageBytes, bytes), last);
	}
}
