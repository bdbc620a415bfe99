/*
 * Defines the integer type codes of admin packets as offsets from BASE_ID, plus TYPE_RANGE, the
 * interval AdminPacketTransformer.canTransform uses to claim a packet.
 */
package com.clarkparsia.stardog.snarl.admin.shared;

import com.google.common.collect.Range;
import com.google.common.collect.Ranges;

/**
 * <p>Enumeration of the different types of packets which can be sent to the Admin interface/connections </p>
 *
 */
public interface AdminPacketType {
	static final int BASE_ID = 100;
	/**
	 * Codes must stay distinct and inside TYPE_RANGE to be routed to the admin transformer.
	 */
	static final int AUTH = BASE_ID, // 100
					 DB_CREATE = BASE_ID + 1, // 101
					 DB_DELETE = BASE_ID + 2, // 102
					 DB_COPY = BASE_ID + 3, // 103
					 DB_MIGRATE = BASE_ID + 4,
					 DB_LIST = BASE_ID + 5,
					 DB_OPTIMIZE = BASE_ID + 6,
					 USER_ADD = BASE_ID + 7,
					 USER_REMOVE = BASE_ID + 8,
					 USER_LIST = BASE_ID + 9,
					 USER_CHANGE_PW = BASE_ID + 10,
					 USER_LIST_ROLES = BASE_ID + 11,
					 USER_SET_ROLES = BASE_ID + 12,
					 USER_IS_SUPER = BASE_ID + 13,
					 USER_IS_ENABLED = BASE_ID + 14,
					 USER_SET_ENABLED = BASE_ID + 15,
					 ROLE_ADD = BASE_ID + 16,
					 ROLE_REMOVE = BASE_ID + 17,
					 ROLE_LIST = BASE_ID + 18,
					 ROLE_LIST_USER = BASE_ID + 19,
					 PERM_ADD_ROLE = BASE_ID + 20,
					 PERM_DEL_ROLE = BASE_ID + 21,
					 PERM_ADD_USER = BASE_ID + 22,
					 PERM_DEL_USER = BASE_ID + 23,
					 PERM_LIST_USER = BASE_ID + 24,
					 PERM_LIST_USER_EFF = BASE_ID + 25,
					 PERM_LIST_ROLE = BASE_ID + 26,
					 LIST_STRINGS = BASE_ID + 27,
					 DB_ONLINE = BASE_ID + 29,
					 DB_OFFLINE = BASE_ID + 30,
					 DB_GET_OPTION = BASE_ID + 31,
					 DB_SET_OPTION = BASE_ID + 32,
					 SHUTDOWN = BASE_ID + 33;

	/**
	 * The range is closed at both ends, so it holds 101 through 133. AUTH (100) lies outside it.
	 * 128 has no constant but lies inside, so canTransform accepts it and decoding then throws.
	 */
	static final Range<Integer> TYPE_RANGE = Ranges.closed(AdminPacketType.DB_CREATE, AdminPacketType.SHUTDOWN);
}
