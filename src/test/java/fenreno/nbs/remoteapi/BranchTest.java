/*
 * Exercises Branch against real loopback endpoints. HttpServer instances on ephemeral ports answer
 * with chosen responses, deadPort gives a port with no listener, and a raw ServerSocket checks
 * that the client closes its connection. Each Branch is fetched through a Branches built with
 * TEMPLATE, and every server made by serve is recorded in servers and stopped after each test. The
 * tests cover the probing order and the skipping of 404s, dead ports and redirects. They also
 * cover when the remembered working socket is returned without a probe, the caching of the online
 * answer, and equality by code.
 */
package fenreno.nbs.remoteapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

class BranchTest {
    private static final String TEMPLATE = "http://%s:%d/ping";

    private final List<HttpServer> servers = new ArrayList<>();

    @AfterEach
    void stopServers() {
        servers.forEach(server -> server.stop(0));
    }

    private InetSocketAddress serve(HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port, and getAddress() returns the port actually
        // bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        servers.add(server);
        return server.getAddress();
    }

    private InetSocketAddress serve(int status) throws IOException {
        return serve(exchange -> {
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
    }

    private void stop(InetSocketAddress address) {
        // Servers are matched by bound address and stay in the list, so stopServers stops them
        // again afterwards.
        servers.stream().filter(server -> server.getAddress().equals(address)).forEach(server -> server.stop(0));
    }

    private static InetSocketAddress deadPort() throws IOException {
        // The port is bound only to learn a free number and is released when the try block ends,
        // so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return new InetSocketAddress("127.0.0.1", socket.getLocalPort());
        }
    }

    /** A branch as a caller gets it: from a Branches built with TEMPLATE as its test URL. */
    private static Branch branch(String code, InetSocketAddress... addresses) {
        Branch branch = new Branch(code, "Name" + code, new LinkedHashSet<>(Arrays.asList(addresses)));
        // Looking the branch up through Branches gives back the same instance, now attached to a
        // registry whose test URL is TEMPLATE.
        return new Branches(TEMPLATE, Collections.singleton(branch)).get(code);
    }

    @Test
    void getActiveSocketMovesPastNotFoundAndDeadPortToTheAddressAnswering200() throws Exception {
        InetSocketAddress ok = serve(200);
        // The LinkedHashSet keeps this order, so the probe meets the 404 and the dead port before
        // the working server.
        Branch branch = branch("A", serve(404), deadPort(), ok);

        assertEquals(ok, branch.getActiveSocket(TEMPLATE, 1000));
        assertEquals(ok, branch.getWorkingSocket());
    }

    @Test
    void getActiveSocketClosesTheConnectionItProbed() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // The server side sends a full 200 reply, then reads until end of stream. Only a
            // client close yields -1; after 2000 ms a timeout exception makes the result false.
            CompletableFuture<Boolean> closedByClient = CompletableFuture.supplyAsync(() -> {
                try (Socket socket = server.accept()) {
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes(StandardCharsets.US_ASCII));
                    socket.setSoTimeout(2000);
                    while (socket.getInputStream().read() != -1) {
                    }
                    return true;
                } catch (IOException notClosed) {
                    return false;
                }
            });
            InetSocketAddress address = new InetSocketAddress("127.0.0.1", server.getLocalPort());

            assertEquals(address, branch("A", address).getActiveSocket(TEMPLATE, 1000));
            // get() waits for the server thread, so the assertion sees whether the probe closed
            // its end.
            assertTrue(closedByClient.get());
        }
    }

    @Test
    void getActiveSocketSkipsRedirects() throws Exception {
        InetSocketAddress ok = serve(200);
        InetSocketAddress redirect = serve(exchange -> {
            // The redirect points at the ok server. Because ok is still the answer when listed
            // after it, a 302 is not counted as working.
            exchange.getResponseHeaders().add("Location", String.format(TEMPLATE, "127.0.0.1", ok.getPort()));
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });

        assertEquals(ok, branch("A", redirect, ok).getActiveSocket(TEMPLATE));
        Branch onlyRedirect = branch("B", redirect);
        assertThrows(Exception.class, () -> onlyRedirect.getActiveSocket(TEMPLATE));
        assertNull(onlyRedirect.getWorkingSocket());
    }

    /** A branch that found its working socket, whose server has stopped since. */
    private Branch usedBranchWithServerStopped() throws Exception {
        InetSocketAddress ok = serve(200);
        Branch branch = branch("A", ok);
        // This probe records ok as the working socket. After the server stops, any new probe of it
        // fails.
        branch.getActiveSocket(TEMPLATE);
        stop(ok);
        return branch;
    }

    @Test
    void workingSocketUsedWithin10MinutesAndNotFailedComesBackWithoutProbe() throws Exception {
        Branch branch = usedBranchWithServerStopped();
        InetSocketAddress working = branch.getWorkingSocket();

        // A fresh last-use time makes the remembered socket come back even though nothing listens
        // there any more.
        branch.setLastTimeUsed(System.currentTimeMillis());
        assertEquals(working, branch.getActiveSocket(TEMPLATE));
    }

    @Test
    void failedOrStaleWorkingSocketIsProbedAgain() throws Exception {
        Branch failed = usedBranchWithServerStopped();
        failed.setLastTimeUsed(System.currentTimeMillis());
        failed.setLastTimeFailure(true);
        Exception none = assertThrows(Exception.class, () -> failed.getActiveSocket(TEMPLATE));
        // The message has the form "No working socket for code:name".
        assertEquals("No working socket for A:NameA", none.getMessage());
        assertNull(failed.getWorkingSocket());

        Branch stale = usedBranchWithServerStopped();
        // Eleven minutes ago is past the ten-minute window, so the stopped server is probed and
        // fails.
        stale.setLastTimeUsed(System.currentTimeMillis() - 11 * 60 * 1000);
        assertThrows(Exception.class, () -> stale.getActiveSocket(TEMPLATE));
    }

    @Test
    void testConnectUsesTheTestUrlOfBranches() throws Exception {
        // The dead port comes first, so testConnect must move on to the next address to report
        // online.
        Branch online = branch("A", deadPort(), serve(200));
        Branch offline = branch("B", deadPort());

        assertTrue(online.testConnect());
        assertTrue(online.isOnline());
        assertFalse(offline.testConnect());
        assertFalse(offline.checkOnline());
    }

    @Test
    void emptyOrNullAddressesAreOffline() {
        assertFalse(branch("A").testConnect());
        assertFalse(new Branches(TEMPLATE, Collections.singleton(new Branch("B", "NameB", null))).get("B").checkOnline());
    }

    /**
     * checkOnline stays true after the server stops, but a deserialized copy reports false, so the
     * kept answer is not carried through serialization.
     */
    @Test
    void checkOnlineKeepsItsAnswerUntilRestoredBySerialization() throws Exception {
        InetSocketAddress ok = serve(200);
        Branch branch = branch("A", ok);
        assertTrue(branch.checkOnline());
        stop(ok);
        assertTrue(branch.checkOnline());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(branch);
        }
        Branch copy = (Branch) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertFalse(copy.checkOnline());
    }

    @Test
    void branchesAreEqualByCodeAndANullCodeEqualsNothing() {
        Branch a = new Branch("A", "One", null);
        assertEquals(a, new Branch("A", "Two", null));
        assertEquals(a.hashCode(), new Branch("A", "Two", null).hashCode());
        assertNotEquals(a, new Branch("B", "One", null));
        Branch noCode = new Branch(null, "One", null);
        // A Branch with a null code is not equal even to itself.
        assertNotEquals(noCode, noCode);
    }
}
