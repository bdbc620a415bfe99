/*
 * Carries out admin requests that arrive as protocol packets: database create, copy, migrate,
 * delete, optimize, online and offline, option get and set, user, role and permission changes and
 * queries, and server shutdown. canHandle claims the admin packet-type range, and handleMessage
 * checks authentication and then switches on the type to one private handler. Each handler reads
 * the typed payload, calls the kernel or one of its managers, and writes exactly one reply to the
 * channel. The reply carries the request's id and context and is a boolean, a string list, a
 * string or a connection context. When the kernel call throws, the exception leaves handleMessage
 * before the handler's write, so that handler sends no reply; only the injected collaborators are
 * kept as state.
 */
package com.clarkparsia.stardog.snarl.admin.server;

import com.clarkparsia.stardog.DatabaseBuilder;
import com.clarkparsia.stardog.DatabaseOfflineStrategyFactory;
import com.clarkparsia.stardog.DatabaseOnlineStrategyFactory;
import com.clarkparsia.stardog.DatabaseOptions;
import com.clarkparsia.stardog.OnlineOfflineStrategyType;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.StardogKernel;
import com.clarkparsia.stardog.index.IndexOptions;
import com.clarkparsia.stardog.io.mem.MemoryByteReader;
import com.clarkparsia.stardog.metadata.ConfigProperty;
import com.clarkparsia.stardog.metadata.MetaProperties;
import com.clarkparsia.stardog.metadata.MetaProperty;
import com.clarkparsia.stardog.metadata.Metadata;
import com.clarkparsia.stardog.metadata.MetadataIO;
import com.clarkparsia.stardog.security.ActionType;
import com.clarkparsia.stardog.security.PermissionManager;
import com.clarkparsia.stardog.security.ResourceType;
import com.clarkparsia.stardog.security.RoleManager;
import com.clarkparsia.stardog.security.SecurityUtil;
import com.clarkparsia.stardog.security.StardogSecurityException;
import com.clarkparsia.stardog.security.UserManager;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.clarkparsia.stardog.snarl.admin.shared.AdminPacketType;
import com.clarkparsia.stardog.snarl.admin.shared.AdminProtocol;
import com.clarkparsia.stardog.snarl.server.AbstractServerFunction;
import com.clarkparsia.stardog.snarl.server.SNARL;
import com.clarkparsia.stardog.snarl.server.ServerFunction;
import com.clarkparsia.stardog.snarl.shared.Converters;
import com.clarkparsia.stardog.snarl.shared.LocalPacket;
import com.clarkparsia.stardog.snarl.shared.PacketType;
import com.clarkparsia.stardog.snarl.shared.PacketUtils;
import com.google.common.base.Charsets;
import com.google.common.base.Functions;
import com.google.common.base.Predicates;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Uninterruptibles;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.protobuf.ByteString;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.channel.Channel;
import org.openrdf.model.Resource;
import org.openrdf.model.ValueFactory;

/**
 * <p>
 * Server handler of admin messages. The handler is responsible for actually performing the behavior for the different
 * packets.
 * </p>
 */
final class AdminServerFunction extends AbstractServerFunction implements ServerFunction {

	/**
	 * Called again for every request, so each handler works against whatever kernel the provider
	 * returns at that moment and never holds one across calls.
	 */
	private final Provider<StardogKernel> kernelProvider;
	/**
	 * Used only by onlineDb, which picks the wait or no-wait variant from the strategy type.
	 */
	private final DatabaseOnlineStrategyFactory onlineStrategyFactory;
	/**
	 * Used only by offlineDb, whose wait variant also takes the timeout from the request.
	 */
	private final DatabaseOfflineStrategyFactory offlineStrategyFactory;
	/**
	 * Used only by createDb, to turn per-file context strings into blank nodes or URIs.
	 */
	private final ValueFactory valueFactory;

	/**
	 * Guice supplies the kernel provider and both strategy factories, while the value factory is
	 * taken from StardogValueFactory.instance() rather than injected.
	 */
	@Inject
	AdminServerFunction(final Provider<StardogKernel> k, final DatabaseOnlineStrategyFactory onlineStrategyFactory,
	                    final DatabaseOfflineStrategyFactory offlineStrategyFactory) {
		super();
		kernelProvider = k;
		this.onlineStrategyFactory = onlineStrategyFactory;
		this.offlineStrategyFactory = offlineStrategyFactory;
		valueFactory = StardogValueFactory.instance();
	}

