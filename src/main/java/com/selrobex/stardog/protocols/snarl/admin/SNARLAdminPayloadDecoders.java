/*
 * Holds one protobuf payload decoder per admin message type, each bound to a single numeric code
 * from 242 through 251, with no code shared by two decoders. A caller first asks each decoder's
 * canDecode whether a BigPacket carries its code, then calls decode on the one that matched.
 * decode takes the packet's payload ByteString and hands it to PacketUtils.decode along with that
 * message's generated PARSER. Any IOException raised while parsing is rethrown as a
 * DecodingException, so callers handle a single checked exception type.
 */
package com.selrobex.stardog.protocols.snarl.admin;

import com.selrobex.barc.PacketUtils;
import com.selrobex.barc.PayloadDecoder;
import com.selrobex.barc.Protocol;
import com.selrobex.common.protocols.DecodingException;
import com.google.protobuf.ByteString;

import java.io.IOException;

/**
 * <p>
 * Decoders for admin payload messages
 * </p>
 */
public final class SNARLAdminPayloadDecoders {

	/**
	 * Instantiation is refused even through reflection, because the class only holds static
	 * decoders.
	 */
	private SNARLAdminPayloadDecoders() {
		throw new AssertionError();
	}

    /**
     * Decodes NamePair messages, code 243.
     */
    public static PayloadDecoder<AdminProtocol.NamePair> NAME_PAIR = new PayloadDecoder<AdminProtocol.NamePair>() {

		public boolean canDecode(final Protocol.BigPacket theBigPacket) {
			// Either field may carry the code; for example, a packet whose getType is 243 matches
			// even if getMessageType holds another value.
			return theBigPacket.getMessageType() == 243 || theBigPacket.getType() == 243;
		}

		// This overload does not call canDecode, so a mismatched payload is still parsed as this
		// message type; the caller must pick the decoder first.
		@Override
		public AdminProtocol.NamePair decode(final Protocol.BigPacket thePacket) throws DecodingException {
			// Delegates to the ByteString overload, so packet-based and raw-payload callers share
			// one parse and error path.
			return decode(thePacket.getPayload());
		}

		// This overload is public, so callers that already hold a payload can decode it without
		// wrapping it in a packet.
		public AdminProtocol.NamePair decode(final ByteString thePayload) throws DecodingException {
			try {
            	return PacketUtils.decode(thePayload, AdminProtocol.NamePair.PARSER);
			}
            catch (IOException e) {
                // The original IOException is kept as the cause, so the underlying parse failure
                // stays visible in stack traces.
                throw new DecodingException(e);
            }
        }
    };

    /**
     * Decodes CreateInfo messages, code 244; it follows the same check, delegate and wrap pattern
     * as NAME_PAIR.
     */
    public static PayloadDecoder<AdminProtocol.CreateInfo> CREATE_INFO = new PayloadDecoder<AdminProtocol.CreateInfo>() {

		public boolean canDecode(final Protocol.BigPacket theBigPacket) {
			return theBigPacket.getMessageType() == 244 || theBigPacket.getType() == 244;
		}

		@Override
		public AdminProtocol.CreateInfo decode(final Protocol.BigPacket thePacket) throws DecodingException {
			return decode(thePacket.getPayload());
		}

		public AdminProtocol.CreateInfo decode(final ByteString thePayload) throws DecodingException {
			try {
            	return PacketUtils.decode(thePayload, AdminProtocol.CreateInfo.PARSER);
			}
            catch (IOException e) {
                throw new DecodingException(e);
            }
        }
    };

    /**
     * Decodes NameAndStrings messages, code 246.
     */
    public static PayloadDecoder<AdminProtocol.NameAndStrings> NAME_AND_STRINGS = new PayloadDecoder<AdminProtocol.NameAndStrings>() {

		public boolean canDecode(final Protocol.BigPacket theBigPacket) {
			return theBigPacket.getMessageType() == 246 || theBigPacket.getType() == 246;
		}

		@Override
		public AdminProtocol.NameAndStrings decode(final Protocol.BigPacket thePacket) throws DecodingException {
			return decode(thePacket.getPayload());
		}

		public AdminProtocol.NameAndStrings decode(final ByteString thePayload) throws DecodingException {
			try {
            	return PacketUtils.decode(thePayload, AdminProtocol.NameAndStrings.PARSER);
			}
            catch (IOException e) {
                throw new DecodingException(e);
            }
        }
    };

	/**
	 * Decodes NameAndFlag messages, code 250.
	 */
	public static final PayloadDecoder<AdminProtocol.NameAndFlag> NAME_AND_FLAG = new PayloadDecoder<AdminProtocol.NameAndFlag>() {
		public boolean canDecode(final Protocol.BigPacket theBigPacket) {
			return theBigPacket.getMessageType() == 250 || theBigPacket.getType() == 250;
		}

		@Override
		public AdminProtocol.NameAndFlag decode(final Protocol.BigPacket thePacket) throws DecodingException {
			return decode(thePacket.getPayload());
		}

		public AdminProtocol.NameAndFlag decode(final ByteString thePayload) throws DecodingException {
			try {
				return PacketUtils.decode(thePayload, AdminProtocol.NameAndFlag.PARSER);
			}
			catch (IOException e) {
				throw new DecodingException(e);
			}
		}
	};

