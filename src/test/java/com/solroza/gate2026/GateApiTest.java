/*
 * Checks GateApi against a real HTTP server process: the refusal before login, that a failed login
 * leaves the session alone, the error text and result flags of a refused scan, and an autocomplete
 * reply that is a bare JSON array. The server is started once for the class and stopped after it.
 */
package com.solroza.gate2026;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GateApiTest {
    static Process server;

    /** Starts the stand-in gate handler on a free port and points login at it. */
    @BeforeClass
    public static void startServer() throws Exception {
        // Runs GateServer.java with Java's single-file source launcher from the test JVM's own
        // java; port 0 lets the OS choose one, and the server's errors go to the test output.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GateServer.java", "0")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // readLine blocks until the server prints its handler URL, which it does after it starts
        // listening, so no test runs before that.
        System.setProperty("gate.loginUrl", new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    static GateApi login() throws Exception {
        GateApi api = new GateApi();
        api.login("demo", "staff@demo.test", "gate123");
        return api;
    }

    @Test
    public void callBeforeLoginIsRefused() {
        assertEquals("Not logged in.", assertThrows(IllegalStateException.class, () -> new GateApi().loadEvents()).getMessage());
    }

    @Test
    public void failedLoginKeepsEarlierSession() throws Exception {
        GateApi api = login();
        String token = api.token, handler = api.handlerUrl;
        // A wrong password must leave the token and handler of the first login in place, so the
        // events call still succeeds.
        api.login("demo", "staff@demo.test", "wrong");
        assertEquals("Wrong domain, email or password.", api.errorMessage);
        assertEquals(token, api.token);
        assertEquals(handler, api.handlerUrl);
        assertEquals(2, api.loadEvents().length());
    }

    @Test
    public void refusedScanIsRetryable() throws Exception {
        GateApi api = login();
        // An unknown token makes the server answer Success false, which validate turns into a null
        // reply and a retryable final reject.
        api.token = "expired";
        GateEvent event = new GateEvent();
        event.eventId = 101;
        GateResult result = new GateResult("1000000011");
        assertNull(api.validate(true, event, result));
        assertTrue(result.canRetry);
        assertEquals("Connection error. Retry?", result.detail);
        assertEquals(GateResult.State.REJECT_FINAL, result.state);
        assertEquals("Your session has expired. Please log in again.", api.errorMessage);
    }

    @Test
    public void autocompleteReadsBareArray() throws Exception {
        GateEvent event = new GateEvent();
        event.eventId = 102;
        // The server matches the term without case, so IN finds a name containing in.
        assertEquals("[\"Finn Hale\"]", login().autocomplete("IN", event).toString());
    }
}
