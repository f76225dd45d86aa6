package com.ixletec.protostyle.account;

import com.ixletec.protostyle.IxletecHost;
import com.ixletec.protostyle.session.AuthServiceType;
import com.ixletec.protostyle.session.AuthenticationException;
import com.ixletec.protostyle.util.IOUtil;
import com.ixletec.protostyle.util.LoadingCallback;
import com.ixletec.protostyle.util.ObjectUtil;
import com.ixletec.protostyle.util.ProtostyleLog;
import com.ixletec.protostyle.util.ProtostyleLog.LogLevel;
import com.ixletec.protostyle.util.ProtostyleServerUtil;
import com.ixletec.protostyle.util.StringUtil;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Container class that loads the information coming from the server.
 * 
 */
public class ServiceConfiguration {

    /** The timeout amount of time used for the configuration query. */
    private static final long REQUEST_TIMEOUT_MS = 5000L;
    /** Class enclosing name, used for logging. */
    private static final String TAG = ServiceConfiguration.class.getSimpleName();

    // JSON constants

    /** The key for the authorization types (always mandatory). */
    public static String KEY_AUTHORIZATION_TYPES = "authorization";
    /** The key for the server level of logging (optional). */
    public static String KEY_LOGGING_LEVEL = "loggingLevel";
    /** The default log level used when the service config does not provide one. */
    private static final int DEFAULT_LOG_LEVEL = LogLevel.NONE;
    /** The key for the polling (optional). */
    public static String KEY_POLLING = "polling";
    /** The key for the cloud flag (optional). */
    public static String KEY_IS_CLOUD = "isCloud";
    /** The key for the host (optional). */
    public static String KEY_HOST = "host";
    /** The key for the persistable flag (optional). */
    public static String KEY_PERSISTABLE = "persistable";

    // URLs

    private static String CONFIG_QUERY_URL = "https://%s/settings?target=mobile";

    /** The server-defined level of logging. */
    private LogLevel logLevel;
    /** The type of authorization that the current handler uses. */
    private AuthServiceType[] authorizationTypes;
    /** The host to use for the current handler. */
    private String host;
    /** The cloud flag to use for the default configuration. */
    private boolean isForCloud;
    /** The polling flag used for cloud operations. */
    private boolean isPolling;
    /** Whether this service configuration should be persisted. */
    private boolean isPersistable;
    /**
     * Both defaults are created lazily on first request and then the same instance is shared by
     * every caller.
     */
    private static ServiceConfiguration defaultBTConfiguration;
    private static ServiceConfiguration defaultRemoteConfiguration;

    /**
     * Static method to load the cloud configuration from a server.
     * 
     * @param host
     *            the host
     * @param callback
     *            the callback to be notified of the loading operation's result
     */
    public static void loadCloudConfiguration(final String host, final LoadingCallback<ServiceConfiguration> callback) {
        // A null host is reported through the callback on the caller's thread, not thrown. Every
        // other outcome reaches the callback on a background thread.
        if (host == null) {
            callback.onError(new IllegalArgumentException("Host cannot be null"));
            return;
        }

        // The outer thread keeps the caller from blocking during the wait of up to five seconds.
        // The inner thread runs the request so that the wait can time out.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                FutureTask<ServiceConfiguration> loadingTask = new FutureTask<ServiceConfiguration>(
                        new CloudConfigurationLoadingCallable(host));

                Thread thread = new Thread(loadingTask);
                thread.start();