	/**
	 * Decodes NameAndLong messages, code 245; the codes are not declared in numeric order, so keep
	 * them unique when adding a decoder.
	 */
	public static final PayloadDecoder<AdminProtocol.NameAndLong> NAME_AND_LONG = new PayloadDecoder<AdminProtocol.NameAndLong>() {

		public boolean canDecode(final Protocol.BigPacket theBigPacket) {
			return theBigPacket.getMessageType() == 245 || theBigPacket.getType() == 245;
		}

		@Override
		public AdminProtocol.NameAndLong decode(final Protocol.BigPacket thePacket) throws DecodingException {
			return decode(thePacket.getPayload());
		}

		public AdminProtocol.NameAndLong decode(final ByteString thePayload) throws DecodingException {
			try {
				return PacketUtils.decode(thePayload, AdminProtocol.NameAndLong.PARSER);
			}
			catch (IOException e) {
				throw new DecodingException(e);
			}
		}
	};

    /**
     * Decodes CreateUser messages, code 249.
     */
    public static final PayloadDecoder<AdminProtocol.CreateUser> CREATE_USER = new PayloadDecoder<AdminProtocol.CreateUser>() {

		public boolean canDecode(final Protocol.BigPacket theBigPacket) {
			return theBigPacket.getMessageType() == 249 || theBigPacket.getType() == 249;
		}

		@Override
		public AdminProtocol.CreateUser decode(final Protocol.BigPacket thePacket) throws DecodingException {
			return decode(thePacket.getPayload());
		}

		public AdminProtocol.CreateUser decode(final ByteString thePayload) throws DecodingException {
			try {
				return PacketUtils.decode(thePayload, AdminProtocol.CreateUser.PARSER);
			}
			catch (IOException e) {
				throw new DecodingException(e);
			}
		}
    };
    
    /**
     * Decodes Permission messages, code 251, the highest code in this set.
     */
    public static final PayloadDecoder<AdminProtocol.Permission> PERMISSION = new PayloadDecoder<AdminProtocol.Permission>() {

        public boolean canDecode(final Protocol.BigPacket theBigPacket) {
            return theBigPacket.getMessageType() == 251 || theBigPacket.getType() == 251;
        }

        @Override
        public AdminProtocol.Permission decode(final Protocol.BigPacket thePacket) throws DecodingException {
            return decode(thePacket.getPayload());
        }

        public AdminProtocol.Permission decode(final ByteString thePayload) throws DecodingException {
            try {
                return PacketUtils.decode(thePayload, AdminProtocol.Permission.PARSER);
            }
            catch (IOException e) {
                throw new DecodingException(e);
            }
        }
    };
    
    /**
     * Decodes QueryInfo messages, code 247, which carry a single entry.
     */
    public static final PayloadDecoder<AdminProtocol.QueryInfo> QUERY_INFO = new PayloadDecoder<AdminProtocol.QueryInfo>() {

		public boolean canDecode(final Protocol.BigPacket theBigPacket) {
			return theBigPacket.getMessageType() == 247 || theBigPacket.getType() == 247;
		}

		@Override
		public AdminProtocol.QueryInfo decode(final Protocol.BigPacket thePacket) throws DecodingException {
			return decode(thePacket.getPayload());
		}

		public AdminProtocol.QueryInfo decode(final ByteString thePayload) throws DecodingException {
			try {
				return PacketUtils.decode(thePayload, AdminProtocol.QueryInfo.PARSER);
			}
			catch (IOException e) {
				throw new DecodingException(e);
			}
		}
    };

	/**
	 * Decodes QueryInfoList messages, code 248; a packet whose getType is 248 passes this
	 * canDecode but fails QUERY_INFO's, which checks for 247.
	 */
	public static final PayloadDecoder<AdminProtocol.QueryInfoList> QUERY_INFO_LIST = new PayloadDecoder<AdminProtocol.QueryInfoList>() {

		public boolean canDecode(final Protocol.BigPacket theBigPacket) {
			return theBigPacket.getMessageType() == 248 || theBigPacket.getType() == 248;
		}

		@Override
		public AdminProtocol.QueryInfoList decode(final Protocol.BigPacket thePacket) throws DecodingException {
			return decode(thePacket.getPayload());
		}

		public AdminProtocol.QueryInfoList decode(final ByteString thePayload) throws DecodingException {
			try {
				return PacketUtils.decode(thePayload, AdminProtocol.QueryInfoList.PARSER);
			}
			catch (IOException e) {
				throw new DecodingException(e);
			}
		}
	};

	/**
	 * Decodes Name messages, code 242, the lowest code in this set.
	 */
	public static final PayloadDecoder<AdminProtocol.Name> NAME = new PayloadDecoder<AdminProtocol.Name>() {
        public boolean canDecode(final Protocol.BigPacket theBigPacket) {
            return theBigPacket.getMessageType() == 242 || theBigPacket.getType() == 242;
        }

        @Override
        public AdminProtocol.Name decode(final Protocol.BigPacket thePacket) throws DecodingException {
            return decode(thePacket.getPayload());
        }

        // The parameter name differs from the other decoders, but it plays the same role as their
        // thePayload argument.
        public AdminProtocol.Name decode(final ByteString theByteString) throws DecodingException {
            try {
                return PacketUtils.decode(theByteString, AdminProtocol.Name.PARSER);
            }
            catch (IOException e) {
                // Wraps the parse failure with its cause, as the other decoders do.
                throw new DecodingException(e);
            }
        }
	};
}
