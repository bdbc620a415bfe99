/*
 * Answers security questions from the system index: it lists user and role names, builds
 * permission strings for users, roles and other subjects, checks whether resources exist and
 * whether users are enabled, superusers or allowed to change passwords, and builds the Apache
 * Shiro authentication and authorization records. Lookups take one of two routes. Some run Sesame
 * parsed queries through DefaultQueryFactory. Others use an IndexReader directly, matching quads
 * by the numeric IDs that its mappings give to URIs and literals. Resource URIs come from a type
 * URI plus an MD5 hash of the name, so no query is needed to find the URI to look up. Every method
 * that opens a query result or reader closes it in a finally block.
 */
package com.clarkparsia.stardog.security.index;

import static com.clarkparsia.openrdf.query.builder.QueryBuilderFactory.ask;
import static com.clarkparsia.openrdf.query.builder.QueryBuilderFactory.select;
import static com.clarkparsia.openrdf.util.AdunaIterations.closeQuietly;
import static com.clarkparsia.stardog.index.IndexUtils.closeQuietly;
import static com.clarkparsia.stardog.index.IndexUtils.selectIterator;
import static com.google.common.base.Preconditions.checkArgument;

import com.clarkparsia.openrdf.query.BooleanQueryResult;
import com.clarkparsia.openrdf.util.AdunaIterations;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.IndexUtils;
import com.clarkparsia.stardog.index.Quad;
import com.clarkparsia.stardog.index.SkippingIterator;
import com.clarkparsia.stardog.query.DefaultQueryFactory;
import com.clarkparsia.stardog.security.ActionType;
import com.clarkparsia.stardog.security.ResourceNotFoundException;
import com.clarkparsia.stardog.security.ResourceType;
import com.clarkparsia.stardog.security.SecurityUtil;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.DisabledAccountException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.Permission;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.parser.ParsedBooleanQuery;
import org.openrdf.query.parser.ParsedQuery;
import org.openrdf.query.parser.ParsedTupleQuery;

final class SecurityIndexQueries {
	/**
	 * One shared factory creates the fixed literal, the URIs for the hashed resources and the
	 * wildcard resource URIs.
	 */
	private static final ValueFactory VALUE_FACTORY = StardogValueFactory.instance();

	/**
	 * The boolean-true literal that the superuser, enabled and passwordChangeAllowed flags must
	 * carry to count as set. Any other object value does not match.
	 */
	private static final Literal TRUE_LITERAL = VALUE_FACTORY.createLiteral(true);

	/**
	 * These two queries have no per-call inputs, so the static block builds them once. The queries
	 * that depend on a user or role URI are built on each call instead.
	 */
	private static final ParsedTupleQuery USERNAME_QUERY;
	private static final ParsedTupleQuery ROLENAME_QUERY;

	static {
		// Matches every subject typed User that has a name, and projects only the name. A user
		// without a name triple is therefore left out of the listing.
		USERNAME_QUERY = select("username").group()
				.atom("user", RDF.TYPE, SecurityVocabulary.getInstance().user)
				.atom("user", SecurityVocabulary.getInstance().name, "username")
			.closeGroup()
			.query();

		ROLENAME_QUERY = select("rolename").group()
				.atom("role", RDF.TYPE, SecurityVocabulary.getInstance().role)
				.atom("role", SecurityVocabulary.getInstance().name, "rolename")
			.closeGroup()
			.query();
	}

	private SecurityIndexQueries() {}

	/**
	 * Returns a set of distinct names, so two users with the same name string appear only once.
	 */
	static Collection<String> listUsernames(DefaultQueryFactory qf) throws StardogException {
		return collectStrings(qf, USERNAME_QUERY, "username");
	}

	static Collection<String> listRolenames(DefaultQueryFactory qf) throws StardogException {
		return collectStrings(qf, ROLENAME_QUERY, "rolename");
	}

	/**
	 * Adds a hasRole constraint to the username pattern, so only users linked to exactly this role
	 * URI are returned.
	 */
	static Collection<String> getUsernamesWithRole(DefaultQueryFactory qf, URI role) throws StardogException {
		final ParsedTupleQuery q = select("username").group()
				.atom("user", RDF.TYPE, SecurityVocabulary.getInstance().user)
				.atom("user", SecurityVocabulary.getInstance().name, "username")
				.atom("user", SecurityVocabulary.getInstance().hasRole, role)
			.closeGroup()
			.query();
		return collectStrings(qf, q, "username");
	}