	/**
	 * Every type inside the admin range is claimed here, even one the switch lacks a case for.
	 * Such a type falls to the default branch and gets an unsupported-operation reply.
	 */
	@Override
	public boolean canHandle(final int packetType) {
		return AdminPacketType.TYPE_RANGE.contains(packetType);
	}

	@Override
	public void handleMessage(final LocalPacket packet, final Channel channel) throws StardogException {
		// Runs before the switch, so every branch, the default included, executes only after this
		// call returns normally.
		assertAuthenticated(); // all these operations should only be valid after auth

		// Handlers declare the payload type they expect, such as Name or Permission, but receive
		// the raw packet. The object decoded for each packet type must therefore match the
		// handler's parameter, or the payload getters fail with a cast error.
		switch (packet.getType()) {
			case AdminPacketType.DB_CREATE:
				createDb(packet, channel);
				break;
			case AdminPacketType.DB_DELETE:
				deleteDatabase(packet, channel);
				break;
			case AdminPacketType.DB_COPY:
				copyDb(packet, channel);
				break;
			case AdminPacketType.DB_MIGRATE:
				migrateDb(packet, channel);
				break;
			case AdminPacketType.DB_LIST:
				listDbs(packet, channel);
				break;
			case AdminPacketType.DB_OPTIMIZE:
				optimizeDb(packet, channel);
				break;
			case AdminPacketType.USER_ADD:
				addUser(packet, channel);
				break;
			case AdminPacketType.USER_REMOVE:
				deleteUser(packet, channel);
				break;
			case AdminPacketType.USER_LIST:
				listAllUsers(packet, channel);
				break;
			case AdminPacketType.USER_CHANGE_PW:
				changePassword(packet, channel);
				break;
			case AdminPacketType.USER_LIST_ROLES:
				listUserRoles(packet, channel);
				break;
			case AdminPacketType.USER_SET_ROLES:
				setUserRoles(packet, channel);
				break;
			case AdminPacketType.USER_IS_SUPER:
				checkSuperUser(packet, channel);
				break;
			case AdminPacketType.USER_IS_ENABLED:
				checkUserEnabled(packet, channel);
				break;
			case AdminPacketType.USER_SET_ENABLED:
				setUserEnabled(packet, channel);
				break;
			case AdminPacketType.ROLE_ADD:
				addRole(packet, channel);
				break;
			case AdminPacketType.ROLE_REMOVE:
				deleteRole(packet, channel);
				break;
			case AdminPacketType.ROLE_LIST:
				listAllRoles(packet, channel);
				break;
			case AdminPacketType.ROLE_LIST_USER:
				listUsersWithRole(packet, channel);
				break;
			case AdminPacketType.PERM_ADD_ROLE:
				addRolePerm(packet, channel);
				break;
			case AdminPacketType.PERM_DEL_ROLE:
				removeRolePerm(packet, channel);
				break;
			case AdminPacketType.PERM_ADD_USER:
				addUserPerm(packet, channel);
				break;
			case AdminPacketType.PERM_DEL_USER:
				removeUserPerm(packet, channel);
				break;
			case AdminPacketType.PERM_LIST_USER:
				sendUserPerms(packet, channel);
				break;
			case AdminPacketType.PERM_LIST_USER_EFF:
				sendEffectiveUserPerms(packet, channel);
				break;
			case AdminPacketType.PERM_LIST_ROLE:
				sendRolePerms(packet, channel);
				break;
			case AdminPacketType.DB_ONLINE:
				onlineDb(packet, channel);
				break;
			case AdminPacketType.DB_OFFLINE:
				offlineDb(packet, channel);
				break;
			case AdminPacketType.DB_GET_OPTION:
				getOptions(packet, channel);
				break;
			case AdminPacketType.DB_SET_OPTION:
				setOption(packet, channel);
				break;
			// Besides the general authentication check, shutdown also requires the caller to be a
			// super-user. Anyone else gets a security exception and no reply is written.
			case AdminPacketType.SHUTDOWN: {
				if (!userManager().isSuperUser(SecurityUtil.getAuthenticatedUsername())) {
					throw new StardogSecurityException("Only a super-user may shut down the server");
				}
				// The true acknowledgement is written before the pause and before shutdown starts,
				// so the reply is queued ahead of the server stopping.
				channel.write(PacketUtils.bool(packet.getId(), packet.getContext(), true));
				// Guava's uninterruptible sleep keeps waiting the full 500 ms through interrupts
				// and restores the thread's interrupt flag afterwards.
				Uninterruptibles.sleepUninterruptibly(500, TimeUnit.MILLISECONDS);
				kernelProvider.get().startShutdown();
				break;
			}
			// An unknown type is answered with an exception packet instead of being thrown, so the
			// caller still gets a reply for its id. This form of create takes no connection
			// context.
			default:
				channel.write(LocalPacket.create(
						packet.getId(),
						new UnsupportedOperationException(
								                                 "Unknown or unsupported packet type provided to Admin handler: "
										                                 + packet.getType())));
				break;
		}
	}

