package shoutcast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A stand-in for a Shoutcast radio server, so the app's stations have something to play and to ask
 * for statistics on this machine. It is not part of the app. On one local port it serves:
 * <ul>
 * <li>GET /stream: a live "broadcast" of a 440 Hz tone that it makes itself, sent as an endless WAV
 * stream (8 kHz, 8-bit mono, so 64 kbit/s) at that rate to any number of listeners up to its limit;</li>
 * <li>GET /listen.pls: a .pls playlist naming http://localhost:PORT/stream;</li>
 * <li>GET /7.html: the Shoutcast statistics line
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle,
 * all taken from its real state.</li>
 * </ul>
 * Start: {@code java stubs/shoutcast/ShoutcastServer.java [port]} (default 8765); each line typed on
 * its input becomes the song title. Tests call {@link #start(int)} and {@link #stop()}.
 */
public final class ShoutcastServer {
    public static final int DEFAULT_PORT = 8765;
    static final int MAX_LISTENERS = 32;
    static final int SAMPLE_RATE = 8000;
    /** One byte per sample. */
    static final int BITRATE_KBPS = SAMPLE_RATE * 8 / 1000;
    static final int TONE_HZ = 440;
    static final String STATION = "Shoutcast stand-in";

    private final ServerSocket serverSocket;
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "shoutcast-listener");
        t.setDaemon(true);
        return t;
    });
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    private final Set<String> listenerAddresses = ConcurrentHashMap.newKeySet();
    private final Thread acceptThread;
    private int currentListeners;
    private int peakListeners;
    private volatile String songTitle = TONE_HZ + " Hz tone";
    private volatile boolean stopped;

    private ShoutcastServer(ServerSocket serverSocket) {
        this.serverSocket = serverSocket;
        acceptThread = new Thread(this::acceptLoop, "shoutcast-accept");
        acceptThread.setDaemon(true);
    }

    /** Listens on localhost:port (0 picks a free port) and serves until stop(). */
    public static ShoutcastServer start(int port) throws IOException {
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        ShoutcastServer server = new ShoutcastServer(socket);
        server.acceptThread.start();
        return server;
    }

    public void setSongTitle(String title) { songTitle = title; }

    public int getPort() { return serverSocket.getLocalPort(); }

    /** Closes the port and drops every listener. */
    public void stop() {
        stopped = true;
        try {
            serverSocket.close();
            acceptThread.join();
        } catch (IOException ignored) {
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (Socket socket : connections)
            close(socket);
        workers.shutdownNow();
    }

    private void acceptLoop() {
        while (!stopped) {
            try {
                final Socket socket = serverSocket.accept();
                if (stopped) {
                    close(socket);
                    break;
                }
                connections.add(socket);
                workers.execute(() -> serve(socket));
            } catch (IOException e) {
                if (!stopped)
                    System.err.println("shoutcast stand-in: " + e);
            }
        }
    }

    private void serve(Socket socket) {
        try {
            socket.setSoTimeout(10000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            for (String header = in.readLine(); header != null && header.length() > 0; header = in.readLine()) {
                // Headers are not needed: a plain HTTP response suits both players and browsers.
            }
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            String path = parts.length > 1 ? parts[1].replaceFirst("\\?.*", "") : "";
            OutputStream out = socket.getOutputStream();
            if (parts.length < 2 || !"GET".equals(parts[0])) {
                respond(out, "405 Method Not Allowed", "text/plain", "GET only\n");
            } else if (path.equals("/stream")) {
                stream(socket, out);
            } else if (path.equals("/listen.pls")) {
                respond(out, "200 OK", "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=http://localhost:" + getPort()
                        + "/stream\nTitle1=" + STATION + "\nLength1=-1\nVersion=2\n");
            } else if (path.equals("/7.html")) {
                respond(out, "200 OK", "text/html", "<html><body>" + statistics() + "</body></html>");
            } else {
                respond(out, "404 Not Found", "text/plain", "Not found: " + path + "\n");
            }
        } catch (IOException e) {
            // The client went away.
        } finally {
            close(socket);
            connections.remove(socket);
        }
    }

    /** currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle */
    synchronized String statistics() {
        return currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + listenerAddresses.size() + ","
                + BITRATE_KBPS + "," + songTitle;
    }

    private synchronized boolean join(Socket socket) {
        if (currentListeners >= MAX_LISTENERS)
            return false;
        currentListeners++;
        peakListeners = Math.max(peakListeners, currentListeners);
        listenerAddresses.add(socket.getInetAddress().getHostAddress());
        return true;
    }

    private synchronized void leave() { currentListeners--; }

    private void stream(Socket socket, OutputStream out) throws IOException {
        if (!join(socket)) {
            respond(out, "503 Service Unavailable", "text/plain", "Server full: " + MAX_LISTENERS + " listeners\n");
            return;
        }
        try {
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\nicy-name: " + STATION + "\r\nicy-br: " + BITRATE_KBPS
                    + "\r\nicy-pub: 0\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(wavHeader());
            byte[] chunk = new byte[SAMPLE_RATE / 10];
            long sample = 0;
            long start = System.nanoTime();
            while (!stopped) {
                for (int i = 0; i < chunk.length; ++i, ++sample)
                    chunk[i] = (byte) (128 + 100 * Math.sin(2 * Math.PI * TONE_HZ * sample / SAMPLE_RATE));
                out.write(chunk);
                out.flush();
                long due = start + sample * 1000000000L / SAMPLE_RATE;
                long wait = (due - System.nanoTime()) / 1000000L;
                if (wait > 0)
                    Thread.sleep(wait);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            leave();
        }
    }

    /** A PCM WAV header whose sizes are the largest possible, as the stream has no end. */
    private static byte[] wavHeader() {
        byte[] h = new byte[44];
        put(h, 0, "RIFF");
        putInt(h, 4, 0xFFFFFFFF);
        put(h, 8, "WAVEfmt ");
        putInt(h, 16, 16);
        putInt(h, 20, 1 | 1 << 16); // PCM, mono
        putInt(h, 24, SAMPLE_RATE);
        putInt(h, 28, SAMPLE_RATE); // bytes per second
        putInt(h, 32, 1 | 8 << 16); // block align 1, 8 bits per sample
        put(h, 36, "data");
        putInt(h, 40, 0xFFFFFFFF - 36);
        return h;
    }

    private static void put(byte[] b, int at, String s) {
        System.arraycopy(s.getBytes(StandardCharsets.ISO_8859_1), 0, b, at, s.length());
    }

    private static void putInt(byte[] b, int at, int v) {
        for (int i = 0; i < 4; ++i)
            b[at + i] = (byte) (v >>> (8 * i));
    }

    private static void respond(OutputStream out, String status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    public static void main(String[] args) throws Exception {
        ShoutcastServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println(STATION + " on http://localhost:" + server.getPort()
                + "/ (/stream, /listen.pls, /7.html). Type a line to set the song title; Ctrl-C stops it.");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = console.readLine(); line != null; line = console.readLine()) {
            server.setSongTitle(line.trim());
            System.out.println("songtitle: " + line.trim());
        }
        server.acceptThread.join();
    }
}
