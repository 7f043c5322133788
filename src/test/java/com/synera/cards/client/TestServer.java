package com.synera.cards.client;

import static org.junit.Assert.assertTrue;

import org.robolectric.shadows.ShadowLooper;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.function.BooleanSupplier;

import stubs.server.CardServer;

/**
 * The card server stand-in at the "synera.server" address. Each test gets it fresh, with the
 * seed's state: HostApplication restarts it as the test's application starts.
 */
public final class TestServer {
    /** The running server, kept where every Robolectric sandbox's copy of this class finds it. */
    private static final String RUNNING = "synera.server.running";
    private static CardServer server;

    public static synchronized CardServer get() throws IOException {
        if (server == null) {
            restart();
        }
        return server;
    }

    static synchronized void restart() throws IOException {
        Object running = System.getProperties().get(RUNNING);
        if (running != null) {
            try {
                running.getClass().getMethod("stop").invoke(running);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        server = new CardServer(new FileInputStream(System.getProperty("synera.seed")));
        server.start(URI.create(System.getProperty("synera.server")).getPort());
        System.getProperties().put(RUNNING, server);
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
