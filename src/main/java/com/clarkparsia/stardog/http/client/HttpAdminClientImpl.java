/*
 * Sends administrative requests for users, roles, permissions and databases to an HTTP server
 * under the path prefix "admin/". Each public operation builds a request path and, where needed, a
 * JSON body from an options object, then sends it through one of the private request helpers. It
 * reads the reply with consumeResponse, readString, readJson or readOptions, each of which checks
 * the status code first. Credentials travel in the per-call HttpContext made by buildHttpContext;
 * connect builds that context and proves it with a GET of "users/valid". One HttpClient, host and
 * header pair are shared by every call until close shuts the client down and clears it.
 */
package com.clarkparsia.stardog.http.client;

import com.clarkparsia.stardog.DatabaseExistsException;
import com.clarkparsia.stardog.OnlineOfflineStrategyType;
import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.http.server.admin.CreateDBOptions;
import com.clarkparsia.stardog.http.server.admin.CreateRoleOptions;
import com.clarkparsia.stardog.http.server.admin.CreateUserOptions;
import com.clarkparsia.stardog.http.server.admin.EnabledOptions;
import com.clarkparsia.stardog.http.server.admin.JsonOptionsObject;
import com.clarkparsia.stardog.http.server.admin.JsonSerializableOptions;
import com.clarkparsia.stardog.http.server.admin.PermissionsOptions;
import com.clarkparsia.stardog.http.server.admin.RoleListingOptions;
import com.clarkparsia.stardog.http.server.admin.SetOfflineOptions;
import com.clarkparsia.stardog.http.server.admin.SetOnlineOptions;
import com.clarkparsia.stardog.http.server.admin.SetUserPasswordOptions;
import com.clarkparsia.stardog.http.server.admin.SuperUserOptions;
import com.clarkparsia.stardog.metadata.MetaProperty;
import com.clarkparsia.stardog.metadata.Metadata;
import com.clarkparsia.stardog.security.ActionType;
import com.clarkparsia.stardog.security.ResourceType;
import com.clarkparsia.stardog.security.StardogAuthenticationException;
import com.clarkparsia.stardog.security.StardogSecurityException;
import com.google.common.base.Function;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.openrdf.model.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The implementation of HttpAdminClient
 */
public final class HttpAdminClientImpl implements HttpAdminClient {    
    /**
     * Shared by all instances; used only to trace multipart file parts and the JSON sent by
     * create.
     */
    private static Logger log = LoggerFactory.getLogger(HttpAdminClientImpl.class);
    
    /**
     * Turns each JSON array element into its string form; it is stateless, so one instance is
     * shared by every toStringCollection call.
     */
    private static final Function<JsonElement, String> JSON_TO_STRING = new Function<JsonElement, String>() {
        @Override
        public String apply(JsonElement elem) { 
            return elem.getAsString();
        }
    };
    
    /**
     * The one client used for every request; close sets it to null, which is what isClosed tests.
     */
    private DefaultHttpClient httpClient;

    /**
     * Target passed to every execute call, and the host and port that buildHttpContext scopes
     * credentials to.
     */
    private HttpHost host;
    
    /**
     * Both headers are built once and added to every request, so all replies are asked for as JSON
     * and all requests carry the same "SD-Connection-String" value.
     */
    private Header acceptHeader;
    private Header connectionHeader;

    /**
     * Absolute prefix every request path is appended to; it always ends in "admin/", so paths
     * passed to buildUri must not start with a slash.
     */
    private String baseUrl;

    HttpAdminClientImpl(final HttpHost host) {
        this.httpClient = new DefaultHttpClient();
        this.host = host;
        
        final String scheme = host.getSchemeName();
        final String hostName = host.getHostName();
        final int port = host.getPort();

        this.baseUrl = scheme + "://" + hostName + ":" + port + "/" + "admin" + "/";
    
        this.acceptHeader = new BasicHeader("Accept", "application/json");
        // The connection header is sent with an empty value on every request.
        this.connectionHeader = new BasicHeader("SD-Connection-String", "");
    }

