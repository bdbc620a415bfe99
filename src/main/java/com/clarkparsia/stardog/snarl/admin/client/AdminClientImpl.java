/*
 * Implements the admin client by turning each call into one request packet and returning a value
 * taken from the server's reply. Every public method builds a packet from a command code, the
 * caller's connection context and, where needed, a protobuf payload from the static builders
 * below. It then sends the packet through the inherited execute and casts the reply's object, or
 * takes the reply's context. The first constructor talks to an in-process server over a local
 * channel; the second opens a socket connection through Netty NIO. Database operations report
 * failures as StardogException, while user, role, permission and shutdown operations report them
 * as StardogSecurityException.
 */
package com.clarkparsia.stardog.snarl.admin.client;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.io.mem.MemoryByteWriter;
import com.clarkparsia.stardog.metadata.Metadata;
import com.clarkparsia.stardog.metadata.MetadataIO;
import com.clarkparsia.stardog.security.ActionType;
import com.clarkparsia.stardog.security.ResourceType;
import com.clarkparsia.stardog.security.StardogSecurityException;
import com.clarkparsia.stardog.snarl.admin.shared.AdminPacketType;
import com.clarkparsia.stardog.snarl.admin.shared.AdminProtocol;
import com.clarkparsia.stardog.snarl.client.AbstractClient;
import com.clarkparsia.stardog.snarl.server.SNARL;
import com.clarkparsia.stardog.snarl.shared.LocalPacket;
import com.clarkparsia.stardog.snarl.shared.PacketType;
import com.clarkparsia.stardog.snarl.shared.PacketUtils;
import com.google.common.base.Throwables;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;
import com.google.inject.name.Named;
import com.google.protobuf.ByteString;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Executor;

import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.local.DefaultLocalClientChannelFactory;
import org.jboss.netty.channel.local.LocalAddress;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.openrdf.model.Resource;

/**
 * Admin Client for SNARL, implementation file that sends packets to the server, each tagged with a numeric
 * command code, and receives back a packet with the appropriate values returned.
 */
final class AdminClientImpl extends AbstractClient implements SNARLAdminClient {

	/**
	 * Builds a client for a server in the same process, using the local address and a local
	 * channel factory. It passes false as the last argument, where the remote constructor forwards
	 * the caller's transport value.
	 */
	@AssistedInject
	public AdminClientImpl(@Named("LocalClient") final Provider<ChannelPipelineFactory> theClient, @Named ("LocalAddress") LocalAddress theAddr) throws ConnectException {
		super(theAddr, new DefaultLocalClientChannelFactory(), theClient, false);
	}

