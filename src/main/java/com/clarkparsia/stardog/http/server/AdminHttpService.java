/*
 * Exposes server administration as JAX-RS resources under /admin: listing, creating, copying,
 * deleting, migrating and optimizing databases, switching them online or offline, and reading or
 * writing their options, plus user, role and permission management and a server shutdown. Every
 * public endpoint is synchronized on the instance, so calls served by one instance run one at a
 * time, and each puts logout() in a finally so it runs on every path out of its try block. A
 * typical handler checks the client, parses a JSON body through JsonSerializableOptions or Gson,
 * and delegates to the kernel, SystemInfo or an injected security manager. It then maps each
 * caught exception to an HTTP status such as 400, 401, 404, 406, 409, 415 or 500. Database
 * creation is the one multipart path: create() reads a JSON root attachment, copies the named
 * attachments into temporary files through getAttachmentFile() and writeTempFile(), and deletes
 * those files before it returns.
 */
package com.clarkparsia.stardog.http.server;

import com.clarkparsia.stardog.DatabaseBuilder;
import com.clarkparsia.stardog.DatabaseExistsException;
import com.clarkparsia.stardog.DatabaseOfflineStrategyFactory;
import com.clarkparsia.stardog.DatabaseOnlineStrategyFactory;
import com.clarkparsia.stardog.DatabaseOptions;
import com.clarkparsia.stardog.OnlineOfflineStrategyType;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.StardogKernel;
import com.clarkparsia.stardog.SystemInfo;
import com.clarkparsia.stardog.http.server.admin.CreateDBOptions;
import com.clarkparsia.stardog.http.server.admin.CreateRoleOptions;
import com.clarkparsia.stardog.http.server.admin.CreateUserOptions;
import com.clarkparsia.stardog.http.server.admin.DBListingOptions;
import com.clarkparsia.stardog.http.server.admin.EnabledOptions;
import com.clarkparsia.stardog.http.server.admin.JsonSerializableOptions;
import com.clarkparsia.stardog.http.server.admin.PermissionListingOptions;
import com.clarkparsia.stardog.http.server.admin.PermissionsOptions;
import com.clarkparsia.stardog.http.server.admin.RoleListingOptions;
import com.clarkparsia.stardog.http.server.admin.SetOfflineOptions;
import com.clarkparsia.stardog.http.server.admin.SetOnlineOptions;
import com.clarkparsia.stardog.http.server.admin.SetUserPasswordOptions;
import com.clarkparsia.stardog.http.server.admin.SuperUserOptions;
import com.clarkparsia.stardog.http.server.admin.UserListingOptions;
import com.clarkparsia.stardog.index.IndexOptions;
import com.clarkparsia.stardog.metadata.ConfigProperty;
import com.clarkparsia.stardog.metadata.MetaProperties;
import com.clarkparsia.stardog.metadata.MetaProperty;
import com.clarkparsia.stardog.metadata.Metadata;
import com.clarkparsia.stardog.metadata.MetadataIO;
import com.clarkparsia.stardog.security.ActionType;
import com.clarkparsia.stardog.security.OperationNotSupportedException;
import com.clarkparsia.stardog.security.PermissionManager;
import com.clarkparsia.stardog.security.ResourceExistsException;
import com.clarkparsia.stardog.security.ResourceInUseException;
import com.clarkparsia.stardog.security.ResourceNotFoundException;
import com.clarkparsia.stardog.security.ResourceType;
import com.clarkparsia.stardog.security.RoleManager;
import com.clarkparsia.stardog.security.SecurityUtil;
import com.clarkparsia.stardog.security.StardogAuthorizationException;
import com.clarkparsia.stardog.security.StardogSecurityException;
import com.clarkparsia.stardog.security.UserManager;
import com.clarkparsia.stardog.sesame.model.StardogValueFactory;
import com.google.common.base.Charsets;
import com.google.common.base.Functions;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Uninterruptibles;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriBuilder;

import org.apache.cxf.jaxrs.ext.multipart.Attachment;
import org.apache.cxf.jaxrs.ext.multipart.ContentDisposition;
import org.apache.cxf.jaxrs.ext.multipart.MultipartBody;
import org.openrdf.model.Resource;
import org.openrdf.model.ValueFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Provides access to full administrative functionality over the HTTP protocol.
 * </p>
 *
 */
@Path("/admin")
public final class AdminHttpService extends BaseStardogHttpService implements StardogHttpService {
    /**
     * Only writeTempFile logs at error level. The endpoints log the exceptions they catch at
     * debug, so those failures are visible only when debug logging is on for this class; the
     * client sees the exception message or a bare status.
     */
    private static Logger log = LoggerFactory.getLogger(AdminHttpService.class);

    /**
     * Supplies the database names for list() and the per-database option reads and writes behind
     * get() and set().
     */
    private final SystemInfo systemInfo;

    /**
     * Used only by the role endpoints: roleAdd, roleList, roleListUser and roleRemove.
     */
    private final RoleManager roleManager;
    /**
     * Backs the user endpoints and also the superuser check in shutdown().
     */
    private final UserManager userManager;
    /**
     * Backs the endpoints that add, delete and list permissions for roles and users.
     */
    private final PermissionManager permissionManager;

    /**
     * online() asks this factory for a wait strategy only when the requested type is WAIT; every
     * other type gets the no-wait strategy.
     */
    private final DatabaseOnlineStrategyFactory onlineStrategyFactory;
    /**
     * offline() asks this factory for the no-wait strategy only when the requested type is
     * NO_WAIT; every other type gets a wait strategy built with the timeout.
     */
    private final DatabaseOfflineStrategyFactory offlineStrategyFactory;

    /**
     * Builds the blank-node or URI graph contexts that create() attaches to each uploaded file.
     */
    private final ValueFactory valueFactory;

    /**
     * Called by Guice with every collaborator. The kernel Provider goes to the superclass, and the
     * endpoints here reach the kernel only through getKernel().
     */
    @Inject
    protected AdminHttpService(Provider<StardogKernel> kernel,
                               SystemInfo systemInfo,
                               RoleManager roleManager,
                               UserManager userManager,
                               PermissionManager permissionManager,
                               DatabaseOnlineStrategyFactory onlineStrategyFactory,
                               DatabaseOfflineStrategyFactory offlineStrategyFactory) {
        super(kernel);

        this.systemInfo = systemInfo;

        this.roleManager = roleManager;
        this.userManager = userManager;
        this.permissionManager = permissionManager;

        this.onlineStrategyFactory = onlineStrategyFactory;
        this.offlineStrategyFactory = offlineStrategyFactory;
        // Not injected like the other fields; the value factory comes from the static
        // StardogValueFactory instance.
        this.valueFactory = StardogValueFactory.instance();
    }

    /**
     * Gets the list of databases.
     *
     * @return
     *     Response with the list of databases.
     */
    @GET
    @Path("/databases")
    @Produces(MediaType.APPLICATION_JSON)
    public synchronized Response list() {
        // assertClient() runs before the try block, so an exception thrown by it leaves the method
        // without reaching the finally, and logout() does not run for that failure. Most endpoints
        // below follow the same layout.
        assertClient();

        try {
            final DBListingOptions listOptions = new DBListingOptions();

            // The names from systemInfo are wrapped in a DBListingOptions and sent as its
            // toJsonString() form.
            listOptions.setDatabases(systemInfo.list());

            return Response.ok()
                    .entity(listOptions.toJsonString()).build();
        }
        catch (StardogException e) {
            // Only StardogException becomes a 500 here, with its message as the body. Any other
            // runtime exception propagates to the JAX-RS runtime.
            log.debug("Error retrieving database list", e);
            return Response.serverError().entity(e.getMessage()).build();
        }
        finally {
            // Runs after the response has been built on success and also after a StardogException
            // has been mapped.
            logout();
        }
    }

    /**
     * Copies a database into another one.
     *
     * @param fromKb
     *     The name of the database to copy.
     * @param toKb
     *     The name of the database to generate from the copy.
     *
     * @return
     *     Response indicating the success/failure of the copy and if failed what caused the error.
     */
    @PUT
    @Path("/databases/{kb}/copy")
    public synchronized Response copy(@PathParam("kb") String fromKb,
                                  @QueryParam("to") String toKb) {
        assertClient();
        // Only the source database is checked. The target name comes from the "to" query parameter
        // and goes to the kernel as given; it is null when the parameter is absent.
        assertDbExists(fromKb);

        try {
            getKernel().copy(fromKb, toKb);

            return Response.ok().build();
        }
        catch (StardogException e) {
            log.debug("Error copying databases", e);
            return Response.serverError().entity(e.getMessage()).build();
        }
        finally {
            logout();
        }
    }

