package com.pelvivex.play;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Local proxy listening on 127.0.0.1. Accepts only CONNECT tunnels,
 * resolves the target hostname through the supplied resolver and pipes
 * bytes in both directions.
 */
final class LocalProxy {

    private static final String TAG = "VelaProxy";
    /**
     * Upper bound on the request head in bytes: reading the 8193rd byte triggers a 431 reply.
     */
    static final int MAX_HEADER = 8 * 1024;
    static final int MAX_TUNNELS = 64;
    static final int CONNECT_TIMEOUT_MS = 10000;
    /**
     * 600000 ms; a read blocked this long throws SocketTimeoutException, which ends the copy loop
     * reading that socket.
     */
    static final int IDLE_TIMEOUT_MS = 10 * 60 * 1000;

    interface Resolver {
        List<InetAddress> resolve(String host) throws IOException;
    }

    private final ServerSocket ss;
    private final Resolver resolver;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final AtomicInteger active = new AtomicInteger();
    private volatile boolean stopped = false;

    private LocalProxy(ServerSocket ss, Resolver resolver) {
        this.ss = ss;
        this.resolver = resolver;
    }

    static LocalProxy start(Resolver resolver) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        // Port 0 lets the system pick a free port, which callers obtain from port(); 128 is the
        // pending-connection backlog.
        ss.bind(new InetSocketAddress(
                InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), 0), 128);
        LocalProxy p = new LocalProxy(ss, resolver);
        Thread accept = new Thread(p::acceptLoop, "local-proxy");
        accept.setDaemon(true);
        accept.start();
        return p;
    }

    int port() {
        return ss.getLocalPort();
    }

    void stop() {
        // Set before closing so the IOException that close causes in accept() makes acceptLoop
        // return instead of retrying.
        stopped = true;
        try {
            ss.close();
        } catch (IOException ignored) {
        }
        pool.shutdownNow();
    }

    private void acceptLoop() {
        while (!stopped) {
            try {
                Socket client = ss.accept();
                pool.execute(() -> handle(client));
            } catch (IOException e) {
                // Accept failures while running are retried; once stopped, the loop ends.
                if (!stopped) continue;
                return;
            }
        }
    }

    private static void reply(Socket client, String status) {
        try {
            OutputStream os = client.getOutputStream();
            // Every error reply declares an empty body and Connection: close, and handle's finally
            // then closes the socket.
            os.write(("HTTP/1.1 " + status + "\r\nConnection: close\r\nContent-Length: 0\r\n\r\n")
                    .getBytes("ISO-8859-1"));
            os.flush();
        } catch (IOException ignored) {
        }
    }

    private void handle(Socket client) {
        Socket remote = null;
        try {
            client.setTcpNoDelay(true);
            client.setSoTimeout(IDLE_TIMEOUT_MS);
            InputStream cin = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int c;
            int seq = 0;
            // Read until the blank line (CRLF CRLF) that ends the request head.
            while ((c = cin.read()) >= 0) {
                head.write(c);
                if (head.size() > MAX_HEADER) {
                    reply(client, "431 Request Header Fields Too Large");
                    return;
                }
                // Tracks progress through CR LF CR LF; for "x\r\n\r\n", seq goes 0, 1, 2, 3, 4 and
                // the loop stops, while any other byte resets seq to 0.
                if ((c == '\r' && (seq == 0 || seq == 2)) || (c == '\n' && (seq == 1 || seq == 3))) {
                    seq++;
                    if (seq == 4) break;
                } else {
                    seq = 0;
                }
            }
            // ISO-8859-1 maps each byte to one char; if the stream ended before a blank line,
            // whatever was read is parsed.
            String requestLine = head.toString("ISO-8859-1").split("\r\n", 2)[0];
            String[] line = requestLine.split(" ");
            if (line.length < 2 || !"CONNECT".equals(line[0])) {
                Log.w(TAG, "reject: " + requestLine);
                reply(client, "403 Forbidden");
                return;
            }
            String hostport = line[1];
            // For "example.com:8443", colon is 11, giving host "example.com" and port 8443; for
            // "example.com" with no colon, parseInt fails and the port defaults to 443.
            int colon = hostport.lastIndexOf(':');
            String hostname = (colon > 0 ? hostport.substring(0, colon) : hostport).toLowerCase();
            int port;
            try {
                port = Integer.parseInt(hostport.substring(colon + 1));
            } catch (Exception unused) {
                port = 443;
            }
            // Refuses bracketed IPv6 literals, loopback names and ports outside 1 to 65535.
            if (hostname.isEmpty() || hostname.startsWith("[") || hostname.equals("localhost")
                    || hostname.startsWith("127.") || hostname.equals("::1")
                    || port <= 0 || port > 65535) {
                reply(client, "403 Forbidden");
                return;
            }
            // Counts only tunnels that reached 200, since active is incremented after the success
            // reply.
            if (active.get() >= MAX_TUNNELS) {
                reply(client, "503 Service Unavailable");
                return;
            }
            List<InetAddress> ips;
            try {
                ips = resolver.resolve(hostname);
            } catch (IOException e) {
                Log.w(TAG, "resolve fail " + hostname + ": " + e);
                reply(client, "502 Bad Gateway");
                return;
            }
            // Tries addresses in resolver order and keeps the first that connects within 10 s; an
            // empty or fully failing list leaves remote null and yields 502.
            for (InetAddress ip : ips) {
                try {
                    Socket s = new Socket();
                    s.setTcpNoDelay(true);
                    s.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS);
                    s.setSoTimeout(IDLE_TIMEOUT_MS);
                    remote = s;
                    break;
                } catch (IOException ignored) {
                }
            }
            if (remote == null) {
                Log.w(TAG, "connect fail " + hostname + ":" + port + " via " + ips);
                reply(client, "502 Bad Gateway");
                return;
            }
            Log.d(TAG, "CONNECT " + hostname + ":" + port + " → " + remote.getInetAddress().getHostAddress());
            OutputStream cout = client.getOutputStream();
            cout.write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes("ISO-8859-1"));
            cout.flush();
            active.incrementAndGet();
            final Socket r = remote;
            // Client-to-remote copy; on client EOF the remote output is half-closed so the server
            // sees end of request, and on error both sockets are closed, which unblocks the other
            // copy.
            pool.execute(() -> {
                try {
                    pipe(client.getInputStream(), r.getOutputStream());
                    r.shutdownOutput();
                } catch (IOException e) {
                    closeQuiet(client);
                    closeQuiet(r);
                }
            });
            try {
                // Remote-to-client copy runs on this thread until remote EOF or error; the finally
                // then closes both sockets, which also ends the helper task.
                pipe(r.getInputStream(), cout);
            } catch (IOException ignored) {
            }
            active.decrementAndGet();
        } catch (IOException e) {
            Log.w(TAG, "tunnel error: " + e);
        } finally {
            closeQuiet(client);
            closeQuiet(remote);
        }
    }

    private static void pipe(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[16384];
        int n;
        // Loops until end of stream; each chunk is flushed at once so interactive traffic is not
        // held back.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            out.flush();
        }
    }

    private static void closeQuiet(Socket s) {
        if (s != null) try {
            s.close();
        } catch (IOException ignored) {
        }
    }
}
