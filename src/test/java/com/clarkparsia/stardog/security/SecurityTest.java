/*
 * Checks the kernel's user, role and permission managers, first doing each operation as admin and
 * then testing the rules they enforce: refused reads and writes, wrong passwords, disabled and
 * unknown users, roles in use and the last super user. as logs in and keeps the kernel in mKernel,
 * and the method run after each test logs out whichever kernel was kept last. A test that switches
 * user therefore logs out the earlier session itself before calling as again. Users and roles are
 * not always removed and the realm is shared, so every test uses its own sec_-prefixed names.
 */
package com.clarkparsia.stardog.security;

import com.clarkparsia.stardog.KernelTest;
import com.clarkparsia.stardog.StardogKernel;
import org.junit.After;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The security realm kept in the system index, through the managers of the kernel that the program's injector
 * builds, behind the test licence: each job as the super user, then the rules it enforces.
 */
public class SecurityTest {
	/**
	 * Kernel of the latest successful login; each call to as overwrites it without logging the
	 * previous one out.
	 */
	private StardogKernel mKernel;

	private StardogKernel as(String theUser, String thePassword) throws Exception {
		mKernel = KernelTest.login(theUser, thePassword);
		return mKernel;
	}

	private StardogKernel admin() throws Exception {
		return as("admin", "admin");
	}

	/**
	 * As in the servers, a job ends by logging out.
	 */
	@After
	public void logout() {
		// JUnit makes a new instance for each test, so this is null when no login succeeded in the
		// test, as when the login of an unknown user fails.
		if (mKernel != null) {
			mKernel.logout();
		}
	}

	/**
	 * A new user, with a password, made by the super user.
	 */
	private void user(String theName, String thePassword) throws Exception {
		// Admin adds the user without super-user rights, sets the password and logs out, so the
		// caller starts with no open session and logs in again through as.
		admin().getUserManager().addUser(theName, false);
		mKernel.getUserManager().changePassword(theName, thePassword.toCharArray());
		mKernel.logout();
	}

	@Test
	public void defaultUsers() throws Exception {
		UserManager aUsers = admin().getUserManager();
		// admin and anonymous exist from the start; containsAll allows for users left by other
		// tests.
		assertTrue(aUsers.getAllUsers().containsAll(Arrays.asList("admin", "anonymous")));
		assertTrue(aUsers.isSuperUser("admin"));
		assertFalse(aUsers.isSuperUser("anonymous"));
		assertTrue(aUsers.isUserEnabled("anonymous"));
		mKernel.logout();
		// anonymous is enabled and logs in with the password anonymous, but it is not a super
		// user.
		as("anonymous", "anonymous");
	}

	@Test
	public void addListDropUser() throws Exception {
		UserManager aUsers = admin().getUserManager();
		aUsers.addUser("sec_u1", false);
		assertTrue(aUsers.getAllUsers().contains("sec_u1"));
		assertFalse(aUsers.isSuperUser("sec_u1"));
		aUsers.deleteUser("sec_u1");
		assertFalse(aUsers.getAllUsers().contains("sec_u1"));
	}

	@Test
	public void changeAndCheckPassword() throws Exception {
		user("sec_pw", "first");
		// The user changes its own password without any granted permission; the following login
		// with the new password proves the change.
		as("sec_pw", "first").getUserManager().changePassword("sec_pw", "second".toCharArray());
		mKernel.logout();
		as("sec_pw", "second");
	}

	@Test
	public void enableDisableUser() throws Exception {
		UserManager aUsers = admin().getUserManager();
		aUsers.addUser("sec_en", false);
		aUsers.setUserEnabled("sec_en", false);
		assertFalse(aUsers.isUserEnabled("sec_en"));
		aUsers.setUserEnabled("sec_en", true);
		assertTrue(aUsers.isUserEnabled("sec_en"));
	}

	@Test
	public void addListDropRole() throws Exception {
		RoleManager aRoles = admin().getRoleManager();
		aRoles.addRole("sec_r1");
		assertTrue(aRoles.getAllRoles().contains("sec_r1"));
		aRoles.deleteRole("sec_r1");
		assertFalse(aRoles.getAllRoles().contains("sec_r1"));
	}

