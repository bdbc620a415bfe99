/*
 * Callback specialised to receive BigPacket results and report failures keyed by UID.
 */
package com.clarkparsia.stardog.snarl.shared;

import com.clarkparsia.stardog.snarl.server.SNARL;

public interface BigPacketCallback extends Callback<SNARL.BigPacket,CoreProtocol.UID> {
}
