/*
 * Adds HTTP Basic credentials to a Fusion request's client context, taking the user name and the
 * decrypted password from the Fusion API settings. When they are missing, the context is left
 * unchanged.
 */
package renretia.fusion.api.auth;

import com.google.inject.Inject;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;

import renretia.crypto.ConfigurationEncryptor;
import renretia.fig.Config;
import renretia.fig.Fig;

/**
 * Gives a Fusion request the credentials of the <code>services.api.fusion</code> settings, where
 * they hold a user name and an (encrypted) password.
 */
public class AuthorisationRouter {

    @Inject
    private Fig fig;

    @Inject
    private ConfigurationEncryptor configurationEncryptor;

    public void authoriseRequest(HttpUriRequest request, HttpClientContext context) {
        Config config = fig.get("services", "api", "fusion");
        // If the settings file or either credential is absent, the request is sent without
        // authentication.
        if (config == null || !config.has("userName") || !config.has("password")) {
            return;
        }
        CredentialsProvider credentials = new BasicCredentialsProvider();
        // AuthScope.ANY offers these credentials for any host and realm the context is used with.
        // The decrypt step throws IllegalStateException when the key is missing or does not match.
        credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(
                config.value("userName").as_string(),
                configurationEncryptor.decrypt(config.value("password").as_string())));
        context.setCredentialsProvider(credentials);
        // HTTP Basic from the first request on, without waiting for a challenge
        AuthCache authCache = new BasicAuthCache();
        // The cache is keyed by the request's host, so the preemptive scheme applies only to that
        // host.
        authCache.put(URIUtils.extractHost(request.getURI()), new BasicScheme());
        context.setAuthCache(authCache);
    }

}
