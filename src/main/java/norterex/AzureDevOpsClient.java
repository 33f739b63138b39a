/*
 * Wraps the Azure DevOps REST API in two layers. The static helpers work from a session or an
 * assertion alone: exchangeToken posts a form to the OAuth token endpoint, and listAccounts and
 * fetchProfile read account and profile data, all over PinnedSslConfig. An instance fixes an
 * organization base URL and a project base URL in its constructor. Each request method then builds
 * the URL with buildUrl, creates a fresh AzureRestClient through createHttpClient using the token
 * provider's current session and certificate-based TLS, and runs onAuthFailure before rethrowing
 * any IOException. Because of Lombok's @SneakyThrows, several methods throw checked exceptions
 * without declaring them.
 */
package norterex;

import com.miratra.q.core.prop.StringProperty;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.X509KeyManager;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public final class AzureDevOpsClient {
    private static final Logger LOG = LoggerFactory.getLogger("norterex.azure");

    /**
     * Read from settings with a built-in fallback; buildTokenRequestBody sends it URL-encoded as
     * redirect_uri.
     */
    public static final String OAUTH_CALLBACK = Check.notNull(Settings.get("azure.oauth.appCallback", "https://www.vendor.example/oauth/azuredevops-callback"));
    public static final String APP_ID = Check.notNull(Settings.get("azure.oauth.appId", "00000000-0000-0000-0000-000000000000"));
    /**
     * Read from settings, or from Strings.decode of the embedded value when unset;
     * buildTokenRequestBody sends it URL-encoded as client_assertion.
     */
    private static final String CLIENT_SECRET = Check.notNull(Settings.get("azure.oauth.clientSecret", Strings.decode("`uG.dXBkRmEGS/PiMEMl]C`gNiKUX~D-KgHsJpj5_?F4Hm2FTqIoO/clPJgvS,GfQDe8]oslPFAMbpIQROG7-ezLmeRMfMhI5PWo-VAKxMj27RRM0JSQ6\\ZUoKACvMz26R-BfXSc4[pUsKQ?hLDLmg-gfMhJm[mkuJDW1Nj3k^eItJSRkPWMoUQC3OT25^eUvW1U4QGItUQ?hLDLx]R-i_VQjQlNgIAW0YnK|]d,tKic5NW]rITKsOUe7Rt,wKFI3PJ]+VTG1MEOlP>FnbFkjQlNdUgTiZEW}^>,0KydkNWU-IQ?sOEDp]N,2XCY3OGgsVjW0OUilP>Fma2MjQlNc_E?tdoP3f-pi`h53c[R,UTvydIXneR4rW19uKl{dUUTjIkql]S>tJmZ{fJ=mVT2tdnn}hRBpa2R2\\JpqHjLubTKvMh1fXhI7OW]sJgW1OUe4QNsfXWhxKmssJwe/OEm5ROcvdP.XWs8Gmr]8sc8WQUUrFdqPzFP+CaqEJ8reouL\\`vfmjU9OgttY42Jt;=o1?rXVmk}-3^Vj8fPDSkB>hTsV|plb)qWb6uU6<]u31jdn9[<l3EI`cGcJUapkgD4Ws;xLnsujgw84ZHKKbwtve3R`/5AoTVnIRi4U1u_{GX}\\rsqEh2zwYicP_xrg4q8/Gfa,64\\P\\Aa-4Gib;}tG2P4OC2fxW>s*q^lsOz1bi_CWXzw<LiM*6RRN\\yKZ)1+lfojiFR5vi4c[wEM@2LFYZlDII,0r7x5xLD|]g*QXUvYWTcClWKtiQh]A/vMuOVgtc\\a.@bJyv|m>1-rinv[{k<MvkvAri")));
    public static final String SCOPES = Check.notNull(Settings.get("azure.oauth.scopes", ""));
    /**
     * Read by buildUrl on every call to fill the api-version query parameter.
     */
    private static final StringProperty API_VERSION_PROPERTY = new AzureApiVersionProperty();

    @NotNull private final AzureConfig config;
    private final Credentials credentials;
    private final AzureClient tokenProvider; // supplies the session; its token is invalidated through the REST client's callback
    private final UrlConnector connector;
    /**
     * Organization URL plus "/projectName" when a project was given, always ending in "/";
     * selected by ResourceScope.project.
     */
    private final String projectBaseUrl;
    /**
     * Organization URL ending in "/"; selected by ResourceScope.org. It equals projectBaseUrl when
     * no project name was given.
     */
    private final String organizationBaseUrl;
    private final HttpSettings settings;
    private final ErrorReporter listener;
    /**
     * May be null; when set, it runs on every IOException from the instance request methods,
     * whatever the cause, before the exception is rethrown.
     */
    @Nullable private final Runnable onAuthFailure;

    @SneakyThrows
    public static ChangeBatch exchangeToken(
            @NotNull String assertion,
            @NotNull HttpSettings settings,
            @NotNull UrlConnector connector,
            @Nullable ErrorReporter listener) {
        final JSONObject data = postForm(
                tokenUrl(),
                buildTokenRequestBody("urn:ietf:params:oauth:grant-type:jwt-bearer", assertion),
                settings,
                connector,
                listener);
        final Object refresh = data.get("refresh_token");
        if (!(refresh instanceof String)) {
            // The explicit null branch builds the message as "null" instead of calling getClass on
            // a missing field.
            throw new IOException("Invalid refresh_token type: '" + (refresh == null ? "null" : refresh.getClass()) + "'");
        }
        final Object token = data.get("access_token");
        if (!(token instanceof String)) {
            throw new IOException("Invalid access_token type: '" + (token == null ? "null" : token.getClass()) + "'");
        }
        // Argument order matters: the refresh token goes first and the access token second.
        return new ChangeBatch((String)refresh, (String)token);
    }

    /**
     * Builds the factory from idInfo and passes idInfo again to create, together with the
     * transport, reporter and failure callback.
     */
    @NotNull
    public static AzureClient createClient(
            @NotNull ClientOptions idInfo,
            @NotNull HttpSettings settings,
            @NotNull UrlConnector connector,
            @Nullable ErrorReporter listener,
            @Nullable Runnable onAuthFailure) {
        return new AzureClientFactory(idInfo).create(idInfo, settings, connector, listener, onAuthFailure);
    }

    /**
     * Lists the session's accounts over pinned TLS, passing an empty invalidation callback, so a
     * token failure here leaves the session untouched. Each entry becomes
     * "AccountName/OrganizationName" when both are present, for example "acme" and "Acme Org"
     * gives "acme/Acme Org". It becomes the single value when only one is present. When both are
     * missing, a warning is logged and the entry is skipped.
     */
    @SneakyThrows
    @NotNull
    public static List listAccounts(
            @NotNull AzureSession session,
            @NotNull HttpSettings settings,
            @NotNull UrlConnector connector, @Nullable ErrorReporter listener) {
        final AzureRestClient client = new AzureRestClient(session, createPinnedSslConfig(settings, listener), connector, () -> {});
        final JSONArray list = (JSONArray)client.get(RepoUrl.resolve(AzureHosts.BASE, RelativePath.of("_apis/accounts")).format(false), JSONArray.class);
        final List result = new ArrayList();
        for (Object entry : list) {
            // Assumes every array element is a JSON object; any other element makes this cast
            // throw ClassCastException.
            JSONObject  json = (JSONObject)entry;
            final String organization = JsonFields.optional(json, "OrganizationName", String.class);
            final String account = JsonFields.optional(json, "AccountName", String.class);
            if (organization == null && account == null) {
                LOG.warn("Neither account nor organization set");
            } else if (organization == null) {
                result.add(account);
            } else if (account == null) {
                result.add(organization);
            } else {
                result.add(account + "/" + organization);
            }
        }
        return result;
    }

    /**
     * Reads the caller's profile and requires string fields id and emailAddress. The account set
     * holds only the given organization when one is named. Otherwise it holds every AccountName
     * from the accounts list, where a missing name throws and duplicates collapse in the HashSet.
     */
    @SneakyThrows
    @NotNull
    public static BootConfig fetchProfile(
            @NotNull AzureSession session,
            @Nullable String organizationName,
            @NotNull HttpSettings settings,
            @NotNull UrlConnector connector,
            @Nullable ErrorReporter listener) {
        final AzureRestClient client = new AzureRestClient(session, createPinnedSslConfig(settings, listener), connector, () -> {});
        // profileUrl puts the organization into the host path when one is given, so the profile is
        // read in that organization's context.
        final JSONObject profile = (JSONObject)client.get(profileUrl(organizationName), JSONObject.class);
        final String id = JsonFields.required(profile, "id", String.class);
        final String email = JsonFields.required(profile, "emailAddress", String.class);
        final Set accounts = new HashSet();
        if (organizationName != null) {
            accounts.add(organizationName);
        } else {
            final JSONArray list = (JSONArray)client.get(RepoUrl.resolve(AzureHosts.BASE, RelativePath.of("_apis/accounts")).format(false), JSONArray.class);
            for (Object entry : list) {
                JSONObject json = (JSONObject)entry;
                accounts.add(JsonFields.required(json, "AccountName", String.class));
            }
        }
        return new BootConfig(id, email, accounts);
    }

    /**
     * Both URLs pass through credentials.urlFor before the trailing slash is added. With
     * projectName "p", the project URL is built from config.getBaseUrl() + "/p", and with null it
     * is built from the bare base URL, the same as the organization URL.
     */
    public AzureDevOpsClient(@NotNull AzureConfig config, @NotNull Credentials credentials, @NotNull AzureClient tokenProvider, @Nullable String projectName, @NotNull UrlConnector connector, @NotNull HttpSettings settings, @NotNull ErrorReporter listener, @Nullable Runnable onAuthFailure) {
        this.config = config;
        this.credentials = credentials;
        this.tokenProvider = tokenProvider;
        this.connector = connector;
        this.settings = settings;
        this.listener = listener;
        this.onAuthFailure = onAuthFailure;


        this.projectBaseUrl = withTrailingSlash(
                credentials.urlFor(config.getBaseUrl() + (projectName != null ? "/" + projectName : "")));
        this.organizationBaseUrl = withTrailingSlash(credentials.urlFor(config.getBaseUrl()));
    }

    @NotNull
    public Credentials getCredentials() { return credentials; }

    @NotNull
    public AzureConfig getConfig() { return config; }

    /**
     * Returns a new client for another project that shares the config, credentials, token
     * provider, transport and callbacks; the current instance is not changed.
     */
    public AzureDevOpsClient forProject(String project) {
        return new AzureDevOpsClient(config, credentials, tokenProvider, project, connector, settings, listener, onAuthFailure);
    }

    @SneakyThrows
    public Object get(@NotNull ResourceScope scope, @NotNull String suffix, @Nullable Class type) {
        try {
            return createHttpClient().get(buildUrl(scope, suffix), type);
        } catch (IOException err) {
            if (onAuthFailure != null) {
                onAuthFailure.run();
            }
            throw err;
        }
    }

    /**
     * Sends the JSON body to the scoped URL and returns the response converted to type; failure
     * handling matches get.
     */
    @SneakyThrows
    public Object post(@NotNull ResourceScope scope, @NotNull String suffix, @NotNull Class type, @NotNull JSONObject request) {
        try {
            return createHttpClient().post(
                    buildUrl(scope, suffix),
                    type,
                    request);
        } catch (IOException err) {
            if (onAuthFailure != null) {
                onAuthFailure.run();
            }
            throw err;
        }
    }

    /**
     * Same flow as post but with the PATCH method.
     */
    @SneakyThrows
    public Object patch(@NotNull ResourceScope scope, @NotNull String suffix, @NotNull Class type, @NotNull JSONObject request) {
        try {
            return createHttpClient().patch(
                    buildUrl(scope, suffix),
                    type,
                    request);
        } catch (IOException err) {
            if (onAuthFailure != null) {
                onAuthFailure.run();
            }
            throw err;
        }
    }

    public void delete(@NotNull ResourceScope scope, @NotNull String suffix) throws IOException {
        try {
            createHttpClient().delete(buildUrl(scope, suffix));
        } catch (IOException err) {
            if (onAuthFailure != null) {
                onAuthFailure.run();
            }
            throw err;
        }
    }

    /**
     * Fetches pages of a collection and hands each element of the "value" array to the collector,
     * calling finishPage after every page. buildUrl always adds a query string, so the "&$top"
     * parameters can be appended directly. Page n uses skip n*50; for example, page 2 requests
     * "&$top=50&$skip=100".
     */
    public void getAll(@NotNull ResourceScope scope, @NotNull String suffix, boolean paginated, @NotNull PageCollector collector) throws IOException {
        try {
            final String baseUrl = buildUrl(scope, suffix);
            int page = 0;
            while (true) {
                // Checked before each fetch with page starting at 0, so up to getMaxPages()+1
                // pages are read before PageLimitException; with a maximum of 0, exactly one page
                // is fetched.
                if (page > collector.getMaxPages()) {
                    throw new PageLimitException();
                }
                final String url = paginated ? baseUrl + "&$top=50&$skip=" + page*50 : baseUrl;
                // Each page gets a new AzureRestClient, so it uses whatever session the token
                // provider holds at that moment.
                final JSONObject object = (JSONObject)createHttpClient().get(url, JSONObject.class);

                // The count field is required and parsed as Long, which matches how json-simple
                // represents integers; a missing count ends the call with an error.
                final long count = JsonFields.required(object, "count", Long.class);
                final Iterable values = JsonFields.optional(object, "value", JSONArray.class);
                // A missing "value" array counts as an empty page, and finishPage still runs for
                // it.
                for (JSONObject value : (Iterable<JSONObject>)(values != null ? values : new JSONArray())) {
                    collector.accept(value);
                }
                collector.finishPage();

                // a page with fewer than 50 entries is the last one
                if (count < 50 || !paginated) {
                    // In non-paginated mode this return always follows the first page, whatever
                    // the count.
                    return;
                }
                page++;
            }
        } catch (IOException err) {
            if (onAuthFailure != null) {
                onAuthFailure.run();
            }
            throw err;
        }
    }

    @NotNull
    public HttpSettings getTransport() {
        // Returns the transport held by the credentials, not the settings passed to the
        // constructor.
        return credentials.getTransport();
    }

    /**
     * Joins base, suffix and api-version. "_apis/git/repositories" gives base +
     * "_apis/git/repositories?api-version=6.0", while "x?a=1" gives "...x?a=1&api-version=6.0".
     * The base already ends in "/", so a suffix that starts with "/" produces "//".
     */
    @NotNull
    private String buildUrl(@NotNull ResourceScope scope, @NotNull String suffix) {
        final String base;
        switch (scope) {
            case org: base = organizationBaseUrl; break;
            case project: base = projectBaseUrl; break;
            // Any scope other than org or project ends the call with BootstrapException named
            // after the scope.
            default: throw new BootstrapException(String.valueOf(scope));
        }
        return base + suffix + (suffix.contains("?") ? "&" : "?") + "api-version=" + API_VERSION_PROPERTY.getValue();
    }

    /**
     * A new TLS configuration and REST client are built on every call, so the client certificate
     * is reloaded from disk each time a path is set. The invalidation callback lets the REST
     * client drop the token provider's token.
     */
    @NotNull
    private AzureRestClient createHttpClient() {
        final TlsConfigProvider config = createCertificateSslConfig(this.credentials, this.credentials.getHost(), settings, listener);
        return new AzureRestClient(tokenProvider.getSession(), config, connector, () -> tokenProvider.invalidateToken());
    }

    /**
     * With an organization, resolves "<org>/_apis/profile/profiles/me" under AzureHosts.ORG_BASE;
     * without one, resolves that path under AzureHosts.BASE.
     */
    @NotNull
    private static String profileUrl(@Nullable String organizationName) {
        final RepoUrl accountUrl = organizationName != null
                ? RepoUrl.resolve(AzureHosts.ORG_BASE, RelativePath.of(organizationName))
                : AzureHosts.BASE;
        final RepoUrl url = RepoUrl.resolve(accountUrl, RelativePath.of("_apis/profile/profiles/me"));
        return url.format(false);
    }

    /**
     * Builds the form body for the token endpoint. CLIENT_SECRET, the assertion and OAUTH_CALLBACK
     * are URL-encoded, but grant and the fixed assertion type are inserted as given, colons
     * included.
     */
    @NotNull
    private static String buildTokenRequestBody(@NotNull String grant, @NotNull String assertion) {
        return "client_assertion_type=urn:ietf:params:oauth:client-assertion-type:jwt-bearer" +
            "&client_assertion=" + Strings.encode(CLIENT_SECRET) +
            "&grant_type=" + grant +
            "&assertion=" + Strings.encode(assertion) +
            "&redirect_uri=" + Strings.encode(OAUTH_CALLBACK);
    }

    /**
     * Opens the connection through the connector and applies pinned TLS. It then writes the form
     * as UTF-8 with POST, reads the whole reply into memory and parses it as JSON. A failed read
     * becomes CodedIOException carrying the server's error body and HTTP status. A parse error, or
     * a top-level value that is not a JSON object, becomes IOException.
     */
    @SneakyThrows
    private static JSONObject postForm(
            @NotNull URL url,
            @NotNull String request,
            @NotNull HttpSettings settings,
            @NotNull UrlConnector connector,
            @Nullable ErrorReporter listener) {
        LOG.debug("Sending OAuth request " + url);

        final HttpURLConnection connection = (HttpURLConnection)connector.open(url);
        // Each call passes two fresh TlsContext objects, so no TLS state is carried from one token
        // request to the next.
        HttpsSupport.configure(connection, createPinnedSslConfig(settings, listener), url.toString(), new TlsContext(), new TlsContext());
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");

        // The request body must be written and the output stream closed before the response stream
        // is opened.
        try (final OutputStream stream = CanonicalPaths.openOutput(connection)) {
            CanonicalPaths.copy(new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8)), stream);
        }

        final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        try (final InputStream inStream = CanonicalPaths.openInput(connection)) {
            CanonicalPaths.copy(inStream, outStream);
        } catch (IOException err) {
            String strErr = null;
            // getErrorStream may return null, and any failure while reading it is ignored, so the
            // original read exception is always the one wrapped.
            try (final InputStream ein = connection.getErrorStream()) {
                if (ein != null) {
                    final byte[] bytes = CanonicalPaths.readAll(ein);
                    strErr = new String(bytes, StandardCharsets.UTF_8);
                }
            } catch (IOException errEx) {}
            // strErr stays null when there is no error body; getResponseCode is read after the
            // failed read.
            throw new CodedIOException(strErr, err, connection.getResponseCode());
        }

        final JSONParser parser = new JSONParser();
        final Object object;
        try {
            object = parser.parse(new StringReader(outStream.toString(StandardCharsets.UTF_8)));
        } catch (ParseException err) {
            throw new IOException(err);
        }
        if (object instanceof JSONObject) {
            return (JSONObject)object;
        } else {
            throw new IOException("Invalid response type: '" + object.getClass() + "'");
        }
    }

    private static String withTrailingSlash(RepoUrl url) {
        final String str = url.toString();
        return str.endsWith("/") ? str : str + "/";
    }

    /**
     * Resolves "oauth2/token" under AzureHosts.BASE and converts it to a URL; a malformed result
     * throws MalformedURLException.
     */
    static URL tokenUrl() throws MalformedURLException {
        final URI uri = URI.create(RepoUrl.resolve(AzureHosts.BASE, RelativePath.of("oauth2/token")).format(false));
        return uri.toURL();
    }

    /**
     * Loads a key manager from the credentials' certificate path and password only when a path is
     * set; otherwise keyManager stays null and is passed on as null.
     */
    @SneakyThrows
    @NotNull
    private static TlsConfigProvider createCertificateSslConfig(@NotNull Credentials creds, @Nullable String hostname, HttpSettings settings, ErrorReporter listener) {
        X509KeyManager keyManager = null;

        final Path certPath = creds.getCertificatePath();
        if (certPath != null) {
            keyManager = ClientCertificates.load(certPath, creds.getPassword());
        }

        return new CertificateSslConfig(hostname, settings, listener, keyManager);
    }

    /**
     * Used by the static helpers and postForm, which have no credentials, so no client certificate
     * is involved.
     */
    @NotNull
    private static TlsConfigProvider createPinnedSslConfig(HttpSettings settings, @Nullable ErrorReporter listener) {
        return new PinnedSslConfig(settings, listener);
    }
}
