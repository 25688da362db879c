/*
 * Builds one Retrofit adapter over OkHttp and hands out the OAuthInterface it creates, caching the
 * service in a static field so later calls reuse it. The endpoint comes from the
 * driviantasks.oauth.url system property, with an https host as fallback.
 */
package com.zalrafen.driviantasks.oauth;

import android.content.Context;

import retrofit.RestAdapter;
import retrofit.client.OkClient;

public class OAuthService {


    private final OAuthInterface oauth;
    private static OAuthService instance;

    private OAuthService(final Context context) {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setClient(new OkClient())
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .setEndpoint(System.getProperty("driviantasks.oauth.url", String.format("https://%s", "server.example")))
                .build();
        this.oauth = restAdapter
                .create(OAuthInterface.class);
    }

    public static OAuthInterface getInterface(Context context) {
        if (instance == null) {
            instance = new OAuthService(context);
        }

        return instance.getOauth();
    }

    /**
     * Replaces the cached service unconditionally, so the next getInterface returns an interface
     * built against the current endpoint property.
     */
    public static void updateInstance(Context context) {
        instance = new OAuthService(context);
    }

    private OAuthInterface getOauth() {
        return this.oauth;
    }

}