	/**
	 * A superuser gets the single wildcard permission string, and no other permission queries are
	 * run. Otherwise, direct grants and grants through roles are merged into a HashSet, so a
	 * permission given both ways appears once.
	 */
	static Collection<String> getAllPermissions(DefaultQueryFactory qf, URI userUri) throws StardogException {
		if (isSuperUser(qf, userUri)) {
			return Arrays.asList("stardog:*");
		}

		final Collection<String> permissions = Sets.newHashSet();
		permissions.addAll(getDirectPermissions(qf, userUri));
		permissions.addAll(getRolePermissions(qf, userUri));
		return permissions;
	}

	/**
	 * Follows user → hasPermission → permission node, then reads the permission node's type (the
	 * action) and its resource, and the resource's type and name. A permission whose resource
	 * lacks a type or name produces no solution.
	 */
	static Collection<String> getDirectPermissions(DefaultQueryFactory qf, URI userUri) throws StardogException {
		final ParsedTupleQuery q = select("permissiontype", "resourcename", "resourcetype").group()
				.atom(userUri, SecurityVocabulary.getInstance().hasPermission, "permission")
				.atom("permission", RDF.TYPE, "permissiontype")
				.atom("permission", SecurityVocabulary.getInstance().resource, "resource")
				.atom("resource", RDF.TYPE, "resourcetype")
				.atom("resource", SecurityVocabulary.getInstance().name, "resourcename")
			.closeGroup()
			.query();

		return collectPermissions(qf, q, "permissiontype", "resourcename", "resourcetype");
	}

	/**
	 * Same chain as getDirectPermissions, with one more hop through hasRole. It collects the
	 * grants of every role the user holds.
	 */
	static Collection<String> getRolePermissions(DefaultQueryFactory qf, URI userUri) throws StardogException {
		final ParsedTupleQuery q = select("permissiontype", "resourcename", "resourcetype").group()
				.atom(userUri, SecurityVocabulary.getInstance().hasRole, "role")
				.atom("role", SecurityVocabulary.getInstance().hasPermission, "permission")
				.atom("permission", RDF.TYPE, "permissiontype")
				.atom("permission", SecurityVocabulary.getInstance().resource, "resource")
				.atom("resource", RDF.TYPE, "resourcetype")
				.atom("resource", SecurityVocabulary.getInstance().name, "resourcename")
			.closeGroup()
			.query();

		return collectPermissions(qf, q, "permissiontype", "resourcename", "resourcetype");
	}

	/**
	 * Runs the same pattern as getDirectPermissions but for any subject URI, such as a role, not
	 * only a user.
	 */
	static Collection<String> getResourcePermissions(DefaultQueryFactory qf, URI subjectUri) throws StardogException {
		final ParsedTupleQuery q = select("permissiontype", "resourcename", "resourcetype").group()
				.atom(subjectUri, SecurityVocabulary.getInstance().hasPermission, "permission")
				.atom("permission", RDF.TYPE, "permissiontype")
				.atom("permission", SecurityVocabulary.getInstance().resource, "resource")
				.atom("resource", RDF.TYPE, "resourcetype")
				.atom("resource", SecurityVocabulary.getInstance().name, "resourcename")
			.closeGroup()
			.query();

		return collectPermissions(qf, q, "permissiontype", "resourcename", "resourcetype");
	}

	/**
	 * Turns each solution into one permission string through toPermissionString. Only
	 * QueryEvaluationException is wrapped. An IllegalArgumentException for an unknown action or
	 * resource type passes straight to the caller.
	 */
	private static Collection<String> collectPermissions(DefaultQueryFactory qf,
	                                                     ParsedQuery q,
	                                                     String permissionType,
	                                                     String resourceName,
	                                                     String resourceType) throws StardogException {

		final Collection<String> permissions = Sets.newHashSet();
		TupleQueryResult result = null;
		try {
			result = qf.createQuery(q).executeSelect();

			BindingSet solution;
			while (result.hasNext()) {
				solution = result.next();
				permissions.add(toPermissionString(solution.getValue(permissionType),
				                                   solution.getValue(resourceName).stringValue(),
				                                   solution.getValue(resourceType)));
			}
			return permissions;
		}
		catch (QueryEvaluationException e) {
			throw new StardogException(e);
		}
		finally {
			// Closes the result even when conversion throws partway through the loop.
			AdunaIterations.closeQuietly(result);
		}
	}

