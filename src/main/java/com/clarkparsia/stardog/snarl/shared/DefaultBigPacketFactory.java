/*
 * Builds SNARL big packets that share the id, type and connection context fixed at construction,
 * handing each chunk of bytes and its delete flag to PacketUtils.packet.
 */
package com.clarkparsia.stardog.snarl.shared;

import com.clarkparsia.stardog.snarl.server.SNARL;
import com.clarkparsia.stardog.snarl.server.SNARL.ConnectionContext;
import com.clarkparsia.stardog.snarl.shared.CoreProtocol.UID;

import java.io.IOException;

public class DefaultBigPacketFactory implements BigPacketFactory {
	protected final int mType;
	protected final UID mId;

	private final ConnectionContext connectionContext;

	public DefaultBigPacketFactory(UID id, int type, ConnectionContext connectionContext) {
		this.mType = type;
		this.mId = id;
		this.connectionContext = connectionContext;
	}

	protected UID getId() {
		return mId;
	}

	protected int getType() {
		return mType;
	}

	protected ConnectionContext getContext() {
		return connectionContext;
	}

	@Override
	public SNARL.BigPacket createPacket(byte[] bytes, boolean delete) throws IOException {
		// Only the bytes and the delete flag differ between calls; every packet from one factory
		// reuses the same id, type and context.
		return PacketUtils.packet(mId, mType, connectionContext, bytes, delete);
	}
}