                try {
                    // On a timeout, get throws TimeoutException, which is passed to onError. The
                    // request thread is not stopped.
                    ServiceConfiguration serviceConfig = loadingTask.get(REQUEST_TIMEOUT_MS, TimeUnit.MILLISECONDS);

                    if (serviceConfig != null) {
                        callback.onLoaded(serviceConfig);
                    }
                    else {
                        callback.onError(new ConfigurationLoaderException("Failed reading service configurations"));
                    }
                }
                catch (Exception e) {
                    callback.onError(e);
                }
            }
        });
        thread.start();
    }

    /**
     * Raised for a non-200 status, an empty body or a null result.
     */
    public static class ConfigurationLoaderException extends Exception {
        private static final long serialVersionUID = -835676477688390611L;

        public ConfigurationLoaderException() {
            super();
        }

        public ConfigurationLoaderException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * Performs the HTTP query for one host and builds a cloud configuration from the JSON reply.
     */
    private static class CloudConfigurationLoadingCallable implements Callable<ServiceConfiguration> {

        private String serviceHost;
        private String configQueryUrl;

        @Override
        public ServiceConfiguration call() throws Exception {
            // Getting the result of the call
            Response response = ProtostyleServerUtil.getHttpGetResponse(configQueryUrl);

            // A null response is treated as an I/O failure.
            if (response == null) {
                throw new IOException("Failed reading service configurations");
            }

            try {
                int statusCode = response.code();

                // A 401 raises AuthenticationException, so callers can tell rejected credentials
                // apart from other HTTP failures.
                if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    throw new AuthenticationException(
                            "Failed reading service configurations. Server responded with a 401.");
                }
                else if (statusCode != HttpURLConnection.HTTP_OK) {
                    throw new ConfigurationLoaderException(
                            "Failed reading service configurations. Server responded with a " + statusCode);
                }

                // Getting the content from the entity
                String json = response.body().string();

                if (StringUtil.isEmpty(json)) {
                    throw new ConfigurationLoaderException("Failed reading service configurations (null entity)");
                }
                else {
                    // Creating the service configuration
                    JSONObject jsonObject = new JSONObject(json);
                    // The host comes from the queried host, not from the JSON. isForCloud is
                    // forced to true whatever isCloud says.
                    ServiceConfiguration result = new ServiceConfiguration(serviceHost, jsonObject);
                    result.isForCloud = true;

                    return result;
                }
            }
            finally {
                // Runs on every path, including the error paths above, so the body is always
                // closed.
                IOUtil.quietClose(response.body());
            }
        }

        public CloudConfigurationLoadingCallable(String serviceHost) {
            this.serviceHost = serviceHost;
            // Locale.ENGLISH keeps the formatting independent of the device locale.
            this.configQueryUrl = String.format(Locale.ENGLISH, CONFIG_QUERY_URL, serviceHost);
        }
    }

    /**
     * Creates a local service configuration instance.
     * 
     * @param serviceURL
     *            the URL of the local service.
     * 
     * @return a local configuration instance.
     */
    public static ServiceConfiguration createLocalConfiguration(String serviceURL) {
        // A local configuration has no auth types, is not for the cloud and is not persisted.
        // Polling stays on.
        return new ServiceConfiguration(serviceURL, new LogLevel(DEFAULT_LOG_LEVEL), new AuthServiceType[0], false,
                false);
    }

    /**
     * Gets the default Ixletec group configuration for remote services.
     * 
     * @return a {@link ServiceConfiguration}.
     */
    public static ServiceConfiguration getDefaultIxletecConfiguration() {
        if (defaultRemoteConfiguration == null) {
            defaultRemoteConfiguration = new ServiceConfiguration();
            // Overrides the DEFAULT_LOG_LEVEL of 4 set by the constructor with level 3.
            defaultRemoteConfiguration.logLevel = new LogLevel(LogLevel.ERROR);
        }
        return defaultRemoteConfiguration;
    }

    public static ServiceConfiguration getDefaultBluetoothConfiguration() {
        if (defaultBTConfiguration == null) {
            // The Bluetooth default uses host localhost and, unlike the local configuration, is
            // persistable.
            defaultBTConfiguration = new ServiceConfiguration("localhost", new LogLevel(DEFAULT_LOG_LEVEL),
                    new AuthServiceType[0], false, true);
        }
        return defaultBTConfiguration;
    }

    /**
     * The JSON must contain host and authorization, or parsing throws. Any failure is logged. Then
     * defaultIfError chooses between the shared default remote configuration and null, and a null
     * json takes the same path.
     */
    public static ServiceConfiguration fromJSON(String json, boolean defaultIfError) {
        if (json != null) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                String host = jsonObject.getString(KEY_HOST);
                return new ServiceConfiguration(host, jsonObject);
            }
            catch (Exception e) {
                ProtostyleLog.e(TAG, e, "Error parsing the given JSON into a service-configuration instance");
            }
        }

        return defaultIfError ? getDefaultIxletecConfiguration() : null;
    }

    /** Creates the default Ixletec configuration. */
    private ServiceConfiguration() {
        // Ixletec's configuration
        this.host = IxletecHost.PRODUCTION.getDomain();
        this.logLevel = new LogLevel(DEFAULT_LOG_LEVEL);
        this.isPersistable = true;
        this.isForCloud = true;
        this.isPolling = true;
        this.authorizationTypes = new AuthServiceType[] { AuthServiceType.BASIC };
    }

    /**
     * Keys are read as follows. authorization is mandatory and a missing array throws.
     * loggingLevel, polling and persistable fall back to the default level, true and true. A
     * missing isCloud leaves the flag false.
     */
    private ServiceConfiguration(String host, JSONObject jsonObject) throws Exception {
        this.host = host;

        // Log level
        if (jsonObject.has(KEY_LOGGING_LEVEL)) {
            this.logLevel = LogLevel.getByName(jsonObject.getString(KEY_LOGGING_LEVEL));
        }
        else {
            this.logLevel = new LogLevel(DEFAULT_LOG_LEVEL);
        }

        // Cloud flag
        if (jsonObject.has(KEY_IS_CLOUD)) {
            this.isForCloud = jsonObject.getBoolean(KEY_IS_CLOUD);
        }

        // Polling flag
        if (jsonObject.has(KEY_POLLING)) {
            this.isPolling = jsonObject.getBoolean(KEY_POLLING);
        }
        else {
            this.isPolling = true;
        }

        // Getting the array
        JSONArray array = jsonObject.getJSONArray(KEY_AUTHORIZATION_TYPES);
        int length = array.length();
        List<AuthServiceType> types = new ArrayList<AuthServiceType>(length);

        // Adding each recognized auth type
        for (int i = 0; i < length; i++) {
            String serviceName = array.getString(i);
            AuthServiceType type = AuthServiceType.getByServiceName(serviceName);
            if (type != null) {
                types.add(type);
            }
            else {
                // Unknown names are skipped rather than rejected, so one unknown type does not
                // fail the whole configuration.
                ProtostyleLog.e(TAG, "Unsupported auth-service type %s", serviceName);
            }
        }

        // Can be empty when no listed name is recognized.
        this.authorizationTypes = types.toArray(new AuthServiceType[types.size()]);

        // Persistable flag
        if (jsonObject.has(KEY_PERSISTABLE)) {
            this.isPersistable = jsonObject.getBoolean(KEY_PERSISTABLE);
        }
        else {
            this.isPersistable = true;
        }
    }

    private ServiceConfiguration(String host, LogLevel logLevel, AuthServiceType[] authServiceTypes, boolean isForCloud,
            boolean isPersistable) {
        this.logLevel = logLevel;
        this.authorizationTypes = authServiceTypes;
        this.host = host;
        this.isForCloud = isForCloud;
        this.isPersistable = isPersistable;
        // Polling is always enabled for configurations built through this constructor.
        this.isPolling = true;
    }

    /**
     * Get the authorization types.
     * 
     * @return a non-empty array of authorization types
     */
    public AuthServiceType[] getAuthorizationTypes() {
        return authorizationTypes;
    }

    /**
     * Get the log level.
     * 
     * @return the log level
     */
    public LogLevel getLogLevel() {
        return logLevel;
    }

    /**
     * Get the host.
     * 
     * @return the host
     */
    public String getHost() {
        return host;
    }

    /**
     * Get the cloud flag.
     * 
     * @return true if the configuration is for the cloud; false otherwise
     */
    public boolean isForCloud() {
        return isForCloud;
    }

    /**
     * Get the persistable flag.
     * 
     * @return true if this configuration can survive an application restart; false otherwise
     */
    public boolean isPersistable() {
        return isPersistable;
    }

    /**
     * Get the polling flag.
     * 
     * @return true if polling is enabled; false otherwise
     */
    public boolean isPollingEnabled() {
        return isPolling;
    }

    /**
     * Indicates if this configuration is compatible with the given one.
     * 
     * @param configuration the configuration to check.
     * @return <code>true</code> if this instance is compatible with the provided configuration,
     *         <code>false</code> otherwise.
     */
    public boolean canAdapt(ServiceConfiguration configuration) {
        // Only host and auth types are compared, and Arrays.equals is order-sensitive. Log level
        // and flags are ignored here.
        return configuration != null && ObjectUtil.areEqual(this.getHost(), configuration.getHost())
                && Arrays.equals(this.getAuthorizationTypes(), configuration.getAuthorizationTypes());   
    }
    
    /**
     * Writes every key that fromJSON reads back, host included. A null host would drop the host
     * key, because org.json removes a key put with a null value, and fromJSON would then fail.
     */
    public String toJSON() {
        JSONObject json = new JSONObject();

        try {
            json.put(KEY_LOGGING_LEVEL, logLevel.toString());
            // Convert each AuthServiceType in authorizationTypes array to JSON array
            JSONArray jsonArray = new JSONArray();
            for (AuthServiceType type : authorizationTypes) {
                jsonArray.put(type.getServiceName());
            }

            json.put(KEY_AUTHORIZATION_TYPES, jsonArray);
            json.put(KEY_IS_CLOUD, isForCloud);
            json.put(KEY_POLLING, isPolling);
            json.put(KEY_HOST, host);
            json.put(KEY_PERSISTABLE, isPersistable);
        }
        catch (JSONException e) {
            ProtostyleLog.e(TAG, e, "Error while processing the service configuration as JSON");
        }

        return json.toString();
    }

    @Override
    public boolean equals(Object obj) {
        // isPersistable is not compared, so configurations differing only in that flag are equal.
        // hashCode leaves it out as well.
        boolean result = false;

        if (obj != null) {
            if (obj == this) {
                result = true;
            }
            else if (obj instanceof ServiceConfiguration) {
                ServiceConfiguration other = (ServiceConfiguration) obj;
                result = ObjectUtil.areEqual(this.host, other.host)
                        && ObjectUtil.areEqual(this.logLevel, other.logLevel)
                        && Arrays.equals(this.authorizationTypes, other.authorizationTypes)
                        && this.isForCloud == other.isForCloud && this.isPolling == other.isPolling;
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        int code = 17;

        // Mixes the same five fields that equals compares. For example, if the level contributes 4
        // and the host is null with no auth types and both flags false, the result is
        // ((21*31)*5+1)*3*7, which is 68376.
        code = code + logLevel.getLevel();
        code = code * 31 + (host != null ? host.hashCode() : 0);
        code = code * 5 + Arrays.hashCode(authorizationTypes);
        code = code * 3 + ((isForCloud) ? 17 : 0);
        code = code * 7 + ((isPolling) ? 3 : 0);

        return code;
    }

    @Override
    public String toString() {
        return String
                .format(Locale.ENGLISH,
                        "Group config - Host: %s, Auth-types: %s, Log-level: %s, Polling Enabled: %s, For Cloud: %s, Persistable: %s",
                        host, Arrays.toString(authorizationTypes), logLevel, Boolean.toString(isPolling),
                        Boolean.toString(isForCloud), Boolean.toString(isPersistable));
    }

}