	/**
	 * Builds a permission string from the action, the resource type and the resource name. For
	 * example, ReadPermission on a Database resource named db1 gives createPermissionString(READ,
	 * DATABASE, "db1").
	 */
	private static String toPermissionString(Value permissionType, String resourceName, Value resourceTypeUri) {
		checkArgument(resourceName != null && resourceTypeUri != null, "Found a permission without a resource");

		return SecurityUtil.createPermissionString(toActionType(permissionType),
		                                           toResourceType(resourceTypeUri),
		                                           resourceName);
	}

	/**
	 * Maps each of the six permission-type URIs to its ActionType, checking them one after
	 * another. Any other value, including a permission node typed only Permission, is rejected.
	 * actionTypeToUri is the reverse mapping.
	 */
	private static ActionType toActionType(Value permissionType) {
		if (permissionType.equals(SecurityVocabulary.getInstance().readPermission)) {
			return ActionType.READ;
		}
		else if (permissionType.equals(SecurityVocabulary.getInstance().writePermission)) {
			return ActionType.WRITE;
		}
		else if (permissionType.equals(SecurityVocabulary.getInstance().createPermission)) {
			return ActionType.CREATE;
		}
		else if (permissionType.equals(SecurityVocabulary.getInstance().deletePermission)) {
			return ActionType.DELETE;
		}
		else if (permissionType.equals(SecurityVocabulary.getInstance().listPermission)) {
			return ActionType.LIST;
		}
		else if (permissionType.equals(SecurityVocabulary.getInstance().grantPermission)) {
			return ActionType.GRANT;
		}
		else {
			throw new IllegalArgumentException("Unknown permission type " + permissionType);
		}
	}

	/**
	 * Maps each of the six resource-type URIs to its ResourceType. resourceTypeToUri is the
	 * reverse mapping. An unrecognised URI throws rather than falling back to a default.
	 */
	static ResourceType toResourceType(Value resourceTypeUri) {
		if (resourceTypeUri.equals(SecurityVocabulary.getInstance().user)) {
			return ResourceType.USER;
		}
		else if (resourceTypeUri.equals(SecurityVocabulary.getInstance().role)) {
			return ResourceType.ROLE;
		}
		else if (resourceTypeUri.equals(SecurityVocabulary.getInstance().database)) {
			return ResourceType.DATABASE;
		}
		else if (resourceTypeUri.equals(SecurityVocabulary.getInstance().namedGraph)) {
			return ResourceType.NAMED_GRAPH;
		}
		else if (resourceTypeUri.equals(SecurityVocabulary.getInstance().databaseMetadata)) {
			return ResourceType.DATABASE_METADATA;
		}
		else if (resourceTypeUri.equals(SecurityVocabulary.getInstance().allResource)) {
			return ResourceType.ALL;
		}
		else {
			throw new IllegalArgumentException("Unknown resource type " + resourceTypeUri);
		}
	}

	/**
	 * Reads the index directly in two hops. First it finds all (user, hasRole, role) quads. Then,
	 * for each role object, it finds the (role, name, n) quads. It collects the n values as
	 * strings.
	 */
	static Collection<String> getRoleNames(DefaultQueryFactory qf, URI userUri) throws StardogException {
		final IndexReader reader = qf.getReader();
		try {
			final SkippingIterator<Quad> roles = selectIterator(reader, IndexOrder.SPO)
					.first(reader.getMappings().getID(userUri))
					.second(reader.getMappings().getID(SecurityVocabulary.getInstance().hasRole))
					.iterator();

			// The flattening iterator runs the second lookup lazily, one role at a time. The full
			// set is still built before the finally block, because both iterators read from the
			// reader that gets closed there.
			final Iterator<Quad> roleNames = new QuadExpandingIterator(roles) {
				// The ID of name is looked up once per call, not once per role.
				private final long nameId = reader.getMappings().getID(SecurityVocabulary.getInstance().name);

				@Override
				protected Iterator<Quad> iteratorFor(final Quad role) {
					// role.getZ() is the object of the hasRole quad, which is the role resource
					// itself.
					return selectIterator(reader, IndexOrder.SPO)
							.first(role.getZ())
							.second(nameId)
						.iterator();
				}
			};

			final Set<String> rolenames = Sets.newHashSet();
			while (roleNames.hasNext()) {
				rolenames.add(reader.getMappings().getValue(roleNames.next().getZ()).stringValue());
			}

			return rolenames;
		}
		finally {
			closeQuietly(reader);
		}
	}