    /**
     * Create a new database.
     *
     * @param body
     *            The multipart form data for the create DB request.
     * @return Response indicating the success/failure of the create and if
     *         failed what caused the error.
     */
    @POST
    @Path("/databases")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public synchronized Response create(MultipartBody body) {
        assertClient();

        // A missing multipart body is rejected before any attachment is read or any temporary file
        // is written.
        if (body == null) {
            return Response.status(Status.BAD_REQUEST)
                    .entity("No request body was provided.").build();
        }

        // Declared outside the try so that the finally can delete every temporary file written so
        // far, whichever later step fails.
        Map<File, Resource> files2contexts = Maps.newHashMap();
        try {
            // The root attachment carries the JSON that names the database and lists its options
            // and input files. readStream decodes it as UTF-8 and closes the attachment stream.
            String jsonInputStr = readStream(body.getRootAttachment()
                    .getDataHandler().getInputStream());

            JsonSerializableOptions<CreateDBOptions> jsonOpt = new JsonSerializableOptions<CreateDBOptions>(
                    jsonInputStr, CreateDBOptions.class);

            CreateDBOptions crOpts = jsonOpt.getObject();

            Map<String, String> options = crOpts.getOptions();
            List<CreateDBOptions.FileEntry> files = crOpts.getFiles();

            // The options map, the file list and a non-empty name are all required. An empty file
            // list passes this check, and the database is then created from no input files.
            if (options == null || files == null
                    || Strings.isNullOrEmpty(crOpts.getDBName()))
                return Response.status(Status.BAD_REQUEST)
                        .entity("No request body was provided.").build();

            // Each option pair is folded into a single Metadata, which both picks the storage kind
            // and supplies the builder settings below.
            final Metadata meta = createMetadata(options);

            // IndexOptions.isMemory on the parsed options decides between an in-memory builder and
            // a disk builder for the same name.
            DatabaseBuilder builder = IndexOptions.isMemory(meta) ? getKernel()
                    .memory(crOpts.getDBName()) : getKernel().disk(
                    crOpts.getDBName());

            List<Attachment> attachments = body.getAllAttachments();
            for (CreateDBOptions.FileEntry fEntry : files) {
                String filename = fEntry.getFilename();
                String context = (fEntry.getContext() != null && fEntry
                        .getContext().length() > 0) ? fEntry.getContext()
                        : null;
                // Each entry writes a new temporary file, so the same filename listed twice yields
                // two files with their own contexts. When no attachment matches, the key is null,
                // and several unmatched entries share that one key, with the last context winning.
                files2contexts.put(
                        getAttachmentFile(attachments, filename),
                        context != null ? (context.startsWith("_:") ? valueFactory
                                .createBNode(context.substring(2))
                                : valueFactory.createURI(context))
                                : null);
            }

            // Only the ConfigProperty entries of the metadata are copied onto the builder. The
            // rest of the parsed options influence creation only through the memory check above.
            for (ConfigProperty property : Iterables.filter(meta,
                    ConfigProperty.class)) {
                builder.set(property, meta.get(property));
            }

            // The builder's progress output is captured in memory rather than logged. The
            // PrintStream autoflushes and writes UTF-8, which matches the decoding used for the
            // response body.
            ByteArrayOutputStream reporterOutput = new ByteArrayOutputStream();
            builder.reporter(new PrintStream(reporterOutput, true,
                    Charsets.UTF_8.name()));

            // Functions.forMap over the same map gives each file its context. It throws for keys
            // it lacks, but every file passed comes from that map's keySet, so each lookup hits
            // and a null context comes back as null.
            builder.create(Functions.forMap(files2contexts),
                    files2contexts.keySet().toArray(
                            new File[files2contexts.size()]));

            // Answers 201 Created. The Location is admin/databases/{name}, with the name filled in
            // by UriBuilder, and the body is the captured builder output decoded as UTF-8.
            return Response
                    .created(UriBuilder.fromPath("admin/databases/{arg1}").build(crOpts.getDBName()))
                    .entity(new String(reporterOutput.toByteArray(), Charsets.UTF_8))
                    .build();
        }
        catch (DatabaseExistsException e) {
            // A duplicate name is the one failure given its own status, 409. Every other failure
            // below becomes a 500.
            return Response.status(Status.CONFLICT)
                    .entity("Database already exists").build();
        }
        catch (Exception e) {
            // Catches everything else. That includes failures reading or parsing the root
            // attachment, copy errors that writeTempFile rethrows unchecked, and builder errors.
            // The body is the exception message, which can be null.
            return Response.serverError().entity(e.getMessage()).build();
        }
        finally {
            // Runs after builder.create has returned or thrown, so the uploaded copies never
            // outlive the request. A null key from an unmatched attachment is skipped, and the
            // boolean result of delete() is ignored.
            for (File aFile : files2contexts.keySet()) {
                if (aFile != null) {
                    aFile.delete();
                }
            }
            logout();
        }
    }

    /**
     * Walks the attachments in order and copies the first one that matches into a temporary file.
     * For each attachment the Content-ID test comes before the Content-Disposition test. It
     * returns null when nothing matches, and an IOException from opening an attachment stream
     * propagates to create().
     */
    private File getAttachmentFile(List<Attachment> attachments,
                                   String attachmentId) throws IOException {
        for (Attachment att : attachments) {
            // The Content-ID test ignores case and is called on the requested id, so an attachment
            // without a Content-ID simply fails this test.
            if (attachmentId.equalsIgnoreCase(att.getContentId())) {
                return writeTempFile(att.getDataHandler().getInputStream(),
                        attachmentId);
            }
            // Form-data parts are matched instead by the exact, case-sensitive name parameter of
            // their Content-Disposition header.
            ContentDisposition contentDisposition = att.getContentDisposition();
            if (contentDisposition != null
                    && attachmentId.equals(contentDisposition.getParameter("name"))) {
                return writeTempFile(att.getDataHandler().getInputStream(),
                        attachmentId);
            }
        }
        return null;
    }

    /**
     * Builds one Metadata by handing each key and string value to MetadataIO.read. The order of
     * the entries follows the map's own iteration order.
     */
    private Metadata createMetadata(final Map<String, String> properties) {
        final Metadata meta = Metadata.create();
        for (Entry<String, String> prop : properties.entrySet()) {
            MetadataIO.read(meta, prop.getKey(), prop.getValue());
        }
        return meta;
    }

    /**
     * Names the temporary file after the client-supplied filename so the copy keeps its extension.
     * The path is stripped at the last slash or backslash, and the base name is split at its last
     * dot into prefix and suffix. The stream is copied in, and the file is returned. On failure
     * the IOException is wrapped unchecked.
     */
    private File writeTempFile(InputStream is, String withName) {
        // Math.max picks whichever separator style occurs last. For example, "up/in\\data.ttl"
        // gives "data.ttl", and a name with neither separator is kept whole because -1 + 1 is 0.
        String baseName = withName.substring(Math.max(withName.lastIndexOf('/'),
                withName.lastIndexOf('\\')) + 1);
        int lastDotIdx = baseName.lastIndexOf('.');
        // With no dot, the whole base name becomes the prefix and the suffix is empty. For
        // example, "data" gives prefix "data" and suffix "".
        if (lastDotIdx < 0) {
            lastDotIdx = baseName.length();
        }
        // File.createTempFile rejects prefixes shorter than three characters, so the prefix is
        // padded with underscores. For example, "a.nt" gives prefix "a__" and suffix ".nt", and
        // ".ttl" gives prefix "___".
        String prefix = Strings.padEnd(baseName.substring(0, lastDotIdx), 3, '_');
        String suffix = baseName.substring(lastDotIdx);

        try {
            // The file goes in the default temporary directory, and createTempFile inserts its own
            // generated part between the prefix and the suffix.
            File resultFile = File.createTempFile(prefix, suffix);
            OutputStream os = null;
            try {
                os = new FileOutputStream(resultFile);
                // Copies one byte per read() and write() call. Neither stream is wrapped in a
                // buffer here, so the cost grows with one call pair per byte.
                int read = 0;
                while ((read = is.read()) != -1) {
                    os.write(read);
                }
            }
            catch (IOException e) {
                // a partial copy is no use to anyone: create() deletes only the copies it got back
                resultFile.delete();
                throw e;
            }
            finally {
                // The caller's input stream is closed here as well, so once this method returns
                // the attachment stream is no longer usable.
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            }
            return resultFile;
        }
        catch (IOException ioe) {
            // This is the only error-level log in the class. Throwables.propagate wraps the
            // IOException in an unchecked exception, which create() catches generically and
            // reports as a 500.
            log.error("Error creating temp file on HTTP load", ioe);
            throw Throwables.propagate(ioe);
        }
    }

