package com.synera.cards.client;

import static org.junit.Assert.assertTrue;

import org.robolectric.shadows.ShadowLooper;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.function.BooleanSupplier;

import stubs.server.CardServer;

/**
 * The card server stand-in at the "synera.server" address, started once for all tests.
 */
public final class TestServer {
    private static CardServer server;

    public static synchronized CardServer get() throws IOException {
        if (server == null) {
            server = new CardServer(new FileInputStream(System.getProperty("synera.seed")));
            server.start(URI.create(System.getProperty("synera.server")).getPort());
        }
        return server;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.shadowMainLooper().idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