	/**
	 * Reads one projected variable from each solution into a HashSet, dropping duplicates.
	 */
	private static Collection<String> collectStrings(DefaultQueryFactory qf,
	                                                 ParsedQuery q,
	                                                 String varName) throws StardogException {

		final Collection<String> values = Sets.newHashSet();
		TupleQueryResult result = null;
		try {
			result = qf.createQuery(q).executeSelect();

			BindingSet solution;
			while (result.hasNext()) {
				solution = result.next();
				values.add(solution.getValue(varName).stringValue());
			}

			return values;
		}
		catch (QueryEvaluationException e) {
			throw new StardogException(e);
		}
		finally {
			closeQuietly(result);
		}
	}

	/**
	 * True when the SPO selection for (user, superuser, true) yields at least one quad. Only
	 * hasNext is checked, so the number of matching quads does not matter.
	 */
	static boolean isSuperUser(DefaultQueryFactory qf, URI userUri) throws StardogException {
		final IndexReader reader = qf.getReader();
		try {
			return selectIterator(reader, IndexOrder.SPO)
					.first(reader.getMappings().getID(userUri))
					.second(reader.getMappings().getID(SecurityVocabulary.getInstance().superuser))
					.third(reader.getMappings().getID(TRUE_LITERAL))
				.iterator()
				.hasNext();
		}
		finally {
			closeQuietly(reader);
		}
	}

	/**
	 * True when the OPS selection keyed by the IDs of the user, enabled and the true literal
	 * yields any quad. A user with no enabled triple, or one whose value is not the true literal,
	 * counts as disabled.
	 */
	static boolean isEnabled(DefaultQueryFactory qf, URI userUri) throws StardogException {
		final IndexReader reader = qf.getReader();
		try {
			return selectIterator(reader, IndexOrder.OPS, true)
					.first(reader.getMappings().getID(userUri))
					.second(reader.getMappings().getID(SecurityVocabulary.getInstance().enabled))
					.third(reader.getMappings().getID(TRUE_LITERAL))
					.iterator()
					.hasNext();
		}
		finally {
			closeQuietly(reader);
		}
	}

	static boolean hasUser(DefaultQueryFactory qf, String user) {
		return hasResource(qf, SecurityVocabulary.getInstance().user, user);
	}

	static boolean hasRoleNamed(DefaultQueryFactory qf, String role) {
		return hasResource(qf, SecurityVocabulary.getInstance().role, role);
	}

	/**
	 * An ASK query that is true when the user holds a permission node that has this exact action
	 * type and points at this exact resource URI. Role grants and wildcard resources are not
	 * considered.
	 */
	static boolean hasPermission(DefaultQueryFactory qf, URI user, URI resource, URI permission) throws StardogException {
		final ParsedBooleanQuery ask = ask().group()
				.atom(user, SecurityVocabulary.getInstance().hasPermission, "permission")
				.atom("permission", RDF.TYPE, permission)
				.atom("permission", SecurityVocabulary.getInstance().resource, resource)
			.closeGroup()
			.query();

		BooleanQueryResult result = null;
		try {
			result = qf.createQuery(ask).executeAsk();
			return result.next();
		}
		catch (QueryEvaluationException e) {
			throw new StardogException(e);
		}
		finally {
			closeQuietly(result);
		}
	}

	/**
	 * Turns the not-found exception from getResourceUri into false. Other exceptions still
	 * propagate.
	 */
	static boolean hasResource(DefaultQueryFactory qf, URI resourceType, String resourceName) {
		try {
			getResourceUri(qf, resourceType, resourceName);
			return true;
		}
		catch (ResourceNotFoundException e) {
			return false;
		}
	}

