/*
 * Exercises user, role and permission management through a client logged in as admin to an
 * embedded server that the class starts once before all tests and stops once after them. Every
 * test works through the one shared admin session, and opens its own short sessions only to check
 * logins and refusals. Several tests leave their users and roles in the realm, so each test uses
 * its own snsec_-prefixed names, and listings are checked with contains rather than equality.
 */
package com.clarkparsia.stardog.security;

import com.clarkparsia.stardog.StardogDBMS;
import com.clarkparsia.stardog.StardogException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The security realm kept in the system index, over SNARL: the managers of a client logged in to the embedded
 * server of this JVM (snarl://local/).
 */
public class SNARLSecurityTest {
	/**
	 * Admin session shared by all tests: set in start, logged out in stop.
	 */
	private static StardogDBMS dbms;

	@BeforeClass
	public static void start() throws Exception {
		// The server has to be running before any login, since every session in this class goes to
		// it.
		StardogDBMS.startEmbeddedServer();
		dbms = StardogDBMS.login("admin", "admin".toCharArray());
	}

	@AfterClass
	public static void stop() throws Exception {
		// The session is logged out while the server is still up to answer it.
		dbms.logout();
		StardogDBMS.stopEmbeddedServer();
	}

	@Test
	public void users() throws Exception {
		UserManager aUsers = dbms.getUserManager();
		aUsers.addUser("snsec_u1", false);
		// containsAll rather than equality, because admin and anonymous always exist and other
		// tests may have left users behind.
		assertTrue(aUsers.getAllUsers().containsAll(Arrays.asList("admin", "anonymous", "snsec_u1")));
		// The password is set before logging in as the new user; the immediate logout shows that
		// the login with it succeeded.
		aUsers.changePassword("snsec_u1", "pw".toCharArray());
		StardogDBMS.login("snsec_u1", "pw".toCharArray()).logout();

		// Disabling and then re-enabling checks that the flag reads back correctly in both
		// directions.
		aUsers.setUserEnabled("snsec_u1", false);
		assertFalse(aUsers.isUserEnabled("snsec_u1"));
		aUsers.setUserEnabled("snsec_u1", true);
		assertTrue(aUsers.isUserEnabled("snsec_u1"));

		aUsers.deleteUser("snsec_u1");
		assertFalse(aUsers.getAllUsers().contains("snsec_u1"));
	}

	@Test
	public void roles() throws Exception {
		RoleManager aRoles = dbms.getRoleManager();
		aRoles.addRole("snsec_r2");
		assertTrue(aRoles.getAllRoles().contains("snsec_r2"));
		dbms.getUserManager().addUser("snsec_u2", false);
		// setUserRoles gives the whole set of roles: this list makes snsec_r2 the only role, and
		// the empty list below removes every role.
		dbms.getUserManager().setUserRoles("snsec_u2", Arrays.asList("snsec_r2"));
		// The returned collection is compared through toArray as a list, so the check needs
		// exactly one role but not any particular collection type.
		assertEquals(Collections.singletonList("snsec_r2"), Arrays.asList(dbms.getUserManager().getUserRoles("snsec_u2").toArray()));
		// The same assignment, seen from the role's side.
		assertTrue(aRoles.getUsersWithRole("snsec_r2").contains("snsec_u2"));
		dbms.getUserManager().setUserRoles("snsec_u2", Collections.<String>emptyList());
		assertTrue(dbms.getUserManager().getUserRoles("snsec_u2").isEmpty());
		// The role is dropped only after the user lost it; SecurityTest shows that a plain
		// deleteRole refuses a role that is still assigned.
		aRoles.deleteRole("snsec_r2");
		assertFalse(aRoles.getAllRoles().contains("snsec_r2"));
	}

	@Test
	public void permissions() throws Exception {
		dbms.getRoleManager().addRole("snsec_r3");
		dbms.getUserManager().addUser("snsec_u3", false);
		dbms.getUserManager().setUserRoles("snsec_u3", Arrays.asList("snsec_r3"));
		PermissionManager aPerms = dbms.getPermissionManager();
		// Permissions read back as strings of the form stardog:action:type:name; for example, READ
		// on USER snsec_u3 lists as stardog:read:user:snsec_u3.
		aPerms.addUserPerm("snsec_u3", ActionType.READ, ResourceType.USER, "snsec_u3");
		aPerms.addRolePerm("snsec_r3", ActionType.WRITE, ResourceType.ROLE, "snsec_r3");
		assertTrue(aPerms.getUserPerms("snsec_u3").contains("stardog:read:user:snsec_u3"));
		assertTrue(aPerms.getRolePerms("snsec_r3").contains("stardog:write:role:snsec_r3"));
		// Effective permissions merge the user's own grants with those of its roles, so the WRITE
		// given to snsec_r3 shows for snsec_u3.
		assertTrue(aPerms.getEffectiveUserPerms("snsec_u3").containsAll(Arrays.asList("stardog:read:user:snsec_u3", "stardog:write:role:snsec_r3")));
		aPerms.deleteUserPerm("snsec_u3", ActionType.READ, ResourceType.USER, "snsec_u3");
		aPerms.deleteRolePerm("snsec_r3", ActionType.WRITE, ResourceType.ROLE, "snsec_r3");
		// With both grants revoked the set is empty, so the new user had no other permission,
		// either directly or through its role.
		assertTrue(aPerms.getEffectiveUserPerms("snsec_u3").isEmpty());
	}

	@Test
	public void refusals() throws Exception {
		dbms.getUserManager().addUser("snsec_u4", false);
		dbms.getUserManager().changePassword("snsec_u4", "pw".toCharArray());
		try {
			// A wrong password fails at login itself; only the general StardogException is
			// required here.
			StardogDBMS.login("snsec_u4", "wrong".toCharArray());
			fail("logged in with a wrong password");
		}
		catch (StardogException e) {
			// refused
		}

		// The right password logs in, but this user holds no permission to list users.
		StardogDBMS aUser = StardogDBMS.login("snsec_u4", "pw".toCharArray());
		try {
			aUser.getUserManager().getAllUsers();
			fail("listed the users without the permission");
		}
		catch (StardogAuthorizationException e) {
			// refused
		}
		finally {
			// The user's session is closed even if the listing unexpectedly succeeds and fail
			// throws.
			aUser.logout();
		}

		try {
			// An unknown role name is rejected as not found rather than being created.
			dbms.getUserManager().setUserRoles("snsec_u4", Arrays.asList("snsec_norole"));
			fail("an unknown role granted");
		}
		catch (ResourceNotFoundException e) {
			// not found
		}
	}
}