	/**
	 * Like roleManager and permissionManager, this goes through the provider on each call instead
	 * of caching the manager.
	 */
	private UserManager userManager() {
		return kernelProvider.get().getUserManager();
	}

	private RoleManager roleManager() {
		return kernelProvider.get().getRoleManager();
	}

	private PermissionManager permissionManager() {
		return kernelProvider.get().getPermissionManager();
	}

	/**
	 * Replies with a string list of the effective permissions returned for the named user. The
	 * list is sent as the manager returns it.
	 */
	private void sendEffectiveUserPerms(final LocalPacket<AdminProtocol.Name> packet, final Channel channel)
	                                                                                                        throws StardogException {
		channel.write(LocalPacket.create(packet.getId(), AdminPacketType.LIST_STRINGS, packet.getContext(),
		                                 permissionManager().getEffectiveUserPerms(packet.getObject().getName())));
	}

	/**
	 * Replies with a string list of the permissions returned for the named user.
	 */
	private void sendUserPerms(final LocalPacket<AdminProtocol.Name> packet, final Channel channel)
	                                                                                               throws StardogException {
		channel.write(LocalPacket.create(packet.getId(), AdminPacketType.LIST_STRINGS, packet.getContext(),
		                                 permissionManager().getUserPerms(packet.getObject().getName())));
	}

	/**
	 * Replies with a string list of the permissions returned for the named role.
	 */
	private void sendRolePerms(final LocalPacket<AdminProtocol.Name> packet, final Channel channel)
	                                                                                               throws StardogException {
		channel.write(LocalPacket.create(packet.getId(), AdminPacketType.LIST_STRINGS, packet.getContext(),
		                                 permissionManager().getRolePerms(packet.getObject().getName())));
	}

	/**
	 * Action and resource arrive as ordinals and are mapped through values()[i], so client and
	 * server must declare both enums in the same order. For example, action 0 means the first
	 * declared ActionType, and an index past the end throws ArrayIndexOutOfBoundsException before
	 * the manager is called.
	 */
	private void removeUserPerm(final LocalPacket<AdminProtocol.Permission> packet, final Channel channel)
	                                                                                                       throws StardogException {
		permissionManager().deleteUserPerm(packet.getObject().getName(),
		                                   ActionType.values()[packet.getObject().getAction()],
		                                   ResourceType.values()[packet.getObject().getResource()],
		                                   packet.getObject().getResourceName());
		channel.write(PacketUtils.bool(packet.getId(), packet.getContext(), true));
	}

	/**
	 * Same ordinal mapping as removeUserPerm, applied to a role name. The true acknowledgement is
	 * sent only after the delete returns.
	 */
	private void removeRolePerm(final LocalPacket<AdminProtocol.Permission> packet, final Channel channel)
	                                                                                                       throws StardogException {
		permissionManager().deleteRolePerm(packet.getObject().getName(),
		                                   ActionType.values()[packet.getObject().getAction()],
		                                   ResourceType.values()[packet.getObject().getResource()],
		                                   packet.getObject().getResourceName());
		channel.write(PacketUtils.bool(packet.getId(), packet.getContext(), true));
	}