	/**
	 * Same existence check as verifyResourceExists, but with a boolean answer instead of an
	 * exception.
	 */
	static boolean resourceExists(DefaultQueryFactory qf, URI resourceUri) {
		try {
			verifyResourceExists(qf, resourceUri);
			return true;
		}
		catch (ResourceNotFoundException e) {
			return false;
		}
	}

	/**
	 * Rethrows with a message naming the user. The original exception is not attached as a cause.
	 */
	static URI getUserUri(DefaultQueryFactory qf, String username) throws ResourceNotFoundException {
		try {
			return getResourceUri(qf, SecurityVocabulary.getInstance().user, username);
		}
		catch (ResourceNotFoundException e1){
			throw new ResourceNotFoundException("Count not find user: " + username);
		}
	}

	static URI getRoleUri(DefaultQueryFactory qf, String rolename) throws ResourceNotFoundException {
		try {
			return getResourceUri(qf, SecurityVocabulary.getInstance().role, rolename);
		}
		catch (ResourceNotFoundException e) {
			throw new ResourceNotFoundException("Could not find role: " + rolename);
		}
	}

	/**
	 * Derives the URI from the type and the name without touching the index, then confirms that it
	 * is present. The rethrown message includes the type and name as a permission-style string.
	 * toResourceType throws IllegalArgumentException if resourceType is not one of the known type
	 * URIs.
	 */
	static URI getResourceUri(DefaultQueryFactory qf, URI resourceType, String resourceName)
			throws ResourceNotFoundException {
		try {
			final URI resourceUri = makeResourceUri(resourceType, resourceName);
			return verifyResourceExists(qf, resourceUri);
		}
		catch (ResourceNotFoundException e) {
			throw new ResourceNotFoundException("Could not find resource " +
			                                    SecurityUtil.createPermissionString(toResourceType(resourceType).toString(), resourceName));
		}
	}

	/**
	 * A resource counts as present only when its mapped ID is found in the unary subject-ordered
	 * index. In other words, it must be the subject of at least one stored triple. It returns the
	 * same URI unchanged, so callers can chain on it.
	 */
	static URI verifyResourceExists(DefaultQueryFactory qf, URI resourceUri) throws ResourceNotFoundException {
		final IndexReader reader = qf.getReader();
		try {
			if (!reader.getUnaryIndex(IndexUtils.selectOrder(reader, IndexOrder.S))
					.contains(reader.getMappings().getID(resourceUri), -1L)) {
				throw new ResourceNotFoundException();
			}
			return resourceUri;
		}
		finally {
			closeQuietly(reader);
		}
	}

	static URI makeRoleUri(String rolename) {
		return makeResourceUri(SecurityVocabulary.getInstance().role, rolename);
	}


	static URI makeUserUri(String username) {
		return makeResourceUri(SecurityVocabulary.getInstance().user, username);
	}

	/**
	 * A normal name yields the prefix, a hyphen and the hash of the name, for example the User URI
	 * + "-" + hash("admin"). The name "*" yields the AllResource URI + "-" + the hash of the
	 * permission string for the type and "*". Each resource type therefore gets its own wildcard
	 * URI, and all of them share the AllResource prefix.
	 */
	static URI makeResourceUri(URI prefix, String suffix) {
		if (suffix.equals("*")) {
			return VALUE_FACTORY.createURI(SecurityVocabulary.getInstance().allResource + "-" +
			                               hashString(SecurityUtil.createPermissionString(toResourceType(prefix).toString(),
			                                                                              suffix)));
		}
		else {
			return VALUE_FACTORY.createURI(prefix + "-" + hashString(suffix));
		}
	}

	/**
	 * A single digest instance, created once in the static block. A JVM without MD5 fails class
	 * initialisation.
	 */
	private static final MessageDigest MD5_DIGEST;
	static {
		try {
			MD5_DIGEST = MessageDigest.getInstance("MD5");
		} 
		catch(NoSuchAlgorithmException e) {
			throw new RuntimeException("MD5 digest algorithm is not available.");
		}
	}
	
	/**
	 * MessageDigest keeps internal state and is not thread-safe, so calls on the shared instance
	 * are serialised. The 16-byte digest is read as a positive number below 2^128 and written in
	 * base 36. That gives at most 25 characters, and fewer when the leading digits are zero.
	 */
	private static String hashString(final String str) {
		synchronized (MD5_DIGEST) {
			return new BigInteger(1, MD5_DIGEST.digest(str.getBytes(Charsets.UTF_8))).toString(36);
		}
	}

