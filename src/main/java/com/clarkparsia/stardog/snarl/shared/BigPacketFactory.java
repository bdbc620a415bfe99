/*
 * Builds one SNARL.BigPacket from a chunk of bytes, flagging whether it ends a sequence.
 */
package com.clarkparsia.stardog.snarl.shared;

import com.clarkparsia.stardog.snarl.server.SNARL;

import java.io.IOException;

public interface BigPacketFactory {

	SNARL.BigPacket createPacket(byte[] bytes, boolean isEOS) throws IOException;
}
