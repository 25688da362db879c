/*
 * Builds and caches the Retrofit implementations of APIInterface. The constructor reads the stored
 * access token and the current organization once, so every call through an instance carries that
 * token and a User-Agent fixed at creation; updateInstance builds a new instance to pick up
 * changes. Two proxies share one OkHttpClient and one header interceptor and differ only in Gson:
 * one leaves null fields out, the other writes them as JSON null. An OkHttp interceptor logs each
 * request's method and path to analytics and broadcasts a logout action on any 401 reply.
 */
package com.zalrafen.driviantasks.api;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.api.organization.Organization;
import com.zalrafen.driviantasks.events.AnalyticsEvents;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okio.Buffer;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.android.AndroidLog;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

public class APIService {

    /**
     * Seconds, used for both the read and the connect timeout.
     */
    private static final int TIMEOUT = 30;

    private static APIService instance = null;
    private final APIInterface api;
    private final APIInterface apiNulls;

    private APIService(final Context context) {

        // Captured here and reused by the header interceptor for every request made by this
        // instance.
        final String accessToken = Utils.getAccessToken(context);
        final String userAgent;
        if (Organization.getCurrentOrganization() != null) {
            // Gives the form app[organization]/version (device; Android release); the brackets
            // stay empty when there is no current organization.
            userAgent = context.getResources().getString(R.string.app_name) + "[" + Organization.getCurrentOrganization().getName() + "]/" + Utils.getVersion(context) + " (" + getDeviceName() + "; Android " + Build.VERSION.RELEASE + ")";
        } else {
            userAgent = context.getResources().getString(R.string.app_name) + "[]/" + Utils.getVersion(context) + " (" + getDeviceName() + "; Android " + Build.VERSION.RELEASE + ")";
        }

        final RequestInterceptor requestInterceptor;
        // Runs for each request Retrofit builds. String.format turns a null token into the text
        // Bearer null.
        requestInterceptor = facade -> {
            facade.addHeader("Authorization", String.format("Bearer %s", accessToken));
            facade.addHeader("Accept", "application/json");
            facade.addHeader("User-Agent", userAgent);
        };

        Interceptor interceptor = chain -> {
            Request request = chain.request();

            // Only the URL path is recorded, not the query string or the body.
            Bundle analyticsBundle = new Bundle();
            analyticsBundle.putString("request_method", request.method());
            analyticsBundle.putString("request_url", request.url().getPath());

            AnalyticsEvents.getInstance(context).logEvent("request", analyticsBundle);

            Response response = chain.proceed(request);

            // The response is still returned, so Retrofit also reports the 401 to the call's
            // callback as an HTTP failure.
            if (response.code() == 401) {
                Intent intent = new Intent();
                intent.setAction("com.zalrafen.drivianproandroid.LOGOUT");
                context.sendBroadcast(intent);
            }

            return response;
        };

        // Writes only @Expose fields, formats dates as yyyy-MM-dd and maps names such as taskId to
        // task_id. Null fields are left out of the JSON.
        final Gson gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .setDateFormat("yyyy-MM-dd")
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();

        // Same as gson except serializeNulls, so a null field appears in the JSON as null instead
        // of being left out.
        final Gson gsonNulls = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .serializeNulls()
                .setDateFormat("yyyy-MM-dd")
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();

        // One client serves both adapters, so the timeouts and the analytics interceptor apply to
        // both proxies.
        OkHttpClient client = new OkHttpClient();

        client.setReadTimeout(TIMEOUT, TimeUnit.SECONDS);
        client.setConnectTimeout(TIMEOUT, TimeUnit.SECONDS);

        client.interceptors().add(interceptor);

        // BASIC keeps the Authorization header out of the log
        RestAdapter.Builder builder = new RestAdapter.Builder()
                .setClient(new OkClient(client))
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .setLog(new AndroidLog("REQUESTS"))
                .setRequestInterceptor(requestInterceptor)
                .setConverter(new GsonConverter(gson))
                .setEndpoint(System.getProperty("driviantasks.api.url", String.format("https://%s/api", "backend.example")));


        // Identical to builder except for the converter. The endpoint comes from the
        // driviantasks.api.url system property when it is set, otherwise from the built-in
        // default.
        RestAdapter.Builder builderNulls = new RestAdapter.Builder()
                .setClient(new OkClient(client))
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .setLog(new AndroidLog("REQUESTS"))
                .setRequestInterceptor(requestInterceptor)
                .setConverter(new GsonConverter(gsonNulls))
                .setEndpoint(System.getProperty("driviantasks.api.url", String.format("https://%s/api", "backend.example")));

        RestAdapter adapter = builder.build();
        RestAdapter nullAdapter = builderNulls.build();

        api = adapter.create(APIInterface.class);
        apiNulls = nullAdapter.create(APIInterface.class);
    }

    /**
     * Returns null for a null context. Otherwise the first call builds the instance, and later
     * calls return the cached proxy even when given a different context.
     */
    public static APIInterface getInstance(Context context) {
        if (context == null) return null;
        if (instance == null) {
            instance = new APIService(context);
        }
        return instance.getAPI();
    }

    /**
     * Replaces the cached instance so a new token or organization takes effect on later calls. A
     * null context keeps the old one.
     */
    public static void updateInstance(Context context) {
        if (context != null) {
            instance = new APIService(context);
        }
    }

    /**
     * Unlike getInstance, this returns null whenever no access token is stored, even if an
     * instance is already cached.
     */
    public static APIInterface getInstanceNulls(Context context) {
        if (context != null && Utils.getAccessToken(context) != null) {
            if (instance == null) {
                instance = new APIService(context);
            }
            return instance.getAPINulls();
        } else {
            return null;
        }
    }

    /**
     * The next getInstance or getInstanceNulls call builds a fresh instance from the current
     * token.
     */
    public static void removeInstance(){
        instance = null;
    }

    private APIInterface getAPI() {
        return api;
    }

    private APIInterface getAPINulls() { return apiNulls; }

    private String stringifyRequestBody(Request request) {
        if (request.body() != null) {
            try {
                final Request copy = request.newBuilder().build();
                final Buffer buffer = new Buffer();
                copy.body().writeTo(buffer);
                return buffer.readUtf8();
            } catch (final IOException ignored) {
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * A model that already begins with the manufacturer is used alone: maker plus maker M1 gives
     * Maker M1, and maker plus M1 gives Maker M1.
     */
    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Returns an empty string for null or empty input and changes only the first character, so abc
     * becomes Abc and Abc is returned unchanged.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }
}