	/**
	 * Flattens the iterators produced for each quad of the source iterator.
	 */
	private static abstract class QuadExpandingIterator extends AbstractIterator<Quad> {
		private final Iterator<Quad> source;
		private Iterator<Quad> current;

		protected QuadExpandingIterator(final Iterator<Quad> source) {
			this.source = source;
		}

		protected abstract Iterator<Quad> iteratorFor(final Quad q);

		@Override
		protected Quad computeNext() {
			// Keeps pulling source quads until some sub-iterator has an element. endOfData is
			// signalled only once the source itself runs out.
			while (current == null || !current.hasNext()) {
				if (source.hasNext()) {
					current = iteratorFor(source.next());
				}
				else {
					return endOfData();
				}
			}

			return current.next();
		}
	}

	/**
	 * Collects the distinct enabled superusers. It is true only when that set has exactly one
	 * member and that member is userUri. For example, {u1} with u1 gives true, and {u1, u2} gives
	 * false.
	 */
	static boolean isOnlySuperUser(DefaultQueryFactory qf, URI userUri) throws StardogException {
		final ParsedQuery q = select("user").group()
				.atom("user", RDF.TYPE, SecurityVocabulary.getInstance().user)
				.atom("user", SecurityVocabulary.getInstance().enabled, TRUE_LITERAL)
				.atom("user", SecurityVocabulary.getInstance().superuser, TRUE_LITERAL)
			.closeGroup()
			.query();

		TupleQueryResult result = null;
		try {
			result = qf.createQuery(q).executeSelect();

			// Having no enabled superuser at all is an error, not a false result.
			if (!result.hasNext()) {
				throw new StardogException("No super users left");
			}

			final Set<Value> users = Sets.newHashSet(Iterables.transform(AdunaIterations.iterable(result),
					new Function<BindingSet, Value>() {
						@Override
						public Value apply(final BindingSet binding) {
							return binding.getValue("user");
						}
					}));
			return users.size() == 1 && users.contains(userUri);
		}
		catch (QueryEvaluationException e) {
			throw new StardogException(e);
		}
		finally {
			closeQuietly(result);
		}
	}

	/**
	 * An ASK for the single triple (user, passwordChangeAllowed, true). If the triple is missing,
	 * or its value is not the true literal, the answer is false.
	 */
	static boolean hasPasswordChangeAllowed(DefaultQueryFactory qf, URI userUri) throws StardogException {
		final ParsedQuery q = ask().group()
				.atom(userUri, SecurityVocabulary.getInstance().passwordChangeAllowed, TRUE_LITERAL)
			.closeGroup()
		.query();

		BooleanQueryResult result = null;
		try {
			result = qf.createQuery(q).executeAsk();
			return result.next();
		}
		catch (QueryEvaluationException e) {
			throw new StardogException(e);
		}
		finally {
			closeQuietly(result);
		}
	}
	
	/**
	 * Converts a ResourceType back into the type URI that toResourceType accepts. makeResourceUri
	 * needs such a URI as its prefix.
	 */
	static URI resourceTypeToUri(ResourceType type) {
		switch(type) {
		case USER:
			return SecurityVocabulary.getInstance().user;
		case ROLE:
			return SecurityVocabulary.getInstance().role;
		case DATABASE:
			return SecurityVocabulary.getInstance().database;
		case NAMED_GRAPH:
			return SecurityVocabulary.getInstance().namedGraph;
		case DATABASE_METADATA:
			return SecurityVocabulary.getInstance().databaseMetadata;
		case ALL:
			return SecurityVocabulary.getInstance().allResource;
		default:
			throw new IllegalArgumentException("The resource type does not have a corresponding URI");
		}
	}
	
	static URI actionTypeToUri(ActionType type) {
		switch(type) {
		case READ:
			return SecurityVocabulary.getInstance().readPermission;
		case WRITE:
			return SecurityVocabulary.getInstance().writePermission;
		case CREATE:
			return SecurityVocabulary.getInstance().createPermission;
		case DELETE:
			return SecurityVocabulary.getInstance().deletePermission;
		case LIST:
			return SecurityVocabulary.getInstance().listPermission;
		case GRANT:
			return SecurityVocabulary.getInstance().grantPermission;
		default:
			throw new IllegalArgumentException("The action type does not have a corresponding URI");
		}
	}
	
