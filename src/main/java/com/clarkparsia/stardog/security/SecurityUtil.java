package com.clarkparsia.stardog.security;

import com.google.common.base.Joiner;

import java.util.List;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.Subject;

/**
 * Utility class for common security tasks
 *
 */
public final class SecurityUtil {

	public static final String NAME_REGEX = "[A-Za-z_]{1}[A-Za-z0-9_-]*";
	public static final String ROLENAME_REGEX = "[A-Za-z_]{1}[A-Za-z0-9_-]*";
	/**
	 * The outer star also accepts an empty string, and the optional comma allows a trailing one,
	 * e.g. "a,b,".
	 */
	public static final String ROLENAME_REGEX_CSV = "(([A-Za-z_]{1}[A-Za-z0-9_-]*)+(,)?)*";
	/**
	 * Under default flags the dot skips line terminators, so a value containing a newline does not
	 * match.
	 */
	public static final String PW_REGEX = "(.)*";

	/**
	 * One or more colon-separated segments, each "*" or a name, e.g. "*", "mydb" or "db:mydb:*".
	 */
	public static final String API_TARGET_REGEX = "((\\*|[A-Za-z_]{1}[A-Za-z0-9_-]*)(:(\\*|([A-Za-z_]{1}[A-Za-z0-9_-]*)*))*)";
	public static final String FULL_TARGET_REGEX = "([A-Za-z_]{1}[A-Za-z0-9_-]*|\\*|((user|role|db|named-graph|metadata|\\*)(:(\\*|([A-Za-z_]{1}[A-Za-z0-9_-]*)))*))";
	public static final String ACTION_REGEX = "(read|write|create|delete|list|grant|\\*)";

	public static final String SECURITY_INI_FILENAME = "shiro.ini";
	public static final String PERMISSION_DELIM = ":";
	public static final String STARDOG_PERMISSION_PREFIX = "stardog";
	public static final String REALM = "stardog";
	public static final String OPTIONS = "options";
	public static final String ALL_RESOURCE = "*";

	private SecurityUtil() {
		// Make the explicit constructor private because this class is a utility class and can not be instantiated.
	}

	/**
	 * Create a permission String of the form {@code stardog:action:resourceType:target}. The
	 * resource type is left out when it is {@link ResourceType#ALL}.
	 * @param theAction the action to be executed by the user, e.g. READ
	 * @param theResourceType the type of the resource upon which actions are authorized e.g.. DATABASE
	 * @param theTarget any target, can be anything, e.g. *, existing db name, arbitrary, etc.
	 * @return A permission String
	 */
	public static String createPermissionString(final ActionType theAction,
												final ResourceType theResourceType,
												final String theTarget) {
		StringBuilder sb = new StringBuilder();
		sb.append(STARDOG_PERMISSION_PREFIX);
		sb.append(PERMISSION_DELIM);
		sb.append(theAction);
		// ALL drops the type segment. READ, ALL, "x" gives "stardog:read:x"; READ, DATABASE, "x"
		// gives "stardog:read:db:x". The enums contribute their labels, not their constant names.
		if(theResourceType != ResourceType.ALL) {
			sb.append(PERMISSION_DELIM);
			sb.append(theResourceType);
		}
		sb.append(PERMISSION_DELIM);
		// A null target is appended as the text "null".
		sb.append(theTarget);

		return sb.toString();
	}

	/**
	 * Create a permission String from the concatenation of several Strings using the
	 * {@link SecurityUtil#PERMISSION_DELIM} as a delimiter between them.
	 * @param theAll list of token strings
	 * @return a permission string
	 */
	public static String createPermissionString(String... theAll){
		// Unlike the typed overload, this adds no "stardog" prefix. Guava's Joiner throws on a
		// null token.
		return Joiner.on(PERMISSION_DELIM).join(theAll);
	}

	/**
	 * An utility method to be used by privileged API call methods that require permissions. The
	 * method returns, if the user is authorized. If the user is not authorized it will throw the
	 * {@link StardogAuthorizationException}.
	 *
	 * @param action the action to check
	 * @param resourceType the type of the resource,see {@link ResourceType}
	 * @param target
	 * @throws StardogAuthorizationException if the current user is not authorized.
	 */
	public static void checkPermission(ActionType action, ResourceType resourceType, String target)
			throws StardogAuthorizationException {
		final Subject subject = SecurityUtils.getSubject();

		// An unauthenticated subject is refused before any permission string is built.
		if (!subject.isAuthenticated()) {
			throw new StardogAuthorizationException("This operation requires an authenticated user.");
		}

		String perm;
		try {
			perm = SecurityUtil.createPermissionString(action, resourceType, target);
			subject.checkPermission(perm);
		} catch (AuthorizationException e) {
			PrincipalCollection pc = subject.getPrincipals();
			// The Shiro exception is not attached as the cause. The message names the principals,
			// or "{}" when there are none.
			throw new StardogAuthorizationException(String.format("Permission denied for user \"%s\"", pc == null ? "{}" : pc.toString()));
		}
	}

	/**
	 * Get the authenticated subject's username, or null if none exists.
	 * @return the subject's username or null if no user is authenticated
	 */
	public static String getAuthenticatedUsername() {
		final Subject subject = SecurityUtils.getSubject();

		if (!subject.isAuthenticated()) {
			return null;
		}

		final PrincipalCollection pc = subject.getPrincipals();
		// A subject can be authenticated yet have no principals; null is returned then, as for the
		// unauthenticated case.
		if (pc.isEmpty()) {
			return null;
		}
		else {
			final List<Object> principals = pc.asList();
			// The first principal in the collection's order is taken as the username.
			return principals.iterator().next().toString();
		}
	}
}