	@AssistedInject
	public AdminClientImpl(@Named("RemoteClient") final Provider<ChannelPipelineFactory> theClient, @Named ("NettyExecutor") Provider<Executor> theExecutor, @Assisted final InetSocketAddress theAddress, final @Assisted boolean transport) throws ConnectException {
		// The executor provider is called twice, once for Netty's boss executor and once for its
		// worker executor. Whether both calls return the same executor depends on how the provider
		// is bound.
		super(theAddress, new NioClientSocketChannelFactory(theExecutor.get(), theExecutor.get()), theClient, transport);
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public SNARL.ConnectionContext connect(final String theUsername, final char[] thePswd) throws StardogException {
		try {
			// The username and password become an auth token inside a fresh connection context,
			// sent as AUTH_REQUEST. The context in the reply is what the caller passes to every
			// later admin method.
			return execute(LocalPacket.create(PacketType.AUTH_REQUEST, PacketUtils.newConnectionContext(PacketUtils.authToken(theUsername, thePswd)))).getContext();
		}
		catch (Exception e) {
			// If e is already a StardogException, such as an error the server reported, it is
			// rethrown unchanged. Any other exception is wrapped on the next statement, so callers
			// only ever see StardogException.
			Throwables.propagateIfInstanceOf(e, StardogException.class);

			throw new StardogException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Collection<String> list(final SNARL.ConnectionContext theContext) throws StardogException {
		try {
			// Only the cast to Collection is checked at runtime; the element type is not. If the
			// reply holds a non-collection, the ClassCastException is thrown inside the try block
			// and reaches the caller wrapped in a StardogException.
			return (Collection<String>) execute(LocalPacket.create(AdminPacketType.DB_LIST, theContext)).getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, StardogException.class);

			throw new StardogException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String copy(final SNARL.ConnectionContext theContext, final String theName, final String theNewName) throws StardogException {
		try {
			// The pair is ordered: the first name is the existing database and the second is the
			// name for the copy. Swapping the arguments would copy in the opposite direction.
			return (String) execute(LocalPacket.create(AdminPacketType.DB_COPY, theContext, buildNamePair(theName, theNewName))).getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, StardogException.class);

			throw new StardogException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String optimize(final SNARL.ConnectionContext theContext, String theDB) throws StardogException {
		try {
			// The payload is just the database name; the DB_OPTIMIZE code tells the server which
			// operation to run on it.
			return (String) execute(LocalPacket.create(AdminPacketType.DB_OPTIMIZE, theContext, buildName(theDB))).getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, StardogException.class);

			throw new StardogException(e);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String online(final SNARL.ConnectionContext theContext, final String theName, int theStrategyType) throws StardogException {
		try {
			// Only the strategy type is meaningful for this command. The second int is filled with
			// -1 because the message always carries two ints.
			return (String) execute(LocalPacket.create(AdminPacketType.DB_ONLINE, theContext, buildNameAndIntPair(theName, theStrategyType, -1))).getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, StardogException.class);

			throw new StardogException(e);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String offline(final SNARL.ConnectionContext theContext, final String theName, int theStrategyType, int theTimeout) throws StardogException {
		try {
			// The strategy type goes in the first int and the timeout in the second. The server reads
			// them by position.
			return (String) execute(LocalPacket.create(AdminPacketType.DB_OFFLINE, theContext, buildNameAndIntPair(theName, theStrategyType, theTimeout))).getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, StardogException.class);

			throw new StardogException(e);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String set(final SNARL.ConnectionContext theContext, final String theName, final String theKey, final String theValue) throws StardogException {
		try {
			// The key and value travel as a two-element string list after the database name, in
			// that order. For example, set(ctx, "db", "k", "v") sends name "db" with strings ["k",
			// "v"].
			return (String) execute(LocalPacket.create(AdminPacketType.DB_SET_OPTION, theContext, buildNameAndStrings(theName, Arrays.asList(theKey, theValue)))).getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, StardogException.class);

			throw new StardogException(e);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Collection<String> get(final SNARL.ConnectionContext theContext, final String theName, final Collection<String> theKeys) throws StardogException {
		try {
			// Every requested key goes into the string list in the collection's iteration order.
			// The returned collection is whatever the server put in the reply's object.
			return (Collection<String>) execute(LocalPacket.create(AdminPacketType.DB_GET_OPTION, theContext, buildNameAndStrings(theName, theKeys))).getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, StardogException.class);

			throw new StardogException(e);
		}
	}

	/**
	 * The name, then the two ints in the order given; online and offline rely on this positional
	 * layout.
	 */
	private static AdminProtocol.NameAndIntPair buildNameAndIntPair(final String theName, final int theFirst, final int theSecond) {
		return AdminProtocol.NameAndIntPair.newBuilder().setName(theName).setIntFirst(theFirst).setIntSecond(theSecond).build();
	}

	/**
	 * The first name is the source and the second is the target, as copy passes them.
	 */
	private static AdminProtocol.NamePair buildNamePair(final String theName, final String theNewName) {
		return AdminProtocol.NamePair.newBuilder().setNameFirst(theName).setNameSecond(theNewName).build();
	}

	/**
	 * Builds the single-name payload that most commands use for a database, user or role name.
	 */
	private static AdminProtocol.Name buildName(final String theName) {
		return AdminProtocol.Name.newBuilder().setName(theName).build();
	}

	/**
	 * Shared by addUser, setUserEnabled and deleteRole; the meaning of the flag depends on the
	 * packet type it is sent with.
	 */
	private static AdminProtocol.NameAndFlag buildNameAndFlag(final String theName, final boolean theFlag) {
		return AdminProtocol.NameAndFlag.newBuilder().setName(theName).setFlag(theFlag).build();
	}
	
	/**
	 * The action and resource types are sent as enum ordinals, not names. For example, the third
	 * constant of ActionType goes out as 2, so reordering or inserting enum constants changes what
	 * the server receives unless both sides change together.
	 */
	private static AdminProtocol.Permission buildPermission(final String theName, final ActionType theAction, final ResourceType theResType, final String theResName) {
		return AdminProtocol.Permission.newBuilder().setName(theName).setAction(theAction.ordinal()).setResource(theResType.ordinal()).setResourceName(theResName).build();
	}
	
	/**
	 * The name comes first, then every string of the collection in its iteration order.
	 */
	private static AdminProtocol.NameAndStrings buildNameAndStrings(final String theName, final Collection<String> theStrings) {
		return AdminProtocol.NameAndStrings.newBuilder().setName(theName).addAllStrings(theStrings).build();
	}

	/**
	 * Creates the DB_CREATE payload: the database name, one entry per input file, and the metadata
	 * serialized to bytes.
	 */
	private static AdminProtocol.CreateInfo buildCreateInfo(final String theName, final Metadata theMetadata, final Map<File, Resource> theFiles) throws StardogException {
		final AdminProtocol.CreateInfo.Builder aCInfo = AdminProtocol.CreateInfo.newBuilder();

		aCInfo.setName(theName);

		// The file entries are added in the map's iteration order.
		for (Map.Entry<File, Resource> anEntry : theFiles.entrySet()) {
			final AdminProtocol.FileToContext.Builder aF2C = AdminProtocol.FileToContext.newBuilder();

			// getAbsolutePath resolves a relative file against the client process's working
			// directory, so the server receives a full path. For example, "data.ttl" run from
			// /work becomes /work/data.ttl.
			aF2C.setFile(anEntry.getKey().getAbsolutePath());

			// A file mapped to a null Resource gets no context field, while a non-null one gets
			// its string form. For example, {a.ttl -> null} yields a file entry with only a path.
			if (theFiles.get(anEntry.getKey()) != null) {
				aF2C.setContext(anEntry.getValue().toString());
			}

			aCInfo.addFiles(aF2C.build());
		}

		// The metadata is written into an in-memory buffer so that it can be attached as opaque
		// bytes. An IOException from the write becomes a StardogException.
		final MemoryByteWriter aOutWriter = new MemoryByteWriter();

		try {
			MetadataIO.writeBytes(theMetadata, aOutWriter);
		} catch (IOException e) {
			throw new StardogException(e);
		}

		// ByteString.copyFrom copies the buffer's bytes into the immutable protobuf value.
		aCInfo.setOptions(ByteString.copyFrom(aOutWriter.toArray()));

		return aCInfo.build();
	}

	@Override
	public String migrate(final SNARL.ConnectionContext theContext, String theDB) throws StardogException {
		try {
			// The payload is just the database name; the DB_MIGRATE code selects the operation.
			return (String) execute(LocalPacket.create(AdminPacketType.DB_MIGRATE, theContext, buildName(theDB))).getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, StardogException.class);

			throw new StardogException(e);
		}
	}

	@Override
	public String drop(final SNARL.ConnectionContext theContext, final String theDB) throws StardogException {
		try {
			// Drop uses the DB_DELETE code with the database name as its only payload.
			return (String) execute(LocalPacket.create(AdminPacketType.DB_DELETE, theContext, buildName(theDB))).getObject();
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, StardogException.class);

			throw new StardogException(e);
		}
	}

	@Override
	public String create(final SNARL.ConnectionContext theContext, final String theDstName, final Metadata theMetadata,
			final Map<File, Resource> theFiles) throws StardogException {
		try {
			// A StardogException thrown by buildCreateInfo while writing the metadata is caught
			// here and passes through the rethrow below unchanged.
			return (String) execute(LocalPacket.create(AdminPacketType.DB_CREATE, theContext, buildCreateInfo(theDstName, theMetadata, theFiles))).getObject();
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, StardogException.class);

			throw new StardogException(e);
		}
	}
	
	@Override
	public void addUser(final SNARL.ConnectionContext theContext, final String theUsername, final boolean theFlag) throws StardogSecurityException {
		try {
			// The reply is not read, so success is shown only by the absence of an exception. The
			// flag is sent alongside the username in a NameAndFlag.
			execute(LocalPacket.create(AdminPacketType.USER_ADD, theContext, buildNameAndFlag(theUsername, theFlag)));
		} catch (Exception e) {
			// A StardogSecurityException, such as one the server reported, is rethrown as is.
			// Anything else is wrapped, so callers of the security methods see only this one
			// checked type.
			Throwables.propagateIfInstanceOf(e, StardogSecurityException.class);
			throw new StardogSecurityException(e);
		}
	}

	@Override
	public void deleteUser(final SNARL.ConnectionContext theContext, final String theUsername) throws StardogSecurityException {
		try {
			// Removing a user sends only the username under USER_REMOVE.
			execute(LocalPacket.create(AdminPacketType.USER_REMOVE, theContext, buildName(theUsername)));
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, StardogSecurityException.class);
			throw new StardogSecurityException(e);
		}

	}

	@Override
	@SuppressWarnings("unchecked")
	public Collection<String> getAllUsers(final SNARL.ConnectionContext theContext) throws StardogSecurityException {
		try {
			// The reply object is cast to a string collection; any other reply type ends up
			// wrapped in a StardogSecurityException.
			return (Collection<String>) execute(LocalPacket.create(AdminPacketType.USER_LIST, theContext)).getObject();
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, StardogSecurityException.class);
			throw new StardogSecurityException(e);
		}
	}

	@Override
	public SNARL.ConnectionContext changePassword(SNARL.ConnectionContext theContext, String theUsername,
			char[] thePassword) throws StardogSecurityException {
		try {
			// The new credentials go in an auth token as the payload. The method returns the
			// context from the reply rather than the one passed in.
			return execute(LocalPacket.create(AdminPacketType.USER_CHANGE_PW, theContext, PacketUtils.authToken(theUsername, thePassword))).getContext();
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, StardogSecurityException.class);
			throw new StardogSecurityException(e);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public Collection<String> getUserRoles(final SNARL.ConnectionContext theContext, final String theUsername)
			throws StardogSecurityException {
		try {
			// Lists the roles for one user; the username is the only payload.
			return (Collection<String>) execute(LocalPacket.create(AdminPacketType.USER_LIST_ROLES, theContext, buildName(theUsername))).getObject();
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, StardogSecurityException.class);
			throw new StardogSecurityException(e);
		}
	}

	@Override
	public void setUserRoles(final SNARL.ConnectionContext theContext, final String theUsername, final Collection<String> theRoles)
			throws StardogSecurityException {
		try {
			// The username and the role names share one NameAndStrings message, with the name
			// first and the roles after it in iteration order.
			execute(LocalPacket.create(AdminPacketType.USER_SET_ROLES, theContext, buildNameAndStrings(theUsername, theRoles)));
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, StardogSecurityException.class);
			throw new StardogSecurityException(e);
		}
	}

	@Override
	public boolean isSuperUser(SNARL.ConnectionContext theContext, String theUsername) throws StardogSecurityException {
		try {
			// The reply object is cast to Boolean and then unboxed. A null reply object would
			// throw a NullPointerException inside the try block, which reaches the caller wrapped
			// in a StardogSecurityException.
			return (Boolean) execute(LocalPacket.create(AdminPacketType.USER_IS_SUPER, theContext, buildName(theUsername))).getObject();
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, StardogSecurityException.class);
			throw new StardogSecurityException(e);
		}
	}

	@Override
	public boolean isUserEnabled(final SNARL.ConnectionContext theContext, final String theUsername)
			throws StardogSecurityException {
		try {
			// Same cast-and-unbox path as isSuperUser, but sent with the USER_IS_ENABLED code.
			return (Boolean) execute(LocalPacket.create(AdminPacketType.USER_IS_ENABLED, theContext, buildName(theUsername))).getObject();
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, StardogSecurityException.class);
			throw new StardogSecurityException(e);
		}
	}

