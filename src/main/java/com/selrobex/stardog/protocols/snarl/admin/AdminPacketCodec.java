/*
 * Converts admin protocol messages to and from protobuf packets. encode turns a message's context
 * and payload object into a BigPacket, and decode rebuilds a Message from a packet's id, message
 * type, datatype, context and payload. The private encode picks a protobuf builder by
 * AdminDatatype, while the public payload decode picks a parser by the packet's numeric type and,
 * when that type has no case, by its message type. Each payload kind has a matching pair of
 * helpers, so what one writes must stay in step with what its partner reads, including optional
 * fields, enum ordinals and names, and the serialized resource type. The codec holds no state.
 */
package com.selrobex.stardog.protocols.snarl.admin;

import com.selrobex.barc.PacketDatatypeCodec;
import com.selrobex.barc.PacketUtils;
import com.selrobex.barc.Protocol;
import com.selrobex.barc.data.DataStream;
import com.selrobex.barc.data.SingletonDataStream;
import com.selrobex.barc.message.MessageStreamGroupHandler;
import com.selrobex.common.base.Pair;
import com.selrobex.common.io.ByteStreams2;
import com.selrobex.common.io.mem.MemoryByteReader;
import com.selrobex.common.io.mem.MemoryByteWriter;
import com.selrobex.common.protobuf.core.Core;
import com.selrobex.common.protobuf.core.Cores;
import com.selrobex.common.protocols.DecodingException;
import com.selrobex.common.protocols.EncodingException;
import com.selrobex.common.protocols.rpc.AuthToken;
import com.selrobex.common.protocols.rpc.Message;
import com.selrobex.common.rdf.model.StardogValueFactory;
import com.selrobex.stardog.DefaultQueryInfo;
import com.selrobex.stardog.QueryInfo;
import com.selrobex.stardog.metadata.MetaProperties;
import com.selrobex.stardog.metadata.MetaProperty;
import com.selrobex.stardog.metadata.Metadata;
import com.selrobex.stardog.metadata.MetadataIO;
import com.selrobex.stardog.protocols.SPECMessageContext;
import com.selrobex.stardog.protocols.admin.AdminDatatype;
import com.selrobex.stardog.protocols.admin.AdminPacketType;
import com.selrobex.stardog.protocols.admin.CreateInfo;
import com.selrobex.stardog.protocols.admin.CreateUser;
import com.selrobex.stardog.protocols.admin.NameAndFlag;
import com.selrobex.stardog.protocols.admin.NameAndLong;
import com.selrobex.stardog.protocols.admin.NameAndStrings;
import com.selrobex.stardog.protocols.admin.Permission;
import com.selrobex.stardog.protocols.admin.Restore;
import com.selrobex.stardog.protocols.snarl.SNARLConnectionContextCodec;
import com.selrobex.stardog.protocols.snarl.SNARLPayloadDecoders;
import com.selrobex.stardog.reasoning.api.ReasoningType;
import com.selrobex.stardog.security.ActionType;
import com.selrobex.stardog.security.SecurityResourceType;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.openrdf.model.Resource;

/**
 * Support for encoding/decoding packets concerning SNARLAdminProtocol communication.
 *
 */
