// The local stand-in for the app's backend: a plain-Java HTTP server (JDK's com.sun.net.httpserver), state in memory.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Start with {@code StubServer.start(port, seedOrNull)}; a null seed loads the bundled seed.json. */
public final class StubServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer http;
    private final ExecutorService pool;
    private final Backend backend;

    private StubServer(HttpServer http, ExecutorService pool, Backend backend) {
        this.http = http;
        this.pool = pool;
        this.backend = backend;
    }

    public static StubServer start(int port, File seedOrNull) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        Backend backend = new Backend("http://127.0.0.1:" + http.getAddress().getPort());
        InputStream bundled = seedOrNull == null ? StubServer.class.getResourceAsStream("seed.json") : null;
        try (Reader r = seedOrNull != null ? Files.newBufferedReader(seedOrNull.toPath(), StandardCharsets.UTF_8)
                : bundled != null ? new InputStreamReader(bundled, StandardCharsets.UTF_8) : new StringReader("[]")) {
            backend.seed(r);
        }
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        StubServer server = new StubServer(http, pool, backend);
        http.createContext("/", server::serve);
        http.setExecutor(pool);
        http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    private void serve(HttpExchange x) throws IOException {
        int code = 200;
        Object out;
        try {
            Req r = Req.parse(x);
            synchronized (backend) {
                out = backend.handle(r);
            }
        } catch (Backend.Fail f) {
            code = f.code;
            out = f.body;
        } catch (IllegalArgumentException | JsonParseException e) { // a malformed number or JSON value
            code = 400;
            out = Map.of("error", "Bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            code = 500;
            out = Map.of("error", "Server error: " + e);
        }
        try {
            String type = "application/json; charset=UTF-8";
            byte[] body;
            if (out instanceof Backend.Blob) {
                type = ((Backend.Blob) out).type;
                body = ((Backend.Blob) out).data;
            } else {
                body = GSON.toJson(out).getBytes(StandardCharsets.UTF_8);
            }
            x.getResponseHeaders().set("Content-Type", type);
            x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            if (body.length > 0) x.getResponseBody().write(body);
        } finally {
            x.close();
        }
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? new File(args[1]) : null);
        System.out.println("stub server on " + s.getBaseUrl());
    }
}
