package com.garvedex.android;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;

import org.junit.rules.ExternalResource;

import stubs.StubServer;

/** Runs the HTTPS stand-in of stubs/ for one test, with an empty data folder. */
class StubServerRule extends ExternalResource {

    /**
     * A new nanoTime subfolder per test keeps one test's stored uploads out of the next.
     */
    final File dataDir = new File(System.getProperty("stub.dataDir"), String.valueOf(System.nanoTime()));
    private HttpsServer server;

    @Override
    protected void before() throws Exception {
        server = StubServer.start(new File(System.getProperty("stub.keyStore")), dataDir);
    }

    @Override
    protected void after() {
        // stop(0) frees port 443 at once for the next test.
        server.stop(0);
    }
}