	@Test
	public void grantRevokeRole() throws Exception {
		admin().getRoleManager().addRole("sec_r2");
		UserManager aUsers = mKernel.getUserManager();
		aUsers.addUser("sec_u2", false);
		aUsers.setUserRoles("sec_u2", Arrays.asList("sec_r2"));
		// Set equality requires exactly this one role; the next check requires exactly this one
		// user holding the role.
		assertEquals(Collections.singleton("sec_r2"), aUsers.getUserRoles("sec_u2"));
		assertEquals(Collections.singleton("sec_u2"), mKernel.getRoleManager().getUsersWithRole("sec_r2"));
		aUsers.setUserRoles("sec_u2", Collections.<String>emptyList());
		assertTrue(aUsers.getUserRoles("sec_u2").isEmpty());
	}

	@Test
	public void grantListRevokeUserPermission() throws Exception {
		UserManager aUsers = admin().getUserManager();
		aUsers.addUser("sec_u3", false);
		aUsers.addUser("sec_t3", false);
		PermissionManager aPerms = mKernel.getPermissionManager();
		aPerms.addUserPerm("sec_u3", ActionType.READ, ResourceType.USER, "sec_t3");
		// One READ grant lists as exactly one permission string.
		assertEquals(Collections.singleton("stardog:read:user:sec_t3"), aPerms.getUserPerms("sec_u3"));
		aPerms.deleteUserPerm("sec_u3", ActionType.READ, ResourceType.USER, "sec_t3");
		assertTrue(aPerms.getUserPerms("sec_u3").isEmpty());
	}

	@Test
	public void grantListRevokeRolePermission() throws Exception {
		admin().getRoleManager().addRole("sec_r4");
		mKernel.getUserManager().addUser("sec_u4", false);
		mKernel.getUserManager().setUserRoles("sec_u4", Arrays.asList("sec_r4"));
		PermissionManager aPerms = mKernel.getPermissionManager();
		aPerms.addRolePerm("sec_r4", ActionType.WRITE, ResourceType.ROLE, "sec_r4");
		assertEquals(Collections.singleton("stardog:write:role:sec_r4"), aPerms.getRolePerms("sec_r4"));
		assertTrue(aPerms.getEffectiveUserPerms("sec_u4").contains("stardog:write:role:sec_r4"));
		aPerms.deleteRolePerm("sec_r4", ActionType.WRITE, ResourceType.ROLE, "sec_r4");
		assertTrue(aPerms.getRolePerms("sec_r4").isEmpty());
	}

	@Test
	public void grantRevokeAll() throws Exception {
		UserManager aUsers = admin().getUserManager();
		aUsers.addUser("sec_u5", false);
		PermissionManager aPerms = mKernel.getPermissionManager();
		// ALL on a user expands into six separate permissions, one of them grant, and revoking ALL
		// removes every one of them.
		aPerms.addUserPerm("sec_u5", ActionType.ALL, ResourceType.USER, "sec_u5");
		assertEquals(6, aPerms.getUserPerms("sec_u5").size());
		assertTrue(aPerms.getUserPerms("sec_u5").contains("stardog:grant:user:sec_u5"));
		aPerms.deleteUserPerm("sec_u5", ActionType.ALL, ResourceType.USER, "sec_u5");
		assertTrue(aPerms.getUserPerms("sec_u5").isEmpty());
	}

	@Test
	public void permissionEnforced() throws Exception {
		user("sec_u6", "pw");
		admin().getUserManager().addUser("sec_t6", false);
		mKernel.logout();
		try {
			// With no permissions, reading another user's roles is refused; the login itself
			// succeeds, so mKernel is now sec_u6's session.
			as("sec_u6", "pw").getUserManager().getUserRoles("sec_t6");
			fail("read without the permission");
		}
		catch (StardogAuthorizationException e) {
			// refused
		}
		try {
			// In the same session, creating a user is refused as well.
			mKernel.getUserManager().addUser("sec_n6", false);
			fail("create without the permission");
		}
		catch (StardogAuthorizationException e) {
			// refused
		}
		mKernel.logout();

		// READ on USER sec_t6 is enough for reading sec_t6's roles, which are empty because none
		// were given.
		admin().getPermissionManager().addUserPerm("sec_u6", ActionType.READ, ResourceType.USER, "sec_t6");
		mKernel.logout();
		assertTrue(as("sec_u6", "pw").getUserManager().getUserRoles("sec_t6").isEmpty());
	}