	/**
	 * Same ordinal mapping as removeUserPerm. The grant goes to the named user together with the
	 * resource name, and true is sent after it returns.
	 */
	private void addUserPerm(final LocalPacket<AdminProtocol.Permission> packet, final Channel channel)
	                                                                                                    throws StardogException {
		permissionManager().addUserPerm(packet.getObject().getName(),
		                                ActionType.values()[packet.getObject().getAction()],
		                                ResourceType.values()[packet.getObject().getResource()],
		                                packet.getObject().getResourceName());
		channel.write(PacketUtils.bool(packet.getId(), packet.getContext(), true));
	}

	/**
	 * Same ordinal mapping as removeUserPerm. The grant goes to the named role, and true is sent
	 * after it returns.
	 */
	private void addRolePerm(final LocalPacket<AdminProtocol.Permission> packet, final Channel channel)
	                                                                                                    throws StardogException {
		permissionManager().addRolePerm(packet.getObject().getName(),
		                                ActionType.values()[packet.getObject().getAction()],
		                                ResourceType.values()[packet.getObject().getResource()],
		                                packet.getObject().getResourceName());
		channel.write(PacketUtils.bool(packet.getId(), packet.getContext(), true));
	}

	/**
	 * Passes the request's flag through unchanged as the manager's second argument.
	 */
	private void deleteRole(final LocalPacket<AdminProtocol.NameAndFlag> packet, final Channel channel)
	                                                                                                     throws StardogException {
		roleManager().deleteRole(packet.getObject().getName(), packet.getObject().getFlag());
		channel.write(PacketUtils.bool(packet.getId(), packet.getContext(), true));
	}

	/**
	 * Replies with a string list of the users the role manager reports for the named role.
	 */
	private void listUsersWithRole(final LocalPacket<AdminProtocol.Name> packet, final Channel channel)
	                                                                                                   throws StardogException {
		channel.write(LocalPacket.create(packet.getId(), AdminPacketType.LIST_STRINGS, packet.getContext(),
		                                 roleManager().getUsersWithRole(packet.getObject().getName())));
	}

	private void listAllRoles(final LocalPacket packet, final Channel channel) throws StardogException {
		channel.write(LocalPacket.create(packet.getId(), AdminPacketType.LIST_STRINGS, packet.getContext(),
		                                 roleManager().getAllRoles()));
	}

	/**
	 * Acknowledges with true once the role manager has added the role.
	 */
	private void addRole(final LocalPacket<AdminProtocol.Name> packet, final Channel channel)
	                                                                                           throws StardogException {
		roleManager().addRole(packet.getObject().getName());
		channel.write(PacketUtils.bool(packet.getId(), packet.getContext(), true));
	}

	/**
	 * The whole string list from the request is handed over as the user's roles in one call.
	 */
	private void setUserRoles(final LocalPacket<AdminProtocol.NameAndStrings> packet, final Channel channel)
	                                                                                                          throws StardogException {
		userManager().setUserRoles(packet.getObject().getName(), packet.getObject().getStringsList());
		channel.write(PacketUtils.bool(packet.getId(), packet.getContext(), true));
	}

	/**
	 * The flag is passed as the new enabled state for the named user.
	 */
	private void setUserEnabled(final LocalPacket<AdminProtocol.NameAndFlag> packet, final Channel channel)
	                                                                                                         throws StardogException {
		userManager().setUserEnabled(packet.getObject().getName(), packet.getObject().getFlag());
		channel.write(PacketUtils.bool(packet.getId(), packet.getContext(), true));
	}

	/**
	 * Acknowledges with true once the user manager has deleted the user.
	 */
	private void deleteUser(final LocalPacket<AdminProtocol.Name> packet, final Channel channel)
	                                                                                             throws StardogException {
		userManager().deleteUser(packet.getObject().getName());
		channel.write(PacketUtils.bool(packet.getId(), packet.getContext(), true));
	}

	/**
	 * Replies with a string list of the roles the user manager reports for the named user.
	 */
	private void listUserRoles(final LocalPacket<AdminProtocol.Name> packet, final Channel channel)
	                                                                                               throws StardogException {
		channel.write(LocalPacket.create(packet.getId(), AdminPacketType.LIST_STRINGS, packet.getContext(),
		                                 userManager().getUserRoles(packet.getObject().getName())));
	}

