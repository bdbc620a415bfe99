/*
 * Keeps users, roles, permissions and named resources as RDF statements in a security index, and
 * reads or changes them under one read-write lock. Most public calls first check a name against a
 * fixed pattern and ask SecurityUtil whether the current Shiro subject may act. Reads then hold
 * the read lock. Changes hold the write lock and follow one sequence: take an IndexWriter from the
 * shared connection, begin, build a Graph of statements to add or remove, commit, and close the
 * writer in finally. A permission is its own node, linked from a user or role by hasPermission and
 * carrying an action type and a resource. Some calls read the index again while they already hold
 * the write lock, which works because a write-lock holder may also take the read lock.
 */
package com.clarkparsia.stardog.security.index;

import com.clarkparsia.openrdf.Graphs;
import com.clarkparsia.openrdf.query.builder.QueryBuilderFactory;
import com.clarkparsia.openrdf.util.AdunaIterations;
import com.clarkparsia.openrdf.util.GraphBuilder;
import com.clarkparsia.openrdf.util.ResourceBuilder;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.StardogLicenseException;
import com.clarkparsia.stardog.index.Disposable;
import com.clarkparsia.stardog.index.Index;
import com.clarkparsia.stardog.index.IndexConnection;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.IndexUtils;
import com.clarkparsia.stardog.index.IndexWriter;
import com.clarkparsia.stardog.index.Indexes;
import com.clarkparsia.stardog.plan.PlanGenerator;
import com.clarkparsia.stardog.plan.eval.ExecutablePlanFactory;
import com.clarkparsia.stardog.query.DefaultQueryFactory;
import com.clarkparsia.stardog.security.ActionType;
import com.clarkparsia.stardog.security.OperationNotSupportedException;
import com.clarkparsia.stardog.security.PermissionManager;
import com.clarkparsia.stardog.security.ResourceExistsException;
import com.clarkparsia.stardog.security.ResourceInUseException;
import com.clarkparsia.stardog.security.ResourceManager;
import com.clarkparsia.stardog.security.ResourceNotFoundException;
import com.clarkparsia.stardog.security.ResourceType;
import com.clarkparsia.stardog.security.RoleManager;
import com.clarkparsia.stardog.security.SecurityUtil;
import com.clarkparsia.stardog.security.StardogAuthorizationException;
import com.clarkparsia.stardog.security.StardogSecurityException;
import com.clarkparsia.stardog.security.UserManager;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.mindrot.jbcrypt.BCrypt;
import org.openrdf.model.Graph;
import org.openrdf.model.URI;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.vocabulary.RDF;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.parser.ParsedQuery;

/**
 * <p>An {@link PermissionManager}, {@link ResourceManager}, {@link RoleManager}, and {@link UserManager} implementation that is backed by an {@link Index}.</p>
 *
 */
@Singleton
final class IndexBackedSecurityManager implements Disposable, PermissionManager, ResourceManager, RoleManager, UserManager {

	/**
	 * Lock.
	 */
	private final ReadWriteLock lock = new ReentrantReadWriteLock();

	/**
	 * The index connection used to access the security meta data.
	 */
	private final IndexConnection connection;

	/**
	 * Shared by every instance because it is static. It is used only to mint the URIs of new
	 * permission nodes in buildPermission.
	 */
	private static final ValueFactory valueFactory = StardogValueFactory.instance();

	/**
	 * Factory used to create queries.
	 */
	private final DefaultQueryFactory queryFactory;

	/**
	 * Used to validate resource modifications permitted by the license. 
	 */
	private final SecurityLimit limit;
	
	/**
	 *
	 * @param theIndexProvider
	 * @param theExecFactoryProvider
	 * @param theGenProvider
	 * @param theLimitProvider
	 * @throws IndexException
	 */
	@Inject
	IndexBackedSecurityManager(@Named ("system.index") final Provider<Index> theIndexProvider, final Provider<ExecutablePlanFactory> theExecFactoryProvider, final Provider<PlanGenerator> theGenProvider, final Provider<SecurityLimit> theLimitProvider) throws IndexException {
		// Each Guice provider is resolved once, here. The index, plan factory, plan generator and
		// limit stay fixed for the life of this instance.
		this(theIndexProvider.get(), theExecFactoryProvider.get(), theGenProvider.get(), theLimitProvider.get());
	}

	/**
	 *
	 * @param theIndex
	 * @param theExecFactory
	 * @param theGen
	 * @param theLimit
	 * @throws IndexException
	 */
	IndexBackedSecurityManager(final Index theIndex, final ExecutablePlanFactory theExecFactory, final PlanGenerator theGen, final SecurityLimit theLimit) throws IndexException {
		// The connection is opened once and kept for the life of the manager. Each writer below is
		// taken from it, and dispose is the only place it is closed.
		connection = theIndex.openConnection();

		// The query factory is bound to the same connection. Every SecurityIndexQueries call and
		// executeGraphQuery therefore reads the index that this manager writes to.
		queryFactory = new DefaultQueryFactory(theGen, theExecFactory, connection);
		
		// Only addRole, addUser, deleteRole and deleteUser consult the limit.
		limit = theLimit;
	}

	/**
	 * Closes quietly, so a failure to close is not reported. No lock is taken here.
	 */
	@Override
	public void dispose() {
		IndexUtils.closeQuietly(connection);
	}

	@Override
	public Collection<String> getAllUsers() throws StardogSecurityException {
		// The check uses the wildcard "*" and runs before the read lock, so a caller without LIST
		// on users fails without waiting on the lock. Every StardogException is wrapped here,
		// including a not-found one, unlike the per-name getters below.
		SecurityUtil.checkPermission(ActionType.LIST, ResourceType.USER, "*");

		lock.readLock().lock();
		try {
			return SecurityIndexQueries.listUsernames(queryFactory);
		}
		catch (StardogException e) {
			throw new StardogSecurityException("The list of users could not be retrieved", e);
		}
		finally {
			lock.readLock().unlock();
		}
	}

	/**
	 *
	 * @throws StardogSecurityException
	 * @throws StardogAuthorizationException
	 * @see RoleManager#getAllRoles()
	 */
	@Override
	public Collection<String> getAllRoles() throws StardogSecurityException, StardogAuthorizationException {
		// addRole calls this whenever a role limit applies. Creating a role under a limit
		// therefore also needs LIST on roles "*".
		SecurityUtil.checkPermission(ActionType.LIST, ResourceType.ROLE, "*");

		lock.readLock().lock();
		try {
			return SecurityIndexQueries.listRolenames(queryFactory);
		}
		catch (StardogException e) {
			throw new StardogSecurityException("The list of roles could not be retrieved", e);
		}
		finally {
			lock.readLock().unlock();
		}
	}

	/**
	 *
	 * @param theRole
	 * @throws StardogSecurityException
	 * @throws ResourceNotFoundException
	 * @throws StardogAuthorizationException
	 * @see RoleManager#getUsersWithRole(String)
	 */
	@Override
	public Collection<String> getUsersWithRole(final String theRole) throws StardogSecurityException, ResourceNotFoundException, StardogAuthorizationException {
		// String.matches must match the whole name: a letter or underscore first, then letters,
		// digits, underscores or hyphens. For example "_ops-2" passes, while "2ops" and "ops.x"
		// fail. A null name throws NullPointerException because matches is called on it.
		checkPattern(theRole, "[A-Za-z_]{1}[A-Za-z0-9_-]*", "%s is not a valid role name");
		SecurityUtil.checkPermission(ActionType.READ, ResourceType.ROLE, theRole);

		lock.readLock().lock();
		try {
			// The role name is resolved to its URI first, and that URI is then used to find its
			// users. A ResourceNotFoundException from either step passes through the catch
			// unwrapped, and any other StardogException is wrapped.
			return SecurityIndexQueries.getUsernamesWithRole(queryFactory, SecurityIndexQueries.getRoleUri(queryFactory, theRole));
		}
		catch (StardogException e) {
			Throwables.propagateIfInstanceOf(e, ResourceNotFoundException.class);

			throw new StardogSecurityException("The list of users could not be retrieved", e);
		}
		finally {
			lock.readLock().unlock();
		}
	}