	@Test
	public void databasePermissionEnforced() throws Exception {
		user("sec_d", "pw");
		admin().memory("secdb").create();
		mKernel.logout();
		try {
			// Without a database permission, opening a connection is refused.
			as("sec_d", "pw").getConnection("secdb", new Properties(), null, true);
			fail("read without the permission");
		}
		catch (StardogAuthorizationException e) {
			// refused
		}

		admin().getPermissionManager().addUserPerm("sec_d", ActionType.READ, ResourceType.DATABASE, "secdb");
		// READ on DATABASE expands into two permissions on the same name: read on db and read on
		// metadata.
		assertTrue(mKernel.getPermissionManager().getUserPerms("sec_d").containsAll(Arrays.asList("stardog:read:db:secdb", "stardog:read:metadata:secdb")));
		mKernel.logout();
		as("sec_d", "pw").getConnection("secdb", new Properties(), null, true).close();
		try {
			// READ does not cover dropping the database.
			as("sec_d", "pw").deleteDb("secdb");
			fail("dropped without the permission");
		}
		catch (StardogAuthorizationException e) {
			// refused
		}
	}

	@Test
	public void grantOnAllOfAType() throws Exception {
		user("sec_w", "pw");
		admin().memory("secdbw").create();
		PermissionManager aPerms = mKernel.getPermissionManager();
		// The name * grants over every resource of the type; READ gives db and metadata and LIST
		// adds list:db, so exactly three strings result.
		aPerms.addUserPerm("sec_w", ActionType.READ, ResourceType.DATABASE, "*");
		aPerms.addUserPerm("sec_w", ActionType.LIST, ResourceType.DATABASE, "*");
		assertEquals(new HashSet<String>(Arrays.asList("stardog:read:db:*", "stardog:read:metadata:*", "stardog:list:db:*")),
		             aPerms.getUserPerms("sec_w"));
		mKernel.logout();
		// With LIST the database shows in the listing, and with READ a connection to it opens.
		assertTrue(as("sec_w", "pw").list().contains("secdbw"));
		mKernel.getConnection("secdbw", new Properties(), null, true).close();
	}

	@Test
	public void superUserMayDoAll() throws Exception {
		UserManager aUsers = admin().getUserManager();
		aUsers.addUser("sec_s7", true);
		assertTrue(aUsers.isSuperUser("sec_s7"));
		// A super user's effective permissions are the single wildcard stardog:*, returned so that
		// they equal this one-element list, rather than separate grants.
		assertEquals(Arrays.asList("stardog:*"), mKernel.getPermissionManager().getEffectiveUserPerms("sec_s7"));
		aUsers.changePassword("sec_s7", "pw".toCharArray());
		mKernel.logout();
		// The super user can add and delete users with no grant at all.
		as("sec_s7", "pw").getUserManager().addUser("sec_u7", false);
		mKernel.getUserManager().deleteUser("sec_u7");
	}

	@Test
	public void onlyASuperUserMakesASuperUser() throws Exception {
		user("sec_u8", "pw");
		// Even with READ on itself, a plain user cannot create a super user.
		admin().getPermissionManager().addUserPerm("sec_u8", ActionType.READ, ResourceType.USER, "sec_u8");
		mKernel.logout();
		try {
			as("sec_u8", "pw").getUserManager().addUser("sec_s8", true);
			fail("a super user made by a user");
		}
		catch (StardogAuthorizationException e) {
			// refused
		}
	}

	@Test
	public void wrongPassword() throws Exception {
		user("sec_u9", "right");
		try {
			// Through the kernel, a wrong password fails with StardogAuthenticationException
			// specifically.
			as("sec_u9", "wrong");
			fail("logged in with a wrong password");
		}
		catch (StardogAuthenticationException e) {
			// refused
		}
		as("sec_u9", "right");
	}

