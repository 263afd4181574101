/*
 * Turns a configured OkHttp builder into a client. The one factory for the app's clients
 * (Retrofit2Utils, UserSessionManager's refresh client, EnhancedParser).
 */
package app.network;

import okhttp3.OkHttpClient;

public final class HttpClientFactory {
    private HttpClientFactory() {
    }

    public static OkHttpClient build(OkHttpClient.Builder builder) {
        return builder.build();
    }
}