    public HttpAdminClientImpl(final InetSocketAddress addr, final boolean ssl) {
        // Picks "https" when ssl is true and "http" otherwise; host name and port come from the
        // socket address.
        this(new HttpHost(addr.getHostName(), addr.getPort(), ssl? "https" : "http"));
    }
    
    @Override
    public HttpContext connect(final String username, final char[] password) throws StardogException {
        // Building the context sends nothing; the request in checkConnection is what proves the
        // credentials before the context is handed back.
        HttpContext context = buildHttpContext(username, password);
        checkConnection(context);
        return context;
    }

    /**
     * Maps failures of the probe request to the caller's view: a refused connection becomes a
     * StardogException around a ConnectException, a StardogException or unchecked exception passes
     * through unchanged, and any other failure, such as an IOException, becomes a
     * StardogAuthenticationException.
     */
    private void checkConnection(final HttpContext context) throws StardogException {
        try {
            consumeResponse(doGet(context, "users/valid"));
        } catch (HttpHostConnectException h) {
            throw new StardogException(new ConnectException(h.getMessage()));
        } catch (Exception e) {
            Throwables.propagateIfPossible(e, StardogException.class);
            throw new StardogAuthenticationException(e.getMessage());
        }
    }
    
    /**
     * Holds the credentials in a fresh context rather than on the shared client, so one client can
     * serve several users, each passing their own context to every call.
     */
    public HttpContext buildHttpContext(final String username, final char[] password) {
        HttpContext httpContext = new BasicHttpContext();
        // The credentials apply only to this host name and port, so a challenge from any other
        // host gets no credentials from this provider.
        AuthScope authScope = new AuthScope(host.getHostName(),
                host.getPort());

        UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(username,
                new String(password));
        CredentialsProvider credsProvider = new BasicCredentialsProvider();
        credsProvider.setCredentials(authScope, credentials);
        // These two keys are the HttpClient 4.x context attribute names for the credentials
        // provider and for turning on automatic handling of authentication challenges.
        httpContext.setAttribute("http.auth.credentials-provider", credsProvider);
        httpContext.setAttribute("http.protocol.handle-authentication", Boolean.TRUE);
        return httpContext;
    }

    @Override
    public void close() {
        // Shutting down the connection manager closes its open connections; afterwards the field
        // is null, so any later request fails and is wrapped by the calling method's catch block.
        httpClient.getConnectionManager().shutdown();
        httpClient = null;
    }

    public boolean isClosed() {
        return httpClient == null;
    }

    /**
     * Paths are appended as given, without any encoding, so a name holding characters not allowed
     * in a URI ends here as a StardogException instead of reaching the server.
     */
    private URI buildUri(final String path) throws StardogException {
        try {
            return new URI(baseUrl + path);
        } catch (URISyntaxException e) {
            throw new StardogException("Database does not exist.");
        }
    }

    private HttpResponse doGet(final HttpContext context, final String uri)
            throws ClientProtocolException, IOException, StardogException {
        HttpGet get = new HttpGet(buildUri(uri));
        get.addHeader(acceptHeader);
        get.addHeader(connectionHeader);
        // The context carries the credentials, so the same client sends each request as whichever
        // user the caller's context names.
        return httpClient.execute(host, get, context);
    }

    private HttpResponse doPut(final HttpContext context, final String uri,
            final JsonObject object) throws ClientProtocolException,
            IOException, StardogException {
        HttpPut put = new HttpPut(buildUri(uri));
        put.addHeader(acceptHeader);
        put.addHeader(connectionHeader);
        // Content-Type is set even when no body is attached, as with copy, migrate, optimize and
        // shutdown, which pass a null object.
        put.addHeader(new BasicHeader("Content-Type", "application/json"));
        // A null object sends the request with no entity at all rather than an empty JSON object.
        if (object != null) {
            put.setEntity(new StringEntity(object.toString(), "UTF-8"));
        }
        return httpClient.execute(host, put, context);
    }

