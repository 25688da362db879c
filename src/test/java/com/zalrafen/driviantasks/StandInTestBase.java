package com.zalrafen.driviantasks;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.oauth.OAuthService;
import com.zalrafen.driviantasks.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in server (stubs/server) with its seed before each test and points the app's
 * two base-URL settings at it.
 */
public abstract class StandInTestBase {

    protected StandInServer server;
    protected Context context;

    @Before
    public void startStandIn() throws IOException {
        server = startServer();
        context = RuntimeEnvironment.getApplication();
        Utils.initDB(context);
        APIService.removeInstance();
        OAuthService.getNewInstance(context);
    }

    @After
    public void stopStandIn() {
        server.stop();
    }

    static StandInServer startServer() throws IOException {
        StandInServer server = StandInServer.start(0, Paths.get("stubs/server/seed.json"));
        System.setProperty("driviantasks.api.url", "http://127.0.0.1:" + server.port() + "/api");
        System.setProperty("driviantasks.oauth.url", "http://127.0.0.1:" + server.port());
        return server;
    }

    /** Runs the main looper, where Retrofit delivers its callbacks, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
