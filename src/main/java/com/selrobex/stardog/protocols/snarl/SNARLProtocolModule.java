/*
 * Registers the SNARL codecs with Guice. The packet codec, a message-type decoder and the
 * throwable codec are each added to a multibound set, so they sit alongside codecs that other
 * modules contribute. The context encoder and decoder are both bound to one shared
 * SNARLConnectionContextCodec instance.
 */
package com.selrobex.stardog.protocols.snarl;

import com.selrobex.barc.BarcContextDecoder;
import com.selrobex.barc.BarcContextEncoder;
import com.selrobex.barc.MessageTypeDecoder;
import com.selrobex.barc.PacketDatatypeCodec;
import com.selrobex.barc.ThrowableCodec;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.rpc.MessageType;
import com.selrobex.stardog.protocols.SPECMessageTypes;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

/**
 * Guice module binding the SNARL protocol codecs.
 */
public final class SNARLProtocolModule extends AbstractModule {

	@Override
	protected void configure() {
		Multibinder.newSetBinder(binder(), PacketDatatypeCodec.class).addBinding().to(SNARLPacketCodec.class);
		Multibinder.newSetBinder(binder(), MessageTypeDecoder.class).addBinding().to(SNARLDecoder.class);
		Multibinder.newSetBinder(binder(), ThrowableCodec.class).addBinding().to(SNARLThrowableCodec.class);
		bind(BarcContextDecoder.class).toInstance(SNARLConnectionContextCodec.instance());
		bind(BarcContextEncoder.class).toInstance(SNARLConnectionContextCodec.instance());
	}

	/**
	 * Recognises only numbers in the SPEC message type range; decode checks canDecode first, so an
	 * out-of-range number raises DecodingException instead of reaching valueOf.
	 */
	private static final class SNARLDecoder implements MessageTypeDecoder {

		@Override
		public boolean canDecode(final int theMessageType) {
			return SPECMessageTypes.VALUES_RANGE.contains(theMessageType);
		}

		@Override
		public MessageType decode(final int theValue) throws DecodingException {
			if (canDecode(theValue)) {
				return SPECMessageTypes.valueOf(theValue);
			}
			else {
				throw new DecodingException("Unsupported datatype: " + theValue);
			}
		}
	}
}