	private void listAllUsers(final LocalPacket packet, final Channel channel) throws StardogException {
		channel.write(LocalPacket.create(packet.getId(), AdminPacketType.LIST_STRINGS, packet.getContext(),
		                                 userManager().getAllUsers()));
	}

	/**
	 * The reply's boolean is the manager's answer for the named user, not for the caller.
	 */
	private void checkSuperUser(final LocalPacket<AdminProtocol.Name> packet, final Channel channel)
	                                                                                                 throws StardogException {
		channel.write(PacketUtils.bool(packet.getId(), packet.getContext(), userManager().isSuperUser(
				packet.getObject().getName())));
	}

	/**
	 * The reply's boolean is the manager's enabled answer for the named user.
	 */
	private void checkUserEnabled(final LocalPacket<AdminProtocol.Name> packet, final Channel channel)
	                                                                                                  throws StardogException {
		channel.write(PacketUtils.bool(packet.getId(), packet.getContext(), userManager().isUserEnabled(
				packet.getObject().getName())));
	}

	/**
	 * The payload is an auth token carrying the target username and the new password. The password
	 * is converted to a char array before it goes to the user manager.
	 */
	private void changePassword(final LocalPacket<SNARL.AuthToken> packet, final Channel channel)
	                                                                                              throws StardogException {
		userManager().changePassword(packet.getObject().getUsername(),
		                             Converters.ToJava.toCharArray(packet.getObject().getPassword()));

		// a user changing their own password gets a context carrying the new credentials
		SNARL.ConnectionContext newContext = packet.getContext();
		// If the connection's own user changed their own password, the auth in the context is
		// replaced with the new token. A caller "alice" changing "alice" gets the new context,
		// while alice changing "bob" leaves the context as it was.
		if (packet.getContext().getAuth().getUsername().equals(packet.getObject().getUsername())) {
			newContext = packet.getContext().toBuilder().setAuth(packet.getObject()).build();
		}
		// The reply type is a connection context, and the same context is sent both as the
		// packet's context and as its payload.
		channel.write(LocalPacket.create(packet.getId(), PacketType.CONNECTION_CONTEXT, newContext, newContext));
	}

	/**
	 * Name and flag go straight to the user manager, and true is sent once the user exists.
	 */
	private void addUser(final LocalPacket<AdminProtocol.NameAndFlag> packet, final Channel channel)
	                                                                                                 throws StardogException {
		userManager().addUser(packet.getObject().getName(), packet.getObject().getFlag());
		channel.write(PacketUtils.bool(packet.getId(), packet.getContext(), true));
	}

	/**
	 * The reply is a human-readable confirmation string naming the database.
	 */
	private void optimizeDb(final LocalPacket<AdminProtocol.Name> packet, final Channel channel)
	                                                                                            throws StardogException {
		kernelProvider.get().optimize(packet.getObject().getName());
		channel.write(LocalPacket.create(packet.getId(), PacketType.STRING, packet.getContext(),
		                                 String.format("%s was successfully optimized.", packet.getObject().getName())));
	}

	/**
	 * A first integer of -1 selects the default online strategy type, and any other value is an
	 * ordinal into OnlineOfflineStrategyType. Only WAIT builds a wait strategy, and every other
	 * type builds a no-wait one. For example, sending WAIT's ordinal gives a wait strategy.
	 */
	private void onlineDb(final LocalPacket<AdminProtocol.NameAndIntPair> packet, final Channel channel)
	                                                                                                    throws StardogException {
		String db = packet.getObject().getName();
		OnlineOfflineStrategyType type = packet.getObject().getIntFirst() == -1
		                                                                       ? DatabaseOptions.DEFAULT_ONLINE_STRATEGY_TYPE
		                                                                       : OnlineOfflineStrategyType.values()[packet
		                                                                               .getObject().getIntFirst()];

		kernelProvider.get().online(
				db,
				type == OnlineOfflineStrategyType.WAIT ? onlineStrategyFactory.createWaitStrategy()
				             : onlineStrategyFactory.createNoWaitStrategy());
		// An empty string serves as the acknowledgement once the kernel call returns.
		channel.write(LocalPacket.create(packet.getId(), PacketType.STRING, packet.getContext(), ""));
	}