public final class AdminPacketCodec implements PacketDatatypeCodec<SPECMessageContext> {

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canDecode(final Protocol.BigPacket thePacket) {
        // Decoding is claimed purely by the packet's datatype number; the message type is not
        // consulted here, though the payload decode may fall back to it.
        return AdminDatatype.VALUE_RANGE.contains(thePacket.getType());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canEncode(final Message<SPECMessageContext, ?> thePacket) {
        // Encoding is claimed by the message's datatype alone; encode later casts that datatype to
        // AdminDatatype, so it relies on this check having passed first.
        return AdminDatatype.contains(thePacket.getDatatype());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DataStream encode(final Message<SPECMessageContext, ?> thePacket) throws EncodingException {
        // The connection context is encoded separately and placed beside the payload; decode
        // reverses it with the same codec class.
        final Protocol.ConnectionContext aContext = SNARLConnectionContextCodec.encode(thePacket.getContext());

        // The message id becomes the packet uid via Cores.uid, which decode turns back with
        // Cores.uuid; message type and datatype travel as their numeric values so the receiver can
        // pick a parser.
        return SingletonDataStream.of(PacketUtils.packet(Cores.uid(thePacket.getId()),
                                                         thePacket.getMessageType().value(),
                                                         thePacket.getDatatype().value(),
                                                         aContext,
                                                         encode((AdminDatatype) thePacket.getDatatype(), thePacket.getObject())));
    }

    /**
     * Builds the protobuf payload for one object, choosing the shape by datatype; the object is
     * cast without checking, so a value of the wrong class for its datatype fails with
     * ClassCastException rather than EncodingException.
     */
    private MessageLite encode(AdminDatatype theAdminDatatype, Object theObject) throws EncodingException {
        switch(theAdminDatatype) {
            case Metadata: {
                final Map<String,String> aMap = Maps.newHashMap();
                final Metadata aMeta = (Metadata) theObject;

                // Each non-null property is written as text by its own TextIO under its name,
                // giving a flat string map; the decoder looks each name up again and drops names
                // it does not know.
                for(final MetaProperty aProp: aMeta) {
                    if (aProp != null) {
                        aMap.put(aProp.getName(), aProp.getTextIO().write(aMeta.get(aProp)));
                    }
                }

                return Cores.toStringMap(aMap);
            }
            case ListOfStrings: {
                // The cast to a string collection is unchecked, so the element types are not
                // verified here.
                return Cores.toStringList((Collection<String>) theObject);
            }
            case NameAndLong:
                return nameAndLong((NameAndLong) theObject);
            case NameAndFlag:
                return nameAndFlag((NameAndFlag) theObject);
            case Name: {
                // A bare name is wrapped in the shared StringMessage type rather than an
                // admin-specific message.
                return Protocol.StringMessage.newBuilder().setValue((String) theObject).build();
            }
            case CreateUser: {
                return createUser((CreateUser) theObject);
            }
            case AuthToken: {
                // The password is carried as bytes via Cores.toByteString, and decodeAuthToken
                // turns it back into a char array.
                final AuthToken aToken = (AuthToken) theObject;
                return Protocol.AuthToken.newBuilder().setUsername(aToken.getUsername())
                                                .setPassword(Cores.toByteString(aToken.getPassword())).build();
            }
            case QueryInfo:
                return queryInfo((QueryInfo) theObject);
            case QueryInfoList:
                return queryInfoList((Collection<QueryInfo>) theObject);
            case Permission:
                return permission((Permission) theObject);
            case NamePair: {
                return namePair((Pair<String,String>) theObject);
            }
            case NameAndStrings:
                return nameAndStrings((NameAndStrings) theObject);
            case CreateInfo:
                return createInfo((CreateInfo) theObject);
            case Restore:
                // The restore name is optional: it is set only when non-null, and the decoder maps
                // an absent name back to null; the backup location is sent as an absolute path, so
                // a relative location is resolved on the sending side.
                final Restore aRestore = (Restore) theObject;
                final AdminProtocol.Restore.Builder aBuilder = AdminProtocol.Restore.newBuilder();
                if (aRestore.getName() != null) {
                    aBuilder.setName(aRestore.getName());
                }
                return aBuilder.setOverwrite(aRestore.isOverwrite())
                                .setFile(aRestore.getBackupLocation().getAbsolutePath())
                               .build();
            default:
                // Reached for any datatype without a case above.
                throw new EncodingException("Unknown admin data type: " + theAdminDatatype + " " + theObject);
        }
    }

    /**
     * Copies every query field into the message; reasoning is sent by enum name and read back with
     * ReasoningType.valueOf, so both ends need the same constant names.
     */
    private static AdminProtocol.QueryInfo queryInfo(final QueryInfo theQueryInfo) {
        final AdminProtocol.QueryInfo.Builder aBuilder = AdminProtocol.QueryInfo.newBuilder();
        aBuilder.setKernelId(theQueryInfo.getKernelID())
                .setId(theQueryInfo.getID())
                .setQuery(theQueryInfo.getQuery())
                .setReasoning(theQueryInfo.getReasoningType().name())
                .setStartTime(theQueryInfo.getStartTime())
                .setEndTime(theQueryInfo.getEndTime())
                .setTimeout(theQueryInfo.getTimeout());
        // Protobuf setters throw NullPointerException on null, so a null db or user is left unset;
        // decodeQueryInfo reads both without checking presence, so an unset value comes back as
        // the field default rather than null.
        if (theQueryInfo.getDB() != null) {
            aBuilder.setDb(theQueryInfo.getDB());
        }
        if (theQueryInfo.getUser() != null) {
            aBuilder.setUser(theQueryInfo.getUser());
        }
        return aBuilder.build();
    }

    /**
     * Keeps the collection's iteration order, which decodeQueryInfoList preserves when rebuilding
     * its list.
     */
    private static AdminProtocol.QueryInfoList queryInfoList(final Collection<QueryInfo> theQueryInfoList) {
        final AdminProtocol.QueryInfoList.Builder aBuilder = AdminProtocol.QueryInfoList.newBuilder();
        for (QueryInfo aInfo: theQueryInfoList) {
            aBuilder.addQueries(queryInfo(aInfo));
        }
        return aBuilder.build();
    }

    /**
     * Name and long value map one to one onto the message; decodeNameAndLong rebuilds the pair
     * from the same two fields.
     */
    private static AdminProtocol.NameAndLong nameAndLong(final NameAndLong theNameAndLong) {
        return AdminProtocol.NameAndLong.newBuilder()
                                        .setName(theNameAndLong.getName())
                                        .setLongValue(theNameAndLong.longValue())
                                        .build();
    }

    /**
     * The pair's first and second elements go to nameFirst and nameSecond; decodeNamePair restores
     * that order and serves several message types on the decode side.
     */
    private static AdminProtocol.NamePair namePair(final Pair<String,String> thePair) {
        return AdminProtocol.NamePair.newBuilder()
                                     .setNameFirst(thePair.first)
                                     .setNameSecond(thePair.second)
                                     .build();

    }

    /**
     * The flag comes from booleanValue, and decodeNameAndFlag rebuilds the object from the same
     * name and flag.
     */
    private static AdminProtocol.NameAndFlag nameAndFlag(final NameAndFlag theObject) {
        return AdminProtocol.NameAndFlag.newBuilder()
                                        .setName(theObject.getName())
                                        .setFlag(theObject.booleanValue())
                                        .build();
    }

    /**
     * The superuser flag and password bytes travel with the username; decodeCreateUser passes them
     * to the constructor in the order username, password, superuser.
     */
    private static AdminProtocol.CreateUser createUser(final CreateUser theCreateUser) {
        return AdminProtocol.CreateUser.newBuilder()
                                       .setUsername(theCreateUser.getUsername())
                                       .setSuperuser(theCreateUser.isSuperuser())
                                       .setPassword(Cores.toByteString(theCreateUser.getPassword()))
                                       .build();
    }

    /**
     * Sends the action as its enum ordinal and the resource type as serialized bytes;
     * decodePermission indexes ActionType.values() with that ordinal, so both ends need the same
     * constant order, e.g. ordinal 2 names the third constant.
     */
    private static AdminProtocol.Permission permission(final Permission thePermission) {
        try {
            return AdminProtocol.Permission.newBuilder()
                                           .setName(thePermission.getUsername())
                                           .setAction(thePermission.getActionType().ordinal())
                                           .setResource(ByteString.copyFrom(ByteStreams2.toByteArray(thePermission.getResourceType())))
                    .setResourceName(thePermission.getResourceName())
                                           .build();
        }
        catch (IOException e) {
            // A failure to serialize the resource type is treated as impossible, so an IOException
            // surfaces as an error rather than a checked exception.
            throw new AssertionError("The resource type must be serializable.");
        }
    }

    /**
     * The whole string list is appended in its order after the name; decodeNameAndStrings returns
     * it with the same name.
     */
    private static AdminProtocol.NameAndStrings nameAndStrings(final NameAndStrings theNameAndStrings) {
        return AdminProtocol.NameAndStrings.newBuilder()
                                           .setName(theNameAndStrings.getName())
                                           .addAllStrings(theNameAndStrings.getStringList())
                                           .build();
    }

    /**
     * Writes the database name, one FileToContext entry per file and the options as MetadataIO
     * bytes; an options write failure raises EncodingException.
     */
    private static AdminProtocol.CreateInfo createInfo(CreateInfo theCreateInfo) throws EncodingException {
        final AdminProtocol.CreateInfo.Builder aBuilder = AdminProtocol.CreateInfo.newBuilder();

        aBuilder.setName(theCreateInfo.getName());

        for(final Map.Entry<File,Resource> aEntry : theCreateInfo.getFiles().entrySet()) {
            // File paths go out absolute; the context is set only when the map value is non-null,
            // and the decoder turns a missing context into a null map value.
            final AdminProtocol.FileToContext.Builder aFileToContext = AdminProtocol.FileToContext.newBuilder()
                                                                                                  .setFile(aEntry.getKey().getAbsolutePath());
            // Looking the key up again yields the entry's own value, so this is a null test on the
            // context.
            if (theCreateInfo.getFiles().get(aEntry.getKey()) != null) {
                // The context is sent via toString; on decode a value starting with "_:" becomes a
                // blank node and anything else a URI.
                aFileToContext.setContext(aEntry.getValue().toString());
            }
            aBuilder.addFiles(aFileToContext.build());
        }

        // Options are written into an in-memory buffer first so the bytes can be copied into one
        // protobuf field; toOptions reads them back through a MemoryByteReader.
        MemoryByteWriter aWriter = new MemoryByteWriter();
        try {
            MetadataIO.writeBytes(theCreateInfo.getOptions(), aWriter);
        } catch (IOException e) {
            throw new EncodingException(e);
        }

        aBuilder.setOptions(ByteString.copyFrom(aWriter.toArray()));
        // copyToServer is sent as is; decodeCreateInfo passes it as the last constructor argument.
        aBuilder.setCopyToServer(theCreateInfo.isCopyToServer());

        return aBuilder.build();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Message<SPECMessageContext, ?> decode(Protocol.BigPacket thePacket, MessageStreamGroupHandler theGroup) throws DecodingException {
        // Mirrors encode: the uid goes back to an id via Cores.uuid, the numbers back to their
        // enum values, and the payload is rebuilt by the single-argument decode.
        return Message.create(Cores.uuid(thePacket.getId()),
                              AdminPacketType.valueOf(thePacket.getMessageType()),
                              AdminDatatype.valueOf(thePacket.getType()),
                              SNARLConnectionContextCodec.decode(thePacket.getContext()),
                              decode(thePacket));
    }

    /**
     * Returns a lazy view of the keys in a string map; Guava's transform applies the function
     * during iteration, so nothing is copied.
     */
    private Iterable<String> keys(final Core.StringMap theMap) {
        return Iterables.transform(theMap.getValuesList(), new Function<Core.StringMapEntry, String>() {
            @Override
            public String apply(Core.StringMapEntry theStringMapEntry) {
                return theStringMapEntry.getKey();
            }
        });
    }

    /**
     * Decodes the payload of the packet, first by its datatype and otherwise by its message type.
     */
    public Object decode(final Protocol.BigPacket thePacket) throws DecodingException {
        // Only IOException from the parsers is wrapped here; runtime errors from helpers, such as
        // an unknown reasoning name, pass through unchanged.
        try {
            // The packet's datatype number is tried first; the message-type switch is consulted
            // only when the datatype matches none of these cases.
            switch (thePacket.getType()) {
                case 242:
                    return ((AdminProtocol.Name) SNARLAdminPayloadDecoders.NAME.decode(thePacket)).getName();
                case 243:
                    return decodeNamePair(thePacket);
                case 244:
                    return decodeCreateInfo(thePacket);
                case 245:
                    return decodeNameAndLong(thePacket);
                case 246:
                    return decodeNameAndStrings(thePacket);
                case 247:
                    return decodeQueryInfo(thePacket);
                case 248:
                    return decodeQueryInfoList(thePacket);
                case 249:
                    return decodeCreateUser(thePacket);
                case 250:
                    return decodeNameAndFlag(thePacket);
                case 251:
                    return decodePermission(thePacket);
                case 252:
                    return decodeAuthToken(thePacket);
                case 253: {
                    // Rebuilds metadata from the string map written by the Metadata encoder: each
                    // key is resolved to a property by name and its value parsed with that
                    // property's TextIO, while unknown keys are skipped rather than failing.
                    final Core.StringMap aMap = PacketUtils.decode(thePacket, Core.StringMap.PARSER);

                    final Metadata aMeta = Metadata.create();
                    for(final Core.StringMapEntry aEntry: aMap.getValuesList()) {
                        final MetaProperty aProp = MetaProperties.NAME_TO_PROP.apply(aEntry.getKey());
                        if (aProp != null) {
                            aMeta.set(aProp, aProp.getTextIO().read(aEntry.getValue()));
                        }
                    }

                    return aMeta;
                }
                case 254:
                    // An absent name is returned as null, matching the encoder, which sets the
                    // name only when present.
                    final AdminProtocol.Restore aRestore = PacketUtils.decode(thePacket, AdminProtocol.Restore.PARSER);
                    return new Restore(new File(aRestore.getFile()), aRestore.getOverwrite(), (aRestore.hasName() ? aRestore.getName() : null));
                case 255:
                    // The string list is parsed from the raw payload bytes rather than from the
                    // packet itself.
                    return decodeStringList(thePacket.getPayload());
                default: {
                    // Fallback when the datatype did not identify the payload; several message
                    // types share one decoder because they carry the same payload shape.
                    switch (thePacket.getMessageType()) {
                        case 201:
                            return decodeCreateInfo(thePacket);
                        case 202:
                        case 204:
                        case 206:
                        case 229:
                            return ((AdminProtocol.Name) PacketUtils.decode(thePacket, AdminProtocol.Name.PARSER)).getName();
                        case 203:
                        case 239:
                        case 240:
                            return decodeNamePair(thePacket);
                        // These message types carry no payload, so the decoded object is null, as
                        // for the other cases returning null below.
                        case 205:
                            return null;
                        case 207:
                            return decodeCreateUser(thePacket);
                        case 208:
                        case 211:
                        case 213:
                        case 214:
                        case 216:
                        case 219:
                        case 224:
                        case 225:
                        case 226:
                            return ((AdminProtocol.Name) SNARLAdminPayloadDecoders.NAME.decode(thePacket)).getName();
                        case 209:
                        case 218:
                            return null;
                        case 210:
                            return decodeAuthToken(thePacket);
                        case 212:
                            return decodeNameAndStrings(thePacket);
                        case 215:
                        case 217:
                            return decodeNameAndFlag(thePacket);
                        case 220:
                        case 221:
                        case 222:
                        case 223:
                            return decodePermission(thePacket);
                        case 230:
                            return decodeNameAndLong(thePacket);
                        case 231:
                        case 232:
                            return decodeNameAndStrings(thePacket);
                        case 233:
                            return null;
                        case 234:
                            return null;
                        case 236:
                            return ((AdminProtocol.Name) PacketUtils.decode(thePacket, AdminProtocol.Name.PARSER)).getName();
                        case 238: {
                            final String aName = ((AdminProtocol.Name) PacketUtils.decode(thePacket, AdminProtocol.Name.PARSER)).getName();
                            return aName;
                        }
                        default:
                            // Any message type not listed is rejected instead of guessing a
                            // payload shape.
                            throw new DecodingException("Unknown or unsupported packet type");
                    }
                }
            }
        } catch (IOException e) {
            throw new DecodingException(e);
        }
    }

    /**
     * Uses the shared SNARL auth token parser and rebuilds the password as a char array, the
     * reverse of the AuthToken encoding.
     */
    private AuthToken decodeAuthToken(final Protocol.BigPacket thePayload) throws DecodingException {
        final Protocol.AuthToken aToken = SNARLPayloadDecoders.AUTH_TOKEN_DECODER.decode(thePayload);
        return AuthToken.create(aToken.getUsername(), Cores.toCharArray(aToken.getPassword()));
    }

    private Pair<String,String> decodeNamePair(final Protocol.BigPacket thePayload) throws DecodingException {
        final AdminProtocol.NamePair aToken = SNARLAdminPayloadDecoders.NAME_PAIR.decode(thePayload);
        return Pair.create(aToken.getNameFirst(), aToken.getNameSecond());
    }

    private NameAndFlag decodeNameAndFlag(final Protocol.BigPacket thePayload) throws DecodingException {
        final AdminProtocol.NameAndFlag aObj = SNARLAdminPayloadDecoders.NAME_AND_FLAG.decode(thePayload);
        return new NameAndFlag(aObj.getName(), aObj.getFlag());
    }

    private NameAndLong decodeNameAndLong(final Protocol.BigPacket thePayload) throws DecodingException {
        final AdminProtocol.NameAndLong aObj = SNARLAdminPayloadDecoders.NAME_AND_LONG.decode(thePayload);
        return new NameAndLong(aObj.getName(), aObj.getLongValue());
    }

    private Permission decodePermission(final Protocol.BigPacket thePayload) throws DecodingException {
        // Every failure here, including an out-of-range action ordinal, a rejected class or a
        // wrong cast, is wrapped as DecodingException by the broad catch.
        try {
            final AdminProtocol.Permission aPerm = SNARLAdminPayloadDecoders.PERMISSION.decode(thePayload);
            return new Permission(aPerm.getName(),
                                  ActionType.values()[aPerm.getAction()],
                                  (SecurityResourceType) readResourceType(aPerm.getResource().toByteArray()),
                                  aPerm.getResourceName());
        } catch (Exception e) {
            throw new DecodingException(e);
        }
    }

    /**
     * Reads the serialized resource type of a permission, resolving only resource type classes and the Enum they may extend.
     */
    private static Object readResourceType(final byte[] theBytes) throws IOException, ClassNotFoundException {
        // resolveClass runs for each class descriptor in the stream before any instance of it is
        // created, so accepting or rejecting here decides which classes the stream may load.
        final ObjectInputStream aIn = new ObjectInputStream(new ByteArrayInputStream(theBytes)) {
            @Override
            protected Class<?> resolveClass(final ObjectStreamClass theDesc) throws IOException, ClassNotFoundException {
                final Class<?> aClass = super.resolveClass(theDesc);
                // Enum itself is allowed because a serialized enum constant's descriptor chain
                // includes java.lang.Enum; any other class outside the SecurityResourceType
                // hierarchy is refused with InvalidClassException.
                if (aClass != Enum.class && !SecurityResourceType.class.isAssignableFrom(aClass)) {
                    throw new InvalidClassException(theDesc.getName(), "not a resource type");
                }
                return aClass;
            }
        };
        try {
            // Returns the single object the stream holds; decodePermission casts it to
            // SecurityResourceType.
            return aIn.readObject();
        }
        finally {
            // Closing in finally releases the stream even when reading or class resolution throws.
            aIn.close();
        }
    }

    /**
     * The constructor takes username, password chars, then the superuser flag, which differs from
     * the builder's field order.
     */
    private CreateUser decodeCreateUser(final Protocol.BigPacket thePayload) throws DecodingException {
        final AdminProtocol.CreateUser aObj = SNARLAdminPayloadDecoders.CREATE_USER.decode(thePayload);
        return new CreateUser(aObj.getUsername(), Cores.toCharArray(aObj.getPassword()), aObj.getSuperuser());
    }

    private CreateInfo decodeCreateInfo(final Protocol.BigPacket thePayload) throws DecodingException {
        final AdminProtocol.CreateInfo aInfo = SNARLAdminPayloadDecoders.CREATE_INFO.decode(thePayload);
        Map<File, Resource> aFiles = Maps.newHashMap();
        for (AdminProtocol.FileToContext aEntry: aInfo.getFilesList()) {
            final File aFile = new File(aEntry.getFile());
            // A context starting with "_:" becomes a blank node whose id drops those two
            // characters, e.g. "_:g1" gives id "g1"; any other context becomes a URI, and a file
            // without a context maps to null.
            aFiles.put(aFile, aEntry.hasContext() ? (aEntry.getContext().startsWith("_:") ? StardogValueFactory.instance().createBNode(aEntry.getContext().substring(2)) : StardogValueFactory.instance().createURI(aEntry.getContext()))
                    : null);
        }
        // The options bytes are turned back into Metadata by toOptions before the CreateInfo is
        // built.
        return new CreateInfo(aInfo.getName(), toOptions(aInfo.getOptions()), aFiles, aInfo.getCopyToServer());
    }

    private NameAndStrings decodeNameAndStrings(final Protocol.BigPacket thePayload) throws DecodingException {
        final AdminProtocol.NameAndStrings aObj = SNARLAdminPayloadDecoders.NAME_AND_STRINGS.decode(thePayload);
        return new NameAndStrings(aObj.getName(), aObj.getStringsList());
    }

    private QueryInfo decodeQueryInfo(final Protocol.BigPacket thePayload) throws DecodingException {
        return decodeQueryInfo(SNARLAdminPayloadDecoders.QUERY_INFO.decode(thePayload));
    }

    /**
     * Shared by the single and list decoders; db and user are read without presence checks, and an
     * unknown reasoning name makes valueOf throw IllegalArgumentException.
     */
    private QueryInfo decodeQueryInfo(final AdminProtocol.QueryInfo theQueryInfo) throws DecodingException {
        return new DefaultQueryInfo(theQueryInfo.getKernelId(), theQueryInfo.getId(), theQueryInfo.getQuery(),
                                    theQueryInfo.getDb(), theQueryInfo.getUser(), ReasoningType.valueOf(theQueryInfo.getReasoning()),
                                    theQueryInfo.getStartTime(), theQueryInfo.getEndTime(), theQueryInfo.getTimeout());
    }

    private Collection<QueryInfo> decodeQueryInfoList(final Protocol.BigPacket thePayload) throws DecodingException {
        final AdminProtocol.QueryInfoList aQueryInfoList = SNARLAdminPayloadDecoders.QUERY_INFO_LIST.decode(thePayload);

        // The list is sized to the query count up front and filled in message order.
        List<QueryInfo> aList = Lists.newArrayListWithExpectedSize(aQueryInfoList.getQueriesCount());
        for(final AdminProtocol.QueryInfo aInfo: aQueryInfoList.getQueriesList()) {
            aList.add(decodeQueryInfo(aInfo));
        }

        return aList;
    }

    private List<String> decodeStringList(final ByteString thePayload) throws DecodingException {
        try {
            final Core.ListOfStrings aPayload = PacketUtils.decode(thePayload, Core.ListOfStrings.PARSER);
            // A null parse result becomes a new empty list, so callers always receive a list.
            if (aPayload == null) {
                return Lists.newArrayList();
            }
            return aPayload.getStringsList();
        } catch (IOException e) {
            throw new DecodingException(e);
        }
    }

    /**
     * Reverses the MetadataIO.writeBytes call in createInfo; a read failure becomes
     * DecodingException.
     */
    private Metadata toOptions(final ByteString theOptions) throws DecodingException {
        try {
            MemoryByteReader aReader = new MemoryByteReader(theOptions.toByteArray());
            return MetadataIO.readBytes(aReader);
        } catch (IOException e) {
            throw new DecodingException(e);
        }
    }
}