	@Override
	public void setUserEnabled(final SNARL.ConnectionContext theContext, final String theUsername, final boolean theFlag)
			throws StardogSecurityException {
		try {
			// The enabled state travels as the flag of a NameAndFlag. The reply is ignored.
			execute(LocalPacket.create(AdminPacketType.USER_SET_ENABLED, theContext, buildNameAndFlag(theUsername, theFlag)));
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, StardogSecurityException.class);
			throw new StardogSecurityException(e);
		}
		
	}

	@Override
	public void addRole(final SNARL.ConnectionContext theContext, final String theRolename) throws StardogSecurityException {
		try {
			// Adding a role sends only its name under ROLE_ADD.
			execute(LocalPacket.create(AdminPacketType.ROLE_ADD, theContext, buildName(theRolename)));
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, StardogSecurityException.class);
			throw new StardogSecurityException(e);
		}		
	}

	@Override
	public void deleteRole(final SNARL.ConnectionContext theContext, final String theRolename)
			throws StardogSecurityException {
		// Delegates with forceDelete set to false, so this overload and deleteRole(ctx, name,
		// false) send identical packets.
		deleteRole(theContext, theRolename, false);
	}
	
	@Override
	public void deleteRole(final SNARL.ConnectionContext theContext, final String theRolename, final boolean forceDelete)
			throws StardogSecurityException {
		try {
			// The force choice travels as the flag of a NameAndFlag alongside the role name.
			execute(LocalPacket.create(AdminPacketType.ROLE_REMOVE, theContext, buildNameAndFlag(theRolename, forceDelete)));
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, StardogSecurityException.class);
			throw new StardogSecurityException(e);
		}		
	}

	@Override
	@SuppressWarnings("unchecked")
	public Collection<String> getAllRoles(SNARL.ConnectionContext theContext) throws StardogSecurityException {
		try {
			// ROLE_LIST carries no payload beyond the connection context.
			return (Collection<String>) execute(LocalPacket.create(AdminPacketType.ROLE_LIST, theContext)).getObject();
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, StardogSecurityException.class);
			throw new StardogSecurityException(e);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public Collection<String> getUsersWithRole(SNARL.ConnectionContext theContext, String theRolename)
			throws StardogSecurityException {
		try {
			// The role name is the only payload; the reply object is cast to a collection of
			// usernames.
			return (Collection<String>) execute(LocalPacket.create(AdminPacketType.ROLE_LIST_USER, theContext, buildName(theRolename))).getObject();
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, StardogSecurityException.class);
			throw new StardogSecurityException(e);
		}
	}

	@Override
	public void addRolePerm(SNARL.ConnectionContext theContext, String theRolename, ActionType theAction,
			ResourceType theResType, String theResName) throws StardogSecurityException {
		try {
			// Role and user permission commands share one Permission message. Only the packet type
			// decides whether the name is read as a role or a user, and whether the permission is
			// added or removed.
			execute(LocalPacket.create(AdminPacketType.PERM_ADD_ROLE, theContext, buildPermission(theRolename, theAction, theResType, theResName)));
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, StardogSecurityException.class);
			throw new StardogSecurityException(e);
		}
	}

	@Override
	public void deleteRolePerm(SNARL.ConnectionContext theContext, String theRolename, ActionType theAction,
			ResourceType theResType, String theResName) throws StardogSecurityException {
		try {
			// Same payload as addRolePerm, sent under PERM_DEL_ROLE.
			execute(LocalPacket.create(AdminPacketType.PERM_DEL_ROLE, theContext, buildPermission(theRolename, theAction, theResType, theResName)));
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, StardogSecurityException.class);
			throw new StardogSecurityException(e);
		}
		
	}

	@Override
	public void addUserPerm(SNARL.ConnectionContext theContext, String theUsername, ActionType theAction,
			ResourceType theResType, String theResName) throws StardogSecurityException {
		try {
			// Same payload layout as the role commands, with a username in the name field.
			execute(LocalPacket.create(AdminPacketType.PERM_ADD_USER, theContext, buildPermission(theUsername, theAction, theResType, theResName)));
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, StardogSecurityException.class);
			throw new StardogSecurityException(e);
		}
	}

	@Override
	public void deleteUserPerm(SNARL.ConnectionContext theContext, String theUsername, ActionType theAction,
			ResourceType theResType, String theResName) throws StardogSecurityException {
		try {
			// Same payload as addUserPerm, sent under PERM_DEL_USER.
			execute(LocalPacket.create(AdminPacketType.PERM_DEL_USER, theContext, buildPermission(theUsername, theAction, theResType, theResName)));
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, StardogSecurityException.class);
			throw new StardogSecurityException(e);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public Collection<String> getUserPerms(SNARL.ConnectionContext theContext, String theUsername)
			throws StardogSecurityException {
		try {
			// Lists the permissions recorded for the user under PERM_LIST_USER.
			return (Collection<String>) execute(LocalPacket.create(AdminPacketType.PERM_LIST_USER, theContext, buildName(theUsername))).getObject();
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, StardogSecurityException.class);
			throw new StardogSecurityException(e);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public Collection<String> getEffectiveUserPerms(SNARL.ConnectionContext theContext, String theUsername)
			throws StardogSecurityException {
		try {
			// Same request as getUserPerms except for the PERM_LIST_USER_EFF code.
			return (Collection<String>) execute(LocalPacket.create(AdminPacketType.PERM_LIST_USER_EFF, theContext, buildName(theUsername))).getObject();
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, StardogSecurityException.class);
			throw new StardogSecurityException(e);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public Collection<String> getRolePerms(SNARL.ConnectionContext theContext, String theRolename)
			throws StardogSecurityException {
		try {
			// Lists the permissions of a role; the role name is the only payload.
			return (Collection<String>) execute(LocalPacket.create(AdminPacketType.PERM_LIST_ROLE, theContext, buildName(theRolename))).getObject();
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, StardogSecurityException.class);
			throw new StardogSecurityException(e);
		}
	}

	@Override
	public void shutdown(final SNARL.ConnectionContext theContext) throws StardogSecurityException {
		try {
			// SHUTDOWN carries only the context, and any failure is reported as a
			// StardogSecurityException.
			execute(LocalPacket.create(AdminPacketType.SHUTDOWN, theContext));
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, StardogSecurityException.class);

			throw new StardogSecurityException(e);
		}
	}
}