	/**
	 * A -1 in either integer selects a default: the second integer is the timeout and the first is
	 * the strategy ordinal. Here only NO_WAIT skips waiting, and any other type waits with the
	 * timeout. For example, (-1, 30) uses the default offline type and a timeout of 30.
	 */
	private void offlineDb(final LocalPacket<AdminProtocol.NameAndIntPair> packet, final Channel channel)
	                                                                                                     throws StardogException {
		String db = packet.getObject().getName();
		int timeout = packet.getObject().getIntSecond() == -1
		                                                      ? DatabaseOptions.DEFAULT_OFFLINE_TIMEOUT
		                                                      : packet.getObject().getIntSecond();
		OnlineOfflineStrategyType type = packet.getObject().getIntFirst() == -1
		                                                                       ? DatabaseOptions.DEFAULT_OFFLINE_STRATEGY_TYPE
		                                                                       : OnlineOfflineStrategyType.values()[packet
		                                                                               .getObject().getIntFirst()];

		kernelProvider.get().offline(
				db,
				type == OnlineOfflineStrategyType.NO_WAIT ? offlineStrategyFactory.createNoWaitStrategy()
				                : offlineStrategyFactory.createWaitStrategy(timeout));
		channel.write(LocalPacket.create(packet.getId(), PacketType.STRING, packet.getContext(), ""));
	}

	/**
	 * Needs the option name at index 0 and the value at index 1 of the string list. A shorter list
	 * throws an index exception, and extra entries are ignored.
	 */
	private void setOption(final LocalPacket<AdminProtocol.NameAndStrings> packet, final Channel channel)
	                                                                                                      throws StardogException {
		String db = packet.getObject().getName();
		String name = packet.getObject().getStrings(0);
		String value = packet.getObject().getStrings(1);

		MetaProperty prop = MetaProperties.get(name);
		// Unknown option names are rejected before the value is parsed or the kernel is touched.
		if (prop == null) {
			throw new StardogException("Unrecognized option: " + name);
		}
		try {
			// The text value is parsed by the property's own text reader, so "true" or "10" become
			// whatever type that property holds.
			Object parsed = prop.getTextIO().read(value);
			kernelProvider.get().setOption(db, prop, parsed);
		}
		catch (Exception e) {
			// A StardogException is rethrown unchanged. Any other failure goes through
			// Throwables.propagate, which rethrows unchecked exceptions as they are and wraps
			// checked ones in a RuntimeException.
			Throwables.propagateIfInstanceOf(e, StardogException.class);
			throw Throwables.propagate(e);
		}
		channel.write(LocalPacket.create(packet.getId(), PacketType.STRING, packet.getContext(), ""));
	}

	/**
	 * Each requested name is mapped to its property, and names that map to null are dropped.
	 * Repeated names collapse into one entry of the set.
	 */
	private void getOptions(final LocalPacket<AdminProtocol.NameAndStrings> packet, final Channel channel)
	                                                                                                       throws StardogException {
		String db = packet.getObject().getName();
		HashSet props = Sets.newHashSet(Iterators.filter(Iterators.transform(packet.getObject().getStringsList().iterator(),
		                                                         MetaProperties.NAME_TO_PROP), Predicates.notNull()));
		// The reply flattens each option into a name then its value. For example, two options give
		// ["a", "1", "b", "true"].
		Collection<String> response = Lists.newArrayList();
		Metadata data = kernelProvider.get().getOptions(db, props);
		for (MetaProperty<?> p : data) {
			Object val = data.get(p);
			// The wildcard property is cast to MetaProperty<Object> so its text writer accepts the
			// value read from the metadata.
			String serialized = ((MetaProperty<Object>) p).getTextIO().write(val);
			response.add(p.getName());
			response.add(serialized);
		}
		channel.write(LocalPacket.create(packet.getId(), AdminPacketType.LIST_STRINGS, packet.getContext(), response));
	}

