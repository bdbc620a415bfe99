/*
 * Connects Apache Shiro authentication and authorization to the security data in the system index.
 * The constructor opens one IndexConnection kept for the realm's lifetime, refuses to start unless
 * the stored security schema version is 2, and then installs a BCrypt credentials matcher and a
 * cache manager. Account and role lookups go through SecurityIndexQueries with a query factory
 * bound to that connection, each under the shared read lock, while the version check takes the
 * write lock. destroy() closes the connection.
 */
package com.clarkparsia.stardog.security.index;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.index.Index;
import com.clarkparsia.stardog.index.IndexConnection;
import com.clarkparsia.stardog.index.IndexException;
import com.clarkparsia.stardog.index.IndexOrder;
import com.clarkparsia.stardog.index.IndexReader;
import com.clarkparsia.stardog.index.IndexUtils;
import com.clarkparsia.stardog.index.Quad;
import com.clarkparsia.stardog.plan.PlanGenerator;
import com.clarkparsia.stardog.plan.eval.ExecutablePlanFactory;
import com.clarkparsia.stardog.query.DefaultQueryFactory;
import com.clarkparsia.stardog.security.StardogSecurityException;
import com.clarkparsia.stardog.security.impl.DefaultCacheManager;
import com.google.common.base.Throwables;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.shiro.authc.AccountException;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.util.Destroyable;
import org.openrdf.model.Literal;
import org.openrdf.model.Value;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * <p/>
 * An Apache Shiro {@link Realm} implementation that interfaces with the Stardog {@link Index} for authentication and
 * authorization.
 * </p>
 * 
 */
@Singleton
final class IndexRealm extends AuthorizingRealm implements Destroyable {

	private static Logger log = LoggerFactory.getLogger(IndexRealm.class);

	/**
	 * Lock used to synchronize administrative and read operations.  This is a read/write lock so that multiple regular 
	 * authentication/authorization operations can be handled simultaneously.
	 */
	private final ReadWriteLock lock = new ReentrantReadWriteLock();

	/**
	 * Opened once in the constructor and shared by every lookup; closed by destroy(), or in the
	 * constructor when the version check fails.
	 */
	private final IndexConnection connection;

	private final DefaultQueryFactory queryFactory;
	
	@Inject
	IndexRealm(@Named("system.index") Provider<Index> systemIndex, Provider<ExecutablePlanFactory> plans, Provider<PlanGenerator> planGen)
		throws StardogException {
		this(systemIndex.get(), plans.get(), planGen.get());
	}