	@Test
	public void disabledUser() throws Exception {
		user("sec_u10", "pw");
		// A disabled user fails at login like a wrong password; after re-enabling, the same
		// password works again.
		admin().getUserManager().setUserEnabled("sec_u10", false);
		mKernel.logout();
		try {
			as("sec_u10", "pw");
			fail("a disabled user logged in");
		}
		catch (StardogAuthenticationException e) {
			// refused
		}
		admin().getUserManager().setUserEnabled("sec_u10", true);
		mKernel.logout();
		as("sec_u10", "pw");
	}

	@Test
	public void unknownUserOrRole() throws Exception {
		try {
			// An unknown user fails at login as an authentication error, while the managers below
			// report unknown names as not found.
			as("sec_nobody", "pw");
			fail("an unknown user logged in");
		}
		catch (StardogAuthenticationException e) {
			// refused
		}
		UserManager aUsers = admin().getUserManager();
		try {
			aUsers.getUserRoles("sec_nobody");
			fail("roles of an unknown user");
		}
		catch (ResourceNotFoundException e) {
			// not found
		}
		try {
			aUsers.deleteUser("sec_nobody");
			fail("an unknown user dropped");
		}
		catch (ResourceNotFoundException e) {
			// not found
		}
		try {
			mKernel.getRoleManager().deleteRole("sec_norole");
			fail("an unknown role dropped");
		}
		catch (ResourceNotFoundException e) {
			// not found
		}
		aUsers.addUser("sec_u11", false);
		try {
			aUsers.setUserRoles("sec_u11", Arrays.asList("sec_norole"));
			fail("an unknown role granted");
		}
		catch (ResourceNotFoundException e) {
			// not found
		}
		// The failed assignment leaves the user's roles as they were, still empty.
		assertTrue(aUsers.getUserRoles("sec_u11").isEmpty());
	}

	@Test
	public void roleInUse() throws Exception {
		RoleManager aRoles = admin().getRoleManager();
		aRoles.addRole("sec_r12");
		mKernel.getUserManager().addUser("sec_u12", false);
		mKernel.getUserManager().setUserRoles("sec_u12", Arrays.asList("sec_r12"));
		try {
			// A plain deleteRole refuses a role assigned to a user; the form with true drops it
			// anyway and removes it from that user's roles.
			aRoles.deleteRole("sec_r12");
			fail("a role in use dropped");
		}
		catch (ResourceInUseException e) {
			// refused
		}
		aRoles.deleteRole("sec_r12", true);
		assertFalse(aRoles.getAllRoles().contains("sec_r12"));
		assertTrue(mKernel.getUserManager().getUserRoles("sec_u12").isEmpty());
	}

	@Test
	public void dropUserWithRole() throws Exception {
		RoleManager aRoles = admin().getRoleManager();
		aRoles.addRole("sec_r13");
		UserManager aUsers = mKernel.getUserManager();
		aUsers.addUser("sec_u13", false);
		aUsers.setUserRoles("sec_u13", Arrays.asList("sec_r13"));
		// Deleting a user removes it from its roles, so the role is no longer in use and a plain
		// deleteRole succeeds.
		aUsers.deleteUser("sec_u13");
		assertTrue(aRoles.getUsersWithRole("sec_r13").isEmpty());
		aRoles.deleteRole("sec_r13");
	}

	@Test
	public void lastSuperUserStays() throws Exception {
		UserManager aUsers = admin().getUserManager();
		// Disables each super user these tests made (sec_ names, such as sec_s7), so whatever
		// order the tests ran in, none besides admin stays enabled.
		for (String aName : aUsers.getAllUsers()) {
			if (aName.startsWith("sec_") && aUsers.isSuperUser(aName)) {
				aUsers.setUserEnabled(aName, false);
			}
		}
		try {
			// Deleting or disabling admin is then refused with OperationNotSupportedException.
			aUsers.deleteUser("admin");
			fail("the last super user dropped");
		}
		catch (OperationNotSupportedException e) {
			// refused
		}
		try {
			aUsers.setUserEnabled("admin", false);
			fail("the last super user disabled");
		}
		catch (OperationNotSupportedException e) {
			// refused
		}
	}
}