    /**
     * Decodes the whole stream as UTF-8 in 1024-character chunks, whatever charset the request
     * declared. A null stream yields an empty string, which then reaches the JSON parser as empty
     * input.
     */
    private String readStream(InputStream is) throws IOException {
        if (is != null) {
            Writer writer = new StringWriter();

            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(new InputStreamReader(is,
                        "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            }
            finally {
                // The caller's stream is closed even when a read fails, so callers must not read
                // it again afterwards.
                is.close();
            }
            return writer.toString();
        }
        else {
            return "";
        }
    }

    /**
     * Deletes a database.
     *
     * @param database
     *     The name of the database to delete.
     *
     * @return
     *     Returns the success/failure response as to the delete and the message if an error occured.
     */
    @DELETE
    @Path("/databases/{kb}")
    public synchronized Response delete(@PathParam("kb") String database) {
        assertClient();
        // Only requests naming an existing database reach the kernel call, and that check also
        // runs before the try.
        assertDbExists(database);

        try {
            getKernel().deleteDb(database);

            return Response.ok().build();
        }
        catch (StardogException e) {
            log.debug("Error deleting the database", e);
            return Response.serverError().entity(e.getMessage()).build();
        }
        finally {
            logout();
        }
    }

    /**
     * Hands the named database to the kernel's migrate operation. It answers 200 on success, or
     * 500 with the StardogException message.
     */
    @PUT
    @Path("/databases/{kb}/migrate")
    public synchronized Response migrate(@PathParam("kb") String kb) {
        assertClient();
        assertDbExists(kb);

        try {
            getKernel().migrate(kb);

            return Response.ok().build();
        }
        catch (StardogException e) {
            log.debug("Error migrating the database", e);
            return Response.serverError().entity(e.getMessage()).build();
        }
        finally {
            logout();
        }
    }

    /**
     * Runs the kernel's optimize operation on an existing database. It answers 200, or 500 with
     * the StardogException message.
     */
    @PUT
    @Path("/databases/{kb}/optimize")
    public synchronized Response optimize(@PathParam("kb") String database) {
        assertClient();
        assertDbExists(database);

        try {
            getKernel().optimize(database);

            return Response.ok().build();
        }
        catch (StardogException e) {
            log.debug("Error optimizing the database", e);
            return Response.serverError().entity(e.getMessage()).build();
        }
        finally {
            logout();
        }
    }

    /**
     * The JSON body is optional. Without one, the database goes online with the default strategy
     * type, and the body is parsed only when bytes are reported as available.
     */
    @PUT
    @Path("/databases/{kb}/online")
    @Consumes(MediaType.APPLICATION_JSON)
    public synchronized Response online(@PathParam("kb") String database,
                                        @HeaderParam("Content-Type") String contentType,
                                        InputStream is) {
        OnlineOfflineStrategyType onlStrategy = DatabaseOptions.DEFAULT_ONLINE_STRATEGY_TYPE;

        assertClient();
        assertDbExists(database);
        try {
            // InputStream.available() is only an estimate, so a body reported as empty keeps the
            // default strategy instead of being parsed.
            if (is != null && is.available() > 0) {
                // The content type is checked only when a body is present. A non-JSON type then
                // yields a bare 400.
                if (!MediaType.APPLICATION_JSON_TYPE.isCompatible(MediaType
                        .valueOf(contentType))) {
                    return Response.status(Status.BAD_REQUEST).build();
                }
                JsonSerializableOptions<SetOnlineOptions> jsonOpt = new JsonSerializableOptions<SetOnlineOptions>(
                        readStream(is), SetOnlineOptions.class);
                SetOnlineOptions opts = jsonOpt.getObject();
                // A body must name a strategy, and a missing or empty one is a 400. An unknown
                // name makes valueOf throw IllegalArgumentException, which the generic catch turns
                // into a 500. For example, {"strategy":"WAIT"} selects WAIT.
                if (opts.getStrategy() != null
                        && opts.getStrategy().length() > 0) {
                    onlStrategy = OnlineOfflineStrategyType.valueOf(opts
                            .getStrategy());
                }
                else {
                    return Response.status(Status.BAD_REQUEST).build();
                }
            }

            // Only WAIT maps to the wait strategy. Any other type, including whatever the default
            // is, maps to the no-wait strategy.
            getKernel().online(
                    database,
                    onlStrategy == OnlineOfflineStrategyType.WAIT ? onlineStrategyFactory
                            .createWaitStrategy() : onlineStrategyFactory
                            .createNoWaitStrategy());

            return Response.ok().build();
        }
        catch (IOException ioEx) {
            log.debug("Error reading from input stream", ioEx);
            return Response.serverError().entity(ioEx.getMessage()).build();
        }
        catch (StardogException e) {
            log.debug("Error setting the database online", e);
            return Response.serverError().entity(e.getMessage()).build();
        }
        catch (Exception e) {
            log.debug("Error setting the database online", e);
            return Response.serverError().entity(e.getMessage()).build();
        }
        finally {
            logout();
        }
    }

    @PUT
    @Path("/databases/{kb}/offline")
    @Consumes(MediaType.APPLICATION_JSON)
    public synchronized Response offline(@PathParam("kb") String database,
                                         @HeaderParam("Content-Type") String contentType,
                                         InputStream is) {
        // The default strategy type and timeout both apply when the request has no body.
        OnlineOfflineStrategyType offStrategy = DatabaseOptions.DEFAULT_OFFLINE_STRATEGY_TYPE;
        int timeout = DatabaseOptions.DEFAULT_OFFLINE_TIMEOUT;

        assertClient();
        assertDbExists(database);

        try {
            if (is != null && is.available() > 0) {
                if (!MediaType.APPLICATION_JSON_TYPE.isCompatible(MediaType
                        .valueOf(contentType))) {
                    return Response.status(Status.BAD_REQUEST).build();
                }
                JsonSerializableOptions<SetOfflineOptions> jsonOpt = new JsonSerializableOptions<SetOfflineOptions>(
                        readStream(is), SetOfflineOptions.class);
                SetOfflineOptions opts = jsonOpt.getObject();

                if (opts.getStrategy() != null
                        && opts.getStrategy().length() > 0) {
                    // The strategy string goes through toString() and then valueOf, so an unknown
                    // name fails just as in online(). The timeout is taken from the body only in
                    // this branch, that is, only when a strategy is given.
                    offStrategy = OnlineOfflineStrategyType.valueOf(opts
                            .getStrategy().toString());
                    timeout = opts.getTimeout();
                }
                else {
                    return Response.status(Status.BAD_REQUEST).build();
                }
            }
            // Only NO_WAIT maps to the no-wait strategy. Any other type gets a wait strategy built
            // with the timeout from the body or the default.
            getKernel().offline(
                    database,
                    offStrategy == OnlineOfflineStrategyType.NO_WAIT ? offlineStrategyFactory
                            .createNoWaitStrategy() : offlineStrategyFactory
                            .createWaitStrategy(timeout));
            return Response.ok().build();
        }
        catch (IOException ioEx) {
            log.debug("Error reading from input stream", ioEx);
            return Response.serverError().entity(ioEx.getMessage()).build();
        }
        catch (StardogException e) {
            log.debug("Error setting the database offline", e);
            return Response.serverError().entity(e.getMessage()).build();
        }
        catch (Exception e) {
            log.debug("Error setting the database offline", e);
            return Response.serverError().entity(e.getMessage()).build();
        }
        finally {
            logout();
        }
    }

    /**
     * Sets options in a database.
     *
     * @param database
     *     The name of the database to change the options.
     *
     * @return
     *     Returns the success/failure response as to the set options and the message if an error occured.
     */
    @POST
    @Path("/databases/{kb}/options")
    @Consumes(MediaType.APPLICATION_JSON)
    public synchronized Response set(@PathParam("kb") String database,
                                     @HeaderParam("Content-Type") String contentType,
                                     InputStream is) {
        assertClient();
        assertDbExists(database);

        try {
            // Unlike online() and offline(), a body is mandatory. A non-JSON content type or a
            // body reported as empty gives 400 with a message.
            if (!MediaType.APPLICATION_JSON_TYPE.isCompatible(MediaType
                    .valueOf(contentType)) || is.available() <= 0) {
                return Response
                        .status(Status.BAD_REQUEST)
                        .entity("No request body was provided.")
                        .build();
            }
            // The anonymous TypeToken subclass keeps the Map<String, String> type arguments that a
            // plain class literal would lose, so Gson yields string values.
            final Type collectionType = new TypeToken<Map<String, String>>() {
            }.getType();
            final Map<String, String> options = new GsonBuilder().create()
                    .fromJson(readStream(is), collectionType);
            // Each option is looked up, checked for writability, parsed and applied in turn, and
            // the first failure ends the loop. Entries handled before that failure have already
            // been passed to systemInfo.set, and nothing here reverts them.
            for (Map.Entry<String, String> option : options.entrySet()) {
                final String optName = option.getKey();
                final String optValue = option.getValue();

                final MetaProperty prop = MetaProperties.get(optName);

                // An unknown name throws a StardogException, which the generic catch reports as a
                // 500 reading "Unrecognized option: " plus the name.
                if (prop == null) {
                    throw new StardogException("Unrecognized option: " + optName);
                }
                // Options that exist but fail the WRITABLE predicate are refused in the same way,
                // naming the option in the message.
                if (!MetaProperties.WRITABLE.apply(prop)) {
                    throw new StardogException(
                            "Not allowed to change configuration option: "
                                    + optName);
                }

                try {
                    // The property's own TextIO turns the JSON string into the typed value that
                    // systemInfo.set receives for this database.
                    Object optVal = prop.getTextIO().read(optValue);
                    systemInfo.set(database, prop, optVal);
                }
                catch (Exception e) {
                    // A StardogException is rethrown unchanged, and anything else is wrapped
                    // unchecked. Both reach the generic catch below and become a 500.
                    Throwables.propagateIfInstanceOf(e, StardogException.class);
                    throw Throwables.propagate(e);
                }
            }
            return Response.ok().build();
        }
        catch (IOException ioEx) {
            log.debug("Error reading from input stream", ioEx);
            return Response.serverError().entity(ioEx.getMessage()).build();
        }
        catch (JsonSyntaxException jsonEx) {
            // Malformed JSON is answered with 415 rather than 400, with the parser's message as
            // the body.
            log.debug("Received incorrect JSON object format", jsonEx);
            return Response.status(Status.UNSUPPORTED_MEDIA_TYPE)
                    .entity(jsonEx.getMessage()).build();
        }
        catch (Exception e) {
            log.debug("Error setting options in the database", e);
            return Response.serverError().entity(e.getMessage()).build();
        }
        finally {
            logout();
        }
    }

    /**
     * Gets options from a database.
     *
     * @param database
     *      The name of the database to read the options from.
     *
     * @return
     *     Returns the success/failure response as to the get options as well as the options themselevs.
     */
    @PUT
    @Path("/databases/{kb}/options")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public synchronized Response get(@PathParam("kb") String database,
                                     @HeaderParam("Content-Type") String contentType,
                                     InputStream is) {
        assertClient();
        assertDbExists(database);

        try {
            // Both a JSON content type and a non-empty body are required; otherwise the answer is
            // 400 with a message.
            if (!MediaType.APPLICATION_JSON_TYPE.isCompatible(MediaType
                    .valueOf(contentType)) || is.available() <= 0) {
                return Response
                        .status(Status.BAD_REQUEST)
                        .entity("Expecting application/json content with requested options")
                        .build();
            }

            // Only the keys of the request object matter, since its values are never read. For
            // example, {"a":null} asks for option "a".
            final Type collectionType = new TypeToken<Map<String, Object>>() {
            }.getType();
            // Pretty printing applies only to the response, because parsing ignores whitespace.
            final Gson gson = new GsonBuilder().setPrettyPrinting().create();

            final Map<String, Object> tmpOpts = gson
                    .fromJson(readStream(is), collectionType);
            // Each key is mapped through NAME_TO_PROP, and names that map to null are dropped by
            // notNull. Unknown names are therefore silently skipped rather than reported; for
            // example, {"known":1,"nope":1} requests one property.
            final Set<MetaProperty<?>> options = Sets.newHashSet(Iterators.filter(
                    Iterators.transform(Lists.newArrayList(tmpOpts.keySet())
                            .iterator(), MetaProperties.NAME_TO_PROP),
                    Predicates.notNull()));

            Map<String, Object> returnOpts = new HashMap<String, Object>();

            // SystemInfo returns a Metadata holding the stored values of the requested properties
            // for this database.
            Metadata opts = systemInfo.get(database, options);

            for (MetaProperty optKey : opts) {
                final Object optValue = opts.get(optKey);
                // Boolean values stay JSON true or false. Every other value is written back
                // through its property's TextIO, so it appears in the response as a JSON string.
                final Object value = optValue instanceof Boolean ? optValue
                        : optKey.getTextIO().write(optValue);

                // Results are keyed by each property's canonical name, which need not match the
                // spelling the client sent.
                returnOpts.put(optKey.getName(), value);
            }

            // Serialized with the same Map<String, Object> type token and the pretty-printing
            // Gson.
            return Response.ok().entity(gson.toJson(returnOpts, collectionType))
                    .build();
        }
        catch (IOException ioEx) {
            log.debug("Error reading from input stream", ioEx);
            return Response.serverError().entity(ioEx.getMessage()).build();
        }
        catch (JsonSyntaxException jsonEx) {
            log.debug("Received incorrect JSON object format", jsonEx);
            return Response.status(Status.UNSUPPORTED_MEDIA_TYPE)
                    .entity(jsonEx.getMessage()).build();
        }
        catch (Exception e) {
            log.debug("Error getting options in the database", e);
            return Response.serverError().entity(e.getMessage()).build();
        }
        finally {
            logout();
        }
    }

    /**
     * Performs no check of its own and calls no manager. It answers 200 "User is valid" whenever
     * it is invoked, and logout() still runs in the finally.
     */
    @GET
    @Path("/users/valid")
    public synchronized Response validateCurrentUser() {
        try {
            return Response.ok().entity("User is valid").build();
        }
        catch (Exception e) {
            log.debug("Current user is not valid", e);
            return Response.status(Status.UNAUTHORIZED).entity(e.getMessage())
                    .build();
        }
        finally {
            logout();
        }
    }

    @POST
    @Path("/users")
    @Consumes(MediaType.APPLICATION_JSON)
    public synchronized Response userAdd(@HeaderParam("Content-Type") String contentType,
                                         InputStream is) {
        assertClient();

        try {
            JsonSerializableOptions<CreateUserOptions> jsonOpt = null;
            boolean isSuper = false;

            CreateUserOptions userOpts = null;
            // The body is parsed only when it is JSON and reported as non-empty. In every other
            // case userOpts stays null and the request ends with the 400 below.
            if (MediaType.APPLICATION_JSON_TYPE.isCompatible(MediaType
                    .valueOf(contentType)) && is.available() > 0) {
                jsonOpt = new JsonSerializableOptions<CreateUserOptions>(
                        readStream(is), CreateUserOptions.class);
                userOpts = jsonOpt.getObject();
                // The superuser flag comes from the body and otherwise stays false.
                isSuper = userOpts.isSuperuser();
            }
            if (userOpts == null || Strings.isNullOrEmpty(userOpts.getUsername())) {
                return Response.status(Status.BAD_REQUEST)
                        .entity("No username was provided.").build();
            }

            // This call passes only the name and the superuser flag; no password is supplied here.
            // The userChangePwd endpoint takes a password separately.
            userManager.addUser(userOpts.getUsername(), isSuper);

            // Answers 201 with Location admin/users/{name}, and repeats the path as the plain-text
            // body.
            return Response
                    .created(UriBuilder.fromPath("admin/users/{arg1}").build(userOpts.getUsername()))
                    .entity("/admin/users/"+userOpts.getUsername())
                    .build();
        }
        catch (JsonSyntaxException jsonEx) {
            log.debug("Received incorrect JSON object format", jsonEx);
            return Response.status(Status.UNSUPPORTED_MEDIA_TYPE)
                    .entity(jsonEx.getMessage()).build();
        }
        catch (ResourceExistsException e) {
            log.debug("User already exists", e);
            // An existing user gives 406, not the 409 that create() uses for an existing database.
            return Response.status(Status.NOT_ACCEPTABLE).build();
        }
        catch (StardogAuthorizationException e) {
            log.debug("Current user not allowed to perform add a new user", e);
            return Response.status(Status.UNAUTHORIZED).build();
        }
        catch (StardogSecurityException e) {
            log.debug("Security related error adding a new user", e);
            return Response.serverError().entity(e.getMessage()).build();
        }
        catch (IOException ioEx) {
            log.debug("Error reading from input stream", ioEx);
            return Response.serverError().entity(ioEx.getMessage()).build();
        }
        finally {
            logout();
        }
    }

    @PUT
    @Path("/users/{user}/pwd")
    @Consumes(MediaType.APPLICATION_JSON)
    public synchronized Response userChangePwd(@PathParam("user") String username,
                                               @HeaderParam("Content-Type") String contentType,
                                               InputStream is) {
        assertClient();

        try {
            if (MediaType.APPLICATION_JSON_TYPE.isCompatible(MediaType
                    .valueOf(contentType)) && is.available() > 0) {
                char[] pwd = null;
                JsonSerializableOptions<SetUserPasswordOptions> jsonOpt = new JsonSerializableOptions<SetUserPasswordOptions>(
                        readStream(is), SetUserPasswordOptions.class);

                // A missing password field gives a null array and a 400 below. A present one is
                // handed to changePassword as a char array.
                pwd = jsonOpt.getObject().getPassword() != null ? jsonOpt
                        .getObject().getPassword().toCharArray() : null;
                if (pwd != null) {
                    userManager.changePassword(username, pwd);
                    return Response.ok().build();
                }
                else {
                    return Response.status(Status.BAD_REQUEST)
                            .entity("Missing JSON object with user password")
                            .build();
                }
            }
            else {
                // Taken when the content type is not JSON or no body bytes are reported.
                return Response
                        .status(Status.BAD_REQUEST)
                        .entity("Missing JSON object with user password (userpwd) info")
                        .build();
            }
        }
        catch (IOException ioEx) {
            log.debug("Error reading from input stream", ioEx);
            return Response.serverError().entity(ioEx.getMessage()).build();
        }
        catch (ResourceNotFoundException e) {
            log.debug("User not found", e);
            return Response.status(Status.NOT_FOUND).build();
        }
        catch (StardogAuthorizationException e) {
            log.debug(
                    "Current user not allowed to perform change password to user",
                    e);
            return Response.status(Status.UNAUTHORIZED).build();
        }
        catch (StardogSecurityException e) {
            log.debug("Security related error changing password to new user", e);
            return Response.serverError().entity(e.getMessage()).build();
        }
        finally {
            logout();
        }
    }

    @GET
    @Path("/users/{user}/enabled")
    @Produces(MediaType.APPLICATION_JSON)
    public synchronized Response userIsEnabled(@PathParam("user") String username) {
        assertClient();

        try {
            final EnabledOptions isEnabledOpts = new EnabledOptions();
            // The boolean from the user manager is wrapped in an EnabledOptions so the response is
            // its JSON form.
            isEnabledOpts.setEnabled(userManager.isUserEnabled(username));
            return Response.ok().entity(isEnabledOpts.toJsonString()).build();
        }
        catch (ResourceNotFoundException e) {
            log.debug("User not found", e);
            return Response.status(Status.NOT_FOUND).build();
        }
        catch (StardogAuthorizationException e) {
            log.debug(
                    "Current user not allowed to verify if user is enabled", e);
            return Response.status(Status.UNAUTHORIZED).build();
        }
        catch (StardogSecurityException e) {
            log.debug("Security related error verifying if user is enabled", e);
            return Response.serverError().entity(e.getMessage()).build();
        }
        finally {
            logout();
        }
    }

    @GET
    @Path("/users/{user}/superuser")
    @Produces(MediaType.APPLICATION_JSON)
    public synchronized Response userIsSuper(@PathParam("user") String username) {
        assertClient();
        try {
            final SuperUserOptions superOpts = new SuperUserOptions();

            // The superuser flag is wrapped in a SuperUserOptions and returned as its JSON form.
            // An unknown user is a 404.
            superOpts.setSuperuser(userManager.isSuperUser(username));

            return Response.ok().entity(superOpts.toJsonString()).build();
        }
        catch (ResourceNotFoundException e) {
            log.debug("User not found", e);
            return Response.status(Status.NOT_FOUND).build();
        }
        catch (StardogAuthorizationException e) {
            log.debug(
                    "Current user not allowed to verify if user is superuser", e);
            return Response.status(Status.UNAUTHORIZED).build();
        }
        catch (StardogSecurityException e) {
            log.debug("Security related error verifying if user is superuser",
                    e);
            return Response.serverError().entity(e.getMessage()).build();
        }
        finally {
            logout();
        }
    }

    @GET
    @Path("/users")
    @Produces(MediaType.APPLICATION_JSON)
    public synchronized Response userList() {
        assertClient();
        try {
            final UserListingOptions listOptions = new UserListingOptions();

            // The full user collection from the manager is sent as a UserListingOptions JSON
            // document.
            listOptions.setUsers(userManager.getAllUsers());

            return Response.ok().entity(listOptions.toJsonString()).build();
        }
        catch (StardogAuthorizationException e) {
            log.debug("Current user not allowed to list users", e);
            return Response.status(Status.UNAUTHORIZED).build();
        }
        catch (StardogSecurityException e) {
            log.debug("Security related error listing users", e);
            return Response.serverError().entity(e.getMessage()).build();
        }
        finally {
            logout();
        }
    }

    @GET
    @Path("/users/{user}/roles")
    @Produces(MediaType.APPLICATION_JSON)
    public synchronized Response userListRoles(@PathParam("user") String username) {
        assertClient();
        try {
            final RoleListingOptions roleOpts = new RoleListingOptions();

            // The named user's roles are serialized through RoleListingOptions, the same type that
            // userSetRoles reads.
            roleOpts.setRoles(userManager.getUserRoles(username));

            return Response.ok().entity(roleOpts.toJsonString()).build();
        }
        catch (ResourceNotFoundException e) {
            log.debug("User not found", e);
            return Response.status(Status.NOT_FOUND).build();
        }
        catch (StardogAuthorizationException e) {
            log.debug("Current user not allowed to list user roles", e);
            return Response.status(Status.UNAUTHORIZED).build();
        }
        catch (StardogSecurityException e) {
            log.debug("Security related error listing user roles", e);
            return Response.serverError().entity(e.getMessage()).build();
        }
        finally {
            logout();
        }
    }

    @DELETE
    @Path("/users/{user}")
    public synchronized Response userRemove(@PathParam("user") String username) {
        assertClient();
        try {
            userManager.deleteUser(username);
            return Response.ok().build();
        }
        catch (ResourceNotFoundException e) {
            log.debug("User not found", e);
            return Response.status(Status.NOT_FOUND).build();
        }
        catch (OperationNotSupportedException e) {
            // Logged without the exception. The client receives 400 with the exception's message.
            log.debug("Delete user operation not supported.");
            return Response.status(Status.BAD_REQUEST).entity(e.getMessage())
                    .build();
        }
        catch (StardogAuthorizationException e) {
            log.debug("Current user not allowed to delete users", e);
            return Response.status(Status.UNAUTHORIZED).build();
        }
        catch (StardogSecurityException e) {
            log.debug("Security related error deleting users", e);
            return Response.serverError().entity(e.getMessage()).build();
        }
        finally {
            logout();
        }
    }

    @PUT
    @Path("/users/{user}/enabled")
    @Consumes(MediaType.APPLICATION_JSON)
    public synchronized Response userSetEnabled(@PathParam("user") String username,
                                                @HeaderParam("Content-Type") String contentType,
                                                InputStream is) {
        try {
            if (MediaType.APPLICATION_JSON_TYPE.isCompatible(MediaType
                    .valueOf(contentType)) && is.available() > 0) {
                boolean enabled = false;
                JsonSerializableOptions<EnabledOptions> jsonOpt = new JsonSerializableOptions<EnabledOptions>(
                        readStream(is), EnabledOptions.class);

                // The new state is read from the body's enabled field and applied to the user
                // named in the path.
                enabled = jsonOpt.getObject().isEnabled();

                userManager.setUserEnabled(username, enabled);
                return Response.ok().build();
            }
            else {
                return Response
                        .status(Status.BAD_REQUEST)
                        .entity("No options where specified for enabling user")
                        .build();
            }
        }
        catch (JsonSyntaxException jsonEx) {
            log.debug("Received incorrect JSON object format", jsonEx);
            return Response.status(Status.UNSUPPORTED_MEDIA_TYPE)
                    .entity(jsonEx.getMessage()).build();
        }
        catch (ResourceNotFoundException e) {
            log.debug("User not found", e);
            return Response.status(Status.NOT_FOUND).entity(e.getMessage())
                    .build();
        }
        catch (StardogAuthorizationException e) {
            log.debug("Current user not allowed to enable users", e);
            return Response.status(Status.UNAUTHORIZED).entity(e.getMessage())
                    .build();
        }
        catch (StardogSecurityException e) {
            log.debug("Security related error enabling users", e);
            return Response.serverError().entity(e.getMessage())
                    .entity(e.getMessage()).build();
        }
        catch (IOException ioEx) {
            log.debug("Error reading from input stream", ioEx);
            return Response.serverError().entity(ioEx.getMessage()).build();
        }
        finally {
            logout();
        }
    }

    @PUT
    @Path("/users/{user}/roles")
    @Consumes(MediaType.APPLICATION_JSON)
    public synchronized Response userSetRoles(@PathParam("user") String username,
                                              @HeaderParam("Content-Type") String contentType,
                                              InputStream is) {
        try {
            if (MediaType.APPLICATION_JSON_TYPE.isCompatible(MediaType
                    .valueOf(contentType)) && is.available() > 0) {
                JsonSerializableOptions<RoleListingOptions> jsonOpt = new JsonSerializableOptions<RoleListingOptions>(
                        readStream(is), RoleListingOptions.class);
                Collection<String> roles = jsonOpt.getObject().getRoles();

                // Only a non-empty role collection is applied. A null or empty one is refused with
                // 415, so this call cannot leave a user with no roles.
                if (roles != null && roles.size() > 0) {
                    userManager.setUserRoles(username, roles);
                    return Response.ok().build();
                }
                else {
                    return Response
                            .status(Status.UNSUPPORTED_MEDIA_TYPE)
                            .entity("Provided JSON Object does not contain roles to set")
                            .build();
                }
            }
            else {
                return Response.status(Status.BAD_REQUEST)
                        .entity("No roles were specified").build();
            }
        }
        catch (IOException ioEx) {
            log.debug("Error reading from input stream", ioEx);
            return Response.serverError().entity(ioEx.getMessage()).build();
        }
        catch (JsonSyntaxException jsonEx) {
            log.debug("Received incorrect JSON object format", jsonEx);
            return Response.status(Status.UNSUPPORTED_MEDIA_TYPE)
                    .entity(jsonEx.getMessage()).build();
        }
        catch (ResourceNotFoundException e) {
            log.debug("User not found", e);
            return Response.status(Status.NOT_FOUND).build();
        }
        catch (StardogAuthorizationException e) {
            log.debug("Current user not allowed to set user roles", e);
            return Response.status(Status.UNAUTHORIZED).build();
        }
        catch (StardogSecurityException e) {
            log.debug("Security related error setting user roles", e);
            return Response.serverError().entity(e.getMessage()).build();
        }
        catch (Exception e) {
            log.debug("Error found setting user roles", e);
            return Response.serverError().entity(e.getMessage()).build();
        }
        finally {
            logout();
        }
    }

    @POST
    @Path("/roles")
    public synchronized Response roleAdd(@HeaderParam("Content-Type") String contentType,
                                         InputStream is) {
        assertClient();

        try {
            if (MediaType.APPLICATION_JSON_TYPE.isCompatible(MediaType
                    .valueOf(contentType)) && is.available() > 0) {
                JsonSerializableOptions<CreateRoleOptions> jsonOpt = new JsonSerializableOptions<CreateRoleOptions>(
                        readStream(is), CreateRoleOptions.class);
                final String rolename = jsonOpt.getObject().getRolename();
                // A missing or empty role name in an otherwise valid JSON body gives 415.
                if (!Strings.isNullOrEmpty(rolename)) {
                    roleManager.addRole(rolename);
                    // Answers 201 with Location admin/roles/{name}, and puts the same path in the
                    // body.
                    return Response
                            .created(UriBuilder.fromPath("admin/roles/{arg1}")
                                    .build(rolename))
                            .entity("/admin/roles/" + rolename)
                            .build();
                }
                else {
                    return Response
                            .status(Status.UNSUPPORTED_MEDIA_TYPE)
                            .entity("Provided JSON Object does not contain role name")
                            .build();
                }
            }
            else {
                return Response.status(Status.BAD_REQUEST)
                        .entity("No role name was specified").build();
            }
        }
        catch (IOException ioEx) {
            log.debug("Error reading from input stream", ioEx);
            return Response.serverError().entity(ioEx.getMessage()).build();
        }
        catch (StardogAuthorizationException e) {
            log.debug("Current user not allowed to add roles", e);
            return Response.status(Status.UNAUTHORIZED).build();
        }
        catch (ResourceExistsException e) {
            log.debug("Role already exists", e);
            return Response.status(Status.NOT_ACCEPTABLE).build();
        }
        catch (StardogSecurityException e) {
            log.debug("Error found adding new role", e);
            return Response.serverError().entity(e.getMessage()).build();
        }
        finally {
            logout();
        }
    }

    @GET
    @Path("/roles")
    @Produces(MediaType.APPLICATION_JSON)
    public synchronized Response roleList() {
        assertClient();
        try {
            RoleListingOptions roleOpts = new RoleListingOptions();

            // Every role known to the role manager is returned through RoleListingOptions.
            roleOpts.setRoles(roleManager.getAllRoles());

            return Response.ok().entity(roleOpts.toJsonString()).build();
        }
        catch (StardogAuthorizationException e) {
            log.debug("Current user not allowed to list all roles", e);
            return Response.status(Status.UNAUTHORIZED).build();
        }
        catch (StardogSecurityException e) {
            log.debug("Security related error listing all roles", e);
            return Response.serverError().entity(e.getMessage()).build();
        }
        finally {
            logout();
        }
    }

    @GET
    @Path("/roles/{role}/users")
    @Produces(MediaType.APPLICATION_JSON)
    public synchronized Response roleListUser(@PathParam("role") String rolename) {
        assertClient();
        try {
            final UserListingOptions usrListOpt = new UserListingOptions();

            // The users holding the role are returned through UserListingOptions. A missing role
            // gives 404.
            usrListOpt.setUsers(roleManager.getUsersWithRole(rolename));

            return Response.ok().entity(usrListOpt.toJsonString()).build();
        }
        catch (ResourceNotFoundException e) {
            log.debug("User not found", e);
            return Response.status(Status.NOT_FOUND).build();
        }
        catch (StardogAuthorizationException e) {
            log.debug("Current user not allowed to list user roles", e);
            return Response.status(Status.UNAUTHORIZED).build();
        }
        catch (StardogSecurityException e) {
            log.debug("Security related error listing user roles", e);
            return Response.serverError().entity(e.getMessage()).build();
        }
        finally {
            logout();
        }
    }

    @DELETE
    @Path("/roles/{role}")
    public synchronized Response roleRemove(@PathParam("role") String rolename,
                                            @QueryParam("force") String force) {
        // Boolean.parseBoolean is true only for "true" in any letter case. For example, "TRUE"
        // forces, while "yes", "1" or a missing parameter (null) do not.
        final boolean doForce = Boolean.parseBoolean(force);
        try {
            roleManager.deleteRole(rolename, doForce);

            return Response.ok().build();
        }
        catch (ResourceNotFoundException e) {
            log.debug("Role not found", e);
            return Response.status(Status.NOT_FOUND).build();
        }
        catch (ResourceInUseException e) {
            // A role still in use, which could not be removed without force, gives 409.
            log.debug("Role in use, can not be removed", e);
            return Response.status(Status.CONFLICT).build();
        }
        catch (StardogAuthorizationException e) {
            log.debug("Current user not allowed to remove roles", e);
            return Response.status(Status.UNAUTHORIZED).build();
        }
        catch (StardogSecurityException e) {
            log.debug("Security related error removing role", e);
            return Response.serverError().entity(e.getMessage()).build();
        }
        finally {
            logout();
        }
    }

    @PUT
    @Path("/permissions/role/{role}")
    @Consumes(MediaType.APPLICATION_JSON)
    public synchronized Response permAddRole(@PathParam("role") String role,
                                             @HeaderParam("Content-Type") String contentType,
                                             InputStream is) {
        try {
            if (MediaType.APPLICATION_JSON_TYPE.isCompatible(MediaType
                    .valueOf(contentType)) && is.available() > 0) {
                JsonSerializableOptions<PermissionsOptions> jsonOpt = new JsonSerializableOptions<PermissionsOptions>(
                        readStream(is), PermissionsOptions.class);
                PermissionsOptions perms = jsonOpt.getObject();
                // The action, resource type and resource must all be present; any missing one
                // gives 400 with a message.
                if (perms.getAction() != null
                        && perms.getResourceType() != null
                        && perms.getResource() != null) {
                    // The action and resource type strings are converted through
                    // ActionType.fromString and ResourceType.fromString. The resource string
                    // passes through unchanged.
                    permissionManager.addRolePerm(role,
                            ActionType.fromString(perms.getAction()),
                            ResourceType.fromString(perms.getResourceType()),
                            perms.getResource());
                    // The name joins the raw request strings after "stardog:". For example, action
                    // "read", type "db" and resource "myDb" give "stardog:read:db:myDb".
                    final String permissionName = "stardog:"
                            + perms.getAction()+":"+perms.getResourceType()+":"
                            + perms.getResource();
                    // Answers 201 with Location admin/permissions/{name}, with the name encoded by
                    // UriBuilder, and returns the unencoded path as the body.
                    return Response
                            .created(UriBuilder.fromPath("admin/permissions/{arg1}").build(permissionName))
                            .entity("/admin/permissions/"+permissionName)
                            .build();
                }
                else {
                    log.debug("Incorrect received JSON Object for permission creation.");
                    return Response
                            .status(Status.BAD_REQUEST)
                            .entity("Incorrect received JSON Object for permission creation.")
                            .build();
                }
            }
            else {
                return Response.status(Status.BAD_REQUEST).build();
            }
        }
        catch (ResourceNotFoundException e) {
            log.debug("Role resource not found", e);
            return Response.status(Status.NOT_FOUND).build();
        }
        catch (ResourceExistsException e) {
            log.debug("Permission already exists for given role", e);
            return Response.status(Status.NOT_ACCEPTABLE).build();
        }
        catch (StardogAuthorizationException e) {
            log.debug(
                    "Current user not allowed to add permissions to given role",
                    e);
            return Response.status(Status.UNAUTHORIZED).build();
        }
        catch (StardogSecurityException e) {
            log.debug("Security related error adding permission to role", e);
            return Response.serverError().entity(e.getMessage()).build();
        }
        catch (IOException ioEx) {
            log.debug("Error reading from input stream", ioEx);
            return Response.serverError().entity(ioEx.getMessage()).build();
        }
        catch (JsonSyntaxException jsonEx) {
            log.debug("Received incorrect JSON object format", jsonEx);
            return Response.status(Status.UNSUPPORTED_MEDIA_TYPE)
                    .entity(jsonEx.getMessage()).build();
        }
        catch (Exception e) {
            // Collects any exception not caught above, such as one raised while converting the
            // strings, and answers 500 with its message.
            log.debug("Input stream for adding permission not found", e);
            return Response.serverError().entity(e.getMessage()).build();
        }
        finally {
            logout();
        }
    }

    @PUT
    @Path("/permissions/user/{user}")
    @Consumes(MediaType.APPLICATION_JSON)
    public synchronized Response permAddUser(@PathParam("user") String user,
                                             @HeaderParam("Content-Type") String contentType,
                                             InputStream is) {
        try {
            if (MediaType.APPLICATION_JSON_TYPE.isCompatible(MediaType
                    .valueOf(contentType)) && is.available() > 0) {
                JsonSerializableOptions<PermissionsOptions> jsonOpt = new JsonSerializableOptions<PermissionsOptions>(
                        readStream(is), PermissionsOptions.class);
                PermissionsOptions perms = jsonOpt.getObject();
                if (perms.getAction() != null
                        && perms.getResourceType() != null
                        && perms.getResource() != null) {
                    // Same flow as permAddRole, except the permission is granted to the user named
                    // in the path and a missing user gives 404.
                    permissionManager.addUserPerm(user,
                            ActionType.fromString(perms.getAction()),
                            ResourceType.fromString(perms.getResourceType()),
                            perms.getResource());
                    final String permissionName = "stardog:"
                            + perms.getAction()+":"+perms.getResourceType()+":"
                            + perms.getResource();
                    return Response
                            .created(UriBuilder.fromPath("admin/permissions/{arg1}").build(permissionName))
                            .entity("/admin/permissions/"+permissionName)
                            .build();
                }
                else {
                    log.debug("Incorrect received JSON Object for permission creation.");
                    return Response
                            .status(Status.BAD_REQUEST)
                            .entity("Incorrect received JSON Object for permission creation.")
                            .build();
                }
            }
            else {
                return Response.status(Status.BAD_REQUEST).build();
            }
        }
        catch (ResourceNotFoundException e) {
            log.debug("User resource not found", e);
            return Response.status(Status.NOT_FOUND).build();
        }
        catch (ResourceExistsException e) {
            log.debug("Permission already exists for given user", e);
            return Response.status(Status.NOT_ACCEPTABLE).build();
        }
        catch (StardogAuthorizationException e) {
            log.debug(
                    "Current user not allowed to add permission to given user",
                    e);
            return Response.status(Status.UNAUTHORIZED).build();
        }
        catch (StardogSecurityException e) {
            log.debug("Security related error adding permission to user", e);
            return Response.serverError().entity(e.getMessage()).build();
        }
        catch (IOException ioEx) {
            log.debug("Error reading from input stream", ioEx);
            return Response.serverError().entity(ioEx.getMessage()).build();
        }
        catch (JsonSyntaxException jsonEx) {
            log.debug("Received incorrect JSON object format", jsonEx);
            return Response.status(Status.UNSUPPORTED_MEDIA_TYPE)
                    .entity(jsonEx.getMessage()).build();
        }
        catch (Exception e) {
            log.debug("Input stream for adding permission not found", e);
            return Response.serverError().entity(e.getMessage()).build();
        }
        finally {
            logout();
        }
    }

    /**
     * Uses POST on a /delete path rather than DELETE because the permission to remove is described
     * by a JSON body.
     */
    @POST
    @Path("/permissions/role/{role}/delete")
    @Consumes(MediaType.APPLICATION_JSON)
    public synchronized Response permDeleteRole(@PathParam("role") String role,
                                                @HeaderParam("Content-Type") String contentType,
                                                InputStream is) {
        try {
            if (MediaType.APPLICATION_JSON_TYPE.isCompatible(MediaType
                    .valueOf(contentType)) && is.available() > 0) {
                JsonSerializableOptions<PermissionsOptions> jsonOpt = new JsonSerializableOptions<PermissionsOptions>(
                        readStream(is), PermissionsOptions.class);
                PermissionsOptions perms = jsonOpt.getObject();
                if (perms.getAction() != null
                        && perms.getResourceType() != null
                        && perms.getResource() != null) {
                    // The same three fields are required as when adding. Success gives a plain 200
                    // with no body.
                    permissionManager.deleteRolePerm(role,
                            ActionType.fromString(perms.getAction()),
                            ResourceType.fromString(perms.getResourceType()),
                            perms.getResource());
                    return Response.ok().build();
                }
                else {
                    log.debug("Incorrect received JSON Object for removing permission");
                    return Response
                            .status(Status.BAD_REQUEST)
                            .entity("Incorrect received JSON Object for removing permission")
                            .build();
                }
            }
            else {
                return Response.status(Status.BAD_REQUEST).build();
            }
        }
        catch (JsonSyntaxException jsonEx) {
            log.debug("Received incorrect JSON object format", jsonEx);
            return Response.status(Status.UNSUPPORTED_MEDIA_TYPE)
                    .entity(jsonEx.getMessage()).build();
        }
        catch (ResourceNotFoundException e) {
            log.debug("Role resource not found", e);
            return Response.status(Status.NOT_FOUND).build();
        }
        catch (StardogAuthorizationException e) {
            log.debug(
                    "Current user not allowed to remove permission to given role",
                    e);
            return Response.status(Status.UNAUTHORIZED).build();
        }
        catch (StardogSecurityException e) {
            log.debug("Security related error removing permission to role", e);
            return Response.serverError().entity(e.getMessage()).build();
        }
        catch (IOException ioEx) {
            log.debug("Error reading from input stream", ioEx);
            return Response.serverError().entity(ioEx.getMessage()).build();
        }
        catch (Exception e) {
            log.debug("Input stream for removing permission not found", e);
            return Response.serverError().entity(e.getMessage()).build();
        }
        finally {
            logout();
        }
    }

    @POST
    @Path("/permissions/user/{user}/delete")
    @Consumes(MediaType.APPLICATION_JSON)
    public synchronized Response permDeleteUser(@PathParam("user") String user,
                                                @HeaderParam("Content-Type") String contentType,
                                                InputStream is) {
        try {
            if (MediaType.APPLICATION_JSON_TYPE.isCompatible(MediaType
                    .valueOf(contentType)) && is.available() > 0) {
                JsonSerializableOptions<PermissionsOptions> jsonOpt = new JsonSerializableOptions<PermissionsOptions>(
                        readStream(is), PermissionsOptions.class);
                PermissionsOptions perms = jsonOpt.getObject();
                if (perms.getAction() != null
                        && perms.getResourceType() != null
                        && perms.getResource() != null) {
                    // Removes the permission from the named user, using the same validation and
                    // status mapping as permDeleteRole.
                    permissionManager.deleteUserPerm(user,
                            ActionType.fromString(perms.getAction()),
                            ResourceType.fromString(perms.getResourceType()),
                            perms.getResource());
                    return Response.ok().build();
                }
                else {
                    log.debug("Incorrect received JSON Object for removing permission");
                    return Response
                            .status(Status.BAD_REQUEST)
                            .entity("Incorrect received JSON Object for removing permission")
                            .build();
                }
            }
            else {
                return Response.status(Status.BAD_REQUEST).build();
            }
        }
        catch (JsonSyntaxException jsonEx) {
            log.debug("Received incorrect JSON object format", jsonEx);
            return Response.status(Status.UNSUPPORTED_MEDIA_TYPE)
                    .entity(jsonEx.getMessage()).build();
        }
        catch (ResourceNotFoundException e) {
            log.debug("User resource not found", e);
            return Response.status(Status.NOT_FOUND).build();
        }
        catch (StardogAuthorizationException e) {
            log.debug(
                    "Current user not allowed to remove permission to given user",
                    e);
            return Response.status(Status.UNAUTHORIZED).build();
        }
        catch (StardogSecurityException e) {
            log.debug("Security related error removing permission to user", e);
            return Response.serverError().entity(e.getMessage()).build();
        }
        catch (IOException ioEx) {
            log.debug("Error reading from input stream", ioEx);
            return Response.serverError().entity(ioEx.getMessage()).build();
        }
        catch (Exception e) {
            log.debug("Input stream for removing permission not found", e);
            return Response.serverError().entity(e.getMessage()).build();
        }
        finally {
            logout();
        }
    }

    @GET
    @Path("/permissions/role/{role}")
    @Produces(MediaType.APPLICATION_JSON)
    public synchronized Response permListRole(@PathParam("role") String role) {
        assertClient();
        try {
            final PermissionListingOptions permListOpt = new PermissionListingOptions();

            // The role's permissions are serialized through PermissionListingOptions. An unknown
            // role gives 404.
            permListOpt.setPermissions(permissionManager.getRolePerms(role));

            return Response.ok().entity(permListOpt.toJsonString()).build();
        }
        catch (ResourceNotFoundException e) {
            log.debug("Role not found", e);
            return Response.status(Status.NOT_FOUND).build();
        }
        catch (StardogAuthorizationException e) {
            log.debug("Current user not allowed to list role permissions", e);
            return Response.status(Status.UNAUTHORIZED).build();
        }
        catch (StardogSecurityException e) {
            log.debug("Security related error listing role permissions", e);
            return Response.serverError().entity(e.getMessage()).build();
        }
        finally {
            logout();
        }
    }

    @GET
    @Path("/permissions/user/{user}")
    @Produces(MediaType.APPLICATION_JSON)
    public synchronized Response permListUser(@PathParam("user") String user) {
        assertClient();

        try {
            final PermissionListingOptions permListOpt = new PermissionListingOptions();

            // Returns the permissions that getUserPerms reports for the user, in
            // PermissionListingOptions JSON.
            permListOpt.setPermissions(permissionManager.getUserPerms(user));

            return Response.ok().entity(permListOpt.toJsonString()).build();
        }
        catch (ResourceNotFoundException e) {
            log.debug("User not found", e);
            return Response.status(Status.NOT_FOUND).build();
        }
        catch (StardogAuthorizationException e) {
            log.debug("Current user not allowed to list user permissions", e);
            return Response.status(Status.UNAUTHORIZED).build();
        }
        catch (StardogSecurityException e) {
            log.debug("Security related error listing user permissions", e);
            return Response.serverError().entity(e.getMessage()).build();
        }
        finally {
            logout();
        }
    }

    @GET
    @Path("/permissions/effective/user/{user}")
    @Produces(MediaType.APPLICATION_JSON)
    public synchronized Response permListUserEffective(@PathParam("user") String user) {
        assertClient();

        try {
            final PermissionListingOptions permListOpt = new PermissionListingOptions();

            // Uses getEffectiveUserPerms instead of getUserPerms. The response format is otherwise
            // the same as permListUser.
            permListOpt.setPermissions(permissionManager
                    .getEffectiveUserPerms(user));

            return Response.ok().entity(permListOpt.toJsonString()).build();
        }
        catch (ResourceNotFoundException e) {
            log.debug("User not found", e);
            return Response.status(Status.NOT_FOUND).build();
        }
        catch (StardogAuthorizationException e) {
            log.debug(
                    "Current user not allowed to list effective user permissions",
                    e);
            return Response.status(Status.UNAUTHORIZED).build();
        }
        catch (StardogSecurityException e) {
            log.debug(
                    "Security related error listing effective user permissions",
                    e);
            return Response.serverError().entity(e.getMessage()).build();
        }
        finally {
            logout();
        }
    }

    @POST
    @Path("/shutdown")
    public synchronized Response shutdown() {
        assertClient();

        // The flag becomes true only after the superuser check passes, so a refused or failing
        // request never reaches startShutdown in the finally.
        boolean shutdown = false;
        try {
            // The check applies to the user who sent this request, as reported by SecurityUtil.
            if (!userManager.isSuperUser(SecurityUtil
                    .getAuthenticatedUsername())) {
                throw new StardogSecurityException("Only a super-user may shut down the server");
            }

            shutdown = true;

            return Response.ok().build();
        }

        catch (StardogException e) {
            log.debug("StardogException found", e);
            return Response.serverError().entity(e.getMessage()).build();
        }
        finally {
            // logout() runs before the shutdown delay, so the session is closed while the kernel
            // is still running.
            logout();

            // the shutdown starts only after the response has been built
            if (shutdown) {
                // The sleep happens while this instance's monitor is held, so every other
                // synchronized endpoint on it waits at least 500 ms. The method also returns only
                // after the finally completes, so the response goes back once startShutdown() has
                // returned.
                Uninterruptibles.sleepUninterruptibly(500, TimeUnit.MILLISECONDS);
                
                getKernel().startShutdown();
            }
        }
    }
}