	/**
	 * Decodes the option bytes, chooses a memory or disk builder, and maps each file to its
	 * context. It copies configuration options into the builder and captures the builder's report.
	 * The captured report text is the reply.
	 */
	private void createDb(final LocalPacket<AdminProtocol.CreateInfo> packet, final Channel channel)
	                                                                                                 throws StardogException {
		final Metadata options = readMetadata(packet.getObject().getOptions());
		// The memory check reads the decoded options, so the same request bytes decide both the
		// store kind and the settings applied below.
		DatabaseBuilder builder = IndexOptions.isMemory(options)
		                                                        ? kernelProvider.get().memory(packet.getObject().getName())
		                                                        : kernelProvider.get().disk(
				                                                        packet.getObject().getName());
		// contexts starting with "_:" are blank nodes, anything else is a URI
		Map<File, Resource> files = Maps.newHashMap();
		for (final AdminProtocol.FileToContext fileToContext : packet.getObject().getFilesList()) {
			files.put(new File(fileToContext.getFile()), fileToContext.hasContext()
			                                                                       ? fileToContext.getContext()
			                                                                                      .startsWith("_:")
			                                                                                                        ? valueFactory
					                                                                                                       .createBNode(fileToContext
					                                                                                                                            .getContext()
					                                                                                                                            .substring(
							                                                                                                                            2))
					                                                                                                        : valueFactory
							                                                                                                          .createURI(fileToContext
							                                                                                                                             .getContext())
			                                                                       : null);
		}

		// Only entries that are ConfigProperty instances are copied into the builder. Any other
		// metadata in the request is not set on it.
		for (ConfigProperty<?> prop : Iterables.filter(options, ConfigProperty.class)) {
			builder.set((ConfigProperty<Object>) prop, options.get(prop));
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try {
			// Report output goes to an in-memory buffer through an auto-flushing UTF-8 stream, and
			// the buffer is decoded with the same charset for the reply.
			builder.reporter(new PrintStream(baos, true, Charsets.UTF_8.name()));
		}
		catch (UnsupportedEncodingException e) {
			throw new StardogException(e);
		}

		// Functions.forMap looks up each file's context in the map. Every file passed is one of
		// its keys, so the lookup finds an entry, which is null for files sent without a context.
		// Files come from the key set, so their order is the HashMap's and not the request's.
		builder.create(Functions.forMap(files), files.keySet().toArray(new File[files.size()]));
		channel.write(LocalPacket.create(packet.getId(), PacketType.STRING, packet.getContext(), new String(
				baos.toByteArray(), Charsets.UTF_8)));
	}

	/**
	 * Decodes the serialized options from an in-memory reader, and any IOException is wrapped in a
	 * StardogException.
	 */
	private Metadata readMetadata(ByteString bytes) throws StardogException {
		try {
			return MetadataIO.readBytes(new MemoryByteReader(bytes.toByteArray()));
		}
		catch (IOException e) {
			throw new StardogException(e);
		}
	}

	/**
	 * The first name is the source and the second the target. An empty string acknowledges the
	 * copy after the kernel returns.
	 */
	private void copyDb(final LocalPacket<AdminProtocol.NamePair> packet, final Channel channel)
	                                                                                            throws StardogException {
		final String from = packet.getObject().getNameFirst();
		final String to = packet.getObject().getNameSecond();

		kernelProvider.get().copy(from, to);
		channel.write(LocalPacket.create(packet.getId(), PacketType.STRING, packet.getContext(), ""));
	}

	/**
	 * An empty string is sent only after the kernel's migrate call returns.
	 */
	private void migrateDb(final LocalPacket<AdminProtocol.Name> packet, final Channel channel)
	                                                                                            throws StardogException {
		String db = packet.getObject().getName();

		kernelProvider.get().migrate(db);
		// simple acknowledgment
		channel.write(LocalPacket.create(packet.getId(), PacketType.STRING, packet.getContext(), ""));
	}

	/**
	 * An empty string is sent only after the kernel's delete call returns.
	 */
	private void deleteDatabase(final LocalPacket<AdminProtocol.Name> packet, final Channel channel)
	                                                                                                 throws StardogException {
		String db = packet.getObject().getName();
		kernelProvider.get().deleteDb(db);
		// simple acknowledgment
		channel.write(LocalPacket.create(packet.getId(), PacketType.STRING, packet.getContext(), ""));
	}

	/**
	 * Replies with the kernel's database names as a string list; the request's payload is not
	 * read.
	 */
	private void listDbs(final LocalPacket packet, final Channel channel) throws StardogException {
		channel.write(LocalPacket.create(packet.getId(), AdminPacketType.LIST_STRINGS, packet.getContext(),
		                                 kernelProvider.get().list()));
	}

}