	/**
	 * The user URI is computed, not looked up. The enabled check therefore runs first, and a user
	 * with no stored data is reported as disabled. After that, roles and permissions are read
	 * separately. A ResourceNotFoundException raised inside becomes UnknownAccountException.
	 */
	static AuthorizationInfo getAuthorizationInfo(DefaultQueryFactory qf, String principal) throws UnknownAccountException, DisabledAccountException, StardogException {
		try {
			final URI userUri = makeUserUri(principal);
			if (!isEnabled(qf, userUri)) {
				throw new DisabledAccountException("The account is disabled: " + principal);
			}

			final Collection<String> roles = getRoleNames(qf, userUri);
			final Collection<String> permissions = getAllPermissions(qf, userUri);
	
			return new IndexAuthorizationInfo(roles, permissions);
		}
		catch (ResourceNotFoundException e) {
			throw new UnknownAccountException("Could not find the account: " + principal, e);
		}
	}
	
	/**
	 * Follows the same enabled-first order as getAuthorizationInfo. It returns the stored hash,
	 * not a password, as the Shiro credentials, so the credential matcher must compare against
	 * that hash.
	 */
	static AuthenticationInfo getAuthenticationInfo(DefaultQueryFactory qf, String username) throws UnknownAccountException, StardogException, DisabledAccountException {
		try {
			final URI userUri = makeUserUri(username);
			if (!isEnabled(qf, userUri)) {
				throw new DisabledAccountException("The account is disabled: " + username);
			}

			final String hashedCredentials = getHashedCredentials(qf, userUri);
			return new IndexAuthenticationInfo(username, hashedCredentials);
		}
		catch (ResourceNotFoundException e) {
			throw new UnknownAccountException("Could not find the account: " + username, e);
		}
	}

	/**
	 * Takes the object of the first matching hash quad only. Having no hash is an error, not an
	 * empty string.
	 */
	static String getHashedCredentials(DefaultQueryFactory qf, URI userUri) throws StardogException {
		final IndexReader reader = qf.getReader();
		try {
			final SkippingIterator<Quad> hashedCredentials = selectIterator(reader, IndexOrder.PSO)
					.first(reader.getMappings().getID(userUri))
					.second(reader.getMappings().getID(SecurityVocabulary.getInstance().hash))
				.iterator();

			if (!hashedCredentials.hasNext()) {
				throw new StardogException("User does not have hashed credentials");
			}

			// getZ is the object position, so this maps the hash literal's ID back to its string
			// value.
			return reader.getMappings().getValue(hashedCredentials.next().getZ()).stringValue();
		}
		finally {
			closeQuietly(reader);
		}
	}

	/**
	 * Holds one principal under a fixed realm name, together with the stored credential hash.
	 */
	private static class IndexAuthenticationInfo implements AuthenticationInfo {
		private final SimplePrincipalCollection principals;
		private final String credentials;

		public IndexAuthenticationInfo(String principal, String hashedCredentials) {
			final SimplePrincipalCollection pc = new SimplePrincipalCollection();
			pc.add(principal, "stardog");
			this.principals = pc;
			this.credentials = hashedCredentials;
		}

		public PrincipalCollection getPrincipals() {
			return principals;
		}

		@Override
		public Object getCredentials() {
			return credentials;
		}
	}

	/**
	 * Stores the given role and permission collections as they are, without copying them. Shiro
	 * reads permissions only as strings, since the object-permission list is always empty.
	 */
	private static class IndexAuthorizationInfo implements AuthorizationInfo {
		private final Collection<String> roles;
		private final Collection<String> stringPermissions;

		public IndexAuthorizationInfo(Collection<String> roles, Collection<String> stringPermissions) {
			this.roles = roles;
			this.stringPermissions = stringPermissions;
		}

		public Collection<Permission> getObjectPermissions() {
			return Collections.emptyList();
		}

		public Collection<String> getRoles() {
			return roles;
		}

		public Collection<String> getStringPermissions() {
			return stringPermissions;
		}
	}
}
