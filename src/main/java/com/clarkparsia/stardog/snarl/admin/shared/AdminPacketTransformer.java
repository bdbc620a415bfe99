/*
 * Converts admin-protocol packets between the in-memory LocalPacket form and the SNARL.BigPacket
 * wire form. canTransform claims a type code when it falls in AdminPacketType.TYPE_RANGE. encode
 * packs a request's id, type, context and payload into a BigPacket, and decode reverses this
 * through the nested AdminPayloadDecoder, which picks the protobuf message type for each code.
 * LIST_STRINGS is the one type treated specially both ways: a Java collection of strings is
 * converted on encode, and on decode the message is unwrapped back into a plain string list.
 */
package com.clarkparsia.stardog.snarl.admin.shared;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.snarl.server.SNARL;
import com.clarkparsia.stardog.snarl.shared.Converters;
import com.clarkparsia.stardog.snarl.shared.CoreProtocol;
import com.clarkparsia.stardog.snarl.shared.LocalPacket;
import com.clarkparsia.stardog.snarl.shared.MessageStreamGroup;
import com.clarkparsia.stardog.snarl.shared.PacketTransformer;
import com.clarkparsia.stardog.snarl.shared.PacketUtils;
import com.clarkparsia.stardog.snarl.shared.PayloadDecoder;
import com.clarkparsia.stardog.snarl.shared.io.ProtobufWriter;
import com.google.common.collect.Lists;
import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.util.Collection;

public final class AdminPacketTransformer implements PacketTransformer {

	/**
	 * AdminPayloadDecoder has no fields, so one instance serves every decode call.
	 */
	private final PayloadDecoder decoder = new AdminPayloadDecoder();

	public AdminPacketTransformer() {
	
	} 

	/* (non-Javadoc)
	 * @see com.clarkparsia.stardog.snarl.shared.PacketTransformer#canTransform(int)
	 */
	@Override
	public boolean canTransform(int theType) {
		return AdminPacketType.TYPE_RANGE.contains(theType);
	}

	/* (non-Javadoc)
	 * @see com.clarkparsia.stardog.snarl.shared.PacketTransformer#encode(com.clarkparsia.stardog.snarl.shared.LocalPacket, com.clarkparsia.stardog.snarl.shared.io.ProtobufWriter)
	 */
	@Override
	public SNARL.BigPacket encode(LocalPacket theRequest, ProtobufWriter theWriter) throws Exception {
		// For LIST_STRINGS the payload must be a Collection of String, converted before packing.
		// Every other type must already carry a protobuf MessageLite, and a payload of any other
		// class fails the cast with ClassCastException.
		return theRequest.getType() == AdminPacketType.LIST_STRINGS
			? PacketUtils.packet(Converters.ToJava.uid(theRequest.getId()),
							 	 theRequest.getType(),
								 theRequest.getContext(),
								 Converters.ToJava.toStringList((Collection<String>) theRequest.getObject()))
			: PacketUtils.packet(Converters.ToJava.uid(theRequest.getId()),
							     theRequest.getType(),
							     theRequest.getContext(),
							     (MessageLite)theRequest.getObject());
	}

	/* (non-Javadoc)
	 * @see com.clarkparsia.stardog.snarl.shared.PacketTransformer#decode(com.clarkparsia.stardog.snarl.server.SNARL.BigPacket, com.clarkparsia.stardog.snarl.shared.MessageStreamGroup)
	 */
	@Override
	public LocalPacket decode(SNARL.BigPacket theResponse, MessageStreamGroup theGroup) throws Exception {
		// This is null for DB_LIST, USER_LIST and ROLE_LIST, for which the decoder parses nothing.
		// A type with no case throws StardogException here, before any packet is built.
		Object aProto = decoder.decode(theResponse);
		Object aRes = aProto;

		if (theResponse.getType() == AdminPacketType.LIST_STRINGS) {
			// A missing list becomes an empty mutable list, so a LIST_STRINGS result is always a
			// list, never null.
			if (aProto == null) {
				aRes = Lists.newArrayList();
			}
			else {
				aRes = ((CoreProtocol.ListOfStrings)aProto).getStringsList();
			}
		}
		
		return LocalPacket.create(Converters.ToJava.uuid(theResponse.getId()), theResponse.getType(), theResponse.getContext(), aRes);
	}
	
	/**
	 * Implements AdminPacketType only so its constants can be used unqualified as case labels.
	 */
	private static final class AdminPayloadDecoder implements AdminPacketType, PayloadDecoder {
		@Override
		public MessageLite decode(SNARL.BigPacket theRequest) throws StardogException {
			try {
				// Each case passes the default instance of the expected message type, which tells
				// PacketUtils.decode what to parse the payload into. Several codes share a type;
				// for example, DB_DELETE, DB_MIGRATE and DB_OPTIMIZE all parse as
				// AdminProtocol.Name.
				switch (theRequest.getType()) {
					case DB_CREATE:
						return PacketUtils.decode(theRequest, AdminProtocol.CreateInfo.getDefaultInstance());
					case DB_DELETE:
					case DB_MIGRATE:
					case DB_OPTIMIZE:
						return PacketUtils.decode(theRequest, AdminProtocol.Name.getDefaultInstance());
					case DB_COPY:
						return PacketUtils.decode(theRequest, AdminProtocol.NamePair.getDefaultInstance());
					case DB_LIST:
						return null;
					case USER_ADD:
					case USER_SET_ENABLED:
					case ROLE_REMOVE:
						return PacketUtils.decode(theRequest, AdminProtocol.NameAndFlag.getDefaultInstance());
					case USER_REMOVE:
					case USER_LIST_ROLES:
					case USER_IS_SUPER:
					case USER_IS_ENABLED:
					case ROLE_ADD:
					case ROLE_LIST_USER:
					case PERM_LIST_USER:
					case PERM_LIST_USER_EFF:
					case PERM_LIST_ROLE:
						return PacketUtils.decode(theRequest, AdminProtocol.Name.getDefaultInstance());
					case USER_LIST:
					case ROLE_LIST:
						return null;
					case USER_CHANGE_PW:
						return PacketUtils.decode(theRequest, SNARL.AuthToken.getDefaultInstance());
					case USER_SET_ROLES:
						return PacketUtils.decode(theRequest, AdminProtocol.NameAndStrings.getDefaultInstance());
					case PERM_ADD_ROLE:
					case PERM_DEL_ROLE:
					case PERM_ADD_USER:
					case PERM_DEL_USER:
						return PacketUtils.decode(theRequest, AdminProtocol.Permission.getDefaultInstance()); 
					case LIST_STRINGS:
						return PacketUtils.decode(theRequest, CoreProtocol.ListOfStrings.getDefaultInstance());
					case DB_ONLINE:
					case DB_OFFLINE:
						return PacketUtils.decode(theRequest, AdminProtocol.NameAndIntPair.getDefaultInstance());
					case DB_GET_OPTION:
					case DB_SET_OPTION:
						return PacketUtils.decode(theRequest, AdminProtocol.NameAndStrings.getDefaultInstance());
					case SHUTDOWN:
						return PacketUtils.decode(theRequest, AdminProtocol.Name.getDefaultInstance());
					default:
						// Reached for any code without a case, including AUTH (100) and 128.
						throw new StardogException("Unknown or unsupported packet type");
				}
			} catch (IOException e) {
				// I/O failures while parsing are rethrown as StardogException, the one checked
				// exception this method declares.
				throw new StardogException(e);
			}
		}
	}
}