	/**
	 *
	 * @param theUsername
	 * @throws StardogSecurityException
	 * @throws ResourceNotFoundException
	 * @throws StardogAuthorizationException
	 * @see UserManager#getUserPerms(String)
	 */
	@Override
	public Collection<String> getUserPerms(final String theUsername) throws StardogSecurityException, ResourceNotFoundException, StardogAuthorizationException {
		checkPattern(theUsername, "[A-Za-z_]{1}[A-Za-z0-9_-]*", "%s is not a valid user name");
		SecurityUtil.checkPermission(ActionType.READ, ResourceType.USER, theUsername);

		lock.readLock().lock();
		try {
			// Uses getDirectPermissions, whereas getEffectiveUserPerms uses getAllPermissions for
			// the same user URI.
			return SecurityIndexQueries.getDirectPermissions(queryFactory, SecurityIndexQueries.getUserUri(queryFactory, theUsername));
		}
		catch (StardogException e) {
			Throwables.propagateIfInstanceOf(e, ResourceNotFoundException.class);

			throw new StardogSecurityException("The list of permissions could not be retrieved", e);
		}
		finally {
			lock.readLock().unlock();
		}
	}

	/**
	 *
	 * @param theRole
	 * @throws StardogSecurityException
	 * @throws ResourceNotFoundException
	 * @throws StardogAuthorizationException
	 * @see RoleManager#getRolePerms(String)
	 */
	@Override
	public Collection<String> getRolePerms(final String theRole) throws StardogSecurityException, ResourceNotFoundException, StardogAuthorizationException {
		checkPattern(theRole, "[A-Za-z_]{1}[A-Za-z0-9_-]*", "%s is not a valid role name");
		SecurityUtil.checkPermission(ActionType.READ, ResourceType.ROLE, theRole);

		lock.readLock().lock();
		try {
			// Role permissions come from getResourcePermissions on the role URI, not from the
			// queries used for users.
			return SecurityIndexQueries.getResourcePermissions(queryFactory, SecurityIndexQueries.getRoleUri(queryFactory, theRole));
		}
		catch (StardogException e) {
			Throwables.propagateIfInstanceOf(e, ResourceNotFoundException.class);

			throw new StardogSecurityException("The list of permissions could not be retrieved", e);
		}
		finally {
			lock.readLock().unlock();
		}
	}

	/**
	 *
	 * @param theUsername
	 * @throws StardogSecurityException
	 * @throws ResourceNotFoundException
	 * @throws StardogAuthorizationException
	 * @see UserManager#getUserRoles(String)
	 */
	@Override
	public Collection<String> getUserRoles(final String theUsername) throws StardogSecurityException, ResourceNotFoundException, StardogAuthorizationException {
		checkPattern(theUsername, "[A-Za-z_]{1}[A-Za-z0-9_-]*", "%s is not a valid user name");
		SecurityUtil.checkPermission(ActionType.READ, ResourceType.USER, theUsername);

		lock.readLock().lock();
		try {
			// removeRoleFromUsers runs this same query on its own, outside this method's lock.
			return SecurityIndexQueries.getRoleNames(queryFactory, SecurityIndexQueries.getUserUri(queryFactory, theUsername));
		}
		catch (StardogException e) {
			Throwables.propagateIfInstanceOf(e, ResourceNotFoundException.class);

			throw new StardogSecurityException("The list of roles could not be retrieved", e);
		}
		finally {
			lock.readLock().unlock();
		}
	}

