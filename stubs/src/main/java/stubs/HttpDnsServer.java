package stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the HTTP-DNS service that 002_hqdns's HostResolverImpl asks (GET /host2allip),
 * which cannot be reached here. Listens on 127.0.0.1 only. Args: PORT [name=ip,ip ...]...
 * (PORT 0 takes a free port). A name is answered from that table, else from this machine's own
 * resolver, else with no hosts; a wrong _auth gets 403. Any other path answers one line naming
 * the Host header it got.
 */
public class HttpDnsServer {
    private final Map<String, List<String>> hosts = new HashMap<>();
    private final HttpServer server;

    public HttpDnsServer(int port, String... table) throws IOException {
        for (String entry : table) {
            String[] kv = entry.split("=", 2);
            hosts.put(kv[0], Arrays.asList(kv[1].split(",")));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String body;
        if (ex.getRequestURI().getPath().equals("/host2allip")) {
            Map<String, String> q = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            String p = q.get("_p");
            if (p == null || !md5(p + "|" + q.get("_t")).equals(q.get("_auth"))) {
                code = 403;
                body = "bad _auth\n";
            } else {
                body = answer(p);
            }
        } else {
            body = "stand-in got Host: " + ex.getRequestHeaders().getFirst("Host") + "\n";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    // {"hosts":[{"host":…,"iplist":[…]}]} as read into HostIp, or {"hosts":[]} for an unknown name
    private String answer(String name) {
        List<String> ips = hosts.get(name);
        if (ips == null) {
            try {
                ips = Arrays.stream(InetAddress.getAllByName(name)).map(InetAddress::getHostAddress).toList();
            } catch (UnknownHostException e) {
                return new Gson().toJson(Map.of("hosts", List.of()));
            }
        }
        return new Gson().toJson(Map.of("hosts", List.of(Map.of("host", name, "iplist", ips))));
    }

    // lower-case hex, two digits a byte, as HostResolverImpl.md5 writes it
    private static String md5(String s) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, hash));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpDnsServer s = new HttpDnsServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("HTTP-DNS stand-in on 127.0.0.1:" + s.port());
    }
}
