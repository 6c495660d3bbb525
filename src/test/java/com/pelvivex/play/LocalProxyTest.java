/*
 * Tests LocalProxy over loopback sockets. Each test gets a fresh echo server and a proxy whose
 * resolver maps every name to loopback except unknown.test. Tests send raw request heads and
 * compare the status line that comes back. request() keeps the newest connection in client, so
 * echoed() can talk through it as a tunnel. It also records every connection in open, so tearDown
 * closes them all before stopping the proxy and the echo server.
 */
package com.pelvivex.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalProxyTest {

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    private ServerSocket echo;
    private LocalProxy proxy;
    /**
     * Every socket made by request(), closed in tearDown so tunnels left open by one test do not
     * outlive it.
     */
    private final List<Socket> open = new ArrayList<>();
    private Socket client;

    /** Echoes each connection until it ends, then sends "bye" and closes. */
    @Before
    public void setUp() throws IOException {
        // Port 0 picks a free port; the backlog of 128 leaves room for the many tunnels
        // tunnelsPastMaxAreRefused opens at once.
        echo = new ServerSocket(0, 128, LOOPBACK);
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    // Throws once tearDown closes echo, which ends this loop.
                    Socket s = echo.accept();
                    // One thread per connection, so several tunnels can be served at the same
                    // time.
                    new Thread(() -> {
                        try (Socket c = s) {
                            InputStream in = c.getInputStream();
                            OutputStream out = c.getOutputStream();
                            int b;
                            while ((b = in.read()) >= 0) out.write(b);
                            // Written only after the client's end of stream arrives, so it reaches
                            // the client only if the proxy keeps relaying toward the client after
                            // a half-close.
                            out.write("bye".getBytes(StandardCharsets.ISO_8859_1));
                        } catch (IOException ignored) {
                        }
                    }).start();
                }
            } catch (IOException ignored) {
            }
        });
        // Daemon, so a thread still blocked in accept cannot keep the JVM alive.
        t.setDaemon(true);
        t.start();
        // Test names stand for this machine; "unknown.test" does not resolve.
        proxy = LocalProxy.start(host -> {
            if (host.equals("unknown.test")) throw new IOException("unknown host");
            return Collections.singletonList(LOOPBACK);
        });
    }

    @After
    public void tearDown() throws IOException {
        for (Socket s : open) s.close();
        proxy.stop();
        echo.close();
    }

    /** Sends a request head on a new connection, kept as client, and returns the reply's status line. */
    private String request(String head) throws IOException {
        // Each call opens a new connection; earlier ones stay open in open.
        client = new Socket(LOOPBACK, proxy.port());
        client.setSoTimeout(5000);
        open.add(client);
        client.getOutputStream().write(head.getBytes(StandardCharsets.ISO_8859_1));
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        InputStream in = client.getInputStream();
        int c;
        while (!reply.toString("ISO-8859-1").endsWith("\r\n\r\n") && (c = in.read()) >= 0) reply.write(c);
        // For "HTTP/1.1 403 Forbidden\r\n\r\n" this returns "HTTP/1.1 403 Forbidden"; an empty
        // reply gives "".
        return reply.toString("ISO-8859-1").split("\r\n", 2)[0];
    }

    private String connectEcho() throws IOException {
        return request("CONNECT echo.test:" + echo.getLocalPort() + " HTTP/1.1\r\n\r\n");
    }

    private String echoed(String message) throws IOException {
        client.getOutputStream().write(message.getBytes(StandardCharsets.ISO_8859_1));
        // ISO-8859-1 maps each char to one byte, so message.length() is the byte count to wait
        // for.
        return new String(client.getInputStream().readNBytes(message.length()), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void tunnelCarriesBothWaysAndHalfClose() throws IOException {
        assertEquals("HTTP/1.1 200 Connection Established", connectEcho());
        assertEquals("one", echoed("one"));
        assertEquals("two", echoed("two"));
        // End of stream travels through the tunnel to the echo server, which then writes "bye" and
        // closes.
        client.shutdownOutput();
        // The echo server saw end of stream, and what it sends after that still arrives.
        assertEquals("bye", new String(client.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1));
    }

    @Test
    public void refusals() throws IOException {
        int port = echo.getLocalPort();
        assertEquals("HTTP/1.1 403 Forbidden", request("GET http://echo.test/ HTTP/1.1\r\n\r\n"));
        // echo.test reaches this same port, and both names resolve to loopback here, so this 403
        // rests on the name localhost.
        assertEquals("HTTP/1.1 403 Forbidden", request("CONNECT localhost:" + port + " HTTP/1.1\r\n\r\n"));
        // 70000 is above 65535, the largest TCP port.
        assertEquals("HTTP/1.1 403 Forbidden", request("CONNECT echo.test:70000 HTTP/1.1\r\n\r\n"));
        // MAX_HEADER + 1 bytes with no CRLF, so no end of head arrives within the limit.
        assertEquals("HTTP/1.1 431 Request Header Fields Too Large",
                request("x".repeat(LocalProxy.MAX_HEADER + 1)));
        // The resolver throws for this name.
        assertEquals("HTTP/1.1 502 Bad Gateway", request("CONNECT unknown.test:" + port + " HTTP/1.1\r\n\r\n"));
        // Binding then closing yields a port with nothing listening, so the proxy's connect is
        // refused.
        ServerSocket gone = new ServerSocket(0, 1, LOOPBACK);
        gone.close();
        assertEquals("HTTP/1.1 502 Bad Gateway",
                request("CONNECT gone.test:" + gone.getLocalPort() + " HTTP/1.1\r\n\r\n"));
    }

    @Test
    public void tunnelsPastMaxAreRefused() throws IOException {
        // Each tunnel stays open through open, so all MAX_TUNNELS are live together.
        for (int i = 0; i < LocalProxy.MAX_TUNNELS; i++) {
            assertEquals("HTTP/1.1 200 Connection Established", connectEcho());
            // A round trip shows the proxy has counted this tunnel.
            assertEquals(".", echoed("."));
        }
        // One more than MAX_TUNNELS.
        assertEquals("HTTP/1.1 503 Service Unavailable", connectEcho());
    }

    @Test
    public void stopRefusesNewConnections() throws Exception {
        proxy.stop();
        assertRefused(proxy.port());
    }

    /**
     * The JDK lets go of a listening socket that a thread is blocked accepting on only once that
     * thread wakes, so a connection may still get in just after stop(); then connections are refused.
     */
    static void assertRefused(int port) throws Exception {
        // Up to 50 tries 100 ms apart, about five seconds in all.
        for (int i = 0; i < 50; i++) {
            try {
                // A connection that still gets in is closed, and the loop tries again.
                new Socket(LOOPBACK, port).close();
            } catch (ConnectException expected) {
                return;
            }
            Thread.sleep(100);
        }
        fail("proxy still accepts after stop");
    }
}