	/**
	 *
	 * @param theUsername
	 * @throws StardogSecurityException
	 * @throws ResourceNotFoundException
	 * @throws StardogAuthorizationException
	 * @see UserManager#getEffectiveUserPerms(String)
	 */
	@Override
	public Collection<String> getEffectiveUserPerms(final String theUsername) throws StardogSecurityException, ResourceNotFoundException, StardogAuthorizationException {
		checkPattern(theUsername, "[A-Za-z_]{1}[A-Za-z0-9_-]*", "%s is not a valid user name");
		SecurityUtil.checkPermission(ActionType.READ, ResourceType.USER, theUsername);

		lock.readLock().lock();
		try {
			// Uses getAllPermissions, the only difference from getUserPerms apart from the error
			// text.
			return SecurityIndexQueries.getAllPermissions(queryFactory, SecurityIndexQueries.getUserUri(queryFactory, theUsername));
		}
		catch (StardogException e) {
			Throwables.propagateIfInstanceOf(e, ResourceNotFoundException.class);

			throw new StardogSecurityException("The list of permissions could not be retrieved", e);
		}
		finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * addUser and checkPasswordChangeAllowed call this for the current user while they hold the
	 * write lock. Taking the read lock then succeeds because ReentrantReadWriteLock lets the write
	 * holder also take the read lock. The READ check applies to the named user, so those callers
	 * need READ on their own user record.
	 */
	@Override
	public boolean isSuperUser(String theUsername) throws StardogSecurityException, ResourceNotFoundException, StardogAuthorizationException {
		checkPattern(theUsername, "[A-Za-z_]{1}[A-Za-z0-9_-]*", "%s is not a valid user name");
		SecurityUtil.checkPermission(ActionType.READ, ResourceType.USER, theUsername);

		lock.readLock().lock();
		try {
			return SecurityIndexQueries.isSuperUser(queryFactory, SecurityIndexQueries.getUserUri(queryFactory, theUsername));
		}
		catch (StardogException e) {
			Throwables.propagateIfInstanceOf(e, ResourceNotFoundException.class);

			throw new StardogSecurityException("There was an error determining whether the user is a superuser", e);
		}
		finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * The enabled flag is written by addUser (true) and setUserEnabled. This only reads it for the
	 * resolved user URI.
	 */
	@Override
	public boolean isUserEnabled(String theUsername) throws StardogSecurityException, ResourceNotFoundException, StardogAuthorizationException {
		checkPattern(theUsername, "[A-Za-z_]{1}[A-Za-z0-9_-]*", "%s is not a valid user name");
		SecurityUtil.checkPermission(ActionType.READ, ResourceType.USER, theUsername);
		
		lock.readLock().lock();
		try {
			return SecurityIndexQueries.isEnabled(queryFactory, SecurityIndexQueries.getUserUri(queryFactory, theUsername));
		}
		catch (StardogException e) {
			Throwables.propagateIfInstanceOf(e, ResourceNotFoundException.class);

			throw new StardogSecurityException("There was an error determining whether the user is enabled", e);
		}
		finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * The message is formatted with both the string and the pattern. Every message passed in this
	 * class has a single %s, and String.format ignores extra arguments, so the pattern never
	 * appears in the text.
	 */
	private void checkPattern(final String theString, final String thePattern, final String theErrorMessage) throws StardogSecurityException {
		if (!theString.matches(thePattern)) {
			throw new StardogSecurityException(String.format(theErrorMessage, theString, thePattern));
		}
	}

	/**
	 *
	 * @param theRole
	 * @throws StardogSecurityException
	 * @throws StardogAuthorizationException
	 * @throws ResourceExistsException
	 * @see RoleManager#addRole(String)
	 */
	@Override
	public void addRole(final String theRole) throws StardogSecurityException, StardogAuthorizationException, ResourceExistsException {
		// The license gate runs before the name and permission checks, so a license refusal wins
		// even for an invalid role name.
		if (! limit.isRolesEditable())
			throw new StardogSecurityException(new StardogLicenseException("Adding new roles not allowed by the license"));
		int maxRoles = limit.getRolesLimit();
		// Integer.MAX_VALUE means no limit and skips the count altogether. With a limit of 5: five
		// existing roles gives 5 <= 5 and is refused, while four is allowed and brings the total
		// to five. The count is taken under getAllRoles' own read lock, which is released before
		// the write lock below.
		if (maxRoles != Integer.MAX_VALUE && maxRoles <= getAllRoles().size())
			throw new StardogSecurityException(new StardogLicenseException("Number of roles exceeds the limit allowed by the license: " + maxRoles));
		checkPattern(theRole, "[A-Za-z_]{1}[A-Za-z0-9_-]*", "%s is an invalid role name");
		SecurityUtil.checkPermission(ActionType.CREATE, ResourceType.ROLE, theRole);

		IndexWriter writer = null;

		// Every write path in this class takes this same write lock. The existence check and the
		// commit below therefore run with no other change from this manager in between.
		lock.writeLock().lock();
		try {
			writer = connection.getWriter();

			writer.begin();

			// A duplicate name stops before anything is added. The commit is never reached, the
			// writer is closed in finally, and the exception leaves unwrapped.
			if (SecurityIndexQueries.hasRoleNamed(queryFactory, theRole)) {
				throw new ResourceExistsException("Role already exists.");
			}

			// makeRoleUri takes no query factory, so it derives the URI from the name alone. The
			// getRoleUri calls elsewhere resolve a role that must already exist.
			final URI uri = SecurityIndexQueries.makeRoleUri(theRole);

			Graph aGraph = Graphs.newGraph();

			GraphBuilder aBuilder = new GraphBuilder();

			// The role is typed as a role and given the name both as its name property and as its
			// label.
			aBuilder.instance(SecurityVocabulary.getInstance().role, uri)
					.addProperty(SecurityVocabulary.getInstance().name, theRole)
					.addLabel(theRole);


			aGraph.addAll(aBuilder.graph());

			try {
				// The creator receives GRANT, READ, WRITE and DELETE on the new role.
				// currentUsername needs an authenticated subject and otherwise throws
				// ResourceNotFoundException, which the catch below wraps.
				aGraph.addAll(buildRolePermissions(SecurityIndexQueries.getUserUri(queryFactory, currentUsername()), uri));
			}
			catch (ResourceExistsException e) {
				// if the user already has this perm, then ignore it
			}

			Indexes.add(writer, aGraph);

			writer.commit();
		}
		catch (StardogException e) {
			// Only ResourceExistsException and StardogAuthorizationException keep their own type.
			// Any other StardogException, and every IndexException, becomes a
			// StardogSecurityException.
			Throwables.propagateIfInstanceOf(e, ResourceExistsException.class);
			Throwables.propagateIfInstanceOf(e, StardogAuthorizationException.class);

			throw new StardogSecurityException("There was a problem adding the role", e);
		}
		catch (IndexException e) {
			throw new StardogSecurityException("There was a problem adding the role", e);
		}
		finally {
			lock.writeLock().unlock();

			IndexUtils.closeQuietly(writer);
		}
	}

	/**
	 * Creator grants for a new role, user or resource: GRANT, READ, WRITE and DELETE, plus a
	 * statement typing theUri as a user. An action the subject already holds is skipped by
	 * catching ResourceExistsException, so the result holds only the missing grants and this
	 * method never throws that exception.
	 */
	private Graph buildRolePermissions(final URI theUri, final URI theResource) throws StardogException, IndexException {
		List<ActionType> aActions = Lists.newArrayList(ActionType.GRANT, ActionType.READ, ActionType.WRITE, ActionType.DELETE);

		Graph aGraph = Graphs.newGraph();

		aGraph.add(theUri, RDF.TYPE, SecurityVocabulary.getInstance().user);

		for (ActionType aType : aActions) {
			try {
				aGraph.addAll(buildPermission(theUri, theResource, aType));
			}
			catch (ResourceExistsException e) {
				// if the user already has this perm, then ignore it
			}
		}

		return aGraph;
	}

	/**
	 * Used by buildPermission for ALL. It grants each ActionType other than ALL, skips any action
	 * already held, and also adds a user type statement for theUri.
	 */
	private Graph buildAllPermissions(final URI theUri, final URI theResource) throws StardogException, IndexException {
		Graph aGraph = Graphs.newGraph();

		aGraph.add(theUri, RDF.TYPE, SecurityVocabulary.getInstance().user);

		for (ActionType aType : ActionType.values()) {
			try {
				// ALL is skipped because buildPermission would send it straight back to this
				// method, recursing without end.
				if (aType != ActionType.ALL) {
					aGraph.addAll(buildPermission(theUri, theResource, aType));
				}
			}
			catch (ResourceExistsException e) {
				// if the user already has this perm, then ignore it
			}
		}
		return aGraph;
	}

	/**
	 *
	 * @param theRole
	 * @param theAction
	 * @param theResourceType
	 * @param theResource
	 * @throws StardogSecurityException
	 * @throws ResourceNotFoundException
	 * @throws ResourceExistsException
	 * @throws StardogAuthorizationException
	 * @see RoleManager#addRolePerm(String, ActionType, ResourceType, String)
	 */
	@Override
	public void addRolePerm(final String theRole, final ActionType theAction, final ResourceType theResourceType, final String theResource) throws StardogSecurityException, ResourceNotFoundException, ResourceExistsException, StardogAuthorizationException {
		// The GRANT check is on the target resource, not on the role. Granting READ on DATABASE
		// "sales" to role "analysts" needs GRANT on DATABASE "sales".
		checkPattern(theRole, "[A-Za-z_]{1}[A-Za-z0-9_-]*", "%s is an invalid role name");
		// Resource names are colon-separated segments, each "*" or a name in the same form as a
		// user name, for example "sales", "sales:options" or "*".
		checkResourceName(theResourceType, theResource);
		SecurityUtil.checkPermission(ActionType.GRANT, theResourceType, theResource);

		IndexWriter writer = null;

		lock.writeLock().lock();
		try {
			writer = connection.getWriter();

			writer.begin();

			// The role is resolved after begin and under the write lock. A
			// ResourceNotFoundException raised here is rethrown unwrapped by the catch below.
			final URI uri = SecurityIndexQueries.getRoleUri(queryFactory, theRole);

			URI type = SecurityIndexQueries.resourceTypeToUri(theResourceType);

			// For a single action, buildPermission throws ResourceExistsException if the role
			// already holds it, which aborts the whole grant. For ALL it never throws and grants
			// only the actions still missing.
			Graph aGraph = buildPermission(uri, SecurityIndexQueries.getResourceUri(queryFactory, type, theResource), theAction);

			aGraph.add(uri, RDF.TYPE, SecurityVocabulary.getInstance().role);
			
			// READ on a database also grants READ on the DATABASE_METADATA resource of the same
			// name. If the database READ itself already exists, buildPermission above has thrown
			// ResourceExistsException before this point.
			if (theAction == ActionType.READ && theResourceType == ResourceType.DATABASE) {
				try {
					// add metadata read permission.
					aGraph.addAll(buildPermission(uri, SecurityIndexQueries.getResourceUri(queryFactory, SecurityIndexQueries.resourceTypeToUri(ResourceType.DATABASE_METADATA), theResource), theAction));
				}
				catch (ResourceExistsException e) {
					// ignore if database metadata already has this permission
				}
			}

			// The permission graph and its paired metadata grant are added in one transaction, so
			// they are committed together or not at all.
			Indexes.add(writer, aGraph);

			writer.commit();
		}
		catch (StardogException e) {
			Throwables.propagateIfInstanceOf(e, ResourceNotFoundException.class);
			Throwables.propagateIfInstanceOf(e, ResourceExistsException.class);
			Throwables.propagateIfInstanceOf(e, StardogAuthorizationException.class);

			throw new StardogSecurityException("There was a problem adding the role permission", e);
		}
		catch (IndexException e) {
			throw new StardogSecurityException("There was a problem adding the role permission", e);
		}
		finally {
			lock.writeLock().unlock();

			IndexUtils.closeQuietly(writer);
		}
	}

	private void checkResourceName(final ResourceType theResourceType, final String theName) throws StardogSecurityException {
		checkPattern(theName, "((\\*|[A-Za-z_]{1}[A-Za-z0-9_-]*)(:(\\*|([A-Za-z_]{1}[A-Za-z0-9_-]*)*))*)", "%s is an invalid resource name");
	}

	/**
	 *
	 * @param theUser
	 * @param theAction
	 * @param theResourceType
	 * @param theResource
	 * @throws StardogSecurityException
	 * @throws ResourceNotFoundException
	 * @throws ResourceExistsException
	 * @throws StardogAuthorizationException
	 * @see UserManager#addUserPerm(String, ActionType, ResourceType, String)
	 */
	@Override
	public void addUserPerm(final String theUser, final ActionType theAction, final ResourceType theResourceType, final String theResource) throws StardogSecurityException, ResourceNotFoundException, ResourceExistsException, StardogAuthorizationException {
		// Same sequence as addRolePerm, but the subject is a user. The GRANT check again targets
		// the resource, not the user.
		checkPattern(theUser, "[A-Za-z_]{1}[A-Za-z0-9_-]*", "%s is not a valid user name");
		checkResourceName(theResourceType, theResource);
		SecurityUtil.checkPermission(ActionType.GRANT, theResourceType, theResource);
		
		IndexWriter writer = null;

		lock.writeLock().lock();
		try {
			writer = connection.getWriter();

			writer.begin();

			// The user must already exist. A ResourceNotFoundException from resolving the user is
			// rethrown as is.
			final URI uri = SecurityIndexQueries.getUserUri(queryFactory, theUser);

			URI type = SecurityIndexQueries.resourceTypeToUri(theResourceType);

			Graph aGraph = buildPermission(uri, SecurityIndexQueries.getResourceUri(queryFactory, type, theResource), theAction);

			aGraph.add(uri, RDF.TYPE, SecurityVocabulary.getInstance().user);
			
			// Granting READ on DATABASE "sales" also adds READ on DATABASE_METADATA "sales". That
			// metadata resource is the one resourceCreated registers under the database's own
			// name. Any other action or resource type adds only the single grant.
			if (theAction == ActionType.READ && theResourceType == ResourceType.DATABASE) {
				try {
					// add metadata read permission.
					aGraph.addAll(buildPermission(uri, SecurityIndexQueries.getResourceUri(queryFactory, SecurityIndexQueries.resourceTypeToUri(ResourceType.DATABASE_METADATA), theResource), theAction));
				}
				catch (ResourceExistsException e) {
					// ignore if database metadata already has this permission
				}
			}

			Indexes.add(writer, aGraph);

			writer.commit();
		}
		catch (StardogException e) {
			Throwables.propagateIfInstanceOf(e, ResourceNotFoundException.class);
			Throwables.propagateIfInstanceOf(e, ResourceExistsException.class);
			Throwables.propagateIfInstanceOf(e, StardogAuthorizationException.class);

			throw new StardogSecurityException("There was a problem adding the user permission", e);
		}
		catch (IndexException e) {
			throw new StardogSecurityException("There was a problem adding the user permission", e);
		}
		finally {
			lock.writeLock().unlock();

			IndexUtils.closeQuietly(writer);
		}
	}

	/**
	 * Builds the statements for one grant, or for all actions when given ALL. For a single action
	 * it first asks the index whether the subject already has it. If not, it mints a fresh node,
	 * records the action and resource on it, and links the subject to it with hasPermission. If
	 * the action is already held, control falls through to the throw at the end.
	 */
	private Graph buildPermission(final URI theSubjectUri, final URI theResourceUri, final ActionType theAction) throws StardogException, IndexException {
		if (theAction == ActionType.ALL) {
			return buildAllPermissions(theSubjectUri, theResourceUri);
		}
		else {
			URI aAction = SecurityIndexQueries.actionTypeToUri(theAction);

			if (!SecurityIndexQueries.hasPermission(queryFactory, theSubjectUri, theResourceUri, aAction)) {
				// The node URI is the permission prefix followed by a 36-character random UUID
				// string. Every grant therefore gets its own node, even for the same subject,
				// action and resource.
				URI aPermUri = valueFactory.createURI(SecurityVocabulary.getInstance().permissionPrefix.stringValue() + UUID.randomUUID().toString());

				GraphBuilder aBuilder = new GraphBuilder();

				aBuilder.instance(aAction, aPermUri).addProperty(SecurityVocabulary.getInstance().resource, theResourceUri);

				aBuilder.instance(null, theSubjectUri).addProperty(SecurityVocabulary.getInstance().hasPermission, aPermUri);

				return aBuilder.graph();
			}
		}

		// Reached only for a single action that the subject already holds. ALL always returns from
		// the first branch.
		throw new ResourceExistsException("The resource already has this permission");
	}

	/**
	 *
	 * @param theUser
	 * @param theIsSuperUser
	 * @throws StardogSecurityException
	 * @throws ResourceExistsException
	 * @throws StardogAuthorizationException
	 * @see UserManager#addUser(String, boolean)
	 */
	@Override
	public void addUser(final String theUser, boolean theIsSuperUser) throws StardogSecurityException, ResourceExistsException, StardogAuthorizationException {
		// Same license gate as addRole, using the user flags and the user limit.
		if (! limit.isUsersEditable())
			throw new StardogSecurityException(new StardogLicenseException("Adding new users not allowed by the license"));
		int maxUsers = limit.getUsersLimit();
		// With a limit of 3 and three existing users, 3 <= 3 and the call is refused. The count
		// goes through getAllUsers, so the caller also needs LIST on users "*" whenever a limit is
		// set.
		if (maxUsers != Integer.MAX_VALUE && maxUsers <= getAllUsers().size())
			throw new StardogSecurityException(new StardogLicenseException("Number of users exceeds the limit allowed by the license: " + maxUsers));
		checkPattern(theUser, "[A-Za-z_]{1}[A-Za-z0-9_-]*", "%s is an invalid user name");
		SecurityUtil.checkPermission(ActionType.CREATE, ResourceType.USER, theUser);

		IndexWriter writer = null;

		lock.writeLock().lock();
		try {
			writer = connection.getWriter();

			writer.begin();

			// only a super user can create another super user
			if (theIsSuperUser && !isSuperUser(currentUsername())) {
				throw new StardogAuthorizationException("Only a super user can create another super user");
			}
			
			// The duplicate check sits inside the transaction and under the write lock, so it and
			// the add below see the same state.
			if (SecurityIndexQueries.hasUser(queryFactory, theUser)) {
				throw new ResourceExistsException("User already exists: " + theUser);
			}

			final URI uri = SecurityIndexQueries.makeUserUri(theUser);

			Graph aGraph = Graphs.newGraph();

			GraphBuilder aBuilder = new GraphBuilder();

			// A new account gets a name, the superuser flag, enabled set to true and
			// passwordChangeAllowed set to true. This graph holds no hash statement;
			// changePassword is what writes one.
			aBuilder.instance(SecurityVocabulary.getInstance().user, uri)
					.addProperty(SecurityVocabulary.getInstance().name, theUser)
					.addProperty(SecurityVocabulary.getInstance().superuser, theIsSuperUser)
					.addProperty(SecurityVocabulary.getInstance().enabled, true)
					.addProperty(SecurityVocabulary.getInstance().passwordChangeAllowed, true);

			aGraph.addAll(aBuilder.graph());

			try {
				// The creator receives GRANT, READ, WRITE and DELETE on the new user record.
				aGraph.addAll(buildRolePermissions(SecurityIndexQueries.getUserUri(queryFactory, currentUsername()), uri));
			}
			catch (ResourceExistsException e) {
				// if the user already has this perm, then ignore it
			}

			Indexes.add(writer, aGraph);

			writer.commit();
		}
		catch (StardogException e) {
			Throwables.propagateIfInstanceOf(e, ResourceExistsException.class);
			Throwables.propagateIfInstanceOf(e, StardogAuthorizationException.class);

			throw new StardogSecurityException("There was a problem adding the user", e);
		}
		catch (IndexException e) {
			throw new StardogSecurityException("There was a problem adding the user", e);
		}
		finally {
			lock.writeLock().unlock();

			IndexUtils.closeQuietly(writer);
		}
	}

	/**
	 *
	 * @param theRole
	 * @throws StardogSecurityException
	 * @throws ResourceNotFoundException
	 * @throws ResourceInUseException
	 * @throws StardogAuthorizationException
	 * @see RoleManager#deleteRole(String)
	 */
	@Override
	public void deleteRole(final String theRole) throws StardogSecurityException, ResourceNotFoundException, ResourceInUseException, StardogAuthorizationException {
		// Passes false, so a role still held by any user fails with ResourceInUseException instead
		// of being removed from those users.
		deleteRole(theRole, false);
	}

	/**
	 *
	 * @param theRole
	 * @param removeFromUsers
	 * @throws StardogSecurityException
	 * @throws ResourceNotFoundException
	 * @throws ResourceInUseException
	 * @throws StardogAuthorizationException
	 * @see RoleManager#deleteRole(String, boolean)
	 */
	@Override
	public void deleteRole(final String theRole, final boolean removeFromUsers) throws StardogSecurityException, ResourceNotFoundException, ResourceInUseException, StardogAuthorizationException {
		// Deletion is gated on the same roles-editable flag as addRole.
		if (! limit.isRolesEditable())
			throw new StardogSecurityException(new StardogLicenseException("Adding new users not allowed by the license"));
		checkPattern(theRole, "[A-Za-z_]{1}[A-Za-z0-9_-]*", "%s is not a valid role name");
		SecurityUtil.checkPermission(ActionType.DELETE, ResourceType.ROLE, theRole);

		// This step runs before the write lock is taken. Each setUserRoles call takes the lock and
		// commits on its own, so these role removals remain even if the deletion below fails. A
		// StardogSecurityException passes through as is, and any other StardogException is
		// wrapped.
		if (removeFromUsers) {
			try {
				removeRoleFromUsers(theRole);
			}
			catch (StardogException e) {
				Throwables.propagateIfInstanceOf(e, StardogSecurityException.class);

				throw new StardogSecurityException("There was a problem deleting the role from the users", e);
			}
		}

		IndexWriter writer = null;

		lock.writeLock().lock();
		try {
			writer = connection.getWriter();

			writer.begin();

			final URI uri = SecurityIndexQueries.getRoleUri(queryFactory, theRole);

			// getUsersWithRole re-enters the read lock and needs READ on the role. A non-empty
			// result aborts before any statement is removed.
			if (!getUsersWithRole(theRole).isEmpty()) {
				throw new ResourceInUseException("Unable to remove role. There are users assigned to this role");
			}

			// delete all permissions.

			Indexes.remove(writer, executeGraphQuery(QueryBuilderFactory.construct()
														   .addProjectionStatement("permission", "p", "o")
														   .group()
														   .atom(uri, SecurityVocabulary.getInstance().hasPermission, "permission")
														   .atom("permission", "p", "o")
														   .closeGroup()
														   .query()));

			// delete role

			Indexes.remove(writer, executeGraphQuery(QueryBuilderFactory.construct()
														   .addProjectionStatement(uri, "p", "o")
														   .group()
														   .atom(uri, "p", "o")
														   .closeGroup()
														   .query()));

			// Both removals above are committed together. First come the permission nodes reached
			// through the role's hasPermission links, with all their statements. Then comes every
			// statement whose subject is the role, which includes those links. The nodes are
			// collected first because they are found through the links.
			writer.commit();
		}
		catch (StardogException e) {
			Throwables.propagateIfInstanceOf(e, ResourceNotFoundException.class);
			Throwables.propagateIfInstanceOf(e, StardogAuthorizationException.class);
			Throwables.propagateIfInstanceOf(e, ResourceInUseException.class);

			throw new StardogSecurityException("There was a problem deleting the role", e);
		}
		catch (IndexException e) {
			throw new StardogSecurityException("There was a problem deleting the role", e);
		}
		finally {
			IndexUtils.closeQuietly(writer);

			lock.writeLock().unlock();
		}
	}

	/**
	 * Rewrites each holder's role list without this role. setUserRoles puts the role into its
	 * remove set, so the caller needs WRITE on each such user and on the role itself.
	 */
	private void removeRoleFromUsers(final String theRole) throws ResourceNotFoundException, StardogException {
		for (String aName : SecurityIndexQueries.getUsernamesWithRole(queryFactory, SecurityIndexQueries.getRoleUri(queryFactory, theRole))) {
			Collection<String> aRoleNames = SecurityIndexQueries.getRoleNames(queryFactory, SecurityIndexQueries.getUserUri(queryFactory, aName));
			// Mutates the collection returned by getRoleNames before handing it to setUserRoles.
			aRoleNames.remove(theRole);
			setUserRoles(aName, aRoleNames);
		}

	}

	/**
	 *
	 * @param theRole
	 * @param theAction
	 * @param theResourceType
	 * @param theResourceName
	 * @throws StardogSecurityException
	 * @throws ResourceNotFoundException
	 * @throws StardogAuthorizationException
	 * @see RoleManager#deleteRolePerm(String, ActionType, ResourceType, String)
	 */
	@Override
	public void deleteRolePerm(final String theRole, final ActionType theAction, final ResourceType theResourceType, final String theResourceName) throws StardogSecurityException, ResourceNotFoundException, StardogAuthorizationException {
		checkPattern(theRole, "[A-Za-z_]{1}[A-Za-z0-9_-]*", "%s is not a valid role name.");
		checkResourceName(theResourceType, theResourceName);
		// As with adding, revoking needs GRANT on the resource rather than any right on the role.
		SecurityUtil.checkPermission(ActionType.GRANT, theResourceType, theResourceName);

		IndexWriter writer = null;
		IndexReader reader = null;
		
		lock.writeLock().lock();
		try {
			writer = connection.getWriter();
			
			reader = writer.getReader();
			
			writer.begin();

			Graph aGraph = Graphs.newGraph();

			// ALL expands to six explicit actions. Revoking ALL on DATABASE "sales" therefore
			// queries CREATE, DELETE, GRANT, LIST, READ and WRITE, with READ also covering
			// DATABASE_METADATA "sales".
			ActionType[] aActions = theAction == ActionType.ALL 
									? new ActionType[]{ ActionType.CREATE, ActionType.DELETE, ActionType.GRANT, ActionType.LIST, ActionType.READ, ActionType.WRITE }
									: new ActionType[]{ theAction };

			for (ActionType aType : aActions) {

				// The role is resolved on every pass. An unknown role throws on the first pass,
				// before anything has been collected.
				final URI uri = SecurityIndexQueries.getRoleUri(queryFactory, theRole);

				// Statements for all the actions build up in one graph and are removed in a single
				// call before the commit.
				aGraph.addAll(permissions(uri, aType, theResourceType, theResourceName));
			}

			Indexes.remove(writer, aGraph);

			writer.commit();
		}
		catch (StardogException e) {
			Throwables.propagateIfInstanceOf(e, ResourceNotFoundException.class);
			Throwables.propagateIfInstanceOf(e, StardogAuthorizationException.class);

			throw new StardogSecurityException("There was a problem deleting the role permission", e);
		}
		catch (IndexException e) {
			throw new StardogSecurityException("There was a problem deleting the role permission", e);
		}
		finally {
			IndexUtils.closeQuietly(writer);

			IndexUtils.closeQuietly(reader);
			
			lock.writeLock().unlock();
		}
	}

	/**
	 * This yields the three statements of each permission node matching this subject, action and
	 * resource. An action that was never granted yields an empty graph rather than an error. READ on
	 * a database was granted with READ on its metadata (addUserPerm, addRolePerm), so that one comes
	 * with it.
	 */
	private Graph permissions(final URI theSubject, final ActionType theAction, final ResourceType theResourceType, final String theResourceName) throws StardogException {
		// The action URI is matched against the permission node's type, the same type that
		// buildPermission records for a grant.
		URI type = SecurityIndexQueries.actionTypeToUri(theAction);

		// READ on DATABASE "sales" also looks at DATABASE_METADATA "sales". Any other action or
		// resource type looks only at the given resource.
		ResourceType[] aTypes = theAction == ActionType.READ && theResourceType == ResourceType.DATABASE
								? new ResourceType[]{ theResourceType, ResourceType.DATABASE_METADATA }
								: new ResourceType[]{ theResourceType };

		Graph aGraph = Graphs.newGraph();

		for (ResourceType aType : aTypes) {
			// The resource is resolved for each type. The query returns only the link, type and
			// resource statements of each matching permission node, so other permissions of the
			// same subject are left alone.
			URI sub = SecurityIndexQueries.getResourceUri(queryFactory, SecurityIndexQueries.resourceTypeToUri(aType), theResourceName);

			aGraph.addAll(executeGraphQuery(QueryBuilderFactory.construct()
												  .addProjectionStatement(theSubject, SecurityVocabulary.getInstance().hasPermission, "permission")
												  .addProjectionStatement("permission", RDF.TYPE, type)
												  .addProjectionStatement("permission", SecurityVocabulary.getInstance().resource, sub)
												  .group()
												  .atom(theSubject, SecurityVocabulary.getInstance().hasPermission, "permission")
												  .atom("permission", RDF.TYPE, type)
												  .atom("permission", SecurityVocabulary.getInstance().resource, sub)
												  .closeGroup()
												  .query()));
		}

		return aGraph;
	}

	/**
	 *
	 * @param theUser
	 * @param theAction
	 * @param theResourceType
	 * @param theResourceName
	 * @throws StardogSecurityException
	 * @throws ResourceNotFoundException
	 * @throws StardogAuthorizationException
	 * @see UserManager#deleteUserPerm(String, ActionType, ResourceType, String)
	 */
	@Override
	public void deleteUserPerm(final String theUser, final ActionType theAction, final ResourceType theResourceType, final String theResourceName) throws StardogSecurityException, ResourceNotFoundException, StardogAuthorizationException {
		checkPattern(theUser, "[A-Za-z_]{1}[A-Za-z0-9_-]*", "%s is not a valid user name.");
		// Only the user name is checked against a pattern here. The resource name goes straight to
		// the GRANT check and the resource lookup.
		SecurityUtil.checkPermission(ActionType.GRANT, theResourceType, theResourceName);

		IndexWriter writer = null;

		lock.writeLock().lock();
		try {
			writer = connection.getWriter();

			writer.begin();

			Graph aGraph = Graphs.newGraph();

			// Expands ALL the same way as deleteRolePerm, to the six explicit actions.
			ActionType[] aActions = theAction == ActionType.ALL 
									? new ActionType[]{ ActionType.CREATE, ActionType.DELETE, ActionType.GRANT, ActionType.LIST, ActionType.READ, ActionType.WRITE }
									: new ActionType[]{ theAction };

			for (ActionType aType : aActions) {

				// An unknown user throws on the first pass, and the catch below rethrows it
				// unwrapped.
				final URI uri = SecurityIndexQueries.getUserUri(queryFactory, theUser);

				aGraph.addAll(permissions(uri, aType, theResourceType, theResourceName));
			}

			// Revoking a permission the user never had removes nothing and still commits without
			// error.
			Indexes.remove(writer, aGraph);

			writer.commit();
		}
		catch (StardogException e) {
			Throwables.propagateIfInstanceOf(e, ResourceNotFoundException.class);
			Throwables.propagateIfInstanceOf(e, StardogAuthorizationException.class);

			throw new StardogSecurityException("There was a problem deleting the user permission", e);
		}
		catch (IndexException e) {
			throw new StardogSecurityException("There was a problem deleting the user permission", e);
		}
		finally {
			IndexUtils.closeQuietly(writer);

			lock.writeLock().unlock();
		}
	}

	/**
	 *
	 * @param theUser
	 * @throws StardogSecurityException
	 * @throws ResourceNotFoundException
	 * @throws OperationNotSupportedException
	 * @throws StardogAuthorizationException
	 * @see UserManager#deleteUser(String)
	 */
	@Override
	public void deleteUser(final String theUser) throws StardogSecurityException, ResourceNotFoundException, OperationNotSupportedException, StardogAuthorizationException {
		// Deletion is gated on the same users-editable flag as addUser.
		if (! limit.isUsersEditable())
			throw new StardogSecurityException(new StardogLicenseException("Adding new users not allowed by the license"));
		checkPattern(theUser, "[A-Za-z_]{1}[A-Za-z0-9_-]*", "%s is not a valid user name.");
		SecurityUtil.checkPermission(ActionType.DELETE, ResourceType.USER, theUser);

		IndexWriter writer = null;

		lock.writeLock().lock();
		try {
			writer = connection.getWriter();

			writer.begin();

			final URI uri = SecurityIndexQueries.getUserUri(queryFactory, theUser);

			// The sole remaining superuser cannot be deleted. OperationNotSupportedException
			// passes the catch below unwrapped.
			if (SecurityIndexQueries.isOnlySuperUser(queryFactory, uri)) {
				throw new OperationNotSupportedException("Cannot delete the only active superuser account");
			}

			// delete all permissions.

			Indexes.remove(writer, executeGraphQuery(QueryBuilderFactory.construct()
														   .addProjectionStatement("permission", "p", "o")
														   .group()
														   .atom(uri, SecurityVocabulary.getInstance().hasPermission, "permission")
														   .atom("permission", "p", "o")
														   .closeGroup()
														   .query()));

			// delete user

			Indexes.remove(writer, executeGraphQuery(QueryBuilderFactory.construct()
														   .addProjectionStatement(uri, "p", "o")
														   .group()
														   .atom(uri, "p", "o")
														   .closeGroup()
														   .query()));

			// Committed together: first the user's permission nodes, then every statement whose
			// subject is the user, including its hash, flags and hasRole links. Statements that
			// name the user as an object are not queried here.
			writer.commit();
		}
		catch (StardogException e) {
			Throwables.propagateIfInstanceOf(e, ResourceNotFoundException.class);
			Throwables.propagateIfInstanceOf(e, StardogAuthorizationException.class);
			Throwables.propagateIfInstanceOf(e, OperationNotSupportedException.class);

			throw new StardogSecurityException("There was a problem deleting the user", e);
		}
		catch (IndexException e) {
			throw new StardogSecurityException("There was a problem deleting the user", e);
		}
		finally {
			IndexUtils.closeQuietly(writer);

			lock.writeLock().unlock();
		}
	}

	/**
	 *
	 * @param theUser
	 * @param thePassword
	 * @throws StardogSecurityException
	 * @throws ResourceNotFoundException
	 * @throws StardogAuthorizationException
	 * @see UserManager#changePassword(String, char[])
	 */
	@Override
	public void changePassword(final String theUser, final char[] thePassword) throws StardogSecurityException, ResourceNotFoundException, StardogAuthorizationException {
		checkPattern(theUser, "[A-Za-z_]{1}[A-Za-z0-9_-]*", "%s is not a valid user name.");
		// No permission check is made up front. Authentication is required, and whether this
		// caller may act on theUser is decided by checkPasswordChangeAllowed.
		if (!SecurityUtils.getSubject().isAuthenticated()) {
			throw new StardogAuthorizationException("There is no authenticated user.");
		}

		IndexWriter writer = null;

		lock.writeLock().lock();
		try {
			writer = connection.getWriter();

			writer.begin();

			if (!SecurityIndexQueries.hasUser(queryFactory, theUser)) {
				// The LIST check runs before the not-found error. A caller without LIST on that
				// user name gets an authorization failure instead of learning the user is absent.
				SecurityUtil.checkPermission(ActionType.LIST,ResourceType.USER, theUser);

				throw new ResourceNotFoundException("User does not exist.");
			}

			try {
				// Any StardogException raised while checking is turned into a "Permission denied"
				// authorization error, including a not-found one from currentUsername.
				checkPasswordChangeAllowed(theUser);
			}
			catch (StardogException e) {
				throw new StardogAuthorizationException("Permission denied", e);
			}

			// Every existing hash statement of the user is removed before the new one is added, so
			// after the commit the user has exactly one hash.
			final URI uri = SecurityIndexQueries.getUserUri(queryFactory, theUser);

			Indexes.remove(writer, executeGraphQuery(QueryBuilderFactory.construct()
														   .addProjectionStatement(uri, SecurityVocabulary.getInstance().hash, "hash")
														   .group()
														   .atom(uri, SecurityVocabulary.getInstance().hash, "hash")
														   .closeGroup()
														   .query()));

			// gensalt(10) sets the bcrypt cost to 2^10 = 1024 rounds of key expansion. The salt is
			// embedded in the resulting hash string, so no separate salt statement is stored.
			String aHashed = BCrypt.hashpw(new String(thePassword), BCrypt.gensalt(10));

			GraphBuilder aBuilder = new GraphBuilder();

			aBuilder.instance(SecurityVocabulary.getInstance().user, uri).addProperty(SecurityVocabulary.getInstance().hash, aHashed);

			// Adds a user type statement together with the new hash, in the same transaction as
			// the removal above.
			Indexes.add(writer, aBuilder.graph());

			writer.commit();
		}
		catch (StardogException e) {
			Throwables.propagateIfInstanceOf(e, ResourceNotFoundException.class);
			Throwables.propagateIfInstanceOf(e, StardogAuthorizationException.class);

			throw new StardogSecurityException("There was a problem changing the password", e);
		}
		catch (IndexException e) {
			throw new StardogSecurityException("There was a problem changing the password", e);
		}
		finally {
			IndexUtils.closeQuietly(writer);

			lock.writeLock().unlock();
		}
	}

	/**
	 * A superuser may change any password, and this path bypasses the passwordChangeAllowed flag.
	 * Anyone else may change only their own password, and only while that flag holds. For example,
	 * alice changing bob's password is refused unless alice is a superuser.
	 */
	private void checkPasswordChangeAllowed(final String theUser) throws StardogAuthorizationException, StardogException, ResourceNotFoundException {
		try {
			// super users can change password of any user
			if (isSuperUser(currentUsername())) {
				return;
			}
		}
		catch (StardogAuthorizationException e) {
			// the requesting user may not read user data, so it is not treated as a superuser
		}

		// other users can change the password of itself, unless this has been disabled
		if (!currentUsername().equals(theUser)) {
			throw new StardogAuthorizationException("Attempt to change a password of a different user");
		}

		// makeUserUri derives the URI from the name without a lookup. theUser was confirmed to
		// exist by changePassword before this runs.
		if (!SecurityIndexQueries.hasPasswordChangeAllowed(queryFactory, SecurityIndexQueries.makeUserUri(theUser))) {
			throw new StardogAuthorizationException("Changing of password is disabled for this user");
		}
	}

	@Override
	public void setUserEnabled(String theUser, boolean theEnabled) throws StardogSecurityException, ResourceNotFoundException, OperationNotSupportedException, StardogAuthorizationException {
		checkPattern(theUser, "[A-Za-z_]{1}[A-Za-z0-9_-]*", "%s is not a valid user name.");
		// Both enabling and disabling need WRITE on the user.
		SecurityUtil.checkPermission(ActionType.WRITE, ResourceType.USER, theUser);
		
		IndexWriter writer = null;

		lock.writeLock().lock();
		try {
			writer = connection.getWriter();

			writer.begin();

			final URI uri = SecurityIndexQueries.getUserUri(queryFactory, theUser);

			// Only disabling is guarded. Enabling never trips this check, even for the last
			// superuser.
			if (!theEnabled && SecurityIndexQueries.isOnlySuperUser(queryFactory, uri)) {
				throw new OperationNotSupportedException("Cannot disable the last active super user");
			}

			// All existing enabled statements are removed first, so after the commit the user has
			// only the new value.
			Indexes.remove(writer, executeGraphQuery(QueryBuilderFactory.construct()
														   .addProjectionStatement(uri, SecurityVocabulary.getInstance().enabled, "enabled")
														   .group()
														   .atom(uri, SecurityVocabulary.getInstance().enabled, "enabled")
														   .closeGroup()
														   .query()));
			
			GraphBuilder aBuilder = new GraphBuilder();

			aBuilder.instance(SecurityVocabulary.getInstance().user, uri).addProperty(SecurityVocabulary.getInstance().enabled, theEnabled);

			Indexes.add(writer, aBuilder.graph());

			writer.commit();
		}
		catch (StardogException e) {
			Throwables.propagateIfInstanceOf(e, ResourceNotFoundException.class);
			Throwables.propagateIfInstanceOf(e, ResourceExistsException.class);
			Throwables.propagateIfInstanceOf(e, StardogAuthorizationException.class);
			Throwables.propagateIfInstanceOf(e, OperationNotSupportedException.class);

			throw new StardogSecurityException("There was a problem enabling/disabling the user", e);
		}
		catch (IndexException e) {
			throw new StardogSecurityException("There was a problem enabling/disabling the user", e);
		}
		finally {
			IndexUtils.closeQuietly(writer);

			lock.writeLock().unlock();
		}
	}

	/**
	 *
	 * @param theUser
	 * @param theRoles
	 * @throws StardogSecurityException
	 * @throws ResourceNotFoundException
	 * @throws StardogAuthorizationException
	 * @see UserManager#setUserRoles(String, Collection) 
	 */
	@Override
	public void setUserRoles(final String theUser, final Collection<String> theRoles) throws StardogSecurityException, ResourceNotFoundException, StardogAuthorizationException {
		checkPattern(theUser, "[A-Za-z_]{1}[A-Za-z0-9_-]*", "%s is not a valid user name.");
		// WRITE on the user is checked here. The roles added or dropped also need WRITE on each of
		// those roles, which is checked below.
		SecurityUtil.checkPermission(ActionType.WRITE, ResourceType.USER, theUser);
				
		IndexWriter writer = null;
		IndexReader reader = null;

		lock.writeLock().lock();
		try {
			writer = connection.getWriter();
			
			reader = writer.getReader();

			writer.begin();
			
			// getUserRoles re-enters the read lock, needs READ on the user, and throws
			// ResourceNotFoundException for an unknown user.
			Set<String> currentRoles = Sets.newHashSet(getUserRoles(theUser));
			Set<String> toAdd = Sets.newHashSet(theRoles);
			
			// With current roles {a, b} and requested {b, c}: toAdd is {c} and toRemove is {a}.
			// WRITE is checked on roles c and a only, and role b, which stays, needs no check.
			toAdd.removeAll(currentRoles);
			
			// roles that will be added must be permitted
			for (String role : toAdd) {
				SecurityUtil.checkPermission(ActionType.WRITE, ResourceType.ROLE, role);
			}
			
			Set<String> toRemove = Sets.newHashSet(currentRoles);
			
			toRemove.removeAll(theRoles);
			
			// roles that will be removed must be permitted
			for (String role : toRemove) {
				SecurityUtil.checkPermission(ActionType.WRITE, ResourceType.ROLE, role);
			}
			
			final URI uri = SecurityIndexQueries.getUserUri(queryFactory, theUser);

			// remove all of the role assignments.

			Indexes.remove(writer, executeGraphQuery(QueryBuilderFactory.construct()
														   .addProjectionStatement(uri, SecurityVocabulary.getInstance().hasRole, "role")
														   .group()
														   .atom(uri, SecurityVocabulary.getInstance().hasRole, "role")
														   .closeGroup()
														   .query()));

			// add in the roles

			GraphBuilder aBuilder = new GraphBuilder();

			// All hasRole links were removed above and are rebuilt from theRoles, unchanged roles
			// included. An empty theRoles leaves the user with no roles.
			ResourceBuilder aRBuilder = aBuilder.instance(SecurityVocabulary.getInstance().user, uri);

			for (String aRole : theRoles) {
				// Each requested role must exist. One missing role aborts before the commit, so
				// the removal above is not committed either.
				if (!SecurityIndexQueries.hasRoleNamed(queryFactory, aRole)) {
					throw new ResourceNotFoundException("Role does not exist.");
				}
				aRBuilder.addProperty(SecurityVocabulary.getInstance().hasRole, SecurityIndexQueries.getRoleUri(queryFactory, aRole));
			}

			Indexes.add(writer, aBuilder.graph());

			writer.commit();
		}
		catch (StardogException e) {
			Throwables.propagateIfInstanceOf(e, ResourceNotFoundException.class);
			Throwables.propagateIfInstanceOf(e, ResourceExistsException.class);
			Throwables.propagateIfInstanceOf(e, StardogAuthorizationException.class);

			throw new StardogSecurityException("There was a problem setting the roles", e);
		}
		catch (IndexException e) {
			throw new StardogSecurityException("There was a problem setting the roles", e);
		}
		finally {
			IndexUtils.closeQuietly(writer);

			IndexUtils.closeQuietly(reader);
			
			lock.writeLock().unlock();
		}
	}

	/**
	 * No name pattern or permission check is made here. A null theCurrentUser registers the
	 * resource without granting anyone rights on it.
	 */
	@Override
	public void resourceCreated(ResourceType theType, String theName, final String theCurrentUser) throws StardogSecurityException {
		IndexWriter writer = null;

		lock.writeLock().lock();
		try {
			writer = connection.getWriter();

			writer.begin();

			Graph aGraph = Graphs.newGraph();

			URI type = SecurityIndexQueries.resourceTypeToUri(theType);

			// The URI is derived from the type and name without a lookup, so the same name under
			// different resource types gives separate resources.
			URI resource = SecurityIndexQueries.makeResourceUri(type, theName);

			aGraph.addAll(buildNamedResource(type, resource, theName));
			
			// grant the creating user, if one is given, permissions on the new resource
			if (theCurrentUser != null) {
				try {	
					// A missing user throws ResourceNotFoundException, which is caught below. Any
					// statements already added to aGraph by then, including the resource's own
					// type and name, are still written.
					URI aUri = SecurityIndexQueries.getUserUri(queryFactory, theCurrentUser);
					aGraph.addAll(buildRolePermissions(aUri, resource)); 
					
					// A new database also gets three DATABASE_METADATA resources, for its
					// "options", "icv-constraints" and "icv-guard" names built by
					// createPermissionString. The creator receives GRANT, READ, WRITE and DELETE
					// on each of them.
					if (theType == ResourceType.DATABASE) {
						URI optType = SecurityIndexQueries.resourceTypeToUri(ResourceType.DATABASE_METADATA);
						for (String name : new String[] {SecurityUtil.createPermissionString(theName, "options"), 
														 SecurityUtil.createPermissionString(theName, "icv-constraints"),
														 SecurityUtil.createPermissionString(theName, "icv-guard")}) {
							URI optUri = SecurityIndexQueries.makeResourceUri(optType, name);
							// A metadata resource is registered only if it is not already in the
							// index. The creator's grants are built either way.
							if (!SecurityIndexQueries.resourceExists(queryFactory, optUri))
								aGraph.addAll(buildNamedResource(optType, optUri, name));
							
							aGraph.addAll(buildRolePermissions(aUri, optUri));
						}
						
						// This is the metadata resource that bears the database's own name. It is
						// the one that the READ pairing in addUserPerm, addRolePerm and
						// permissions targets.
						URI optUri = SecurityIndexQueries.makeResourceUri(optType, theName);
						aGraph.addAll(buildRolePermissions(aUri, optUri));
						aGraph.addAll(buildNamedResource(optType, optUri, theName));
					}
				}
				catch (ResourceNotFoundException e) {
					// ignore if the user no longer exists
				}
			}

			Indexes.add(writer, aGraph);

			writer.commit();
		}
		catch (IndexException e) {
			throw new StardogSecurityException("There was a problem creating the resource", e);
		}
		catch (StardogException e) {
			throw new StardogSecurityException("There was a problem creating the resource", e);
		}
		finally {
			IndexUtils.closeQuietly(writer);

			lock.writeLock().unlock();
		}
	}

	/**
	 * Yields two statements: the resource typed with theType, and its name.
	 */
	private Graph buildNamedResource(final URI theType, final URI theResource, final String theName) throws IndexException, StardogException {
		GraphBuilder aBuilder = new GraphBuilder();

		aBuilder.instance(theType, theResource).addProperty(SecurityVocabulary.getInstance().name, theName);
		return aBuilder.graph();
	}

	/**
	 * Every statement with theResource as subject, with any predicate and object.
	 */
	private Graph statementsAbout(final URI theResource) throws IndexException, StardogException {
		return executeGraphQuery(QueryBuilderFactory.construct()
										 .addProjectionStatement(theResource, "p", "o")
										 .group()
										 .atom(theResource, "p", "o")
										 .closeGroup()
										 .query());
	}

	@Override
	public void resourceToBeDeleted(ResourceType theType, String theName) throws StardogSecurityException {
		IndexWriter writer = null;

		lock.writeLock().lock();
		try {
			writer = connection.getWriter();

			writer.begin();

			Graph aGraph = Graphs.newGraph();

			URI type = SecurityIndexQueries.resourceTypeToUri(theType);
			
			// The resource must exist under this type, otherwise ResourceNotFoundException is
			// thrown before anything is gathered.
			if (!SecurityIndexQueries.hasResource(queryFactory, type, theName)) {
				throw new ResourceNotFoundException("Resource does not exist");
			}

			URI resource = SecurityIndexQueries.makeResourceUri(type, theName);

			// Removes every grant on the resource, from any role or user and for any action.
			aGraph.addAll(permissionsOnResource(resource));
			
			if (theType == ResourceType.DATABASE) {
				URI optType = SecurityIndexQueries.resourceTypeToUri(ResourceType.DATABASE_METADATA);
				for (String name : new String[] {SecurityUtil.createPermissionString(theName, "options"), 
												 SecurityUtil.createPermissionString(theName, "icv-constraints"),
												 SecurityUtil.createPermissionString(theName, "icv-guard")}) {
					// When a database is deleted, all three of its metadata resources must exist.
					// If any is missing, the whole deletion fails before anything is removed.
					if (!SecurityIndexQueries.hasResource(queryFactory, optType, name)) {
						throw new ResourceNotFoundException(name + " does not exist");
					}
					URI optUri = SecurityIndexQueries.makeResourceUri(optType, name);
					aGraph.addAll(permissionsOnResource(optUri));
				}
			}

			// The resource's own statements are added last, and everything gathered is removed in
			// one commit.
			aGraph.addAll(statementsAbout(resource));

			Indexes.remove(writer, aGraph);

			writer.commit();
		}
		catch (IndexException e) {
			throw new StardogSecurityException("There was a problem deleting the resource", e);
		}
		catch (StardogSecurityException e) {
			// need to propagate through the resource not found exception
			throw e;
		}
		catch (StardogException e) {
			// Reached only by StardogExceptions that are not StardogSecurityExceptions. The
			// earlier clause rethrew those unchanged, so ResourceNotFoundException keeps its type.
			throw new StardogSecurityException("There was a problem deleting the resource", e);
		}
		finally {
			IndexUtils.closeQuietly(writer);

			lock.writeLock().unlock();
		}
	}

	/**
	 * The hasPermission link, type and resource statements of each permission node on this
	 * resource, for any role or user and any action.
	 */
	private Graph permissionsOnResource(final URI theResourceUri) throws IndexException, StardogException {
		return executeGraphQuery(QueryBuilderFactory.construct()
										 .addProjectionStatement("roleOrUser", SecurityVocabulary.getInstance().hasPermission, "permission")
										 .addProjectionStatement("permission", RDF.TYPE, "permissionactiontype")
										 .addProjectionStatement("permission", SecurityVocabulary.getInstance().resource, "resource")
										 .group()
										 .atom("roleOrUser", SecurityVocabulary.getInstance().hasPermission, "permission")
										 .atom("permission", RDF.TYPE, "permissionactiontype")
										 .atom("permission", SecurityVocabulary.getInstance().resource, theResourceUri)
										 .closeGroup()
										 .query());
	}

	/**
	 * Unlike the other failures, an unauthenticated subject is reported as
	 * ResourceNotFoundException. An empty principal collection makes this return null, and a
	 * principal that is not a String throws ClassCastException.
	 */
	private static String currentUsername() throws ResourceNotFoundException {
		final Subject aSubject = SecurityUtils.getSubject();

		if (!aSubject.isAuthenticated()) {
			throw new ResourceNotFoundException("There is no authenticated user.");
		}

		return (String) primaryPrincipal(aSubject.getPrincipals());
	}
	
	/**
	 * Returns the primary principal. If present, the principal from the "stardog" realm is returned first.
	 * 
	 * @param theInstance A principal collection instance
	 * @return the primary principal.
	 */
	private static Object primaryPrincipal(final PrincipalCollection theInstance) {
		// A null or empty collection gives null, which currentUsername passes on.
		if (theInstance == null || theInstance.isEmpty()) {
			return null;
		}
		
		// check for a principal from the stardog realm first.
		
		Collection<?> aPrincipals = theInstance.fromRealm("stardog");
		
		// The first principal from the "stardog" realm takes precedence over Shiro's primary
		// principal. This matters when several realms have added principals.
		if (aPrincipals != null && !aPrincipals.isEmpty()) {
			return aPrincipals.iterator().next();
		}
		
		// otherwise use the standard shiro primary principal
		return theInstance.getPrimaryPrincipal();
	}
	
	/**
	 * Copies the whole CONSTRUCT result into an in-memory Graph, so callers such as Indexes.remove
	 * receive plain statements after the result iteration is closed.
	 */
	private Graph executeGraphQuery(final ParsedQuery theQuery) throws StardogException {
		GraphQueryResult aResults = null;

		try {
			Graph g = Graphs.newGraph();
			aResults = queryFactory.createQuery(theQuery).executeGraph();
			while (aResults.hasNext()) {
				g.add(aResults.next());
			}

			return g;
		}
		catch (QueryEvaluationException e) {
			// Query evaluation failures are wrapped as StardogException, which the public methods
			// then wrap again as StardogSecurityException.
			throw new StardogException(e);
		}
		finally {
			// Runs on success and on failure. closeQuietly is given null if createQuery or
			// executeGraph threw before a result was assigned.
			AdunaIterations.closeQuietly(aResults);
		}

	}
}