	IndexRealm(Index systemIndex, ExecutablePlanFactory plans, PlanGenerator planGen)
			throws StardogException {

		try {
			// This connection is closed in destroy(), or below if the version check fails.
			connection = systemIndex.openConnection();
		}
		catch (IndexException e) {
			// Nothing has been opened yet when this fails, so there is nothing to close before
			// rethrowing.
			throw new StardogException(e);
		}

		queryFactory = new DefaultQueryFactory(planGen, plans, connection);

		// check schema version
		IndexReader reader = null;
		try {
			reader = connection.getReader();
			// Selects triples whose subject is the security manager node and whose predicate is
			// the version property, fixing the first two SPO positions.
			Iterator versionIter = 
					IndexUtils.selectIterator(reader, IndexOrder.SPO, true)
							.first(reader.getMappings().getID(SecurityVocabulary.getInstance().securityManager)) // s
							.second(reader.getMappings().getID(SecurityVocabulary.getInstance().version)) // p
							.iterator();
			
			// Stays -1 when no version triple exists or its object is not a literal;
			// checkSecurityVersion rejects -1 as unsupported.
			int version = -1;
			if (versionIter.hasNext()) {
				// Only the first matching quad is read; its object ID (getZ) is mapped back to an
				// RDF value.
				Value v = reader.getMappings().getValue(((Quad) versionIter.next()).getZ());
				
				if (v instanceof Literal) {
					version = ((Literal)v).intValue();
				}
			}

			// Every version other than 2 makes checkSecurityVersion throw: a stored 1 or a missing
			// version gives the unsupported error, and 3 gives the out-of-date error.
			if (version != 2) {
				checkSecurityVersion(version, connection, queryFactory);
			}
		}
		catch (StardogException e) {
			// The realm is never built on this path, so destroy() will never run and the
			// connection must be closed here; the reader is closed in finally.
			IndexUtils.closeQuietly(connection);
			throw e;
		}
		catch (RuntimeException e) {
			IndexUtils.closeQuietly(connection);
			throw e;
		}
		finally {
			IndexUtils.closeQuietly(reader);
		}

		// Shiro checks the token's password against the stored BCrypt hash through this matcher.
		setCredentialsMatcher(new BCryptCredentialsMatcher());
		setCacheManager(new DefaultCacheManager());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void destroy() {
		IndexUtils.closeQuietly(connection);
	}

	/**
	 * Check the current version of the security information and fail if it is not supported.
	 * 
	 * @param currentVersion
	 *            the current version of the schema or -1 if there is no version stored
	 */
	private void checkSecurityVersion(int currentVersion, IndexConnection connection, DefaultQueryFactory queryFactory)
			throws StardogSecurityException {
		// Taken before the try so the finally only unlocks a lock that was acquired; being
		// exclusive, it keeps read lookups out during the check.
		lock.writeLock().lock();
		
		try {
			// Only 2 passes; 1 and -1 are unsupported, and any other value is treated as schema
			// data that cannot be migrated.
			switch (currentVersion) {
				case 1:
				case -1: {
					throw new StardogSecurityException("Unsupported secutity metadata version");
				}
				case 2: {
					break;
				}
				default: {
					throw new StardogSecurityException("Security information is out of date, but cannot safely be migrated.  Please contact support");
				}
			}
		}
		catch (StardogException e) {
			log.warn("There was a problem migrating the security index", e);
			// A StardogSecurityException from the switch is rethrown unchanged; any other
			// StardogException is wrapped below.
			Throwables.propagateIfInstanceOf(e, StardogSecurityException.class);
			throw new StardogSecurityException("There was a problem migrating the security index", e);
		}
		finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
		UsernamePasswordToken userToken = (UsernamePasswordToken)token;
		String username = userToken.getUsername();
		// Checked before the read lock is taken, so this early exit needs no unlock.
		if (username == null) {
			log.debug("No username received to authenticate");
			throw new AccountException("No username provided");
		}

		lock.readLock().lock();
		IndexReader reader = null;
		try {
			reader = connection.getReader();
			// The returned info holds the stored credentials that the BCrypt matcher compares with
			// the token.
			return SecurityIndexQueries.getAuthenticationInfo(queryFactory, username);
		}
		catch (Exception e) {
			// regardless of error, its a failed authentication by the user
			throw new AuthenticationException("There was a problem with authentication", e);
		}
		finally {
			lock.readLock().unlock();
			IndexUtils.closeQuietly(reader);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
		if (principals == null) {
			log.debug("No principals passed to authorize");
			throw new AuthorizationException("No principals passed to authorize");
		}

		// The cast sits outside the try, so a non-String principal fails with ClassCastException,
		// not AuthorizationException.
		String username = (String)getAvailablePrincipal(principals);
		if (username == null) {
			log.debug("No username could be matched to the principals");
			throw new AuthorizationException("No username could be matched to the principals");
		}

		lock.readLock().lock();
		try {
			return SecurityIndexQueries.getAuthorizationInfo(queryFactory, username);
		}
		catch (Exception e) {
			throw new AuthorizationException("There was a problem with authorization", e);
		}
		finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Object getAvailablePrincipal(PrincipalCollection principalCollection) {
		// A null here becomes an AuthorizationException in doGetAuthorizationInfo.
		if (principalCollection == null || principalCollection.isEmpty()) {
			return null;
		}

		Object primary = null;

		// Prefer a principal from this realm, otherwise fall back to the primary principal
		Collection fromRealm = principalCollection.fromRealm(getName());
		// When nothing was recorded under this realm's name, the collection's primary principal is
		// used instead.
		if (fromRealm != null && !fromRealm.isEmpty()) {
			primary = fromRealm.iterator().next();
		}
		else {
			primary = principalCollection.getPrimaryPrincipal();
		}

		return primary;
	}
}