    private HttpResponse doPost(final HttpContext context, final String uri,
            final JsonObject object) throws ClientProtocolException,
            IOException, StardogException {
        HttpPost post = new HttpPost(buildUri(uri));
        post.addHeader(acceptHeader);
        post.addHeader(connectionHeader);
        post.addHeader(new BasicHeader("Content-Type", "application/json"));
        if (object != null) {
            post.setEntity(new StringEntity(object.toString(), "UTF-8"));
        }
        return httpClient.execute(host, post, context);
    }

    /**
     * Builds a browser-compatible multipart body whose "root" part is the JSON options and whose
     * remaining parts are the files, each named after its file name. The entity is attached only
     * when both the object and the file array are non-null; an empty array still gives a body
     * holding only the root part.
     */
    private HttpResponse doMultipartPost(final HttpContext context, final String uri,
            final JsonObject object, final  File... files) throws ClientProtocolException,
            IOException, StardogException {
        HttpPost post = new HttpPost(buildUri(uri));
        post.addHeader(acceptHeader);
        post.addHeader(connectionHeader);
        if (object != null && files != null) {
            MultipartEntity mem = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            mem.addPart("root", new StringBody(object.toString(), "application/json", Charset.forName("UTF-8")));
            for (File f : files) {
                if (log.isDebugEnabled()) {
                    // Logs whether each file exists before it is attached, since FileBody reads
                    // the file only when the request is written.
                    log.debug("File: " + f.getName() + " [" + f.exists() + "]"); 
                }                
                mem.addPart(f.getName(), new FileBody(f));
            }
            post.setEntity(mem);
        }
        return httpClient.execute(host, post, context);
    }

    private HttpResponse doDelete(final HttpContext context, final String uri)
            throws ClientProtocolException, IOException, StardogException {
        HttpDelete delete = new HttpDelete(buildUri(uri));
        delete.addHeader(acceptHeader);
        delete.addHeader(connectionHeader);
        return httpClient.execute(host, delete, context);
    }

    /**
     * Checks the status code first, then consumes the entity so the connection can be released for
     * the next request even when the reply body is ignored.
     */
    private void consumeResponse(final HttpResponse response)
            throws StardogException, IOException {
        HttpClientAPIUtil.checkResponseCode("Error", response);
        EntityUtils.consume(response.getEntity());
    }

    /**
     * Reading the whole body also frees the connection; the text is decoded as UTF-8.
     */
    private String readString(final HttpResponse response)
            throws StardogException, IOException {
        HttpClientAPIUtil.checkResponseCode("Error", response);
        return EntityUtils.toString(response.getEntity(), "UTF-8");
    }

    /**
     * The reply must be a JSON object: an array or primitive fails the cast, and that failure,
     * like any other except a StardogException, is wrapped in a new StardogException.
     */
    private JsonObject readJson(final HttpResponse response)
            throws StardogException {
        try {
            HttpClientAPIUtil.checkResponseCode("Error", response);
            String responseStr = EntityUtils.toString(response.getEntity(),
                    "UTF-8");
            return (JsonObject) new JsonParser().parse(responseStr);
        } catch (Exception e) {
            // propagateIfInstanceOf rethrows only StardogException, so unchecked exceptions such
            // as parse errors are wrapped rather than passed on as they are.
            Throwables.propagateIfInstanceOf(e, StardogException.class);
            throw new StardogException(e);
        }
    }

    /**
     * Hands the raw reply text and target class to JsonSerializableOptions, which builds the typed
     * options object; errors are wrapped the same way as in readJson.
     */
    private <T extends JsonOptionsObject> JsonSerializableOptions<T> readOptions(final HttpResponse response,
            final Class<T> clazz) throws StardogException {
        try {
            HttpClientAPIUtil.checkResponseCode("Error", response);
            final String responseStr = EntityUtils.toString(response.getEntity(), "UTF-8");
            return new JsonSerializableOptions<T>(responseStr, clazz);
        } catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, StardogException.class);
            throw new StardogException(e);
        }
    }
    
    /**
     * Copies the elements eagerly into a new list. When a caller's getAsJsonArray finds no member
     * of the given key it yields null, the iterator call then fails, and the calling method's
     * catch block wraps that failure.
     */
    private Collection<String> toStringCollection(JsonArray arr) {
        return Lists.newArrayList(Iterators.transform(arr.iterator(), JSON_TO_STRING));
    }
    
    /**
     * Sends the same probe as checkConnection, but any failure, including a refused connection,
     * gives false instead of an exception.
     */
    public boolean isContextUserValid(HttpContext context) {
        try {
            consumeResponse(doGet(context, "users/valid"));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public Collection<String> list(HttpContext context) throws StardogException {
         // Every exception, a StardogException included, is wrapped in a new StardogException
         // here, unlike the other methods, which rethrow matching types unchanged.
         try {
            return toStringCollection(readJson(doGet(context, "databases")).getAsJsonArray("databases"));
        } catch (Exception e) {
            throw new StardogException(e);
        }
    }

    @Override
    public void addRole(HttpContext context, String name)
            throws StardogSecurityException {
        try {
            CreateRoleOptions options = new CreateRoleOptions();
            options.setRolename(name);
            consumeResponse(doPost(context, "roles", options.toJsonObject()));
        } catch (Exception e) {
            // propagateIfPossible rethrows the exception unchanged if it is a
            // StardogSecurityException or unchecked; any other checked exception, such as a
            // StardogException from the status check, is wrapped in a new
            // StardogSecurityException.
            Throwables.propagateIfPossible(e,StardogSecurityException.class);
            throw new StardogSecurityException(e);
        }
    }

    @Override
    public void addRolePerm(HttpContext context, String name,
            ActionType action, ResourceType resourceType, String resource)
            throws StardogSecurityException {
        try {
            PermissionsOptions options = new PermissionsOptions();
            options.setAction(action.toString());
            options.setResourceType(resourceType.toString());
            options.setResource(resource);
            // Granting a permission to a role is a PUT to "permissions/role/{name}", whereas
            // revoking one in deleteRolePerm is a POST to the same path with "/delete" added.
            consumeResponse(doPut(context, "permissions/role/" + name,
                    options.toJsonObject()));
        } catch (Exception e) {
            Throwables.propagateIfPossible(e,StardogSecurityException.class);
            throw new StardogSecurityException(e);
        }
    }

    @Override
    public void addUser(HttpContext context, String name, boolean superUser)
            throws StardogSecurityException {
        try {
            CreateUserOptions options = new CreateUserOptions();
            options.setSuperuser(superUser);
            options.setUsername(name);
            // Only the user name and superuser flag are sent; no password is set here.
            consumeResponse(doPost(context, "users",options.toJsonObject()));
        } catch (Exception e) {
            Throwables.propagateIfPossible(e,StardogSecurityException.class);
            throw new StardogSecurityException(e);
        }
    }

    @Override
    public void addUserPerm(HttpContext context, String name,
            ActionType action, ResourceType resourceType, String resource)
            throws StardogSecurityException {
        try {
            PermissionsOptions options = new PermissionsOptions();
            options.setAction(action.toString());
            options.setResourceType(resourceType.toString());
            options.setResource(resource);
            consumeResponse(doPut(context, "permissions/user/"+ name,options.toJsonObject()));
        } catch (Exception e) {
            Throwables.propagateIfPossible(e,StardogSecurityException.class);
            throw new StardogSecurityException(e);
        }
    }

    @Override
    public HttpContext changePassword(HttpContext context, String username,
            char[] newPassword) throws StardogSecurityException {
        try {
            SetUserPasswordOptions options = new SetUserPasswordOptions();
            options.setPassword(new String(newPassword));
            // The context passed in, returned unchanged, still holds the password it was built
            // with, so a caller changing its own password needs a new context from
            // buildHttpContext or connect for later calls.
            consumeResponse(doPut(context,"users/" + username + "/" + "pwd",options.toJsonObject()));
        }  catch (Exception e) {
            Throwables.propagateIfPossible(e,StardogSecurityException.class);
            throw new StardogSecurityException(e);
        } 
        return context;
    }

    @Override
    public String copy(HttpContext context, final String targetName, final String copyName) throws StardogException {
        try {
            // Sends no body; both names go into the path and query, so the reply text is the
            // result, for example "databases/a/copy?to=b" for target "a" and copy "b".
            return readString(doPut(context, "databases/" + targetName + "/" + "copy" + "?to=" + copyName, null));
        } catch (Exception e) {
            Throwables.propagateIfPossible(e,StardogSecurityException.class);
            throw new StardogSecurityException(e);
        }
    }
    
    @Override
    public String create(HttpContext context, String targetName,
            Metadata metadata, Map<File, Resource> resources)
            throws StardogException {
        try {            
            // Each map entry becomes a one-key mapping from the file's name to the resource's
            // string value, or to null when the entry has no resource, and the file is queued as a
            // part; the mapping key matches that part's name.
            List<Map<String, String>> resourceSet = Lists.newArrayList();
            List<File> files = Lists.newArrayList();
            for (Map.Entry<File,Resource> entry : resources.entrySet()) {
                Map<String, String> mapping = Maps.newHashMap();
                mapping.put(entry.getKey().getName(), (entry.getValue() != null) ? entry.getValue().stringValue() : null);
                resourceSet.add(mapping);
                files.add(entry.getKey());
            }            
            CreateDBOptions options = new CreateDBOptions(toPropertyMap(metadata),resourceSet);
            options.setDBName(targetName);
            if (log.isDebugEnabled()) {
                log.debug("Sending json: {}", options.toJsonString());
            }
            // The file array comes from the same loop as the mappings, so parts and mappings
            // appear in the same order; an empty resource map sends only the JSON part.
            return readString(doMultipartPost(context, "databases", options.toJsonObject(), files.toArray(new File[0])));
        } catch (DatabaseExistsException d) { 
            Throwables.propagateIfPossible(d,StardogSecurityException.class);
            throw new DatabaseExistsException(d);
        }catch (Exception e) {
            Throwables.propagateIfPossible(e,StardogSecurityException.class);
            throw new StardogSecurityException(e);
        }
    }

    /**
     * Writes each property's value to text with that property's own TextIO and keys it by the
     * property name, giving a flat string map for the JSON body.
     */
    private Map<String, String> toPropertyMap(Metadata metadata) {
        Map<String,String> options = Maps.newHashMap();
        for (MetaProperty option : metadata) {
            options.put(option.getName(), option.getTextIO().write(metadata.get(option)));
        }
        return options;
    }
    
    @Override
    public void deleteRole(HttpContext context, String name) throws StardogSecurityException {
        try {
            consumeResponse(doDelete(context, "roles/" + name));
        } catch (Exception e) {
            Throwables.propagateIfPossible(e,StardogSecurityException.class);
            throw new StardogSecurityException(e);
        }
    }

    @Override
    public void deleteRole(HttpContext context, String name, boolean force)
            throws StardogSecurityException {
        try {
            // The flag is appended as text, giving for example "roles/admin?force=true"; the
            // overload without the flag sends no force parameter.
            consumeResponse(doDelete(context, "roles/" + name + "?force="+force));
        } catch (Exception e) {
            Throwables.propagateIfPossible(e,StardogSecurityException.class);
            throw new StardogSecurityException(e);
        }
    }

    @Override
    public void deleteRolePerm(HttpContext context, String name,
            ActionType action, ResourceType resourceType, String resource)
            throws StardogSecurityException {
        try {
            PermissionsOptions options = new PermissionsOptions();
            options.setAction(action.toString());
            options.setResourceType(resourceType.toString());
            options.setResource(resource);
            // The permission to remove goes in a JSON body, so this uses a POST to ".../delete"
            // instead of a DELETE, which the helper sends without a body.
            consumeResponse(doPost(context, "permissions/role/"  + name + "/"+"delete",options.toJsonObject()));
        } catch (Exception e) {
            Throwables.propagateIfPossible(e,StardogSecurityException.class);
            throw new StardogSecurityException(e);
        }
    }

    @Override
    public void deleteUser(HttpContext context, String name)
            throws StardogSecurityException {
        try {
            consumeResponse(doDelete(context, "users/" + name));
        } catch (Exception e) {
            Throwables.propagateIfPossible(e,StardogSecurityException.class);
            throw new StardogSecurityException(e);
        }
    }

    @Override
    public void deleteUserPerm(HttpContext context, String name,
            ActionType action, ResourceType resourceType, String resource)
            throws StardogSecurityException {
        try {
            PermissionsOptions options = new PermissionsOptions();
            options.setAction(action.toString());
            options.setResourceType(resourceType.toString());
            options.setResource(resource);
            // Same request shape as deleteRolePerm, with "user" in place of "role" in the path.
            consumeResponse(doPost(context, "permissions/user/" + name +"/"+"delete",options.toJsonObject()));
        } catch (Exception e) {
            Throwables.propagateIfPossible(e,StardogSecurityException.class);
            throw new StardogSecurityException(e);
        }
    }

    @Override
    public String drop(HttpContext context, final String name) throws StardogException {
        try {
            // Returns the reply text of the DELETE request.
            return readString(doDelete(context, "databases/" + name));
        } catch (Exception e) {
            Throwables.propagateIfPossible(e, StardogSecurityException.class);
            throw new StardogSecurityException(e);
        }
    }

    /**
     * Asks for the values of the named options by sending each name with an empty value, then
     * flattens the reply object into alternating names and values in the reply's entry order.
     */
    @Override
    public Collection<String> get(HttpContext context, String name,
            Collection<String> options) throws StardogException {
        try {
            Map<String,String> mappings = Maps.newHashMap();
            for (String o : options) {
               mappings.put(o,"");
            }
            // The map is turned into a JSON object tree, for example names a and b give
            // {"a":"","b":""}; any reply other than a JSON object fails inside readJson.
            JsonObject obj = readJson(doPut(context, "databases/" + name + "/"+"options", 
                                            (JsonObject) new GsonBuilder().create().toJsonTree(mappings)));
            JsonArray arr = new JsonArray();
            // A reply {"a":"1","b":"2"} becomes the list a, 1, b, 2, so the result has two entries
            // per option and callers must read it in pairs.
            for (Map.Entry<String,JsonElement> entry : obj.entrySet()) {
                arr.add(new JsonPrimitive(entry.getKey()));
                arr.add(entry.getValue());
            }            
            return toStringCollection(arr);
        } catch (Exception e) {
            Throwables.propagateIfPossible(e,StardogSecurityException.class);
            throw new StardogSecurityException(e);
        }
    }


    @Override
    public Collection<String> getAllRoles(HttpContext context)
            throws StardogSecurityException {
        try {
            return toStringCollection(readJson(doGet(context, "roles")).getAsJsonArray("roles"));
        } catch (Exception e) {
            Throwables.propagateIfPossible(e,StardogSecurityException.class);
            throw new StardogSecurityException(e);
        }
    }

    @Override
    public Collection<String> getAllUsers(HttpContext context)
            throws StardogSecurityException {
        try {
            return toStringCollection(readJson(doGet(context, "users")).getAsJsonArray("users"));
        } catch (Exception e) {
            Throwables.propagateIfPossible(e,StardogSecurityException.class);
            throw new StardogSecurityException(e);
        }
    }

    @Override
    public Collection<String> getEffectiveUserPerms(HttpContext context,
            String name) throws StardogSecurityException {
        try {            
            // Asks for the user's effective permissions under "permissions/effective/user/{name}";
            // getUserPerms asks for the user's own permissions under "permissions/user/{name}".
            return toStringCollection(readJson(doGet(context, "permissions/effective/user/" + name)).getAsJsonArray("permissions"));
        } catch (Exception e) {
            Throwables.propagateIfPossible(e,StardogSecurityException.class);
            throw new StardogSecurityException(e);
        }
    }

    @Override
    public Collection<String> getRolePerms(HttpContext context, String name)
            throws StardogSecurityException {
        try {            
            return toStringCollection(readJson(doGet(context, "permissions/role/" + name)).getAsJsonArray("permissions"));
        } catch (Exception e) {
            Throwables.propagateIfPossible(e,StardogSecurityException.class);
            throw new StardogSecurityException(e);
        }
    }

    @Override
    public Collection<String> getUserPerms(HttpContext context, String name)
            throws StardogSecurityException {
        try {            
            return toStringCollection(readJson(doGet(context, "permissions/user/" + name)).getAsJsonArray("permissions"));
        } catch (Exception e) {
            Throwables.propagateIfPossible(e,StardogSecurityException.class);
            throw new StardogSecurityException(e);
        }
    }

    @Override
    public Collection<String> getUserRoles(HttpContext context, String name)
            throws StardogSecurityException {
        try {            
            return toStringCollection(readJson(doGet(context, "users/" + name + "/"+"roles")).getAsJsonArray("roles"));
        } catch (Exception e) {
            Throwables.propagateIfPossible(e,StardogSecurityException.class);
            throw new StardogSecurityException(e);
        }
    }

    @Override
    public Collection<String> getUsersWithRole(HttpContext context, String name)
            throws StardogSecurityException {
        try {            
            return toStringCollection(readJson(doGet(context, "roles/" + name + "/"+"users")).getAsJsonArray("users"));
        } catch (Exception e) {
            Throwables.propagateIfPossible(e,StardogSecurityException.class);
            throw new StardogSecurityException(e);
        }
    }


    @Override
    public boolean isSuperUser(HttpContext context, String name)
            throws StardogSecurityException {
        try {
            // The reply is parsed into a SuperUserOptions object and only its flag is returned; a
            // reply that cannot be parsed is wrapped by readOptions.
            return readOptions(doGet(context, "users/" + name + "/"+"superuser"),SuperUserOptions.class).getObject().isSuperuser();            
        } catch (Exception e) {
            Throwables.propagateIfPossible(e,StardogSecurityException.class);
            throw new StardogSecurityException(e);
        }
    }

    @Override
    public boolean isUserEnabled(HttpContext context, String username)
            throws StardogSecurityException {
        try {
            return readOptions(doGet(context, "users/" + username + "/"+"enabled"),EnabledOptions.class).getObject().isEnabled();
        } catch (Exception e) {
            Throwables.propagateIfPossible(e,StardogSecurityException.class);
            throw new StardogSecurityException(e);
        }
    }

    @Override
    public String migrate(HttpContext context, final String name) throws StardogException {
        try {
            // Sends no body; the reply text is returned as the result.
            return readString(doPut(context, "databases/" + name + "/"+"migrate", null));
        } catch(Exception e) {
            Throwables.propagateIfPossible(e,StardogException.class);
            throw new StardogException(e);
        }
    }

    @Override
    public String offline(HttpContext context, final String name, int strategyArg,
            int timeout) throws StardogException {
        // Values from -1 up are accepted, so -1 passes this check while -2 and below are rejected
        // before any request is sent.
        if (timeout < -1) {
            throw new StardogException("Timeout can not be a negative integer");
        }

        try {
            // The strategy is chosen by ordinal; a negative value, or one at or beyond the number
            // of constants, throws an ArrayIndexOutOfBoundsException, which the
            // IndexOutOfBoundsException catch below turns into a StardogException.
            final OnlineOfflineStrategyType strategy = OnlineOfflineStrategyType.values()[ strategyArg ];
            SetOfflineOptions options = new SetOfflineOptions();
            options.setStrategy(strategy.toString());
            options.setTimeout(timeout);
            return readString(doPut(context, "databases/" + name + "/"+"offline", options.toJsonObject()));            
        } catch (IndexOutOfBoundsException e) {
            throw new StardogException("Wrong strategy ordinal selected");
        } catch(Exception e) {
            Throwables.propagateIfPossible(e,StardogException.class);
            throw new StardogException(e);
        }
    }

    @Override
    public String online(HttpContext context, String name, int strategyArg) throws StardogException {
        try {
            // Same ordinal lookup as in offline; there is no timeout here, and the strategy's
            // string form is what goes in the JSON body.
            final OnlineOfflineStrategyType strategy = OnlineOfflineStrategyType.values()[ strategyArg ];
            SetOnlineOptions options = new SetOnlineOptions();
            options.setStrategy(strategy.toString());
            return readString(doPut(context, "databases/" + name + "/"+"online", options.toJsonObject()));
        } catch (IndexOutOfBoundsException e) {
            throw new StardogException("Wrong strategy ordinal selected");
        } catch(Exception e) {
            Throwables.propagateIfPossible(e,StardogException.class);
            throw new StardogException(e);
        }
    }

    @Override
    public String optimize(HttpContext context, final String name) throws StardogException {
        try {
            return readString(doPut(context, "databases/" + name + "/"+"optimize", null));
        } catch (Exception e) {
            Throwables.propagateIfPossible(e,StardogException.class);
            throw new StardogException(e);
        }
    }

    @Override
    public String set(HttpContext context, String name, String option,
            String value) throws StardogException {
        try {
            // One name mapped to one value gives a body such as {"name":"value"}; reading options
            // uses PUT to the same path, while setting one uses POST.
            Map<String,String> mapping = Maps.newHashMap();
            mapping.put(option,value);
            return readString(doPost(context, "databases/" + name + "/"+"options", 
                    (JsonObject) new GsonBuilder().create().toJsonTree(mapping)));
            
        } catch (Exception e) {
            Throwables.propagateIfPossible(e,StardogException.class);
            throw new StardogException(e);
        }
    }

    @Override
    public void setUserEnabled(HttpContext context, String name, boolean enabled)
           throws StardogSecurityException {
        try {
            EnabledOptions options = new EnabledOptions();
            options.setEnabled(enabled);
            consumeResponse(doPut(context, "users/" + name + "/"+"enabled", options.toJsonObject()));
        } catch (Exception e) {
            Throwables.propagateIfPossible(e,StardogSecurityException.class);
            throw new StardogSecurityException(e);
        }
    }

    @Override
    public void setUserRoles(HttpContext context, String name,
            Collection<String> roles) throws StardogSecurityException {
        try {
            // The collection is copied into an ArrayList before it goes into the listing options;
            // the roles sent are what RoleListingOptions serializes.
            ArrayList<String> roleList = new ArrayList<String>(roles);
            RoleListingOptions roleListing = new RoleListingOptions();
            roleListing.setRoles(roleList);
            consumeResponse(doPut(context, "users/" + name + "/"+"roles",roleListing.toJsonObject()));
        } catch (Exception e) {
            Throwables.propagateIfPossible(e,StardogSecurityException.class);
            throw new StardogSecurityException(e);
        }
    }

    @Override
    public void shutdown(HttpContext context) throws StardogSecurityException {
        try {
            // A POST with no body; the reply is only checked for its status and then consumed.
            consumeResponse(doPost(context, "shutdown",null));
        } catch (Exception e) {
            Throwables.propagateIfPossible(e,StardogSecurityException.class);
            throw new StardogSecurityException(e);
        }       
    }
}
